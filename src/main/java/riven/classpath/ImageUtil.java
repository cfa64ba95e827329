/*
 * Converts between encoded image bytes, BufferedImages of a chosen pixel type and raw buffers. It
 * decodes with ImageIO, redraws into a new image type, exposes an int-backed raster's live pixel
 * array, and packs pixels as three bytes each.
 */
package riven.classpath;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class ImageUtil {

    public static BufferedImage load(byte[] encoded) {
        try {
            // ImageIO.read returns null when no reader recognises the bytes; an IOException is
            // rethrown unchecked.
            return ImageIO.read(new ByteArrayInputStream(encoded));
        }
        catch (IOException exc) {
            throw new IllegalStateException(exc);
        }
    }

    public static BufferedImage copy(BufferedImage img, int imageType) {
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), imageType);
        copy.getGraphics().drawImage(img, 0, 0, null);
        return copy;
    }

    public static int[] getPixelAccess(BufferedImage img) {
        // Only int-backed images work here; other rasters throw ClassCastException, so convert
        // them with copy first.
        return ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
    }

    public static void copyRGB(BufferedImage img, ByteBuffer rgb) {
        // Needs 3 bytes per pixel from the current position, e.g. 24 for a 4x2 image; the absolute
        // puts leave the position unchanged until it is set once at the end.
        if (rgb.remaining() < img.getWidth() * img.getHeight() * 3) { throw new IllegalStateException(); }

        int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        int p = rgb.position();
        for (int i = 0; i < pixels.length; i++) {
            rgb.put(p++, (byte) (pixels[i] >> 16 & 0xff)); // red
            rgb.put(p++, (byte) (pixels[i] >>  8 & 0xff)); // green
            rgb.put(p++, (byte) (pixels[i] >>  0 & 0xff)); // blue
        }
        rgb.position(p);
    }

}
