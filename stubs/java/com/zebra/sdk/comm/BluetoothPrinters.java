/*
 * Stand-in for the Zebra printers within Bluetooth reach (the Zebra SDK is not served by the
 * registries; this class is no part of it): a run sets up the printers here, Bluetooth discovery
 * reports them, a BluetoothConnection to one of them keeps what it was sent there, and the printer
 * reports whether it is ready.
 */
package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BluetoothPrinters {

    public static class Printer {
        public final String address;
        public final String friendlyName;
        public volatile boolean ready;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Printer(String address, String friendlyName, boolean ready) {
            this.address = address;
            this.friendlyName = friendlyName;
            this.ready = ready;
        }

        /** Everything sent to the printer, as UTF-8 text. */
        public synchronized String received() {
            return new String(received.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static final Map<String, Printer> printers = new LinkedHashMap<>();

    public static synchronized Printer add(String address, String friendlyName, boolean ready) {
        Printer printer = new Printer(address, friendlyName, ready);
        printers.put(address, printer);
        return printer;
    }

    /** Null when no printer with that address is in reach. */
    public static synchronized Printer get(String address) {
        return printers.get(address);
    }

    public static synchronized List<Printer> all() {
        return new ArrayList<>(printers.values());
    }

    public static synchronized void clear() {
        printers.clear();
    }
}
