/*
 * Checks the single extractors on tiny hand-built inputs, with images as arrays indexed
 * [row][column][channel] and channels from 0 to 1; sum is shared with the other tests.
 */
package edu.illinois.ncsa.isda.lsva;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ImageExtractorsTest {

    static double[][][] row(double[]... rgb) {
        return new double[][][] {rgb};
    }

    @Test
    void hsvAndHslConversionsGiveHuesAndSentinels() {
        double[][] hsv = ImageExtractors.RGB2HSV(row(
                new double[] {1, 0, 0}, new double[] {1, .5, 0}, new double[] {1, 0, .5},
                new double[] {.5, .5, .5}, new double[] {0, 0, 0}))[0];
        assertArrayEquals(new double[] {0, 1, 1}, hsv[0], 1e-12);
        assertArrayEquals(new double[] {30 / 360.0, 1, 1}, hsv[1], 1e-12);
        // Red is largest and b > g: the negative hue wraps round to 330 degrees.
        assertArrayEquals(new double[] {330 / 360.0, 1, 1}, hsv[2], 1e-12);
        // Pixels with three equal channels have no hue and come out with hue -1 and saturation 0,
        // keeping their level as value.
        assertArrayEquals(new double[] {-1, 0, .5}, hsv[3], 1e-12);
        assertArrayEquals(new double[] {-1, 0, 0}, hsv[4], 1e-12);

        double[][] hsl = ImageExtractors.RGB2HSL(row(
                new double[] {.6, .4, .4}, new double[] {1, 1, 1}, new double[] {0, 0, 0},
                new double[] {.5, .5, .5}))[0];
        // For .6, .4, .4 the lightness is (.6 + .4) / 2 = .5 and the saturation .2 / (1 - |2 * .5
        // - 1|) = .2.
        assertArrayEquals(new double[] {0, .2, .5}, hsl[0], 1e-12);
        assertArrayEquals(new double[] {-1, 0, 1}, hsl[1], 1e-12);
        assertArrayEquals(new double[] {-2, 0, 0}, hsl[2], 1e-12);
        assertArrayEquals(new double[] {-3, 0, .5}, hsl[3], 1e-12);
    }

    @Test
    void valuesOfExactlyOneLandInTheLastBin() {
        // Negative values are skipped but still counted in the divisor.
        assertArrayEquals(new double[] {0, 0, 0, 0.5}, ImageExtractors.getHistogram(new double[][] {{1.0, -1}}, 4));
        // Here the bins add up to 1, so the -1 is binned, not skipped as in getHistogram.
        assertArrayEquals(new double[] {0.5, 0, 0, 0, 0.5},
                ImageExtractors.getHHistogram(new double[][] {{1.0, -1}}, 2));

        // The white pixel's coordinates are all 1 and go to the last of 256 bins; the hue-less
        // pixel is dropped but still halves the total.
        double[] hsv3d = ImageExtractors.get3DHSVHistogram(row(new double[] {1, 1, 1}, new double[] {-1, 0, 0}));
        assertEquals(256, hsv3d.length);
        assertEquals(0.5, hsv3d[255]);
        assertEquals(0.5, sum(hsv3d));

        double[] hsl3d = ImageExtractors.get3DHSLHistogram(row(new double[] {1, 1, 1}, new double[] {-2, 0, 0}));
        // The black marker -2 is counted in bin 1 instead of being dropped.
        assertEquals(0.5, hsl3d[303]);
        assertEquals(0.5, hsl3d[1]);
    }

    @Test
    void edgeHistogramFindsOneVerticalEdge() {
        double[][] gray = new double[200][200];
        for (double[] r : gray) {
            Arrays.fill(r, 0, 100, 1.0);
        }
        double[] hist = ImageExtractors.getEdgeHistogram(gray);

        // Only the 4x4 windows centred on column 100 see the edge. They lie in column cell 2,
        // whose sub images hold 25 window columns each, so the vertical bin is 1/25 in each row.
        double[] expected = new double[80];
        for (int r = 0; r < 4; r++) {
            // Cell (r, 2) of the 4 by 4 grid is cell r * 4 + 2, and times 5 gives its vertical
            // bin; for r = 1 that is index 30.
            expected[(r * 4 + 2) * 5] = 1.0 / 25;
        }
        assertArrayEquals(expected, hist, 1e-12);
    }

    @Test
    void convolveLeavesOutTheBorder() {
        double[][] image = new double[10][8];
        image[4][3] = 1;
        double[][] kernel = new double[3][5];
        kernel[0][0] = 2;

        // Only full overlaps remain, 10 - 3 + 1 = 8 rows and 8 - 5 + 1 = 4 columns; out[4][3] = 2
        // shows kernel cell [0][0] meets image cell [i][j] for output [i][j], unflipped.
        double[][] out = ImageExtractors.convolve(kernel, image);

        assertEquals(8, out.length);
        assertEquals(4, out[0].length);
        assertEquals(2, out[4][3]);
        assertEquals(2, sum(ImageDescriptors.to1D(out)));
    }

    @Test
    void gaborTextureOfAFlatImageAveragesOverTheConvolutionOutput() {
        double[][] flat = new double[70][70];
        for (double[] line : flat) {
            Arrays.fill(line, 0.5);
        }

        // Each Gabor kernel sums to 1, so the 0.5 image convolves to 0.5 over all 6 by 6 overlaps
        // (70 - 65 + 1); entries 0 and 2 should be that mean, 1 and 3 a spread near 0.
        double[] texture = ImageExtractors.getGaborTextureDescriptor(flat);

        assertEquals(0.5, texture[0], 1e-9);
        assertEquals(0, texture[1], 1e-6);
        assertEquals(0.5, texture[2], 1e-9);
        assertEquals(0, texture[3], 1e-6);
    }

    static double sum(double[] v) {
        double s = 0;
        for (double d : v) {
            s += d;
        }
        return s;
    }
}
