package edu.illinois.ncsa.isda.lsva;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

/**
 * Writes the PNG images that the tests extract descriptors from. Both are 200x200, the size that
 * resize keeps as it is.
 */
class TestImages {

    /** Left half pure red, right half pure blue. */
    static String redBlue(Path dir) throws IOException {
        return write(dir.resolve("redblue.png"), (x, y) -> x < 100 ? 0xFF0000 : 0x0000FF);
    }

    /** White and dark green horizontal stripes, 20 rows each. */
    static String stripes(Path dir) throws IOException {
        return write(dir.resolve("stripes.png"), (x, y) -> (y / 20) % 2 == 0 ? 0xFFFFFF : 0x006000);
    }

    private static String write(Path file, IntBinaryOperator rgb) throws IOException {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                img.setRGB(x, y, rgb.applyAsInt(x, y));
            }
        }
        ImageIO.write(img, "png", file.toFile());
        return file.toString();
    }
}
