package org.icepdf.ri.images;

import java.net.URL;

/**
 * The images of the viewer, kept beside this class.
 */
public class Images {

    private Images() {
    }

    public static URL get(String name) {
        return Images.class.getResource(name);
    }
}
