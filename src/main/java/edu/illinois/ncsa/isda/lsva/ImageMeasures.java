package edu.illinois.ncsa.isda.lsva;

import java.util.Arrays;

/**
 *
 * Stores all distance and similarity functions used in LSVA.
 *
 */
public class ImageMeasures {

    /**
     * General function returning distance between given feature vectors. The
     * appropriate distance function is selected based on provided feature type
     * @param ft feature type
     * @param a first image feature vector
     * @param b second image feature vector
     * @return distance between given feature vectors
     */
    public static double getDistance(ImageDescriptors.FeatureType ft, double[] a, double[] b) {
        switch (ft) {
            case GRAY_HISTOGRAM:
                return getBasicEMDistance(a, b);
            case HSV_COLOR_HISTOGRAM_1D:
                return getSmartHSVHistogramDistance(a, b);
            case HSV_COLOR_HISTOGRAM_3D:
                return getL1Distance(a, b);
            case HSL_COLOR_HISTOGRAM_1D:
                return getSmartHSLHistogramDistance(a, b);
            case HSL_COLOR_HISTOGRAM_3D:
                return getL1Distance(a, b);
            case COLOR_LAYOUT:
                return getColorLayoutDistance(a, b, 1.25);
            case COLOR_LAYOUT_Y:
                return getL2Distance(a, b, 1.25);
            case COLOR_LAYOUT_CB:
                return getL2Distance(a, b, 1.25);
            case COLOR_LAYOUT_CR:
                return getL2Distance(a, b, 1.25);
            case ROUGH_COLOR_LAYOUT:
                return getRoughColorLayoutDistance(a, b);
            case DCT:
                return getL2Distance(a, b, 1.25);
            case GABOR_ENERGIES:
                return getL1Distance(a, b);
            case EDGE_HISTOGRAM:
                return getEdgeHistogramDistance(a, b);
            case CEDD:
                return getCEDDDistance(a, b);
            default:
                System.out.println("Error! DISTANCE for feature " + ft + " is not implemented!");
                return -1.0;
        }
    }

    /**
     * Rough color layout distance
     */
    public static double getRoughColorLayoutDistance(double[] a, double[] b) {
        double retVal = 0.0;

        int t = (4 * 8);

        for (int i = 0; i < (8 * 2); ++i) {
            double[] va = Arrays.copyOfRange(a, t * i, t * (i + 1));
            double[] vb = Arrays.copyOfRange(b, t * i, t * (i + 1));
            retVal = retVal + getSmartHSVHistogramDistance(va, vb);
        }

        return retVal;
    }

    /**
     * Edge histogram distance
     */
    public static double getEdgeHistogramDistance(double[] a, double[] b) {

        double L1_af = getL1Distance(a, b);

        // LOCAL: 4x4 grid of 5-bin subhistograms
        int local_grid = 4;

        // MID-GLOBAL: 2 = one half of image for each subhistogram type
        int mid_global_grid = local_grid / 2;

        // GLOBAL: calculated using all subhistograms

        double[] mid_global_hist_a = new double[mid_global_grid * mid_global_grid * 5];
        double[] mid_global_hist_b = new double[mid_global_grid * mid_global_grid * 5];

        // iterate over local grid
        for (int sub_index = 0; sub_index < local_grid * local_grid; ++sub_index) {

            int bin = 5;
            if (sub_index % local_grid == 0 || sub_index % local_grid == 1) {
                if ((double) sub_index / local_grid < local_grid / 2.0) {
                    bin = 0;
                } else {
                    bin = 2;
                }
            } else {
                if ((double) sub_index / local_grid < local_grid / 2.0) {
                    bin = 1;
                } else {
                    bin = 3;
                }
            }

            // update mid-global subhistogram
            for (int i = 0; i < 5; ++i) {
                mid_global_hist_a[bin * 5 + i] += a[sub_index * 5 + i];
                mid_global_hist_b[bin * 5 + i] += b[sub_index * 5 + i];
            }
        }

        double L1_sf = getL1Distance(mid_global_hist_a, mid_global_hist_b);

        // calculate global histogram
        double[] global_hist_a = new double[5];
        double[] global_hist_b = new double[5];

        for (int i = 0; i < 20; ++i) {
            global_hist_a[i % 5] += mid_global_hist_a[i];
            global_hist_b[i % 5] += mid_global_hist_b[i];
        }

        double L1_gf = getL1Distance(global_hist_a, global_hist_b);

        return L1_af + L1_sf + L1_gf;

    }

