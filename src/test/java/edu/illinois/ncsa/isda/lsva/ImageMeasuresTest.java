/*
 * Tests the distance measures: the dispatch by feature type on real descriptors of two test
 * images, and the single measures on small vectors with hand-worked results.
 */
package edu.illinois.ncsa.isda.lsva;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.illinois.ncsa.isda.lsva.ImageDescriptors.ImageDescriptor;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageMeasuresTest {

    @TempDir
    Path dir;

    @Test
    void distanceIsZeroToItselfAndPositiveBetweenDifferentImages() throws Exception {
        List<ImageDescriptor> a = ImageDescriptors.getDescriptors(TestImages.redBlue(dir));
        List<ImageDescriptor> b = ImageDescriptors.getDescriptors(TestImages.stripes(dir));

        // Both lists come from getDescriptors, so index i holds the same type in each.
        for (int i = 0; i < a.size(); i++) {
            ImageDescriptors.FeatureType type = a.get(i).type;
            assertEquals(0.0, ImageMeasures.getDistance(type, a.get(i).value, a.get(i).value), 1e-12, type.name());
            assertTrue(ImageMeasures.getDistance(type, a.get(i).value, b.get(i).value) > 0, type.name());
        }
    }

    @Test
    void earthMoversDistanceCarriesMassToTheNextBin() {
        // Prefix sums of {1,0,0} and {0,0,1} are 1,1,1 and 0,0,1, whose differences add up to 2,
        // the mass times the two bins it moves.
        assertEquals(2.0, ImageMeasures.getBasicEMDistance(new double[] {1, 0, 0}, new double[] {0, 0, 1}));
        assertEquals(1.0, ImageMeasures.getBasicEMDistance(new double[] {0, 1, 0}, new double[] {0, 0, 1}));
    }

    @Test
    void cyclicDistanceWrapsRoundTheEnds() {
        double[] first = {1, 0, 0, 0};
        double[] last = {0, 0, 0, 1};
        assertEquals(3.0, ImageMeasures.getBasicEMDistance(first, last));
        // The cyclic measure moves the mass one step across the wrap instead of three steps back.
        assertEquals(1.0, ImageMeasures.getCyclicEMDistance(first, last));
        // A hue in the first bin is next to one in the last bin for the HSV measure too.
        double[] hsvA = new double[32];
        double[] hsvB = new double[32];
        hsvA[0] = 1;
        hsvB[15] = 1;
        assertEquals(1.0, ImageMeasures.getSmartHSVHistogramDistance(hsvA, hsvB), 1e-12);
    }

    @Test
    void weightedL2DividesEachTermByTheFactorOnceMore() {
        double[] ones = {1, 1, 1};
        double[] zeros = {0, 0, 0};
        // Three squared differences of 1 add up to 3, with no square root taken; with factor 2 the
        // terms are divided by 1, 2 and 4, giving 1.75.
        assertEquals(3.0, ImageMeasures.getL2Distance(ones, zeros));
        assertEquals(1.75, ImageMeasures.getL2Distance(ones, zeros, 2.0));
    }

    @Test
    void ceddDistanceHandlesEmptyDescriptors() {
        double[] zeros = {0, 0};
        // Scaling a descriptor changes nothing, one empty side gives the maximum 100 and two empty
        // sides give 0.
        assertEquals(0.0, ImageMeasures.getCEDDDistance(zeros, zeros));
        assertEquals(100.0, ImageMeasures.getCEDDDistance(zeros, new double[] {1, 0}));
        assertEquals(0.0, ImageMeasures.getCEDDDistance(new double[] {1, 1}, new double[] {2, 2}), 1e-12);
        // getDistance accepts CEDD vectors even though getDescriptors produces none.
        assertEquals(50.0, ImageMeasures.getDistance(ImageDescriptors.FeatureType.CEDD,
                new double[] {1, 1}, new double[] {1, 0}), 1e-12);
    }
}
