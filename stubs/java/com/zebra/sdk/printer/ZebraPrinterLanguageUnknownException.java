/*
 * Stand-in for the Zebra SDK (not served by the registries): a printer whose language could not be
 * told. The stand-in printers all speak ZPL, so it is never thrown.
 */
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
}