    /**
     * Weighted Euclidean distance for color layout. Larger weights accorded to
     * lower frequency coefficients using the should_be_1.25 coefficient.
     *
     * The vectors hold three blocks of 64 coefficients; the block distances
     * are weighted 4, 2 and 1 respectively.
     */
    public static double getColorLayoutDistance(double[] va, double[] vb, double should_be_1d25) {

        double dcY2distance = getL2Distance(Arrays.copyOfRange(va, 0, 64), Arrays.copyOfRange(vb, 0, 64), should_be_1d25);
        double acY2distance = getL2Distance(Arrays.copyOfRange(va, 64, 128), Arrays.copyOfRange(vb, 64, 128), should_be_1d25);
        double dcC2distance = getL2Distance(Arrays.copyOfRange(va, 128, 192), Arrays.copyOfRange(vb, 128, 192), should_be_1d25);

        return 4.0 * dcY2distance + 2.0 * acY2distance + dcC2distance;
    }

    /**
     * Measures distance between two 1D HSV color histograms using earth
     * mover's distance
     */
    public static double getSmartHSVHistogramDistance(double[] a, double[] b) {

        double grays_a = 0.0;
        double grays_b = 0.0;
        double dist = 0.0;
        double hd = 0.0;
        double sd = 0.0;
        double vd = 0.0;
        double gd = 0.0;

        // sum hue bins
        for (int i = 0; i < 16; ++i) {
            grays_a += a[i];
            grays_b += b[i];
        }

        if (grays_a == 0.0 && grays_b == 0.0) {

        } else {
            // initialize hue histograms
            double[] ah = Arrays.copyOf(a, 16);
            double[] bh = Arrays.copyOf(b, 16);
            // normalize hue histograms
            for (int i = 0; i < 16; ++i) {
                if (grays_a != 0.0) {
                    ah[i] /= grays_a;
                }
                if (grays_b != 0.0) {
                    bh[i] /= grays_b;
                }
            }

            hd = getCyclicEMDistance(ah, bh);
        }

        // saturation and brightness histogram distance
        sd = getBasicEMDistance(Arrays.copyOfRange(a, 16, 24), Arrays.copyOfRange(b, 16, 24));
        vd = getBasicEMDistance(Arrays.copyOfRange(a, 24, 32), Arrays.copyOfRange(b, 24, 32));
        // hue mass difference
        gd = grays_a - grays_b;
        if (gd < 0.0) {
            gd = -1.0 * gd;
        }

        dist = hd + sd + vd + gd;

        return dist;
    }

    /**
     * Measures distance between two 1D HSL color histograms using earth
     * mover's distance
     */
    public static double getSmartHSLHistogramDistance(double[] a, double[] b) {

        double grays_a = 0.0;
        double grays_b = 0.0;
        double dist = 0.0;
        double hd = 0.0;
        double sd = 0.0;
        double vd = 0.0;
        double wd = 0.0;
        double blackd = 0.0;
        double grayd = 0.0;

        // sum hue bins
        for (int i = 3; i < 19; ++i) {
            grays_a += a[i];
            grays_b += b[i];
        }

        if (grays_a == 0.0 && grays_b == 0.0) {

        } else {
            // initialize hue histograms
            double[] ah = Arrays.copyOfRange(a, 3, 19);
            double[] bh = Arrays.copyOfRange(b, 3, 19);
            // normalize hue histograms
            for (int i = 0; i < 16; ++i) {
                if (grays_a != 0.0) {
                    ah[i] /= grays_a;
                }
                if (grays_b != 0.0) {
                    bh[i] /= grays_b;
                }
            }
            hd = getCyclicEMDistance(ah, bh);
        }

        // saturation and brightness histogram distance
        sd = getBasicEMDistance(Arrays.copyOfRange(a, 19, 27), Arrays.copyOfRange(b, 19, 27));
        vd = getBasicEMDistance(Arrays.copyOfRange(a, 27, 35), Arrays.copyOfRange(b, 27, 35));
        // white pixel count difference
        wd = a[0] - b[0];
        if (wd < 0.0) {
            wd = -1.0 * wd;
        }
        // black pixel count difference
        blackd = a[1] - b[1];
        if (blackd < 0.0) {
            blackd = -1.0 * blackd;
        }
        // gray pixel count difference
        grayd = a[2] - b[2];
        if (grayd < 0.0) {
            grayd = -1.0 * grayd;
        }

        dist = hd + sd + vd + wd + blackd + grayd;

        return dist;
    }

