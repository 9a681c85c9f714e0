package com.jalrolix.voffice.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The texts of the user interface, from the resource bundles: resource.properties in Vietnamese,
 * resource_en_US.properties in English.
 */
public class ResourceUtil {

    /** The language of the texts, such as vi_VN or en_US; the applet sets it from its parameter. */
    public static String LANGUAGE = "vi_VN";

    private ResourceUtil() {
    }

    public static String getApplicationResource(String key) {
        String[] parts = LANGUAGE == null ? new String[0] : LANGUAGE.split("_");
        Locale locale = new Locale(parts.length > 0 ? parts[0] : "", parts.length > 1 ? parts[1] : "");
        // no fallback to the machine's locale: a language without a bundle gets the Vietnamese texts
        return ResourceBundle.getBundle("resource", locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
    }
}
