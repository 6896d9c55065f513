/*
 * Finds up to four L-shaped corner marks in a bitmap and returns their pixel positions in a map
 * keyed "topLeft", "topRight", "bottomLeft" and "bottomRight". checkTosoMa resets the thresholds
 * through init, stores the bitmap and calls process. process converts the bitmap to grayscale,
 * equalizes its histogram into data, and runs a Canny-style pass: canny_core fills magnitude and
 * orientation, and thresholding_tracker rewrites data as hysteresis-tracked edges. data is then
 * binarized to 0/1, and the four get_ scanners read it in turn, each returning a point or null.
 * process keeps only points inside fixed position windows, estimates one missing corner from the
 * other three, and builds edgeBitmap; because the per-pixel arrays are instance fields shared by
 * these steps, they must run in exactly that order.
 */
package galtafen.android.scanner.decode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

@SuppressLint("SdCardPath")
public class OpenCVDecode {
	private final static String TAG = OpenCVDecode.class.getSimpleName();
	private static final String RESULT_TAG = "result";
	private static int MODE_THRESHOLD = 255 / 25;

	/**
	 * Holds three things in turn during process: the equalized grayscale image, then the tracked
	 * edge magnitudes, then the 0/1 edge map that the corner scanners read. process sets it to
	 * null once all four scans are done.
	 */
	private int[] data;
	/**
	 * Gradient magnitudes from 0 to 255 that survive non-maximum suppression; suppressed pixels
	 * stay 0, and the tracker compares against these values.
	 */
	private int[] magnitude;
	private Bitmap sourceBitmap;
	/**
	 * Opaque image with black edges on white, rebuilt by process only when at least three corners
	 * are accepted.
	 */
	private Bitmap edgeBitmap;
	/**
	 * width * height, which is the length of every per-pixel array; process sets it before any
	 * array is allocated.
	 */
	private int picsize;
	private int width;
	private int height;
	/**
	 * Low and high hysteresis bounds (50 and 230 after init), followed by the 0/1 cut of 128 and
	 * the kernel array width of 15.
	 */
	private int threshold1;
	private int threshold2;
	private int widGaussianKernel;
	private int threshold;

	private int[] orientation; // edge gradient orientation, scaled by ORIENT_SCALE
	/**
	 * Filled only when image2pixels treats the image as colour; otherwise these arrays stay all
	 * zero.
	 */
	private int[] red;
	private int[] green;
	private int[] blue;
	/**
	 * Scratch buffer of clamped gradient magnitudes, allocated and released inside canny_core.
	 */
	private int[] derivative_mag;
	/**
	 * process clears these flags after the four scans and then sets one for each corner it
	 * accepts, so the three-corner branch can tell which corner to estimate.
	 */
	private boolean findTopLeft = false;
	private boolean findTopRight = false;
	private boolean findBottomLeft = false;
	private boolean findBottomRight = false;
	/**
	 * Static, so it counts checkTosoMa calls across every instance; it is only logged.
	 */
	private static int count = 0;

	// Constants
	final float ORIENT_SCALE = 40.0f; // costant used to convert float
										// orientations to integer type


	private float hypotenuse(float x, float y) {
		// Returns 0 directly for the zero vector; for example (3, 4) gives 5.
		return ((x == 0 && y == 0) ? 0 : (float) Math.sqrt(x * x + y * y));
	} // hypotenuse

	/** gaussian(float x, float sig)
	 * returns gaussian function of x and sig (sigma) 
	 * x -> function variable
	 * sig -> distribution spread
	 * e.g. 
	 * use in canny_core for smoothing kernel
	 */
	private float gaussian(float x, float sig) {
		// Unnormalized bell curve with a peak of 1 at x = 0; for example gaussian(1, 1) =
		// exp(-0.5) ≈ 0.607.
		return (float) Math.exp(-x * x / (2 * sig * sig));
	} // gaussian

	/**
	 * marks the pixel as an edge and recursively follows the neighbours
	 * whose magnitude is >= thresh
	 */
	private boolean follow(int x, int y, int thresh) {
		// The neighbourhood is clamped at the image borders, so at x = 0 only columns 0 and 1 are
		// visited.
		int x0 = x == 0 ? x : x - 1;
		int x1 = x == width - 1 ? x : x + 1; /* Left, right */
		int y0 = y == 0 ? y : y - 1;
		int y1 = y == height - 1 ? y : y + 1; /* Up, down */
		int idx = x + width * y;

		// A marked pixel holds its magnitude, which is at least thresh (thresh is positive on
		// every call), so a nonzero value means the pixel was already visited and recursion stops
		// there.
		if (data[idx] != 0) /* Already marked as an edge or not.. */
			return false;

		data[idx] = magnitude[idx]; /* marked with its magnitude */

		boolean flag = false;
		for (int x_off = x0; x_off <= x1; x_off++) {
			for (int y_off = y0; y_off <= y1; y_off++) {

				int idx2 = x_off + width * y_off;

				// The centre is skipped. Recursion depth can grow as long as the connected chain
				// of pixels at or above thresh.
				if ((y_off != y || x_off != x) && magnitude[idx2] >= thresh) {
					// The first neighbour that marks something ends this pixel's scan, and the
					// remaining neighbours are reached only through that recursion or through
					// later seeds.
					if (follow(x_off, y_off, thresh)) {

						flag = true;
						break;
					}
				}
			}
			if (flag) {
				return true;
			}
		}
		// Returns false only when the pixel was already marked; thresholding_tracker ignores the
		// result.
		return true;
	}