    // Measures cyclic distance between image descriptors using earth mover's distance
    public static double getCyclicEMDistance(double[] a, double[] b) {

        double mindist = 0.0;
        double[] temp_a = Arrays.copyOf(a, a.length);
        double[] temp_b = Arrays.copyOf(b, b.length);
        mindist = getBasicEMDistance(temp_a, temp_b);

        // iterate over shifts
        for (int i = 1; i < temp_a.length; ++i) {
            shift(temp_a);
            shift(temp_b);
            double tmp_dist = getBasicEMDistance(temp_a, temp_b);
            if (tmp_dist < mindist) {
                mindist = tmp_dist;
            }
        }

        return mindist;
    }

    // The function shifts elements of given vector by one.
    private static void shift(double[] v) {
        double tmp = v[0];
        for (int i = 1; i < v.length; ++i) {
            v[i - 1] = v[i];
        }
        v[v.length - 1] = tmp;
    }

    // Measures distance between two 1D histograms using earth mover's distance.
    public static double getBasicEMDistance(double[] v1, double[] v2) {

        double dist = 0.0;
        int len = v2.length;
        double[] tmp_v2 = Arrays.copyOf(v2, len);

        for (int i = 0; i < len; ++i) {
            tmp_v2[i] = v2[i];
        }

        // carry the surplus mass to the next bin
        for (int i = 0; i < len; ++i) {
            double diff = tmp_v2[i] - v1[i];
            if (i < len - 1) {
                tmp_v2[i + 1] += diff;
            }
            if (diff < 0.0) {
                diff *= -1.0;
            }
            dist += diff;
        }

        return dist;
    }

    // Measures Manhattan distance between two given vectors
    public static double getL1Distance(double[] v1, double[] v2) {
        double sum = 0;
        for (int i = 0; i < v1.length; ++i) {
            double tmp = v1[i] - v2[i];
            if (tmp < 0) {
                tmp *= -1;
            }
            sum += tmp;
        }
        return sum;
    }

    // Measures unweighted squared Euclidean distance between two given vectors
    public static double getL2Distance(double[] v1, double[] v2) {
        double sum = 0;
        for (int i = 0; i < v1.length; ++i) {
            double tmp = v1[i] - v2[i];
            sum += tmp * tmp;
        }
        return sum;
    }

    // Measures squared Euclidean distance with weights decreasing by factor wf per element
    public static double getL2Distance(double[] v1, double[] v2, double wf) {
        double sum = 0;
        double div = 1.0;
        for (int i = 0; i < v1.length; ++i) {
            double tmp = v1[i] - v2[i];
            sum += (1.0 / div) * tmp * tmp;
            div *= wf;
        }
        return sum;
    }

    // Measures distance between two CEDD descriptors using Tanimoto coefficient
    public static double getCEDDDistance(double[] v1, double[] v2) {

        double sum_v1 = 0.0;
        double sum_v2 = 0.0;

        for (double d : v1) {
            sum_v1 += d;
        }
        for (double d : v2) {
            sum_v2 += d;
        }

        if (sum_v1 == sum_v2) {
            if (sum_v1 == 0.0) {
                return 0.0;
            } else {
                // continue
            }
        } else {
            if (sum_v1 == 0.0 || sum_v2 == 0.0) {
                // max difference
                return 100.0;
            } else {
                // continue
            }
        }

        double[] probe = new double[3];

        for (int i = 0; i < v1.length; ++i) {
            probe[0] += (v1[i] * v2[i]) / (sum_v1 * sum_v2);
            probe[1] += (v2[i] * v2[i]) / (sum_v2 * sum_v2);
            probe[2] += (v1[i] * v1[i]) / (sum_v1 * sum_v1);
        }

        return (1.0 - (probe[0] / (probe[1] + probe[2] - probe[0]))) * 100.0;

    }

}
