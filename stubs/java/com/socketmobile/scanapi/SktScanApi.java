/*
 * Stand-in for the Socket Mobile ScanAPI library (not served by the registries) and for the
 * scanners it talks to. A run makes scanners arrive and leave and hands in the barcodes they decode
 * through the static methods; the ScanAPI opened last reports these to its listener on the caller's
 * thread (one consumer at a time: opening a ScanAPI takes the scanners over). Properties are kept per scanner and for the ScanAPI itself; an unset one reads as "" or
 * as an empty array, a scanner's timers as eight zeros.
 */
package com.socketmobile.scanapi;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SktScanApi implements ISktScanApi {

    /** What an opened ScanAPI reports. */
    public interface Listener {
        void onDeviceArrival(String name, String type);

        void onDeviceRemoval(String name);

        void onDecodedData(String name, ISktScanDecodedData data);
    }

    private static SktScanApi opened;
    /** Connected scanners, name to type, in order of arrival. */
    private static final Map<String, String> devices = new LinkedHashMap<>();
    /** Properties by scanner name; the ScanAPI's own under null. */
    private static final Map<String, Map<String, Object>> properties = new HashMap<>();

    private final Listener listener;

    public SktScanApi(Listener listener) {
        this.listener = listener;
    }

    /** A scanner connects. */
    public static synchronized void arrive(String name, String type) {
        devices.put(name, type);
        properties.put(name, new HashMap<String, Object>());
        properties.get(name).put("Timers", new char[8]);
        if (opened != null) {
            opened.listener.onDeviceArrival(name, type);
        }
    }

    /** A scanner disconnects. */
    public static synchronized void remove(String name) {
        if (devices.remove(name) != null && opened != null) {
            opened.listener.onDeviceRemoval(name);
        }
    }

    /** The scanner that arrived last decodes a barcode; without a scanner nothing happens. */
    public static synchronized void decode(final String data, final String symbology) {
        String name = null;
        for (String device : devices.keySet()) {
            name = device;
        }
        if (name == null || opened == null) {
            return;
        }
        ISktScanDecodedData decoded = new ISktScanDecodedData() {
            public char[] getData() {
                return data.toCharArray();
            }

            public String getSymbologyName() {
                return symbology;
            }
        };
        opened.listener.onDecodedData(name, decoded);
    }

    /** Forgets every scanner, property and the opened ScanAPI; a run calls it when it ends. */
    public static synchronized void reset() {
        opened = null;
        devices.clear();
        properties.clear();
    }

    @Override
    public long Open(String deviceName) {
        synchronized (SktScanApi.class) {
            opened = this;
            for (Map.Entry<String, String> device : devices.entrySet()) {
                listener.onDeviceArrival(device.getKey(), device.getValue());
            }
        }
        return 0;
    }

    @Override
    public long Close() {
        synchronized (SktScanApi.class) {
            if (opened == this) {
                opened = null;
            }
        }
        return 0;
    }

    @Override
    public ISktScanObject property(String device, String name, Object value, Object context) {
        synchronized (SktScanApi.class) {
            if (device != null && !devices.containsKey(device)) {
                return new Answer(-1, null, context); // no such scanner
            }
            if (!properties.containsKey(device)) {
                properties.put(device, new HashMap<String, Object>());
            }
            if (value != null) {
                properties.get(device).put(name, value);
            }
            return new Answer(0, properties.get(device).get(name), context);
        }
    }

    private static class Answer implements ISktScanObject, ISktScanMsg, ISktScanProperty, ISktScanArray {
        private final long result;
        private final Object value;
        private final Object context;

        Answer(long result, Object value, Object context) {
            this.result = result;
            this.value = value;
            this.context = context;
        }

        public ISktScanMsg getMessage() {
            return this;
        }

        public ISktScanProperty getProperty() {
            return this;
        }

        public long getResult() {
            return result;
        }

        public ISktScanString getString() {
            return () -> value instanceof String ? (String) value : "";
        }

        public ISktScanArray getArray() {
            return this;
        }

        public char[] getValue() {
            return value instanceof char[] ? (char[]) value : new char[0];
        }

        public int getLength() {
            return getValue().length;
        }

        public Object getContext() {
            return context;
        }
    }
}