	/**
	 * Tracking seeds at every pixel with magnitude >= highthresh and extends through
	 * neighbours >= lowthresh; process() passes 50 and 230. data is cleared first because it
	 * still holds the equalized image.
	 */
	private void thresholding_tracker(int lowthresh, int highthresh) {
		for (int k = 0; k < picsize; k++)
			data[k] = 0;

		// Seeds are visited column by column, and this order decides which chain reaches a shared
		// pixel first.
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				if (magnitude[x + y * width] >= highthresh) {
					follow(x, y, lowthresh);
				}
			}
		}

	} 
	private int[] image2pixels(Bitmap image, boolean blueChannel) {
		int[] pixels = new int[picsize];
		// Reads every ARGB pixel, which requires picsize to equal this bitmap's width times
		// height; process sets both from the same bitmap.
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight()); // 读取整个图片的像素值
		boolean isRGB = false;
		// Only the first 16 pixels decide colour versus gray, so the image needs at least 16
		// pixels. If all 16 have r = g = b, the whole image keeps just its low (blue) byte.
		for (int k = 0; k < 16; k++) { // 只看前16个像素，是否不同
			int r = (pixels[k] & 0x00FF0000) >> 16;
			int g = (pixels[k] & 0x0000FF00) >> 8;
			int b = (pixels[k] & 0x000000FF);
			if (r != g || g != b) {
				isRGB = true;
				break;
			}
		}
		if (isRGB) {
			int r, g, b;
			for (int k = 0; k < picsize; k++) {
				r = (pixels[k] & 0x00FF0000) >> 16;
				g = (pixels[k] & 0x0000FF00) >> 8;
				b = (pixels[k] & 0x000000FF);
				if (blueChannel)
					pixels[k] = b;
				else
					pixels[k] = (int) (0.298 * r + 0.586 * g + 0.113 * b);
				red[k] = r;
				green[k] = g;
				blue[k] = b;
			}
		} else {
			for (int k = 0; k < picsize; k++) {
				// Gray branch: keeps the blue byte, and red, green and blue are left unfilled.
				pixels[k] = (pixels[k] & 0x000000FF);
			}
		}

		return pixels;
	} 

	private Bitmap pixels2image(int[] pixels) {
		// Expects opaque ARGB ints; process passes 0xff000000 or 0xffffffff.
		return Bitmap
				.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	} 

	/**
	 * Scans x and y in the range 8 to 177 for a non-edge pixel whose left or upper neighbour is an
	 * edge. It scores the region right of and below that pixel by its count of edge pixels, checks
	 * two 20-pixel arms, and keeps the candidate with the lowest count under 50.
	 */
	private Point get_top_left() {
		Log.v(TAG, "get_top_left");
		Point tpoint = new Point(-1,-1);
		int x_off, y_off, h, l, k;
		int best_k = 0;
		int margin = 8;
		int scan_end = 178;
		int best_value = 1000000 ;
		int edge_count;
		int pointCount ;
		// 50 * 7 + 43 * 8 = 694; this value is only logged.
		pointCount = identifierSideLength * (identifierSideDepth-1)+
				 (identifierSideLength - (identifierSideDepth-1))*identifierSideDepth;
		Log.v(TAG, "pointCount:"+pointCount);
		// The bound starts at 50 and drops to each accepted count, so a later candidate must score
		// strictly lower; ties keep the first one found in row-major order.
		int pointCountThreshold = 50;//在图中寻找点的数目小于50，取其中最小值
		int initCountThreshold = 50;
		for (y_off = margin; y_off < scan_end; y_off++) {

			for (x_off = margin; x_off < scan_end; x_off++) {
				k = y_off * width + x_off;
				if (data[k] == 0) {// not an edge

					// A margin of 8 keeps k - 1 and k - width inside the array.
					if (data[k - 1] == 1 || data[k - width * 1] == 1) { // left
																		// one
																		// is
																		// an
																		// edge
																		// or
																		// up
																		// is an
																		// edge
						// got (x_off, y_off)

						// 在梯度不是边缘的点处，依次计算相临的各层点数目
						// check inside vertex
						edge_count = 0;
						// Since data is 0/1, edge_count counts edge pixels in eight nested
						// L-shaped bands reaching up to 49 pixels right and down. h + l never
						// exceeds 49, so with y below 178 the image must have at least 227 rows.
						for (h = 0; h < identifierSideDepth; h++) {
							for (l = 0; l < identifierSideLength - h; l++) {
								if (l == 0) {
									// When l = 0 this reads the diagonal pixel h right and h down;
									// for example h = 2 reads (x + 2, y + 2).
									edge_count += data[k + h * width + h]; // for
																				// [l=0,
																				// h=0,...,7]
																				// count
								} else {
									// Reads the pixels l to the right of and l below the diagonal
									// point; for example h = 1, l = 3 reads (x + 4, y + 1) and (x
									// + 1, y + 4). Band h holds 99 - 2h pixels, so there are up to
									// 736 pixels in total.
									edge_count += data[k + h * width + h + l]
											+ data[k + h * width + h + width * l];
								}

							}
						}
						/**
						 * 
						 * d0 d0 d0 d0 d0 d0 d0 d0 --->l=0,h=0,1,..7
						 * d0 d1 d1 d1 d1 d1 d1
						 * d0 d1 d2 d2 d2 d2 d2
						 * d0 d1 d2 d3 d3 d3 d3 --->l=0,h=3
						 * d0
						 * d1
						 * d2
						 * d3
						 * d4
						 * d5
						 * d6
						 * d7
						 */

						Log.v(TAG,  "value:" + edge_count);
						if (edge_count < pointCountThreshold)// 小于50
						{
							// check quality of right angle
							boolean right_angle_flag = true;
							// Horizontal arm: each of the 20 columns starting at x needs an edge
							// at row y or in one of the 4 rows above it, and a single gap rejects
							// the candidate.
							for (int kk = 0; kk < 20; kk++) {
								if (data[k + kk] != 1                 //
										&& data[k + kk - 2 * width] != 1
										&& data[k + kk - 3 * width] != 1
										&& data[k + kk - 4 * width] != 1
										&& data[k + kk - width] != 1) {					
									right_angle_flag = false;
									break;
								}
							}

							// Vertical arm: each of the 20 rows starting at y needs an edge in
							// column x or in one of the 4 columns to its left.
							for (int kk = 0; kk < 20; kk++) {
								if (data[k + width * kk] != 1
										&& data[k + width * kk - 1] != 1
										&& data[k + width * kk - 2] != 1
										&& data[k + width * kk - 3] != 1
										&& data[k + width * kk - 4] != 1) { 
									right_angle_flag = false;
									break;
								}
							}
							if (right_angle_flag) {
								best_k = k;
								pointCountThreshold = edge_count;
							}

						}
					}
				}
			}
		} 

		
		// The bound falls below 50 only if some candidate passed both arm checks; otherwise the
		// method returns null.
		if (pointCountThreshold < initCountThreshold) {
			System.out.println("pointCountThreshold:" + pointCountThreshold);
			System.out.println("best_k= " + best_k);
			System.out.println("top left x,y = " + best_k % width + ","
					+ best_k / width);
			// Recovers the coordinates from the flat index; for example, with width 700, best_k
			// 7035 gives x = 35 and y = 10.
			tpoint.x = best_k % width;
			tpoint.y = best_k / width;
			
		} else {
			System.out
					.println("Cannot find the top left corner best value = "
							+ best_value);
			Log.v(TAG, "Cannot find the top left corner best value ="
					+ best_value);
			tpoint = null;
			
		}
		return tpoint;
	} // get_top_left

	/**
	 * Mirror image of get_top_left: it looks for an edge to the right or above, and the bands and
	 * arms extend left and down.
	 */
	private Point get_top_right() {
		Log.v(TAG, "get_top_right");
		Point tpoint = new Point(-1,-1);
		int x_off, y_off, h, l, k;
		int best_k = 0;
		int margin = 8;
		int scan_end = 178;
		int far_margin = 22;
		int best_value = 100000;
		int edge_count;
		int pointCount ;
		pointCount = identifierSideLength * (identifierSideDepth-1)+
				 (identifierSideLength - (identifierSideDepth-1))*identifierSideDepth;
		int pointCountThreshold = 50;
		int initCountThreshold = 50;
		for (y_off = margin; y_off < scan_end; y_off++) {
			// Starts at x = 483 and stops 22 columns before the right edge, so no column is
			// scanned unless the width exceeds 505. Reads of up to 4 columns to the right stay in
			// range.
			for (x_off = margin + 475; x_off < width - far_margin; x_off++) {
				k = y_off * width + x_off;
				if (data[k] == 0) {
					if (data[k + 1] == 1 || data[k - width * 1] == 1) {
						// got (x_off, y_off)
						// check inside vertex
						edge_count = 0;
						for (h = 0; h < identifierSideDepth; h++) {
							for (l = 0; l < identifierSideLength - h; l++) {
								if (l == 0) {
									// Diagonal pixel h left and h down.
									edge_count += data[k + h * width - h]; // for
																				// [l=0,
																				// h=0,...,7]
																				// count
								} else {
									// Pixels l to the left of, and l below, the diagonal point.
									edge_count += data[k + h * width - h - l]
											+ data[k + h * width - h + width * l];
								}
							}
						}
						if (edge_count < pointCountThreshold)//如果点数小于当前阈值
						{
							Log.v(TAG, "value:" + edge_count);
							// check quality of right angle
							boolean right_angle_flag = true;
							// Arm running 20 columns to the left, checking row y and the 4 rows
							// above it.
							for (int kk = 0; kk < 20; kk++) {
								if (data[k - kk] != 1 && data[k - kk - 2 * width] != 1
										&& data[k - kk - 3 * width] != 1
										&& data[k - kk - 4 * width] != 1
										&& data[k - kk - width] != 1) { // inversed
																		// here
									right_angle_flag = false;
									break;
								}
							}
							// Arm running 20 rows down, checking column x and the 4 columns to its
							// right.
							for (int kk = 0; kk < 20; kk++) {
								if ( data[width * kk + k] != 1
										&& data[width * kk + k + 1] != 1
										&& data[width * kk + k + 2] != 1
										&& data[width * kk + k + 3] != 1
										&& data[width * kk + k + 4] != 1) { // inversed
																			// here
									right_angle_flag = false;
									break;
								}
							}
							if (right_angle_flag) {
								best_k = k;
								pointCountThreshold = edge_count;
								// process clears this flag after all four scans, so the value set
								// here does not reach the result.
								findTopRight = true;
								Log.v(TAG, "pointCountThreshold:" + pointCountThreshold);
							}
						}
					}
				}
			}
		}

		if (pointCountThreshold < initCountThreshold) {
			System.out.println("pointCountThreshold:" + pointCountThreshold);
			System.out.println("best_k= " + best_k);
			System.out.println("top left x,y = " + best_k % width + ","
					+ best_k / width);
			tpoint.x = best_k % width;
			tpoint.y = best_k / width;
			
		} else {
			System.out
					.println("Cannot find the top left corner best value = "
							+ best_value);
			Log.v(TAG, "Cannot find the top right corner best value ="
					+ best_value);
			tpoint = null;
			
		}
		return tpoint;
	} 

	/**
	 * Scans rows from 483 up to 22 rows before the bottom, and columns 8 to 177. It looks for an
	 * edge below or to the left, and the bands extend right and up.
	 */
	private Point get_bottom_left() {
		Log.v(TAG, "get_bottom_left");
		Point tpoint = new Point(-1,-1);
		int x_off, y_off, h, l, k;
		int best_k = 0;
		int margin = 8;
		int scan_end = 178;
		int far_margin = 22;
		int best_value = 100000;
		int edge_count;
		int pointCount ;
		pointCount = identifierSideLength * (identifierSideDepth-1)+
				 (identifierSideLength - (identifierSideDepth-1))*identifierSideDepth;
		int pointCountThreshold = 50;
		int initCountThreshold = 50;
		for (y_off = margin + 475; y_off < height - far_margin; y_off++) {
			for (x_off = margin; x_off < scan_end; x_off++) {
				k = y_off * width + x_off;
				if (data[k] == 0) {
					if (data[k + 1 * width] == 1 || data[k - 1] == 1) {
						// got (x_off, y_off)
						// check inside vertex
						edge_count = 0;
						for (h = 0; h < identifierSideDepth; h++) {
							for (l = 0; l < identifierSideLength - h; l++) {
								if (l == 0) {
									// Diagonal pixel h right and h up.
									edge_count += data[k - h * width + h]; // for
																				// [l=0,
																				// h=0,...,7]
																				// count
								} else {
									// Pixels l to the right of, and l above, the diagonal point.
									edge_count += data[k - h * width + h + l]
											+ data[k - h * width + h - width * l];
								}
							}
						}
						if (edge_count < pointCountThreshold) {
							Log.v(TAG, "value:" + edge_count);
							// check quality of right angle
							boolean right_angle_flag = true;
							// Arm running 20 columns to the right, checking row y and the 4 rows
							// below it.
							for (int kk = 0; kk < 20; kk++) {
								if (data[k + kk] != 1 && data[k + kk + 1 * width] != 1
										&& data[k + kk + 2 * width] != 1
										&& data[k + kk + 3 * width] != 1
										&& data[k + kk + 4 * width] != 1) {
									right_angle_flag = false;
									break;
								}
							}
							for (int kk = 0; kk < 20; kk++) {
								// Upward arm: each of the 20 steps must find an edge in one of the
								// listed cells, and a single miss rejects the candidate.
								if (data[k - kk] != 1
										&& data[k - width * kk - 1] != 1
										&& data[k - width * kk - 2] != 1
										&& data[k - width * kk - 3] != 1
										&& data[k - width * kk - 4] != 1) {
									right_angle_flag = false;
									break;
								}
							}
							if (right_angle_flag) {
								best_k = k;
								pointCountThreshold = edge_count;
								findBottomLeft = true;
								Log.v(TAG, "pointCountThreshold:" + pointCountThreshold);
							}
						}
					}
				}
			}
		}

		if (pointCountThreshold < initCountThreshold) {
			System.out.println("pointCountThreshold:" + pointCountThreshold);
			System.out.println("best_k= " + best_k);
			System.out.println("top left x,y = " + best_k % width + ","
					+ best_k / width);
			tpoint.x = best_k % width;
			tpoint.y = best_k / width;
			
		} else {
			System.out
					.println("Cannot find the bottom left corner best value = "
							+ best_value);
			Log.v(TAG, "Cannot find the bottom left corner best value ="
					+ best_value);
			tpoint = null;
			
		}
		return tpoint;
	} // get_bottom_left

	/**
	 * Both ranges start at 483 and stop 22 pixels before the far edge. It looks for an edge below
	 * or to the right, and the bands extend left and up.
	 */
	private Point get_bottom_right() {
		Log.v(TAG, "get_bottom_right");
		Point tpoint = new Point(-1,-1);
		int x_off, y_off, h, l, k;
		int best_k = 0;
		int margin = 8;
		int far_margin = 22;
		int best_value = 100000;
		int edge_count;
		int pointCount ;
		pointCount = identifierSideLength * (identifierSideDepth-1)+
				 (identifierSideLength - (identifierSideDepth-1))*identifierSideDepth;
		int pointCountThreshold = 50;
		int initCountThreshold = 50;
		for (y_off = margin + 475; y_off < height - far_margin; y_off++) {
			for (x_off = margin + 475; x_off < width - far_margin; x_off++) {
				k = y_off * width + x_off;
				if (data[k] == 0) {
					if (data[k + 1 * width] == 1 || data[k + 1] == 1) {
						// got (x_off, y_off)
						// check inside vertex
						edge_count = 0;
						for (h = 0; h < identifierSideDepth; h++) {
							for (l = 0; l < identifierSideLength - h; l++) {
								if (l == 0) {
									// Diagonal pixel h left and h up.
									edge_count += data[k - h * width - h]; // for
																				// [l=0,
																				// h=0,...,7]
																				// count
								} else {
									edge_count += data[k - h * width - h - l]
											+ data[k - h * width - h - width * l];
								}
							}
						}
						if (edge_count < pointCountThreshold) {
							Log.v(TAG, "value:" + edge_count);
							// check quality of right angle
							boolean right_angle_flag = true;
							// Arm running 20 columns to the left, checking row y and the 4 rows
							// below it.
							for (int kk = 0; kk < 20; kk++) {
								if (data[k - kk] != 1 && data[k - kk + 1 * width] != 1
										&& data[k - kk + 2 * width] != 1
										&& data[k - kk + 3 * width] != 1
										&& data[k - kk + 4 * width] != 1) {
									right_angle_flag = false;
									break;
								}
							}
							for (int kk = 0; kk < 20; kk++) {
								if (data[k - kk] != 1
										&& data[k - width * kk + 1] != 1
										&& data[k - width * kk + 2] != 1
										&& data[k - width * kk + 3] != 1
										&& data[k - width * kk + 4] != 1) {
									right_angle_flag = false;
									break;
								}
							}
							if (right_angle_flag) {
								best_k = k;
								pointCountThreshold = edge_count;
								Log.v(TAG, "pointCountThreshold:" + pointCountThreshold);
							}
						}
					}
				}
			}
		}

		if (pointCountThreshold < initCountThreshold) {
			System.out.println("pointCountThreshold:" + pointCountThreshold);
			System.out.println("best_k= " + best_k);
			System.out.println("top left x,y = " + best_k % width + ","
					+ best_k / width);
			tpoint.x = best_k % width;
			tpoint.y = best_k / width;
			
			findBottomRight = false;
		} else {
			System.out
					.println("Cannot find the bottom right corner best value = "
							+ best_value);
			Log.v(TAG, "Cannot find the bottom right corner best value ="
					+ best_value);
			tpoint = null;
			
		}
		return tpoint;
	}

	/**
	 * 
	 * data: grayscale input values, data1: equalized output values,
	 * image_wxh: number of pixels
	 */
	private void histogram_equalization(int[] data, int[] data1, int image_wxh) {
		// 256 bins, so every input value must be between 0 and 255.
		final int MAX_PIXEL_VALUE = 0xff + 1;

		Random random = new Random();

		// prepare histogram area
		int[] histogram_low = new int[MAX_PIXEL_VALUE];
		int[] histogram = new int[MAX_PIXEL_VALUE];

		int hist_sum = 0;
		int hist_avg = 0;
		int hist_high = 0;

		// initialize histogram
		for (int i = 0; i < MAX_PIXEL_VALUE; ++i) {
			histogram[i] = 0;
		}

		// generate histogram
		for (int i = 0; i < image_wxh; ++i) {
			histogram[data[i]]++;
		}

		// calculate average height of bins
		hist_avg = image_wxh / MAX_PIXEL_VALUE;

		// normalize histogram; histogram[i] becomes the width of the output interval
		for (int i = 0; i < MAX_PIXEL_VALUE; ++i) {
			// Input level i maps to an output interval that starts at histogram_low[i]. hist_high
			// moves up one level for every hist_avg pixels accumulated, capped at 255. For
			// example, with hist_avg 1914 and an empty running sum, a bin of 4000 pixels advances
			// two levels, leaves 172 in the sum, and gets width 3.
			histogram_low[i] = hist_high;
			hist_sum += histogram[i];
			while (hist_sum > hist_avg && hist_high < 0xff) {
				hist_sum -= hist_avg;
				++hist_high;
			}
			histogram[i] = hist_high - histogram_low[i] + 1;
		}

		// Histogram Equalization
		for (int i = 0; i < image_wxh; ++i) {
			// An interval of width 1 maps the input straight to its start.
			if (histogram[data[i]] == 1) {
				data1[i] = histogram_low[data[i]];
			} else {
				// The masked value lies between 0 and 32767, and scaling by the width with >> 15
				// yields 0 to width - 1. For example, width 3 and value 20000 give 60000 >> 15 =
				// 1.
				int r = ((random.nextInt(999999) & 0x7FFF) * histogram[data[i]])>>15;//生成一个随机数使产生均衡，ensure the possible pixels are used even if the pixel
														// distribution is not flat in the input image.
				if (data[i] <= 20)
					r = 20;
				data1[i] = histogram_low[data[i]] + r;
			}
		}
	} // histogram_equalization

	private void init() {		
		// Resets the parameters on every call, so the range checks in process pass.
		threshold1 = 50;
		threshold2 = 230;
		threshold = 128;
		widGaussianKernel = 15;
	}

	public HashMap<String, Point> checkTosoMa(final Bitmap bitmapTrain,
			Activity activity) {
		// Counts calls across every instance.
		count++;
		Log.v(TAG, "checkTosoMa");
		long starttime = System.currentTimeMillis();
		init();
		sourceBitmap = bitmapTrain;
		// The result is null when the parameters are out of range or fewer than three corners are
		// accepted.
		HashMap<String, Point> map =process();
		Log.v(TAG, "count:"+count);	
		long endtime = System.currentTimeMillis();
		Log.v(TAG, "程序运行时间:"
		+ (endtime - starttime) + "ms");
		return map;
	}

	public HashMap<String, Point> process() {
		HashMap<String, Point> resultMap = new HashMap<String, Point>();
		// Both checks return null before the bitmap is read.
		if (threshold < 0 || threshold > 255) {
			return null;
		}
		if (widGaussianKernel < 3 || widGaussianKernel > 40) {
			return null;
		}
		// width, height and picsize must be set before the arrays are allocated and before
		// image2pixels runs, because it sizes its buffer with picsize.
		width = sourceBitmap.getWidth();
		height = sourceBitmap.getHeight();
		picsize = width * height;

		data = new int[picsize];
		magnitude = new int[picsize];
		orientation = new int[picsize];
		red = new int[picsize];
		green = new int[picsize];
		blue = new int[picsize];


		int[] tmp_data = image2pixels(sourceBitmap, false);
		// The equalized image lands in data, which is canny_core's input.
		histogram_equalization(tmp_data, data, picsize);
		float sigma = 1;
		canny_core(sigma, widGaussianKernel);
		thresholding_tracker(threshold1, threshold2);
		// Keeps a copy of the tracked magnitudes before binarization, for building edgeBitmap
		// later.
		int dataTemp[] = new int[picsize];
		for (int i = 0; i < picsize; i++) {
			dataTemp[i] = data[i];
		}
		// Tracked pixels hold magnitudes of at least 50, so those between 50 and 128 drop to 0 and
		// only the stronger edges become 1.
		for (int i = 0; i < picsize; i++) {
			if (data[i] > threshold) {
				data[i] = 1;
			} else
				data[i] = 0;
		}

		
		/*
		 * get four corner point positions
		 */
		Point topLeftPoint = get_top_left();
		// Every scanner reads data, so all four must run before the arrays are released below.
		Point topRightPoint = get_top_right();
		Point bottomLeftPoint = get_bottom_left();
		Point bottomRightPoint = get_bottom_right();

		data = null;
		magnitude = null;
		orientation = null;

		// the flags must only describe the corners accepted in this call
		findTopLeft = false;
		findTopRight = false;
		findBottomLeft = false;
		findBottomRight = false;

		if (topLeftPoint != null) {
			// Acceptance windows: the near coordinates must be at most 175 and the far ones at
			// least 500. A top-left hit at x = 176 or 177, which its scan can still return, is
			// rejected here.
			if (topLeftPoint.x <= 175 && topLeftPoint.y <= 175) {
				findTopLeft = true;
				resultMap.put("topLeft", topLeftPoint);
			}
		}
		if (topRightPoint != null) {
			if (topRightPoint.x >= 500 && topRightPoint.y <= 175) {
				findTopRight = true;
				resultMap.put("topRight", topRightPoint);
			}
		}
		if (bottomLeftPoint != null) {
			if (bottomLeftPoint.x <= 175 && bottomLeftPoint.y >= 500) {
				findBottomLeft = true;
				resultMap.put("bottomLeft", bottomLeftPoint);
			}
		}
		if (bottomRightPoint != null) {
			if (bottomRightPoint.x >= 500 && bottomRightPoint.y >= 500) {
				findBottomRight = true;
				resultMap.put("bottomRight", bottomRightPoint);
			}
		}

		// Returns null, not an empty map, when two or fewer corners are accepted.
		if (resultMap.size() < 3)
			return null;
		else {
			// Exactly one flag is false here, so the chain picks that corner. Each estimate
			// averages three values from the other corners, mirroring far coordinates with |v -
			// 675|, and integer division truncates. For example, topLeft.x from bottomLeft.x 20,
			// bottomRight.x 650 and topRight.x 655 is (20 + 25 + 20) / 3 = 21.
			if (resultMap.size() == 3) {
				// estimate the missing corner from the three found ones
				if(!findTopLeft){
					topLeftPoint= new Point();
					topLeftPoint.x=(bottomLeftPoint.x						
							+Math.abs(bottomRightPoint.x-675)
							+Math.abs(topRightPoint.x-675))/3;
					topLeftPoint.y=(topRightPoint.y							
							+Math.abs(bottomRightPoint.y-675)
							+Math.abs(bottomLeftPoint.y-675))/3;
					resultMap.put("topLeft", topLeftPoint);
					Log.v(TAG, "findTopLeft");
				
				}else if (!findTopRight) {
					topRightPoint= new Point();
					// The average is taken in mirrored space and then mirrored back; for example,
					// near values 20, 22 and 25 give 675 - 22 = 653.
					topRightPoint.x=675-(topLeftPoint.x						
							+bottomLeftPoint.x
							+Math.abs(bottomRightPoint.x-675))/3;
					topRightPoint.y=(topLeftPoint.y							
							+Math.abs(bottomRightPoint.y-675)
							+Math.abs(bottomLeftPoint.y-675))/3;
					resultMap.put("topRight", topRightPoint);
					Log.v(TAG, "findTopRight");
				
				} else if (!findBottomLeft) {
					bottomLeftPoint=new Point();
					bottomLeftPoint.x=(topLeftPoint.x						
							+Math.abs(bottomRightPoint.x-675)
							+Math.abs(topRightPoint.x-675))/3;
					bottomLeftPoint.y=675-(								
							+topLeftPoint.y
							+topRightPoint.y
							+Math.abs(bottomRightPoint.y-675))/3;
					resultMap.put("bottomLeft", bottomLeftPoint);
					Log.v(TAG, "findbottomLeft");
				} else if (!findBottomRight) {
					bottomRightPoint= new Point();
					bottomRightPoint.x=675-(topLeftPoint.x
							+bottomLeftPoint.x
							+Math.abs(topRightPoint.x-675))/3;
					// The doubled plus acts as a unary plus, so this is a plain sum of three
					// terms.
					bottomRightPoint.y=675-(								
							+topLeftPoint.y +
							+topRightPoint.y
							+Math.abs(bottomLeftPoint.y-675))/3;				
					resultMap.put("bottomRight", bottomRightPoint);
					Log.v(TAG, "findbottomRight");
				}				

			}else if (resultMap.size() == 4) {	
				// All four corners are already in the map, so each put replaces a value with the
				// same object.
				resultMap.put("topLeft", topLeftPoint);
				resultMap.put("topRight", topRightPoint);
				resultMap.put("bottomLeft", bottomLeftPoint);
				resultMap.put("bottomRight", bottomRightPoint);
			}
			// Turns the unbinarized copy into opaque black for magnitudes above 128 and opaque
			// white for everything else.
			for (int i = 0; i < picsize; i++) {
				if (dataTemp[i] > threshold) {
					dataTemp[i] = 0xff000000;
				} else
					dataTemp[i] = 0xffffffff;
			}
			
			edgeBitmap = pixels2image(dataTemp);
			Log.v(RESULT_TAG, "save bitmap");
			Log.v(RESULT_TAG, "topLeftPoint.x:" + topLeftPoint.x);
			Log.v(RESULT_TAG, "topLeftPoint.y:" + topLeftPoint.y);
			Log.v(RESULT_TAG, "topRightPoint.x:" + topRightPoint.x);
			Log.v(RESULT_TAG, "topRightPoint.y:" + topRightPoint.y);
			Log.v(RESULT_TAG, "bottomLeftPoint.x:" + bottomLeftPoint.x);
			Log.v(RESULT_TAG, "bottomLeftPoint.y:" + bottomLeftPoint.y);
			Log.v(RESULT_TAG, "bottomRightPoint.x:" + bottomRightPoint.x);
			Log.v(RESULT_TAG, "save bitmap");

		}
		return resultMap;

	}
	
	/**
	 * Side length and depth of the corner bands scored by the get_ scanners. Field initializers
	 * run at construction, so declaring these after process is harmless.
	 */
	private int identifierSideLength = 50;
	private int identifierSideDepth = 8;
	private void canny_core(float sigma, int widGaussianKernel) {

		// Clamped magnitudes, later copied into magnitude for the pixels that survive suppression.
		derivative_mag = new int[picsize];  // Magnitude/Norm of the 1st derivative.

		/** Gaussian Kernel & differential of Gaussian Kernel */
		float[] kernel_gaussian = new float[widGaussianKernel];
		float[] kernel_derivative = new float[widGaussianKernel];
		float[] kernel_derivative2 = new float[widGaussianKernel];

		int k;
		// With sigma 1, gaussian(k) is 1, 0.607, 0.135, 0.011, then 0.0003 at k = 4. The loop
		// stops there, k_halfsize_g is 4, and widGaussianKernel only bounds the arrays.
		for (k = 0; k < widGaussianKernel; k++) {
			float mask_i = gaussian(k, sigma);
			// Gaussian kernel outside of the region contributes very little, truncate
			if (mask_i <= 0.005f && k >= 2)
				break;

			// Averages the curve at k and k ± 0.5 and divides by 2πσ². For example, k = 0 gives (1
			// + 0.882 + 0.882) / 3 / 6.283 ≈ 0.147.
			float h1 = gaussian(k - 0.5f, sigma);
			float h2 = gaussian(k + 0.5f, sigma);
			float g2 = gaussian(k, 0.5f * sigma);

			kernel_gaussian[k] = (mask_i + h1 + h2) / 3f / (6.283185f * sigma * sigma);
			// Zero at k = 0 and negative for every k ≥ 1, because h2 lies farther from the peak
			// than h1.
			kernel_derivative[k] = h2 - h1;
			kernel_derivative2[k] = 1.6f * g2 - mask_i;
		}
		// The loop's break index becomes the kernel half width, which is 4 here.
		int k_halfsize_g = k;

		/*
		 * Convolve image with the gaussian kernel:
		 * windowx is smoothed vertically, windowy horizontally
		 */
		float[] windowx = new float[picsize];
		float[] windowy = new float[picsize];
		// Taps reach k_halfsize_g - 1 = 3 pixels, so staying 3 pixels from each edge keeps
		// data[center±3] and rows ±3 in bounds. Border cells of windowx and windowy stay 0.
		int border = k_halfsize_g - 1;
		int xmin = border;
		int xmax = width - border;
		int ymin = width * border;
		int ymax = width * (height - border);
		for (int col = xmin; col < xmax; col++) {
			for (int row = ymin; row < ymax; row += width) {
				int center = col + row;
				// The centre weight is counted once, and taps 1 to 3 are added in symmetric pairs.
				float sumx = data[center] * kernel_gaussian[0];
				float sumy = sumx;
				int d = 1;
				int up = center - width;
				int down = center + width;
				while (d < k_halfsize_g) {
					sumx += kernel_gaussian[d] * (data[up] + data[down]);
					sumy += kernel_gaussian[d] * (data[center - d] + data[center + d]);
					d++;
					up -= width;
					down += width;
				}
				windowx[center] = sumx;
				windowy[center] = sumy;
			}
		}

		// horizontal derivative
		float[] dx = new float[picsize];
		// Because kernel_derivative[d] is negative, dx is positive where the vertically smoothed
		// image brightens to the right.
		for (int col = xmin; col < xmax; col++) {
			for (int row = ymin; row < ymax; row += width) {
				float sum = 0.0f;
				int center = col + row;
				for (int d = 1; d < k_halfsize_g; d++) {
					sum += kernel_derivative[d] * (windowx[center - d] - windowx[center + d]);
				}
				dx[center] = sum;
			}
		}

		// vertical derivative
		float[] dy = new float[picsize];
		// In the same way, dy is positive where the horizontally smoothed image brightens
		// downward.
		for (int col = k_halfsize_g; col < width - k_halfsize_g; col++) {
			for (int row = ymin; row < ymax; row += width) {
				float sum = 0.0f;
				int center = col + row;
				int d = 1;
				int offset = width;
				while (d < k_halfsize_g) {
					sum += kernel_derivative[d] * (windowy[center - offset] - windowy[center + offset]);
					d++;
					offset += width;
				}
				dy[center] = sum;
			}
		}

		// non-maximum suppression along the gradient direction
		xmax = width - k_halfsize_g;
		ymin = width * k_halfsize_g;
		ymax = width * (height - k_halfsize_g);
		for (int col = k_halfsize_g; col < xmax; col++) {
			for (int row = ymin; row < ymax; row += width) {
				int center = col + row;
				int north = center - width;
				int south = center + width;
				int west = center - 1;
				int east = center + 1;
				int northWest = north - 1;
				int northEast = north + 1;
				int southWest = south - 1;
				int southEast = south + 1;

				float fvx = dx[center];
				float fvy = dy[center];
				float f_mag = hypotenuse(fvx, fvy);
				// Scaled by 20 and clamped; for example f_mag 7.3 gives 146, and anything at 12.8
				// or more becomes 255.
				int mag = (int) (f_mag * 20.0);
				if (mag >= 256)
					mag = 255;
				derivative_mag[center] = mag;

				float nMag = hypotenuse(dx[north], dy[north]);
				float sMag = hypotenuse(dx[south], dy[south]);
				float wMag = hypotenuse(dx[west], dy[west]);
				float eMag = hypotenuse(dx[east], dy[east]);
				float neMag = hypotenuse(dx[northEast], dy[northEast]);
				float seMag = hypotenuse(dx[southEast], dy[southEast]);
				float swMag = hypotenuse(dx[southWest], dy[southWest]);
				float nwMag = hypotenuse(dx[northWest], dy[northWest]);

				float xp;
				// The gradient's quadrant and its dominant axis choose which axis and diagonal
				// neighbours to interpolate on each side. The pixel is kept only if it is at least
				// the first side's value and strictly greater than the second's; a continue leaves
				// magnitude and orientation at 0.
				if (fvx * fvy <= 0.0f) {
					if (Math.abs(fvx) >= Math.abs(fvy)) {
						xp = Math.abs(fvx * f_mag);
						if (!(xp >= Math.abs(fvy * neMag - (fvx + fvy) * eMag))
								|| !(xp > Math.abs(fvy * swMag - (fvx + fvy) * wMag)))
							continue;
					} else {
						xp = Math.abs(fvy * f_mag);
						if (!(xp >= Math.abs(fvx * neMag - (fvy + fvx) * nMag))
								|| !(xp > Math.abs(fvx * swMag - (fvy + fvx) * sMag)))
							continue;
					}
				} else if (Math.abs(fvx) >= Math.abs(fvy)) {
					xp = Math.abs(fvx * f_mag);
					if (!(xp >= Math.abs(fvy * seMag + (fvx - fvy) * eMag))
							|| !(xp > Math.abs(fvy * nwMag + (fvx - fvy) * wMag)))
						continue;
				} else {
					xp = Math.abs(fvy * f_mag);
					if (!(xp >= Math.abs(fvx * seMag + (fvy - fvx) * sMag))
							|| !(xp > Math.abs(fvx * nwMag + (fvy - fvx) * nMag)))
						continue;
				}

				magnitude[center] = this.derivative_mag[center];
				// The atan2 result times 40 falls roughly between -125 and 125.
				orientation[center] = (int) (Math.atan2(fvy, fvx) * ORIENT_SCALE);// Orientation
																				// of
																				// derivative

			}
		}
		// Releases the scratch buffer, which is rebuilt on the next call.
		derivative_mag = null;
	} // canny_core
	
	public void saveBitmap(Bitmap bm) {
		Log.e(TAG, "\u4fdd\u5b58\u56fe\u7247");
		// The file name is the current time in milliseconds followed by "1.jpg", and any existing
		// file of that name is deleted first.
		File f = new File("/sdcard/", "" + System.currentTimeMillis() + "1.jpg");
		if (f.exists()) {
			f.delete();
		}
		// try-with-resources closes the stream. Failures are only printed and are not rethrown to
		// the caller.
		try (FileOutputStream out = new FileOutputStream(f)) {
			// JPEG quality 100, the highest the encoder accepts.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			Log.i(TAG, "\u5df2\u7ecf\u4fdd\u5b58");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
