/*
 * Turns a BufferedImage into a list of labelled feature vectors. getDescriptors reads the RGB
 * pixels through ImageExtractors and resamples them with resize to a fixed HEIGHT by WIDTH grid.
 * It then walks the requested FeatureType array in order, computing one vector per entry and
 * wrapping it in an ImageDescriptor. The HSV, HSL, gray and color-layout matrices are built lazily
 * on first need and reused by later features in the same call. The file-path and image-only
 * overloads request every FeatureType.
 */
package edu.illinois.ncsa.isda.lsva;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * This class contains several methods for extracting features from images.
 * Those functions can be used to extracte the descriptors independently or all at once using
 * getDescriptors.
 */
public class ImageDescriptors
{
    
    /**
     * Declaration order matters: the overloads that request all features pass values(), so this
     * order is the order of the returned list.
     */
    public enum FeatureType
    {
        GRAY_HISTOGRAM,
        HSV_COLOR_HISTOGRAM_1D,
        HSV_COLOR_HISTOGRAM_3D,
        HSL_COLOR_HISTOGRAM_1D,
        HSL_COLOR_HISTOGRAM_3D,
        COLOR_LAYOUT,
        COLOR_LAYOUT_Y,
        COLOR_LAYOUT_CB,
        COLOR_LAYOUT_CR,
        ROUGH_COLOR_LAYOUT,
        DCT,
        GABOR_ENERGIES,
        EDGE_HISTOGRAM,
        CEDD
    };

    /**
     * Public and mutable; resize reads them on every call, so changing them changes the size of
     * every later resampled matrix and of everything derived from it.
     */
    public static int HEIGHT = 200;
    public static int WIDTH = 200;

    /**
     * Nearest-neighbour resampling of a rectangular [row][column][channel] matrix to HEIGHT x
     * WIDTH; the input must have at least one row and at least three channels per pixel.
     */
    public static double[][][] resize(double[][][] img)
    {
        int h = img.length;
        int w = img[0].length;
        //Result dimmension of the matrix
        double[][][] result = new double[HEIGHT][WIDTH][3];
        
        //Scale factor
        double scaleX = (double) (w - 1) / (WIDTH - 1);
        // Each scale maps the first output index to source index 0 and the last output index to
        // the last source index, so rounding never goes past w-1 or h-1.
        double scaleY = (double) (h - 1) / (HEIGHT - 1);
        
        for (int i = 0; i < WIDTH; i++)
        {
            // Example: with w=400 and WIDTH=200, scaleX=399/199≈2.005; i=100 gives
            // round(200.5)=201 and i=199 gives round(399.0)=399, the last column.
            int column = (int) Math.round(scaleX * i);
            for (int j = 0; j < HEIGHT; j++)
            {
                //find closest point

                int row = (int) Math.round(scaleY * j);

                // Only channels 0 to 2 are copied; any extra channels in the source are dropped.
                result[j][i][0] = img[row][column][0];
                result[j][i][1] = img[row][column][1];
                result[j][i][2] = img[row][column][2];
            }

        }

        return result;
    }

