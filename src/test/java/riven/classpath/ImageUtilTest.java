/*
 * Builds a 3x2 ARGB image with known colours and writes it to PNG bytes. The test then loads those
 * bytes with ImageUtil.load, copies the result to INT_RGB, and compares the pixel array and the
 * bytes written by copyRGB against the original colours.
 */
package riven.classpath;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageUtilTest {

    @Test
    void loadedPngIsCopiedAndItsRgbWrittenFromThePosition() throws Exception {
        BufferedImage made = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 6; i++) {
            // Pixel i is at (i % 3, i / 3) with red i*40, green i*30 and blue i*20, so the largest
            // values, 200, 150 and 100, for i = 5, still fit in a byte.
            made.setRGB(i % 3, i / 3, 0xff000000 | (i * 40) << 16 | (i * 30) << 8 | i * 20);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(made, "png", png);

        BufferedImage loaded = ImageUtil.load(png.toByteArray());
        BufferedImage copy = ImageUtil.copy(loaded, BufferedImage.TYPE_INT_RGB);
        int[] pixels = ImageUtil.getPixelAccess(copy);
        for (int i = 0; i < 6; i++) {
            assertEquals(made.getRGB(i % 3, i / 3), loaded.getRGB(i % 3, i / 3));
            // The pixel array is row-major, index y*3+x, and holds no alpha bits.
            assertEquals(made.getRGB(i % 3, i / 3) & 0xffffff, pixels[i]);
        }

        // Two leading bytes plus 3 bytes for each of the 6 pixels gives 20.
        ByteBuffer rgb = ByteBuffer.allocate(2 + 18);
        rgb.position(2);
        ImageUtil.copyRGB(copy, rgb);
        // Writing starts at the position and advances it by 18.
        assertEquals(20, rgb.position());
        for (int i = 0; i < 6; i++) {
            assertEquals(i * 40, rgb.get(2 + i * 3) & 0xff);
            assertEquals(i * 30, rgb.get(3 + i * 3) & 0xff);
            assertEquals(i * 20, rgb.get(4 + i * 3) & 0xff);
        }
        // The byte before the starting position stays untouched.
        assertEquals(0, rgb.get(0));

        // 17 bytes is one short of the 18 needed.
        assertThrows(IllegalStateException.class, () -> ImageUtil.copyRGB(copy, ByteBuffer.allocate(17)));
    }
}
