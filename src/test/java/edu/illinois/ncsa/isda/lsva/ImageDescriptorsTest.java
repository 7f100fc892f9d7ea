/*
 * Tests descriptor extraction on PNGs that TestImages writes into a JUnit temporary folder. It
 * covers the full set read from a file path, a requested subset taken from a decoded image, the
 * nearest-pixel resize and the flattening to one dimension. The HSV and HSL checks rely on the red
 * and blue halves of the test image to put exact masses in known bins.
 */
package edu.illinois.ncsa.isda.lsva;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import edu.illinois.ncsa.isda.lsva.ImageDescriptors.FeatureType;
import edu.illinois.ncsa.isda.lsva.ImageDescriptors.ImageDescriptor;

import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageDescriptorsTest {

    /**
     * Expected length of each descriptor, indexed like the FeatureType constants; ReceiverTest
     * checks the posted descriptors against the same 13 numbers.
     */
    static final int[] LENGTHS = {20, 32, 256, 35, 304, 192, 64, 64, 64, 512, 64, 62, 80};

    @TempDir
    Path dir;

    @Test
    void extractsTheThirteenComputedTypesOfAFileInFeatureTypeOrder() throws Exception {
        List<ImageDescriptor> descriptors = ImageDescriptors.getDescriptors(TestImages.redBlue(dir));

        assertEquals(LENGTHS.length, descriptors.size());
        for (int i = 0; i < LENGTHS.length; i++) {
            // The i-th descriptor must carry the i-th FeatureType constant, so reordering the enum
            // shifts this check and LENGTHS together.
            assertEquals(FeatureType.values()[i], descriptors.get(i).type);
            assertEquals(LENGTHS[i], descriptors.get(i).value.length);
        }
        // Red has hue 0 (bin 0), blue 240/360 (bin 10); each covers half the image.
        double[] hsv = descriptors.get(1).value;
        assertEquals(0.5, hsv[0], 1e-12);
        assertEquals(0.5, hsv[10], 1e-12);
        // In the HSL histogram the hue bins come after the white, black and gray bins.
        double[] hsl = descriptors.get(3).value;
        // Red's hue bin 0 thus becomes index 3 and blue's bin 10 becomes index 13.
        assertEquals(0.5, hsl[3], 1e-12);
        assertEquals(0.5, hsl[13], 1e-12);
    }

    @Test
    void followsTheOrderOfTheRequestAndSkipsCedd() throws Exception {
        FeatureType[] request = {FeatureType.DCT, FeatureType.CEDD, FeatureType.GRAY_HISTOGRAM};
        List<ImageDescriptor> descriptors = ImageDescriptors.getDescriptors(
                ImageIO.read(Path.of(TestImages.redBlue(dir)).toFile()), request);

        // CEDD is asked for but yields no descriptor, so three requests give two results, still in
        // request order.
        assertEquals(2, descriptors.size());
        assertEquals(FeatureType.DCT, descriptors.get(0).type);
        assertEquals(FeatureType.GRAY_HISTOGRAM, descriptors.get(1).type);
        // Red and blue are both gray 1/3, which falls in bin 6 of 20.
        assertEquals(1.0, descriptors.get(1).value[6], 1e-12);
    }

    @Test
    void resizeTakesTheNearestSourcePixelAndKeepsTheCorners() {
        double[][][] img = new double[2][3][3];
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 3; c++) {
                // Channel 0 encodes the source position as 10 times the row plus the column, so 12
                // in the output means row 1, column 2.
                img[r][c][0] = 10 * r + c;
            }
        }
        double[][][] big = ImageDescriptors.resize(img);

        assertEquals(ImageDescriptors.HEIGHT, big.length);
        assertEquals(ImageDescriptors.WIDTH, big[0].length);
        // The corners map exactly onto the source corners: column 199 reads source column 2 and
        // row 199 reads source row 1.
        assertEquals(0, big[0][0][0]);
        assertEquals(2, big[0][199][0]);
        assertEquals(12, big[199][199][0]);
        // Row 99 maps to 99/199 < .5 and row 100 to 100/199 > .5; column 50 to 100/199 > .5.
        assertEquals(0, big[99][0][0]);
        assertEquals(10, big[100][0][0]);
        assertEquals(0, big[0][49][0]);
        assertEquals(1, big[0][50][0]);
    }

    @Test
    void to1DConcatenatesRowsOfAnyLength() {
        assertArrayEquals(new double[] {1, 2, 3}, ImageDescriptors.to1D(new double[][] {{1, 2}, {3}}));
        assertArrayEquals(new double[0], ImageDescriptors.to1D(new double[0][]));
    }
}
