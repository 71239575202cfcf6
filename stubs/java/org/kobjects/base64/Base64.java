/*
 * Stand-in for the SOAP library's Base64 encoder (the library is not served by the registries).
 */
package org.kobjects.base64;

public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
