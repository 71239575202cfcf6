package com.vallezo.informer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * Framework helpers for dates and message encoding.
 */
public class Util {

    private static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Gzips the data and returns it Base64 encoded.
     */
    public static String compressMessage(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static String getDateAsISO8601String(Date date) {
        return isoFormat().format(date);
    }

    /**
     * Parses an ISO-8601 date, or returns null when the text isn't one.
     */
    public static Date parseISO8601DateString(String s) {
        if (s == null) {
            return null;
        }
        try {
            return isoFormat().parse(s.replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
        } catch (ParseException e) {
            Constants.INFORMER_APP_LOGGER.warn("Not an ISO-8601 date: {}", s);
            return null;
        }
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat(ISO8601, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
