/*
 * Checks the Gabor filter bank: 30 kernels of 65 by 65 cells, each summing to 1 within 1e-9, where
 * getGaborFilter(i) gives exactly the values of entry i of the bank.
 */
package edu.illinois.ncsa.isda.lsva;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GaborFiltersTest {

    @Test
    void bankHoldsThirtyNormalizedKernelsInFilterIndexOrder() {
        double[][][] bank = GaborFilters.getGaborBank();

        assertEquals(30, bank.length);
        for (int i = 0; i < bank.length; i++) {
            assertEquals(65, bank[i].length);
            assertEquals(65, bank[i][0].length);
            assertEquals(1.0, ImageExtractorsTest.sum(ImageDescriptors.to1D(bank[i])), 1e-9);
            assertArrayEquals(bank[i], GaborFilters.getGaborFilter(i));
        }
    }
}
