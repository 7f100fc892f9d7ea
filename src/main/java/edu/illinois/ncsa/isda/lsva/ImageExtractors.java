package edu.illinois.ncsa.isda.lsva;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;

public class ImageExtractors {
	// These parameters determine what the feature vectors will look like. Note:
	// comparisons between images will not be valid unless these are kept the
	// same.
	static final int NUMBER_COLOR_LAYOUT_DCT_COEFFICIENTS = 64; // this
																// is
																// also
																// the
																// number
																// of
																// DCT
																// coeffs
	static final int NUMBER_GRAY_DCT_COEFFICIENTS = 64;
	static final int NUMBER_GRAY_BINS = 20;
	static final int NUMBER_HUE_BINS = 16;
	static final int NUMBER_SAT_BINS = 8;
	static final int NUMBER_VAL_BINS = 8;
	static final int NUMBER_SAT_BINS_3D = 4;
	static final int NUMBER_VAL_BINS_3D = 4;
	static final int NUMBER_EDGE_SUB_IMAGES = 16;
	static final int NUMBER_EDGE_TYPES = 5;
	static final int NUMBER_ROUGH_COLOR_SUB_IMAGES = 16;

	public static double[][][] getRGBPixels(BufferedImage input) {
		WritableRaster wr = input.getRaster();
		int numBands = wr.getNumBands();
		int width = wr.getWidth();
		int height = wr.getHeight();
		double[][][] pixels = new double[height][width][numBands];
		for (int band = 0; band < numBands; band++) {
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					pixels[i][j][band] = wr.getSampleDouble(j, i, band);
					// Dividing by 255 puts 8-bit samples in [0, 1], the range every later method
					// bins against. The result is indexed [row][column][band].
					pixels[i][j][band] /= 255;
				}
			}
		}
		return pixels;
	}

	/*
	 * A grayscale represents intensity, or the amount of light each pixel
	 * emits. This makes sense, but the eye is more sensitive to changes in red
	 * and green than changes in blue, so this method may need to be modified.
	 */
	public static double[][] RGB2GRAY(double[][][] pixels) {
		double r, g, b;
		double[][] output = new double[pixels.length][pixels[0].length];
		for (int i = 0; i < pixels.length; i++) {
			for (int j = 0; j < pixels[0].length; j++) {
				r = pixels[i][j][0];
				g = pixels[i][j][1];
				b = pixels[i][j][2];
				// Only bands 0 to 2 are read, so an alpha band is ignored; the input needs at
				// least three bands.
				output[i][j] = (r + g + b) / 3;
			}
		}
		return output;
	}

	public static double[][][] RGB2HSV(double[][][] pixels) {
		int height = pixels.length;
		int width = pixels[0].length;
		double[][][] output = new double[height][width][3];
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				double M, m;
				double C;
				double r, g, b;
				r = pixels[i][j][0];
				g = pixels[i][j][1];
				b = pixels[i][j][2];
				M = r;
				if (g > M)
					M = g;
				if (b > M)
					M = b;
				m = r;
				if (g < m)
					m = g;
				if (b < m)
					m = b;
				C = M - m;
				output[i][j][2] = M;
				// Value is the largest channel. Black has M = 0, so saturation is set to 0 instead
				// of dividing by zero.
				if (M != 0) {
					output[i][j][1] = C / M;
				} else
					output[i][j][1] = 0;

				// Zero saturation means r = g = b and C = 0, so hue is marked -1 rather than
				// divided by C. Histograms skip negative hues.
				if (output[i][j][1] == 0) {
					output[i][j][0] = -1;
				} else {
					if (r == M) {
						output[i][j][0] = (g - b) / C;
					} else if (g == M) {
						output[i][j][0] = 2 + (b - r) / C;
					} else if (b == M) {
						output[i][j][0] = 4 + (r - g) / C;
					}
					// Hue is scaled to [0, 1). For example, r = 1, g = .5, b = 0 gives .5 * 60 =
					// 30 degrees, and 30 / 360 = .083.
					output[i][j][0] *= 60;
					// The red-max case gives a negative hue when b > g, so it is wrapped into
					// 0..360.
					if (output[i][j][0] < 0) {
						output[i][j][0] += 360;
					}
					output[i][j][0] /= 360;
				}
			}
		}
		return output;
	}

	public static double[][][] RGB2HSL(double[][][] pixels) {
		int height = pixels.length;
		int width = pixels[0].length;
		double max, min;
		double r, g, b;
		double l, s, c, h;
		double[][][] output = new double[height][width][3];
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				r = pixels[i][j][0];
				g = pixels[i][j][1];
				b = pixels[i][j][2];

				max = r;
				if (g > max)
					max = g;
				if (b > max)
					max = b;

				min = r;
				if (g < min)
					min = g;
				if (b < min)
					min = b;

				l = (max + min) / 2;
				output[i][j][2] = l;

				c = max - min;
				// |2l - 1| is 1 only when l is 0 or 1, where the divisor would be zero, so
				// saturation is forced to 0 there. For example, r = .6 and g = b = .4 give l = .5,
				// c = .2 and s = .2.
				s = 2 * l - 1;
				if (s < 0)
					s *= -1;

				if (s != 1)
					s = c / (1 - s);
				else
					s = 0;
				output[i][j][1] = s;

				// Sentinel hues -1 (white), -2 (black) and -3 (gray) are what getHHistogram and
				// get3DHSLHistogram put into their three extra bins.
				if (s < .1) { // arbitrarily chose .1 as value for deciding if
								// color is significant or if it defaults to
								// white, black, or gray
					if (l > .8) { // arbitrarily chose .8 as value for deciding
									// if color is significant or defaults to
									// white
						output[i][j][0] = -1;
					} else if (l < .2) { // arbitrarily chose .2 as the value for
											// deciding if color is significant
											// or defaults to black
						output[i][j][0] = -2;
					} else
						output[i][j][0] = -3;
				} else {
					if (r == max) {
						h = (g - b) / c;
					} else if (g == max) {
						h = 2 + (b - r) / c;
					} else if (b == max) {
						h = 4 + (r - g) / c;
					} else
						h = 0;
					h *= 60;
					if (h < 0) {
						h += 360;
					}
					h /= 360;
					output[i][j][0] = h;
				}

			}
		}
		return output;
	}

	// This method preserves some of the locality information of color by
	// dividing
	// the image into NUMBER_ROUGH_COLOR_SUB_IMAGES sub images that each contain
	// a
	// little color model. This is based on MPEG-7's Scalable Color Descriptor.
	// The color model of each sub image is the HSV histogram of its average
	// RGB color.
	public static double[] getRoughColorLayout(double[][][] pixels) {
		// TODO Dividing into sub images based on the image dimensions may not
		// be flexible enough to handle large variations in image size, e.g. a
		// very wide and short image vs the same area but square. Provide a
		// means
		// to get the same results (for feature vectors) on differently sized
		// images.
		double dim1 = pixels.length, dim2 = pixels[0].length;
		int m = (int) Math.sqrt(NUMBER_ROUGH_COLOR_SUB_IMAGES), n = m;
		double step1 = dim1 * 1.0 / m, step2 = dim2 * 1.0 / n;
		double[][][] componentSums = new double[m][n][3];
		double[][] componentCount = new double[m][n];
		for (int i = 0; i < dim1; i++) {
			for (int j = 0; j < dim2; j++) {
				if (i / step1 >= m || j / step2 >= n)
					continue;

				// Both cells run 0..m-1.
				int smallColumn = (int) (j / step2);
				int smallRow = (int) (i / step1);

				componentSums[smallRow][smallColumn][0] += pixels[i][j][0];
				componentSums[smallRow][smallColumn][1] += pixels[i][j][1];
				componentSums[smallRow][smallColumn][2] += pixels[i][j][2];
				componentCount[smallRow][smallColumn]++;
			}
		}

		double[][][] smallerImage = new double[1][1][3];
		// Once the sums are made divide them by count to find average
		double[] result = new double[m * n * (NUMBER_HUE_BINS
				+ NUMBER_SAT_BINS + NUMBER_VAL_BINS)];
		int index = 0;
		for (int i = 0; i < m; i++) {
			for (int j = 0; j < n; j++) {
				smallerImage[0][0][0] = componentSums[i][j][0]
						/ componentCount[i][j];
				smallerImage[0][0][1] = componentSums[i][j][1]
						/ componentCount[i][j];
				smallerImage[0][0][2] = componentSums[i][j][2]
						/ componentCount[i][j];
				// The averaged cell is a single pixel, so each channel histogram holds one 1.0 in
				// a single bin. When the average has no hue (-1), the hue part stays all zeros.
				double[] histogram = getHSVHistogram(RGB2HSV(smallerImage));
				for (int k = 0; k < histogram.length; k++) {
					result[index] = histogram[k];
					index++;
				}
			}
		}
		return result;
	}

	// This method preserves some of the locality information of color by
	// dividing
	// the image into NUMBER_COLOR_LAYOUT_DCT_COEFFICIENTS sub images that each
	// contain a little color model. This is based on MPEG-7's Color Layout
	// Descriptor.
	public static double[][] getColorLayout(double[][][] pixels) {
		double[] y = new double[NUMBER_COLOR_LAYOUT_DCT_COEFFICIENTS];
		double[] Cb = new double[NUMBER_COLOR_LAYOUT_DCT_COEFFICIENTS];
		double[] Cr = new double[NUMBER_COLOR_LAYOUT_DCT_COEFFICIENTS];
		double[] count = new double[NUMBER_COLOR_LAYOUT_DCT_COEFFICIENTS];

		double yy;
		double pb;
		double pr;

		int r, g, b;

		int height = pixels.length;
		int width = pixels[0].length;

		int n = (int) Math.sqrt(NUMBER_COLOR_LAYOUT_DCT_COEFFICIENTS);
		int index;

		// Create YCbCr color blocks
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// Integer division maps the row and column to 0..n-1. For example, height 100 and i
				// = 99 give 99 * 8 / 100 = 7. The index is row cell * 8 + column cell.
				index = i * n / height * n + j * n / width;

				// Samples are scaled back to 0..255 and truncated before conversion, so the YCbCr
				// values are on the 8-bit scale, with Cb and Cr centred on 128.
				r = (int) (255 * pixels[i][j][0]);
				g = (int) (255 * pixels[i][j][1]);
				b = (int) (255 * pixels[i][j][2]);

				yy = .299 * r + .587 * g + .114 * b;
				pb = 128 - .168736 * r - .331264 * g + .5 * b;
				pr = 128 + .5 * r - .418688 * g - .081312 * b;

				y[index] += yy;
				Cb[index] += pb;
				Cr[index] += pr;
				count[index]++;
			}
		}

		// Average the color values of each block, truncated to whole numbers
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				index = i * n + j;
				// Blocks that received no pixels stay at 0 rather than being divided by zero.
				if (count[index] != 0) {
					y[index] = (int) (y[index] / (count[index]));
					Cb[index] = (int) (Cb[index] / (count[index]));
					Cr[index] = (int) (Cr[index] / (count[index]));
				}
			}
		}

		// Perform the discrete cosine transform on these block to extract
		// frequency information
		double[][] result = new double[3][];

		// The coefficient count equals the 64 blocks, so each channel gets a full-length
		// transform.
		result[0] = dct(y, NUMBER_COLOR_LAYOUT_DCT_COEFFICIENTS);
		result[1] = dct(Cb, NUMBER_COLOR_LAYOUT_DCT_COEFFICIENTS);
		result[2] = dct(Cr, NUMBER_COLOR_LAYOUT_DCT_COEFFICIENTS);

		return result;
	}

	// This method returns texture features extracted from the image based on
	// Gabor filter responses. The mean and standard deviation of each
	// filtered output is considered a feature.
	public static double[] getGaborTextureDescriptor(double[][] grayPixels) {
		// TODO Convolve operations are oddly shaped because of the dimensions
		// of the filters being an odd number. Handle this so there are no
		// "holes"
		// per say.
		double[][] filter;
		double value; // holds the value of the convolution output from
						// convolve() at one pixel
		double sum; // sum of all values
		double sumOfSquares; // sum of each squared value
		double totalPixels; // size of each convolution output, for calculating
							// mean and standard deviation
		int numberOfTextureFeatures = GaborFilters.sigmas.length * GaborFilters.num_angles;
		// A texture is represented by a mean and std dev, the average or mean
		// and std dev of the mean and std dev is the 0th and 1st elements
		double[] result = new double[2 * numberOfTextureFeatures + 2];
		double average = 0;
		double stdDevAverage = 0;

		// get the mean and std dev of the output from convolving each of the
		// filters with the image
		for (int i = 0; i < numberOfTextureFeatures; i++) {
			filter = GaborFilters.getGaborFilter(i);
			double[][] convolution = convolve(filter, grayPixels);
			totalPixels = convolution.length * convolution[0].length;
			// This holds the state of the convolution, double[][]
			// convolution, for the rest of this iteration

			sum = 0;
			sumOfSquares = 0;

			for (int j = 0; j < convolution.length; j++) {
				for (int k = 0; k < convolution[0].length; k++) {
					value = convolution[j][k];
					sum += value;
					sumOfSquares += value * value;
				}
			}
			// Filter i fills slots 2(i+1) and 2(i+1)+1, leaving slots 0 and 1 for the averages
			// computed after the loop.
			result[2 * (i + 1)] = sum / (totalPixels);
			// This is sqrt(N * sum(x^2) - sum(x)^2) / N, the population standard deviation. For
			// values 1 and 3: sqrt(2 * 10 - 16) / 2 = 1. Rounding can take a flat
			// output just below 0, which is read as 0.
			result[2 * (i + 1) + 1] = Math.sqrt(Math.max(0, totalPixels * sumOfSquares
					- (sum * sum)))
					/ totalPixels;

			average += result[2 * (i + 1)];
			stdDevAverage += result[2 * (i + 1) + 1];
		}
		// this is the average mean for each filter output, a second order mean
		result[0] = average / numberOfTextureFeatures;
		// this is the average of the individual standard deviations, and of the
		// differences among filter responses, thus a second order std dev
		result[1] = stdDevAverage / numberOfTextureFeatures;

		return result;

	}

	// This method calculates an 80 bin histogram for the grayscale image
	// partitioned into 16 blocks, with a bin for each of 5 edge types. The edge
	// types are vertical, horizontal, 45 degree diagonal, 135 degree diagonal,
	// and isotropic. A value for each bin in all blocks is further quantized to
	// be either no-edge, or a value for a certain edge type. This is further
	// detailed in MPEG-7's Edge Histogram Descriptor, which is the basis for
	// this outline.
	// TODO There currently is no "no edge" type, so 0s in the output may need
	// to
	// be discarded due to no significant edge detected, or there may need to be
	// a 0 bin (meaning no significant edge detected) added for each sub image.
	public static double[] getEdgeHistogram(double[][] grayPixels) {
		// treat 0,0 as upper left corner
		int dim1 = grayPixels.length, dim2 = grayPixels[0].length;
		double[] result = new double[NUMBER_EDGE_SUB_IMAGES
				* NUMBER_EDGE_TYPES];
		int offset = 0;
		int[] edgeTypeCounters = new int[NUMBER_EDGE_SUB_IMAGES]; // used to
																	// determine
																	// how many
																	// edges
																	// total for
																	// each sub
																	// image
		int n = (int) Math.sqrt(NUMBER_EDGE_SUB_IMAGES), m = n;
		int searchSurfaceWidth = 2, searchSurfaceHeight = 2;
		// get all the filter operators as derived from MPEG-7 specification
		double[][] filterOperators = new double[][] {
				{ 1, -1, 1, -1 }, { 1, 1, -1, -1 },
				{ Math.sqrt(2), 0, 0, -Math.sqrt(2) },
				{ 0, Math.sqrt(2), -Math.sqrt(2), 0 }, { 2, -2, -2, 2 } };
		// Quadrant averages lie in [0, 1], so the largest response is 2. For example, the vertical
		// filter on a white left half and a black right half gives 1 - 0 + 1 - 0 = 2.
		double threshold = .75;
		// get the kernel and calculate the absolute value of the filter output
		double[] pixelBlock = new double[m * n
				/ (searchSurfaceHeight * searchSurfaceWidth)];
		double[] outputs = new double[NUMBER_EDGE_TYPES];

		// TODO border currently being ignored
		// for each possible kernel position within the image
		for (int i = searchSurfaceWidth; i < dim1 - searchSurfaceWidth; i += searchSurfaceWidth) {
			for (int j = searchSurfaceHeight; j < dim2 - searchSurfaceHeight; j += searchSurfaceHeight) {
				int subImageIndex = i * n / dim1 * m + j * m / dim2;
				if (subImageIndex >= NUMBER_EDGE_SUB_IMAGES)
					continue; // Out of bounds, ignore this pixel.
				edgeTypeCounters[subImageIndex]++;
				for (int k = 0; k < pixelBlock.length; k++) {
					pixelBlock[k] = 0;
				}
				// sum each quadrant of the surrounding original pixels into
				// a single pixel of the block
				for (int u = i - searchSurfaceWidth; u < i + searchSurfaceWidth; u++) {
					for (int v = j - searchSurfaceHeight; v < j
							+ searchSurfaceHeight; v++) {
						// u / i is 0 for rows above i and 1 from row i on, and v / j does the same
						// for columns, so the 4x4 window maps onto quadrants 0 top-left, 1
						// top-right, 2 bottom-left and 3 bottom-right. For example, i = 4 and u =
						// 2..5 give 0, 0, 1, 1.
						pixelBlock[u / i * searchSurfaceHeight + v / j] += grayPixels[u][v];
					}
				}
				// normalize the pixel block
				for (int k = 0; k < pixelBlock.length; k++) {
					pixelBlock[k] /= searchSurfaceWidth * searchSurfaceHeight;
				}
				// multiply the pixel block by each filter
				for (int k = 0; k < outputs.length; k++) {
					outputs[k] = 0;
				}
				for (int k = 0; k < filterOperators.length; k++) {
					for (int q = 0; q < pixelBlock.length; q++) {
						outputs[k] += pixelBlock[q] * filterOperators[k][q];
					}
					if (outputs[k] < 0)
						outputs[k] *= -1;
				}

				// get the maximum value and increment it in that pixels sub
				// image
				int maxIndex = 0;
				for (int k = 0; k < outputs.length; k++) {
					// The strict comparison means a tie goes to the lower edge type index.
					if (outputs[k] > outputs[maxIndex]) {
						maxIndex = k;
					}
				}
				// check for edge significance
				if (outputs[maxIndex] < threshold)
					continue;
				result[subImageIndex * NUMBER_EDGE_TYPES + maxIndex]++;
			}
		}

		// result now contains total count for edges for each edge type within a
		// sub image
		for (int k = 0; k < result.length; k++) {
			// Each bin becomes the fraction of windows in that sub image whose strongest response
			// passed the threshold.
			result[k] /= edgeTypeCounters[k / NUMBER_EDGE_TYPES];
		}
		return result;
	}

	// The method getColorLayout already provides a DCT of the color, but this
	// method provides compaction and progressive transmission of color layout
	// based around the MPEG-7 Color Layout descriptor. See MPEG-7 standard.
	public static double[] getGrayDCT(double[] grayPixels) {
		// A number of coefficients can be disregarded during calculation by
		// using a smaller result, but this is probably not the most extensible
		// method since that value needs to be determined.

		double[] result = dct(grayPixels, NUMBER_GRAY_DCT_COEFFICIENTS);

		return result;
	}

	public static double[] get3DHSVHistogram(double[][][] pixels) {
		return get3DHSVHistogram(pixels, NUMBER_HUE_BINS, NUMBER_SAT_BINS_3D,
				NUMBER_VAL_BINS_3D);
	}

	public static double[] get3DHSLHistogram(double[][][] pixels) {
		return get3DHSLHistogram(pixels, NUMBER_HUE_BINS, NUMBER_SAT_BINS_3D,
				NUMBER_VAL_BINS_3D);
	}

	// 3D hsl histogram with three extra hue bins for white, black and gray
	public static double[] get3DHSLHistogram(double[][][] pixels, int hueBins,
			int satBins, int valBins) {
		int dim1 = pixels.length;
		int dim2 = pixels[0].length;

		double hueInterval = 1.0 / hueBins;
		double satInterval = 1.0 / satBins;
		double valInterval = 1.0 / valBins;

		int kValue, jValue, iValue;
		double[][][] bins = new double[hueBins + 3][satBins][valBins]; // bins[h][s][v]
		int k;
		double[] result = new double[(hueBins + 3) * satBins * valBins];
		int index = 0;

		for (int i = 0; i < dim1; i++) {
			for (int j = 0; j < dim2; j++) {

				if (pixels[i][j][0] >= 0) {
					kValue = (int) (pixels[i][j][0] / hueInterval);
					if (kValue >= hueBins)
						kValue = hueBins - 1;
					// Bins 0 to 2 are the white, black and gray sentinels, so real hues are
					// shifted past them.
					kValue += 3;
				} else if (pixels[i][j][0] == -1) {
					kValue = 0;
				} else if (pixels[i][j][0] == -2) {
					kValue = 1;
				} else
					kValue = 2;

				jValue = (int) (pixels[i][j][1] / satInterval);
				if (jValue >= satBins)
					jValue = satBins - 1;

				iValue = (int) (pixels[i][j][2] / valInterval);
				if (iValue >= valBins)
					iValue = valBins - 1;

				bins[kValue][jValue][iValue]++;
			}
		}

		// bins now holds the totals for each bin, normalize those totals
		int count = dim1 * dim2;

		// Value is the outermost index and hue the innermost: index = (k * satBins + j) * (hueBins
		// + 3) + i. With the defaults this is 19 * 4 * 4 = 304 values.
		for (k = 0; k < valBins; k++) {
			for (int j = 0; j < satBins; j++) {
				for (int i = 0; i < hueBins + 3; i++) {
					result[index] = bins[i][j][k];
					index++;
				}
			}
		}
		for (k = 0; k < result.length; k++) {
			result[k] /= count;
		}

		return result;
	}

	public static double[] get3DHSVHistogram(double[][][] pixels, int hueBins,
			int satBins, int valBins) {
		int dim1 = pixels.length;
		int dim2 = pixels[0].length;

		double hueInterval = 1.0 / hueBins;
		double satInterval = 1.0 / satBins;
		double valInterval = 1.0 / valBins;

		int kValue, jValue, iValue;
		double[][][] bins = new double[hueBins][satBins][valBins]; // bins[h][s][v]
		int k;
		double[] result = new double[hueBins * satBins * valBins];
		int index = 0;

		for (int i = 0; i < dim1; i++) {
			for (int j = 0; j < dim2; j++) {
				// Pixels without a hue are skipped but still counted in the divisor, so the bins
				// sum to the fraction of pixels that have a hue.
				if (pixels[i][j][0] < 0)
					continue;

				// A hue, saturation or value of exactly 1.0 would land one past the end, so it is
				// clamped into the last bin.
				kValue = (int) (pixels[i][j][0] / hueInterval);
				if (kValue >= hueBins)
					kValue = hueBins - 1;

				jValue = (int) (pixels[i][j][1] / satInterval);
				if (jValue >= satBins)
					jValue = satBins - 1;

				iValue = (int) (pixels[i][j][2] / valInterval);
				if (iValue >= valBins)
					iValue = valBins - 1;

				bins[kValue][jValue][iValue]++;
			}
		}

		// bins now holds the totals for each bin, normalize those totals
		int count = dim1 * dim2;

		for (k = 0; k < valBins; k++) {
			for (int j = 0; j < satBins; j++) {
				for (int i = 0; i < hueBins; i++) {
					result[index] = bins[i][j][k];
					index++;
				}
			}
		}
		for (k = 0; k < result.length; k++) {
			result[k] /= count;
		}

		return result;
	}

	public static double[] getGrayHistogram(double[][] grayPixels) {
		return getHistogram(grayPixels, NUMBER_GRAY_BINS);
	}

	// histogram of the values in [0, 1] split into the given number of bins
	public static double[] getHistogram(double[][] pixels, int bins) {
		int dim1 = pixels.length;
		int dim2 = pixels[0].length;
		double[] result = new double[bins];
		double stepValue = 1.0 / bins;

		for (int k = 0; k < dim1; k++) {
			for (int l = 0; l < dim2; l++) {
				// Skipped values still count in the divisor below, so the bins sum to less than 1
				// when any are present.
				if (pixels[k][l] < 0)
					continue; // ignore any weird values under 0, used for
								// indicating non-edge or non-hue values
				int testValue = (int) (pixels[k][l] / stepValue);
				if (testValue >= bins)
					testValue = bins - 1;
				result[testValue]++;
			}
		}

		int count = dim1 * dim2;
		for (int i = 0; i < bins; i++) {
			result[i] /= count;
		}

		return result;
	}

	public static double[] getHHistogram(double[][] pixels, int bins) {
		int dim1 = pixels.length;
		int dim2 = pixels[0].length;
		double[] result = new double[bins + 3];
		double stepValue = 1.0 / bins;

		for (int k = 0; k < dim1; k++) {
			for (int l = 0; l < dim2; l++) {
				if (pixels[k][l] >= 0) {
					// Bins 0 to 2 hold the sentinels, so hue bins start at 3. Negative values
					// other than -1, -2 and -3 are not binned at all.
					int testValue = (int) (pixels[k][l] / stepValue) + 3;
					if (testValue >= bins + 3)
						testValue = bins + 2;
					result[testValue]++;
				} else if (pixels[k][l] == -1) {
					result[0]++; // No significant color, bin it as white
				} else if (pixels[k][l] == -2) {
					result[1]++; // Bin it as black
				} else if (pixels[k][l] == -3) {
					result[2]++; // Bin it as gray
				}
			}
		}

		int count = dim1 * dim2;
		for (int i = 0; i < result.length; i++) {
			result[i] /= count;
		}

		return result;
	}

	// one histogram per color channel
	public static ArrayList<double[]> getHSVHistograms(double[][][] pixels,
			int[] bins) {
		int dim1 = pixels.length;
		int dim2 = pixels[0].length;
		int dimK = pixels[0][0].length;
		ArrayList<double[]> result = new ArrayList<double[]>();
		// One buffer is reused for every channel; the histogram call only reads it.
		double[][] values = new double[dim1][dim2];

		for (int i = 0; i < dimK; i++) {
			for (int j = 0; j < dim1; j++) {
				for (int k = 0; k < dim2; k++) {
					values[j][k] = pixels[j][k][i];
				}
			}
			// bins needs an entry for each channel of the input.
			result.add(getHistogram(values, bins[i]));
		}
		return result;
	}

	public static ArrayList<double[]> getHSLHistograms(double[][][] pixels,
			int[] bins) {
		int dim1 = pixels.length;
		int dim2 = pixels[0].length;
		int dimK = pixels[0][0].length;
		ArrayList<double[]> result = new ArrayList<double[]>();
		double[][] values = new double[dim1][dim2];

		for (int i = 0; i < dimK; i++) {
			for (int j = 0; j < dim1; j++) {
				for (int k = 0; k < dim2; k++) {
					values[j][k] = pixels[j][k][i];
				}
			}
			// Channel 0 is hue, which may carry the HSL sentinels, so it gets the three extra
			// bins.
			if (i == 0) {
				result.add(getHHistogram(values, bins[i]));
			} else
				result.add(getHistogram(values, bins[i]));
		}
		return result;
	}

	public static double[] getHSVHistogram(double[][][] pixels) {
		double[] result = new double[NUMBER_HUE_BINS + NUMBER_SAT_BINS
				+ NUMBER_VAL_BINS];
		ArrayList<double[]> histograms = getHSVHistograms(pixels, new int[] {
				NUMBER_HUE_BINS, NUMBER_SAT_BINS, NUMBER_VAL_BINS });
		int index = 0;
		for (double[] h : histograms) {
			for (int i = 0; i < h.length; i++) {
				result[index] = h[i];
				index++;
			}
		}
		return result;
	}

	public static double[] getHSLHistogram(double[][][] pixels) {
		// With the defaults this is 16 + 3 + 8 + 8 = 35 values, in hue, saturation, value order.
		double[] result = new double[NUMBER_HUE_BINS + 3 + NUMBER_SAT_BINS
				+ NUMBER_VAL_BINS];
		ArrayList<double[]> histograms = getHSLHistograms(pixels, new int[] {
				NUMBER_HUE_BINS, NUMBER_SAT_BINS, NUMBER_VAL_BINS });
		int index = 0;
		for (double[] h : histograms) {
			for (int i = 0; i < h.length; i++) {
				result[index] = h[i];
				index++;
			}
		}
		return result;
	}

	// 2D convolutions, I is pixel values, K is the kernel
	public static double[][] convolve(double[][] K, double[][] I) {
		int Iwidth = I[0].length;
		int Iheight = I.length;
		int Kwidth = K[0].length;
		int Kheight = K.length;

		int kMidX = Kwidth / 2;
		int kMidY = Kheight / 2;
		int jY, iX;
		double cumulative = 0;

		double[][] output = new double[Iheight - Kheight + 1][Iwidth - Kwidth
				+ 1];

		// TODO the border of the image is currently being ignored.
		// for each possible kernel position within the image
		for (int i = kMidX; i < Iwidth - kMidX; i++) {
			for (int j = kMidY; j < Iheight - kMidY; j++) {
				cumulative = 0;
				for (int ki = 0; ki < Kwidth; ki++) {
					iX = i + ki - kMidX;
					for (int kj = 0; kj < Kheight; kj++) {
						jY = j + kj - kMidY;
						cumulative += K[kj][ki] * I[jY][iX];
					}
				}
				output[j - kMidY][i - kMidX] = cumulative;
			}
		}
		// output now contains the convolution of the image and kernel
		return output;
	}

	// one dimensional DCTII
	// the input is the bins of the spatial data
	// the output is the frequency power
	// TODO come up with a better method, this one does not seem to be right
	public static double[] dct(double[] in, int numCoeffs) {
		double[] output = new double[numCoeffs];

		for (int u = 0; u < numCoeffs; u++) {
			// The output length is numCoeffs. When in.length equals numCoeffs, this scaling gives
			// the orthonormal DCT-II, where coefficient 0 is the sum divided by sqrt(N).
			for (int i = 0; i < in.length; i++) {
				output[u] += in[i] * Math.cos(Math.PI * (2 * i + 1) * u
						/ (2 * numCoeffs));
			}

			if (u == 0) {
				output[u] *= Math.sqrt(1.0 / numCoeffs);
			} else
				output[u] *= Math.sqrt(2.0 / numCoeffs);
		}

		return output;
	}

}
