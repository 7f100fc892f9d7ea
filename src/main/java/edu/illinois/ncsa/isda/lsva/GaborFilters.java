package edu.illinois.ncsa.isda.lsva;

/**
 * Each kernel is an oriented elliptical Gaussian normalized to sum to 1. Rotating one by PI leaves
 * it unchanged because only squared coordinates are used.
 */
public class GaborFilters
{

    final static int num_angles = 6;
    final static double gamma = 0.5; /*with gamma smaller than 1.0 become elliptic*/

    /**
     * Passed as gammasqr, so it is the squared aspect ratio: 0.25 equals 0.5 * 0.5.
     */
    final static double gamma2 = 0.25; /*with gamma smaller than 1.0 become elliptic*/

    /**
     * Must stay odd. M = 32 gives indices -32..32, which is exactly 65 entries.
     */
    final static int filter_width = 65;

    /**
     * The sigmas are 32.5, 16.25, 8.125, 4.0625 and 2.03125, each half the one before.
     */
    static final double[] sigmas =
        {
        filter_width / 2.0,
        filter_width / 4.0, filter_width / 8.0, filter_width / 16.0, filter_width / 32.0
    };

    /**
     * This is 30 degrees, so the angles are 0, 30, ..., 150. The other half circle would only
     * repeat these kernels.
     */
    final static double rotationAngle = Math.PI / num_angles;

    /**
     * Builds normalized 17x17 kernels for each angle; the results are not kept.
     */
    public static void createGaborKernels(int angles_number, double sigma, double gaspect)
    {

        double sigma2 = sigma * sigma;
        double gammasqr = gaspect * gaspect;

        int k_width = 17;
        // M = 8, so the loops visit -8..8, the 17 cells of each row.
        int M = k_width / 2;

        double angle = 0;
        double dAngle = Math.PI / angles_number;

        // The one array is overwritten for every angle.
        double[][] kernel = new double[k_width][k_width];

        double sum;

        // create the filters to return
        // since we are using symetric Gabor FILTERS we only keep the real part of them

        for (int nAngle = 0; nAngle < angles_number; nAngle++)
        {
            // The sum is reset per angle so each kernel is normalized on its own.
            sum = 0;
            angle = dAngle * nAngle;
            // Calculate the kernel for each angle and the given sigma
            for (int x = -M; x <= M; ++x)
            {
                for (int y = -M; y <= M; ++y)
                {
                    double px = x * Math.cos(angle) + y * Math.sin(angle);
                    double py = -x * Math.sin(angle) + y * Math.cos(angle);

                    kernel[y + M][x + M] = Math.exp(-(px * px + gammasqr * py * py) / (2 * sigma2));
                    sum += kernel[y + M][x + M];
                }
            }
            for (int x = -M; x <= M; ++x)
            {
                for (int y = -M; y <= M; ++y)
                {
                    kernel[y + M][x + M] = kernel[y + M][x + M] / sum;
                }
            }

        }
    }

    /**
     * 
     * @return one kernel per sigma and angle, grouped by sigma
     */
    public static double[][][] getGaborBank()
    {
        // create the filters to return
        // since we are using symetric Gabor FILTERS we only keep the real part of them
        double[][][] gaborBank = new double[sigmas.length * num_angles][][];

        // The bank index is sigmaIndex * num_angles + angleIndex, giving 5 * 6 = 30 kernels.
        int i = 0;

        for (double sigma : sigmas)
        {
            double sigma2 = sigma * sigma;
            // Calculate the kernel for each angle and the given sigma
            for (int nAngle = 0; nAngle < num_angles; nAngle++)
            {
                gaborBank[i++] = getGaborKernel(rotationAngle * nAngle, sigma2, gamma2, filter_width);
            }
        }

        return gaborBank;
    }

    /**
     * 
     * @param index_filter ranges from 0 to sigmas.length*num_angles - 1
     * @return the kernel for the sigma and rotation encoded in the index
     */
    public static double[][] getGaborFilter(int index_filter)
    {
        // For example, 13 gives rotation 1 and index_sigma 2, so sigma is 8.125 and the angle is
        // PI/6. An index of 30 or more runs past sigmas.
        int rotation = index_filter % num_angles;

        index_filter -= rotation;

        int index_sigma = index_filter / num_angles;

        double sigma = sigmas[index_sigma];

        return getGaborKernel(rotationAngle * rotation, sigma * sigma, gamma2, filter_width);

    }

    /**
     * 
     * @param angle rotation angle
     * @param sigma2 variance of the gaussian
     * @param gammasqr aspect ratio between the width and height: gamma = 1.0 symetric
     * filter, count to zero elliptical shape.
     * @param k_width kernel width and height
     * @return the normalized kernel
     */
    public static double[][] getGaborKernel(double angle, double sigma2, double gammasqr, int k_width)
    {
        // k_width must be odd. For an even width the loops run to y + M == k_width, past the array
        // end.
        int M = k_width / 2;

        double[][] kernel = new double[k_width][k_width];

        double sum;
        sum = 0;

        // create the filters to return
        // since we are using symetric Gabor FILTERS we only keep the real part of them

        for (int x = -M; x <= M; ++x)
        {
            for (int y = -M; y <= M; ++y)
            {
                double px = x * Math.cos(angle) + y * Math.sin(angle);
                double py = -x * Math.sin(angle) + y * Math.cos(angle);

                // With gammasqr 0.25 the Gaussian spreads twice as far along py as along px.
                kernel[y + M][x + M] = Math.exp(-(px * px + gammasqr * py * py) / (2 * sigma2));
                sum += kernel[y + M][x + M];
            }
        }

        // The sum is at least 1 because the centre cell is exp(0) = 1, so this division never
        // divides by zero.
        for (int x = -M; x <= M; ++x)
        {
            for (int y = -M; y <= M; ++y)
            {
                kernel[y + M][x + M] = kernel[y + M][x + M] / sum;
            }
        }

        return kernel;

    }

    public static void print(double[][] m)
    {
        System.out.println("{");
        for (int i = 0; i < m.length; i++)
        {
            System.out.print("{");
            for (int j = 0; j < m[0].length; j++)
            {
                System.out.print(m[i][j]);
                // Breaking on the last column leaves no trailing separator. Every row is assumed
                // to be as long as row 0.
                if(j==m[0].length -1)break;
                System.out.print(",\t");
                    
            }
            System.out.print("}");
            if(i!=m.length -1)
                System.out.print(",");
            System.out.println();
        }
        System.out.print("}");
    }
}
