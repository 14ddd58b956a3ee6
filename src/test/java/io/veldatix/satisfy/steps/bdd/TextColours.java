package io.veldatix.satisfy.steps.bdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

/**
 * Test helper: where a colour stands on a picture drawn by SoapImage.
 */
final class TextColours {

    static final int BLACK = 0xFF000000;
    static final int BLUE = 0xFF0000FF;

    private TextColours() {
    }

    /** The first and last row holding a pixel of exactly this ARGB colour, or null if none does. */
    static int[] rows(BufferedImage image, int argb) {
        int[] range = null;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (image.getRGB(x, y) == argb) {
                    range = range == null ? new int[] {y, y} : new int[] {range[0], y};
                    break;
                }
            }
        }
        return range;
    }

    /** A 1600x900 picture with black request text above blue response text. */
    static void assertRequestBlackAboveResponseBlue(BufferedImage image) {
        assertEquals(1600, image.getWidth());
        assertEquals(900, image.getHeight());
        int[] black = rows(image, BLACK);
        int[] blue = rows(image, BLUE);
        assertNotNull(black);
        assertNotNull(blue);
        assertTrue("request text above response text", black[1] < blue[0]);
    }
}
