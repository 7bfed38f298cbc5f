package com.welvevia.util.images;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Loads the program's images from the class path, beside this class.
 */
public class ImageMgr {

    private ImageMgr() {
    }

    /**
     * @param name the image name, without the ".png"
     * @return the image, or null if there is none of that name
     */
    public static Image getImage(String name) {
        // Resolved against this class's package, so the image must sit beside ImageMgr on the
        // class path.
        URL url = ImageMgr.class.getResource(name + ".png");
        return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
    }
}