    /**
     * 
     * @param img the image
     * @param nDescriptors the features to extract
     * @return the extracted descriptors
     */
    public static ArrayList<ImageDescriptor> getDescriptors(BufferedImage img, FeatureType[] nDescriptors)
    {
        // The pixel matrix is indexed [row][column][channel], which is the layout resize expects.
        double[][][] temp = ImageExtractors.getRGBPixels(img);
        // resize to descriptors dimensions
        System.out.print("RGB MATRIX resizing");
        double[][][] rgbPixels = resize(temp);
        System.out.println(" ... done");

        // Null means "not yet computed"; each matrix is built at most once per call and shared by
        // every feature that needs it.
        double[][][] hsv_matrix = null;
        double[][][] hsl_matrix = null;
        double[][] gray_matrix = null;
        double[][] layout = null;
        
        ArrayList<ImageDescriptor> aDescriptors = new ArrayList<>();

        double[] values;
        for (FeatureType desc : nDescriptors)
        {

            //Color Descriptors:            
            switch (desc)
            {

                case HSV_COLOR_HISTOGRAM_1D:
                {
                    System.out.print("HSV_COLOR_HISTOGRAM_1D");
                    // The HSV conversion is shared with the 3D histogram case, so whichever case
                    // comes first pays for it.
                    if (hsv_matrix == null)
                    {
                        hsv_matrix = ImageExtractors.RGB2HSV(rgbPixels);
                    }
                    //Calculate 1d histogram
                    values = ImageExtractors.getHSVHistogram(hsv_matrix);
                    aDescriptors.add(new ImageDescriptor(desc, values));
                    System.out.println(" ... done");
                    break;
                }
                case HSV_COLOR_HISTOGRAM_3D:
                {
                    System.out.print("HSV_COLOR_HISTOGRAM_3D");
                    if (hsv_matrix == null)
                    {
                        hsv_matrix = ImageExtractors.RGB2HSV(rgbPixels);
                    }
                    //Calculate 3d histogram
                    values = ImageExtractors.get3DHSVHistogram(hsv_matrix);
                    aDescriptors.add(new ImageDescriptor(desc, values));
                    System.out.println(" ... done");
                    break;
                }
                case HSL_COLOR_HISTOGRAM_1D:
                {
                    System.out.print("HSL_COLOR_HISTOGRAM_1D");
                    if (hsl_matrix == null)
                    {
                        hsl_matrix = ImageExtractors.RGB2HSL(rgbPixels);
                    }
                    //Calculate 1d histogram
                    values = ImageExtractors.getHSLHistogram(hsl_matrix);
                    aDescriptors.add(new ImageDescriptor(desc, values));
                    System.out.println(" ... done");
                    break;
                }
                case HSL_COLOR_HISTOGRAM_3D:
                {
                    System.out.print("HSL_COLOR_HISTOGRAM_3D");
                    if (hsl_matrix == null)
                    {
                        hsl_matrix = ImageExtractors.RGB2HSL(rgbPixels);
                    }
                    //Calculate 3d histogram
                    values = ImageExtractors.get3DHSLHistogram(hsl_matrix);
                    aDescriptors.add(new ImageDescriptor(desc, values));
                    System.out.println(" ... done");
                    break;
                }
                case COLOR_LAYOUT:
                {
                    System.out.print("COLOR_LAYOUT");
                    // The four layout cases share one result: this case flattens all of its rows,
                    // while the Y, CB and CR cases take rows 0, 1 and 2.
                    if (layout == null)
                    {
                        layout = ImageExtractors.getColorLayout(rgbPixels);
                    }
                    aDescriptors.add(new ImageDescriptor(desc, to1D(layout)));
                    System.out.println(" ... done");
                    break;
                }
                case COLOR_LAYOUT_Y:
                {
                    System.out.print("COLOR_LAYOUT_Y");
                    if (layout == null)
                    {
                        layout = ImageExtractors.getColorLayout(rgbPixels);
                    }
                    // The row array itself is stored, not a copy, so this descriptor and the
                    // layout matrix share the same array.
                    aDescriptors.add(new ImageDescriptor(desc, layout[0]));
                    System.out.println(" ... done");
                    break;
                }
                case COLOR_LAYOUT_CB:
                {
                    System.out.print("COLOR_LAYOUT_CB");
                    if (layout == null)
                    {
                        layout = ImageExtractors.getColorLayout(rgbPixels);
                    }
                    aDescriptors.add(new ImageDescriptor(desc, layout[1]));
                    System.out.println(" ... done");
                    break;
                }
                case COLOR_LAYOUT_CR:
                {
                    System.out.print("COLOR_LAYOU_CR");
                    if (layout == null)
                    {
                        layout = ImageExtractors.getColorLayout(rgbPixels);
                    }
                    aDescriptors.add(new ImageDescriptor(desc, layout[2]));
                    System.out.println(" ... done");
                    break;
                }
                case ROUGH_COLOR_LAYOUT:
                {
                    System.out.print("ROUGH_COLOR_LAYOUT");
                    // Unlike the other color features, this result is not cached; it is recomputed
                    // from rgbPixels each time this type is requested.
                    aDescriptors.add(new ImageDescriptor(desc, ImageExtractors.getRoughColorLayout(rgbPixels)));
                    System.out.println(" ... done");
                    break;
                }
                case GRAY_HISTOGRAM:
                {
                    System.out.print("GRAY_HISTOGRAM");
                    // One gray matrix serves the gray histogram, DCT, Gabor and edge features.
                    if (gray_matrix == null)
                    {
                        gray_matrix = ImageExtractors.RGB2GRAY(rgbPixels);
                    }
                    aDescriptors.add(new ImageDescriptor(desc, ImageExtractors.getGrayHistogram(gray_matrix)));
                    System.out.println(" ... done");
                    break;
                }
                case DCT:
                {
                    System.out.print("DCT");
                    if (gray_matrix == null)
                    {
                        gray_matrix = ImageExtractors.RGB2GRAY(rgbPixels);
                    }
                    // The DCT receives the gray matrix flattened row after row by to1D, not the 2D
                    // matrix.
                    aDescriptors.add(new ImageDescriptor(desc, ImageExtractors.getGrayDCT(to1D(gray_matrix))));
                    System.out.println(" ... done");
                    break;
                }
            //Texture Descriptors
                case GABOR_ENERGIES:
                {
                    System.out.print("GABOR_ENERGIES");
                    if (gray_matrix == null)
                    {
                        gray_matrix = ImageExtractors.RGB2GRAY(rgbPixels);
                    }
                    aDescriptors.add(new ImageDescriptor(desc, ImageExtractors.getGaborTextureDescriptor(gray_matrix)));
                    System.out.println(" ... done");
                    break;
                }
                case EDGE_HISTOGRAM:
                {
                    System.out.print("EDGE_HISTOGRAM");
                    if (gray_matrix == null)
                    {
                        gray_matrix = ImageExtractors.RGB2GRAY(rgbPixels);
                    }
                    aDescriptors.add(new ImageDescriptor(desc, ImageExtractors.getEdgeHistogram(gray_matrix)));
                    System.out.println(" ... done");
                    break;
                }

                //Compact Composite Descriptors
                // not implemented!!
                case CEDD:
                    // CEDD adds no descriptor and prints nothing, so the returned list is shorter
                    // than the request.
                    break;
                // Every current constant has its own case, so this branch is reached only by a
                // constant added later without a case; that feature is reported and skipped. A
                // null entry in the request fails at the switch instead.
                default:
                {
                    
                    System.out.println("Error! Feature " + desc + " is not implemented!");
                    break;
                }

            }
        }
        
        return aDescriptors;
    }

