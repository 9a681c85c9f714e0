package org.icepdf.ri.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The saved PIN as the server keeps it: Base64 in its URL-safe alphabet, so it goes into a query
 * as it is.
 */
public class ToolViewBase64 {

    private ToolViewBase64() {
    }

    public static String encrypt(String pin) {
        return Base64.getUrlEncoder().encodeToString(pin.getBytes(StandardCharsets.UTF_8));
    }

    public static String decrypt(String encoded) {
        return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
