/*
 * Images loaded once at the start.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Assets {

    /**
     * One strip of 10 frame rows per item kind 0 to 9, the kinds that paint0 draws; a missing
     * resource stays null, which face skips.
     */
    static Image[] faceImages;

    public static void load() {
        faceImages = new Image[10];
        for (int k = 0; k < faceImages.length; k++) {
            try {
                faceImages[k] = Image.createImage("/face" + k + ".png");
            } catch (IOException e) { }
        }
    }
}