    /**
     * Requests every constant in declaration order; because CEDD contributes nothing, the list
     * holds one entry fewer than values().
     */
    public static ArrayList<ImageDescriptor> getDescriptors(BufferedImage img)
    {
        return getDescriptors(img, FeatureType.values());
    }
    
    public static ArrayList<ImageDescriptor> getDescriptors(String file) throws IOException
    {
        // ImageIO.read returns null when no registered reader decodes the file.
        BufferedImage img = ImageIO.read(new File(file));
        // Raising IOException here keeps a null image from reaching getRGBPixels.
        if (img == null)
        {
            throw new IOException("No image reader decodes " + file);
        }
        return getDescriptors(img, FeatureType.values());
    }
    
    
    /**
     * Pairs a feature type with its vector. The fields are public and mutable, and the array is
     * kept exactly as passed, with no copy.
     */
    public static class ImageDescriptor
    {
        public FeatureType type;
        public double[] value;
      
        public ImageDescriptor(FeatureType ft, double[] v)
        {
            this.type = ft;
            this.value = v;
        }
    }

    
    /**
     * Concatenates the rows in row-major order. Summing each row's length first means ragged rows
     * work: {{1,2},{3}} becomes {1,2,3}. An empty matrix gives an empty array.
     */
    public static double[] to1D(double[][] matrix)
    {
        int total = 0;
        for (int i = 0; i < matrix.length; i++)
        {
            total += matrix[i].length;
        }

        double[] result1D = new double[total];
        int c = 0;
        for (int i = 0; i < matrix.length; i++)
        {
            for (int j = 0; j < matrix[i].length; j++)
            {
                result1D[c++] = matrix[i][j];
            }
        }

        return result1D;
    }
}
