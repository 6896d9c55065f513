/*
 * Looks for the top-left corner of a square marker in a bitmap. checkTosoMa turns the pixels into
 * gray levels and copies the four 200x200 corner crops. It equalizes the top-left crop into the
 * shared field data, then calls findCorner. findCorner smooths and differentiates that crop with
 * non-maximum suppression into magnitude, then tracks edges with two thresholds back into data. It
 * binarizes data to 0/1 and has get_top_left scan it for an L-shaped corner. Every step reads
 * arrays the step before it filled, so the order init, image2pixels, getCorners, equalization,
 * findCorner must hold.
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

/**图索二维码，彩色图片识别类
 * 
 *
 */
@SuppressLint("SdCardPath")
public class GaltafenPicDecode {
	// ==================公共成员变量===========================
	private static final String TAG = GaltafenPicDecode.class.getSimpleName();
	/**
	 * Gray level 0..255 for each pixel of the whole image in row-major order, produced by
	 * image2pixels and cut into corners by getCorners.
	 */
	private int[] bitmapData; 		// 图像像素数据
	private int picWidth; 			// 图像宽度
	private int picHeight; 			// 图像高度
	private int picSize; 			// 图像大小
	// ========二维码解码处理相关变量======================
	private int[] bitmapDataGreen; // 图像像素数据
	private int cornerHeight = 200; // 角部检测图像高度
	private int cornerWidth = 200; 	// 角部检测图像宽度
	/**
	 * Worked once at field initialisation as 200 * 200 = 40000; changing cornerHeight or
	 * cornerWidth later does not update it, and every corner-sized array and loop relies on it.
	 */
	private int cornerSize = cornerHeight * cornerWidth; // 图像大小
	private int[] topLeftCorner;
	private int[] topRightCorner;
	private int[] bottomLeftCorner;
	private int[] bottomRightCorner;
	private int[] topLeftCornerGreen; // 图像像素数据
	private int[] topRightCornerGreen;
	private int[] bottomLeftCornerGreen;
	private int[] bottomRightCornerGreen;
    /**
     * Arm length of the corner pattern: get_top_left only tries pixels whose x and y are below 200
     * - 50 = 150, so both 50-pixel arms stay inside the crop.
     */
    private int identifierSideLength = 50; // 识别边长度（扫描用）
    /**
     * Number of diagonal steps into the corner interior that get_top_left counts edge pixels over.
     */
    private int identifierSideDepth = 8; //识别边深度（扫描用）

	// ============canny算法相关成员================
	private int threshold;
	/**
	 * Holds suppressed gradient strengths 0..255; pixels that fail suppression keep the 0 from
	 * init, because the array is only freshly allocated there.
	 */
	private int[] magnitude; // 经过局部极大值拟制后的梯度幅值图
	/**
	 * Reused in stages: first the equalized gray crop, then the tracked edge strengths, then 0/1
	 * edge flags read by get_top_left.
	 */
	private int[] data; // 原图像和处理后图像的像素数（不存放像素的alpha值）
	private int widGaussianKernel; // 高斯平滑的卷积核的宽度
	private int threshold1;
	private int threshold2;
	private int[] green;
	private int[] red;
	private int[] blue;
	private int[] orientation; // 梯度方向场
	private int[] derivative_mag; // 梯度幅度，未经过非极大值抑制

	// 初始化
	private void init(Bitmap bitmapTrain) {
		// Low and high edge-tracking thresholds: tracking starts where magnitude is at least 230
		// and spreads through neighbours of at least 50. The threshold of 128 later splits the
		// tracked strengths into edge and non-edge.
		threshold1 = 50;
		threshold2 = 230;
		threshold = 128;
		// Upper bound on the number of one-sided kernel taps; canny_core usually stops earlier
		// once the Gaussian weight falls to 0.005.
		widGaussianKernel = 15;
		picWidth = bitmapTrain.getWidth();
		picHeight = bitmapTrain.getHeight();
		picSize = picWidth * picHeight;
		topLeftCorner = new int[cornerSize];
		topRightCorner = new int[cornerSize];
		bottomLeftCorner = new int[cornerSize];
		bottomRightCorner = new int[cornerSize];
		topLeftCornerGreen = new int[cornerSize];
		topRightCornerGreen = new int[cornerSize];
		bottomLeftCornerGreen = new int[cornerSize];
		bottomRightCornerGreen = new int[cornerSize];
		derivative_mag = new int[cornerSize];
		magnitude = new int[cornerSize];
		orientation = new int[cornerSize];
		data = new int[cornerSize];

		// Whole-image colour channels, filled by image2pixels only when the image is judged to be
		// in colour.
		red = new int[picSize];
		green = new int[picSize];
		blue = new int[picSize];
	}

	// 释放资源
	private void release() {
	}

	/**
	 * Returns a map holding the key "topLeft" with the corner position inside the top-left 200x200
	 * crop, or an empty map when no corner passes the checks. The activity argument is not used by
	 * this method.
	 */
	public HashMap<String, Point> checkTosoMa(Bitmap bitmapTrain,Activity activity) {
		HashMap<String, Point> hashMapPoint = new HashMap<String, Point>();
		Log.v(TAG, "checkTosoMa");
		long startTime = System.currentTimeMillis();
		init(bitmapTrain);
		// Must run before getCorners, which copies out of bitmapData and bitmapDataGreen; both are
		// allocated here.
		bitmapData = image2pixels(bitmapTrain);
		getCorners();
		// 计算左上角的特征
		data = histogram_equalization(topLeftCorner, cornerSize);
		Point point = findCorner();
		if (point != null) {
			hashMapPoint.put("topLeft", point);
		}
		
		long endTime = System.currentTimeMillis();
		Log.v(TAG, "程序运行时间:" + (endTime - startTime) + "ms");
		return hashMapPoint;
	}

	/**
	 * 图像直方图均衡化
	 * 
	 * @param before
	 * @param image_wxh
	 * @return int []
	 */
	private int[] histogram_equalization(int[] before, int image_wxh) {
		int[] after = new int[image_wxh];
		int MAX_PIXEL_VALUE = 256;
		Random rn = new Random();
		int cumulative_interval, hist_avg, interval_index, random_offset, hist_sum, counter;
		int[] left = new int[MAX_PIXEL_VALUE];
		int[] widths = new int[MAX_PIXEL_VALUE];
		int[] histo = new int[MAX_PIXEL_VALUE];

		// 直方图初始化
		for (counter = 0; counter < MAX_PIXEL_VALUE; counter++)
			histo[counter] = 0;

		// 统计各灰度级的像素数
		for (counter = 0; counter < image_wxh; counter++) {
			// A value outside 0..255 would throw ArrayIndexOutOfBoundsException here.
			histo[before[counter]]++;
		}

		cumulative_interval = 0;
		hist_sum = 0;
		// Target pixel count per output level: for a 40000-pixel crop, 40000 / 256 = 156. Below
		// 256 pixels this is 0, and the loop below then pushes the interval straight to 255.
		hist_avg = image_wxh / MAX_PIXEL_VALUE;
		for (interval_index = 0; interval_index < MAX_PIXEL_VALUE; interval_index++) {
			left[interval_index] = cumulative_interval;
			hist_sum += histo[interval_index];
			// Each time the running count passes the target, the output level advances, so heavily
			// used input levels spread over several output levels; the cap at 255 keeps output
			// levels in range.
			while (hist_sum > hist_avg && cumulative_interval < 255) {
				hist_sum -= hist_avg;
				cumulative_interval++;
			}

			// Number of output levels that input level covers; for example left 10 reached 12
			// gives width 3.
			widths[interval_index] = cumulative_interval - left[interval_index] + 1;
		}

		for (counter = 0; counter < image_wxh; counter++) {
			if (widths[before[counter]] == 1) {
				after[counter] = left[before[counter]];
			} else {
				// A 15-bit random number 0..32767 scaled by width and shifted right 15 gives an
				// offset 0..width-1; for width 3 and 16384, 3 * 16384 >> 15 = 1, so the pixel maps
				// to left + 1.
				random_offset = (rn.nextInt(999999) & 0x7FFF);
				random_offset = (widths[before[counter]] * random_offset) >> 15;

				// Dark input levels up to 20 get a fixed offset of 20 instead, whatever their
				// width.
				if (before[counter] <= 20) {
					random_offset = 20;
				}

				after[counter] = left[before[counter]] + random_offset;
			}
		}
		
		return after;
	}

	/**
	 * 角部检测
	 * 
	 * @return Point
	 */
	public Point findCorner() {
		// Rejects out-of-range settings before any work, returning null just as for "no corner
		// found".
		if (threshold < 0 || threshold > 255 || widGaussianKernel < 3 || widGaussianKernel > 40) {
			return null;
		}

		float sigma = 1.0f; // canny算法中高斯平滑滤波的参数值

		// Sigma 1.0 gives a kernel of four taps (see canny_core), so borders of 3 to 4 pixels of
		// the crop get no gradient.
		canny_core(sigma, widGaussianKernel);

		// Overwrites data, which held the equalized crop, with the tracked edge strengths.
		thresholding_tracker(threshold1, threshold2);

		int[] tempData = new int[cornerSize];
		for (int i = 0; i < cornerSize; i++) {
			Log.v(TAG, "i:" + i);
			tempData[i] = data[i];
		}

		// From here on data is 0/1: 1 marks a tracked edge stronger than 128, which get_top_left
		// counts by plain addition.
		for (int i = 0; i < cornerSize; i++) {
			if (data[i] > threshold)
				data[i] = 1;
			else
				data[i] = 0;
		}

		// Same split as opaque black for edge and opaque white for background, the ARGB form
		// pixels2image takes; the result here stays local.
		for (int i = 0; i < cornerSize; i++) {
			if (tempData[i] > threshold)
				tempData[i] = 0xFF000000;
			else
				tempData[i] = 0xFFFFFFFF;
		}
		return get_top_left();
	}

	/**
	 * 迟滞阈值化：以高于高阈值的点为起点进行边缘跟踪
	 */
	private void thresholding_tracker(int threshold1, int threshold2) {

		// 将最终阈值图像的所有点的灰度值初始化为低阈值，即非边缘
		for (int nPos = 0; nPos < cornerSize; nPos++) {
			// Resetting to 0 matters because follow treats 0 as "not visited yet".
			data[nPos] = 0;
		}
		// Tracking starts at points reaching the second threshold and continues through neighbours
		// reaching the first.
		for (int nX = 0; nX < cornerWidth; nX++) {
			// Every pixel that survived suppression with magnitude at least threshold2 seeds a
			// trace; pixels already reached by an earlier trace are skipped inside follow.
			for (int nY = 0; nY < cornerHeight; nY++) {
				// 如果此像素是可能的边缘点，则以它为搜索的起点
				if (magnitude[nX + cornerWidth * nY] >= threshold2) {
					// 由canny边缘跟踪函数找出由它而形成的整个边缘
					follow(nX, nY, threshold1);
				}
			}
		}
	}

	/**
	 * 找左上角
	 * 
	 * @return Point
	 */
	private Point get_top_left() {
		Log.v(TAG, "get_top_left");
		Point point = new Point(-1, -1);
		int pointCount, pointCountThreshold, k;
		int i, margin, x, y, z;
		int best_value = 1000000, best_k = 0;
		// The 8-pixel margin keeps the look-back reads of up to 4 rows or columns above and to the
		// left of k inside the array.
		margin = 8;
		pointCountThreshold = 50;
		
		

		for (y = margin; y < (cornerHeight - identifierSideLength); y++) {
			for (x = margin; x < (cornerWidth - identifierSideLength); x++) {
				k = y * cornerWidth + x;
				
				// A candidate is a non-edge pixel directly right of or below an edge pixel, i.e.
				// just inside a possible corner.
				if (data[k] == 0 && (data[k - 1] == 1 || data[k - cornerWidth] == 1)) {
					
					pointCount = 0;
					// Counts edge pixels in a wedge inside the corner: for each diagonal step i
					// from 0 to 7 it starts at (x+i, y+i) and adds a row to the right and a column
					// downward, each 50-i long, so a clean interior gives a small count.
					for (i = 0; i < identifierSideDepth; i++) {
						for (z = 0; z < identifierSideLength - i; z++) {
							if (z == 0)
								pointCount += data[k + i * cornerWidth + i];
							else
								pointCount += data[k + i * cornerWidth + i + z] + data[k + i * cornerWidth + i + z* cornerWidth];
						}
					}
					

					Log.v(TAG, "value:" + pointCount);
					// pointCountThreshold starts at 50 and drops to each accepted count, so a
					// later candidate wins only with a strictly smaller count; ties keep the
					// earlier candidate in row order.
					if (pointCount < pointCountThreshold) {
						boolean is_top_left_corner = true;

						// Top arm test: each of the 20 columns starting at k needs an edge pixel
						// within itself or the 4 rows above.
						for (z = 0; z < 20; z++) {
							int k1 = k + z;
							if (data[k1] != 1 && data[k1 - cornerWidth] != 1
									&& data[k1 - 2 * cornerWidth] != 1
									&& data[k1 - 3 * cornerWidth] != 1
									&& data[k1 - 4 * cornerWidth] != 1) {
								is_top_left_corner = false;
								break;
							}
						}
						// Left arm test: each of the 20 rows starting at k needs an edge pixel
						// within itself or the 4 columns to its left.
						for (z = 0; z < 20; z++) {
							int k1 = k + z * cornerWidth;
							if (data[k1] != 1 && data[k1 - 1] != 1
									&& data[k1 - 2] != 1 && data[k1 - 3] != 1
									&& data[k1 - 4] != 1) {
								is_top_left_corner = false;
								break;
							}
						}
						if (is_top_left_corner == true) {
							best_k = k;
							pointCountThreshold = pointCount;
						}
					}
				}
			}

		}
		// Stays at 50 only when no candidate passed both arm tests. Otherwise the index is split
		// back into crop coordinates, e.g. k = 2410 gives x = 2410 % 200 = 10, y = 2410 / 200 =
		// 12.
		if (pointCountThreshold < 50) {
			System.out.println("pointCountThreshold:" + pointCountThreshold);
			System.out.println("best_k= " + best_k);
			System.out.println("top left x,y = " + (best_k % cornerWidth) + "," + (best_k / cornerWidth));

			point.x = best_k % cornerWidth;
			point.y = best_k / cornerWidth;
		} else {
			System.out.println("Cannot find the top left corner best value = " + best_value);
			Log.v(TAG, "Cannot find the top left corner best value =" + best_value);
			point = null;
		}
		return point;
	}

	/**
	 * canny算法的核心部分
	 * 
	 * @param sigma
	 * @param widGauKen
	 */
	private void canny_core(float sigma, int widGauKen) {

		derivative_mag = new int[cornerSize];// 梯度幅值
		float twoPi = 6.283185f; // 2π
		float weight;
		float magxy; // 梯度幅值
		float dx, dy; // 水平和垂直方向上的梯度
		float magUp, magDown, magLeft, magRight, magUpLeft, magUpRight, magDownLeft,
				magDownRight; // 邻域点的梯度幅值
		// x0-x∝范围内的高斯函数的搜索像素点
		float[] fgauBuff = new float[widGauKen];
		// x0-x∝范围内的高斯函数一阶微分的搜索像素点
		float[] fgauDiff = new float[widGauKen];
		// x0-x∝范围内的高斯函数一阶微分-二阶微分的搜索像素点
		float[] fgauDiffSq = new float[widGauKen];
		int kernelPos;
		int x, y;
		float[] fX = new float[cornerSize];
		float[] fY = new float[cornerSize];

		// For sigma 1 the weights at x = 0..4 are 1, 0.607, 0.135, 0.011, 0.0003; x = 4 falls to
		// 0.005 or below, so len = 4. The x >= 2 condition always keeps at least two taps.
		for (x = 0; x < widGauKen; x++) {
			weight = gaussian(x, sigma);
			if (weight <= 0.005f && x >= 2)
				break;
			float b = gaussian(x - 0.5f, sigma);
			float c = gaussian(x + 0.5f, sigma);
			float d = gaussian(x, 0.5f * sigma);
			// 对原始数据进行高斯函数平滑
			fgauBuff[x] = (weight + b + c) / 3.0f / (twoPi * sigma * sigma);
			// 高斯函数的一阶微分平滑
			fgauDiff[x] = c - b;
			// 高斯函数的二阶微分平滑
			fgauDiffSq[x] = 1.6f * d - weight;
		}

		// 一维高斯函数的宽度
		int len = x;

		// fX为垂直方向平滑，fY为水平方向平滑
		for (x = len - 1; x < cornerWidth - (len - 1); x++) {
			for (y = len - 1; y < cornerHeight - (len - 1); y++) {
				int p = x + y * cornerWidth;
				fX[p] = (data[p] * fgauBuff[0]);
				fY[p] = fX[p];
				for (kernelPos = 1; kernelPos < len; kernelPos++) {
					fX[p] += fgauBuff[kernelPos]
							* (data[p - kernelPos * cornerWidth] + data[p + kernelPos * cornerWidth]);
					fY[p] += fgauBuff[kernelPos]
							* (data[p - kernelPos] + data[p + kernelPos]);
				}
			}
		}

		// Horizontal difference of the vertically smoothed fX gives the x gradient; the vertical
		// difference of fY below gives the y gradient.
		float[] fGradX = new float[cornerSize];
		for (x = len - 1; x < cornerWidth - (len - 1); x++) {
			for (y = len - 1; y < cornerHeight - (len - 1); y++) {
				int p = x + y * cornerWidth;
				fGradX[p] = 0;
				for (kernelPos = 1; kernelPos < len; kernelPos++) {
					fGradX[p] += fgauDiff[kernelPos]
							* (fX[p - kernelPos] - fX[p + kernelPos]);
				}
			}
		}

		float[] fGradY = new float[cornerSize];
		for (x = len; x < cornerWidth - len; x++) {
			for (y = len - 1; y < cornerHeight - (len - 1); y++) {
				int p = x + y * cornerWidth;
				fGradY[p] = 0;
				for (kernelPos = 1; kernelPos < len; kernelPos++) {
					fGradY[p] += fgauDiff[kernelPos]
							* (fY[p - kernelPos * cornerWidth] - fY[p + kernelPos * cornerWidth]);
				}
			}
		}

		boolean b_1, b_2;
		for (x = len; x < cornerWidth - len; x++) {
			for (y = len; y < cornerHeight - len; y++) {
				int p = x + y * cornerWidth;
				int pUp = (y - 1) * cornerWidth + x;
				int pDown = (y + 1) * cornerWidth + x;
				int pLeft = x - 1 + y * cornerWidth;
				int pRight = x + 1 + y * cornerWidth;
				int pUpLeft = (y - 1) * cornerWidth + x - 1;
				int pUpRight = (y - 1) * cornerWidth + x + 1;
				int pDownLeft = (y + 1) * cornerWidth + x - 1;
				int pDownRight = (y + 1) * cornerWidth + x + 1;

				dx = fGradX[p]; // 水平方向上的梯度
				dy = fGradY[p]; // 垂直方向上的梯度

				magxy = hypotenuse(dx, dy); // 梯度的模
				// Scales gradient length by 20 and clamps at 255 so it fits the 0..255 range the
				// thresholds expect.
				derivative_mag[p] = (int) (magxy * 20.0);

				if (derivative_mag[p] >= 256)
					derivative_mag[p] = 255;

				magUp = hypotenuse(fGradX[pUp], fGradY[pUp]); // 点(x,y-1)
				magDown = hypotenuse(fGradX[pDown], fGradY[pDown]); // 点(x,y+1)
				magLeft = hypotenuse(fGradX[pLeft], fGradY[pLeft]); // 点(x-1,y)
				magRight = hypotenuse(fGradX[pRight], fGradY[pRight]); // 点(x+1,y)
				magUpRight = hypotenuse(fGradX[pUpRight], fGradY[pUpRight]); // 点(x+1,y-1)
				magDownRight = hypotenuse(fGradX[pDownRight], fGradY[pDownRight]); // 点(x+1,y+1)
				magDownLeft = hypotenuse(fGradX[pDownLeft], fGradY[pDownLeft]); // 点(x-1,y+1)
				magUpLeft = hypotenuse(fGradX[pUpLeft], fGradY[pUpLeft]); // 点(x-1,y-1)

				// 该点的梯度大小比两邻域点要大，则保留，否则抑制。
				if (dx * dy <= 0) {
					if (Math.abs(dx) >= Math.abs(dy)) {
						b_1 = (Math.abs(dx * magxy) >= Math
								.abs(dy * magUpRight - (dx + dy) * magRight));
						b_2 = (Math.abs(dx * magxy) > Math
								.abs(dy * magDownLeft - (dx + dy) * magLeft));
					} else {
						b_1 = (Math.abs(dy * magxy) >= Math
								.abs(dx * magUpRight - (dy + dx) * magUp));
						b_2 = (Math.abs(dy * magxy) > Math
								.abs(dx * magDownLeft - (dy + dx) * magDown));
					}
				} else {
					if (Math.abs(dx) >= Math.abs(dy)) {
						b_1 = (Math.abs(dx * magxy) >= Math
								.abs(dy * magDownRight + (dx - dy) * magRight));
						b_2 = (Math.abs(dx * magxy) > Math
								.abs(dy * magUpLeft + (dx - dy) * magLeft));
					} else {
						b_1 = (Math.abs(dy * magxy) >= Math
								.abs(dx * magDownRight + (dy - dx) * magDown));
						b_2 = (Math.abs(dy * magxy) > Math
								.abs(dx * magUpLeft + (dy - dx) * magUp));
					}
				}
				// Only kept pixels write magnitude and an orientation of atan2 times 40; all
				// others keep the 0 from init.
				if (b_1 && b_2) {
					magnitude[p] = derivative_mag[p];
					orientation[p] = (int) (Math.atan2(dy, dx) * 40.0);
				}
			}
		}
		derivative_mag = null;
	}

	/**
	 * 高斯函数的实现 输入参数：x为参数，sigma是标准方差
	 * 
	 * @param x
	 * @param sigma
	 * @return float
	 */
	private float gaussian(float x, float sigma) {
		// Unnormalised Gaussian exp(-x²/2σ²); peak 1 at x = 0, which the cut-off at 0.005 relies
		// on.
		return (float) Math.exp(-(x * x) / (2f * sigma * sigma));
	}

	/**
	 * 计算 sqrt(x * x + y * y) 的值
	 * 
	 * @param x
	 * @param y
	 * @return float
	 */
	private float hypotenuse(float x, float y) {
		// Returns 0 at once when both components are 0, without calling sqrt.
		if (x == 0 && y == 0)
			return 0.0f;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Splits the image into four corner crops in raster order, so each crop comes out row-major.
	 * Bottom and right crops use strict comparisons, so they start one row or column past
	 * height-200 or width-200. Pixels outside the corners are skipped.
	 */
	private void getCorners() {
		int topLeftIndex = 0, bottomLeftIndex = 0, topRightIndex = 0, bottomRightIndex = 0;
		for (int i = 0; i < picHeight; i++) {
			for (int j = 0; j < picWidth; j++) {
				int index = i * picWidth + j;
				if (i < cornerHeight && j < cornerWidth) {
					topLeftCorner[topLeftIndex] = bitmapData[index];
					topLeftCornerGreen[topLeftIndex] = bitmapDataGreen[index];
					topLeftIndex++;
				} else if (i < cornerHeight && j > picWidth - cornerWidth) {
					topRightCorner[topRightIndex] = bitmapData[index];
					topRightCornerGreen[topRightIndex] = bitmapDataGreen[index];
					topRightIndex++;
				} else if (i > picHeight - cornerHeight && j < cornerWidth) {
					bottomLeftCorner[bottomLeftIndex] = bitmapData[index];
					bottomLeftCornerGreen[bottomLeftIndex] = bitmapDataGreen[index];
					bottomLeftIndex++;
				} else if (i > picHeight - cornerHeight && j > picWidth - cornerWidth) {
					bottomRightCorner[bottomRightIndex] = bitmapData[index];
					bottomRightCornerGreen[bottomRightIndex] = bitmapDataGreen[index];
					bottomRightIndex++;
				}

			}
		}
		Log.v(TAG, "topLeftIndex:" + topLeftIndex);

	}

	/**
	 * 图像转像素
	 * 
	 * @param bitmap
	 * @return int[]
	 */
	private int[] image2pixels(Bitmap bitmap) {
		int[] pixels;
		int intR, intG, intB;
		boolean blColor = false;
		pixels = new int[picSize];
		bitmapDataGreen = new int[picSize];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// 判断图片的类型
		// 通过像素点的RGB值是否相等判断彩色图像
		for (int i = 0; i < 16; i++) {
			intR = (pixels[i] & 0x00FF0000) >> 16;
			intG = (pixels[i] & 0x0000FF00) >> 8;
			intB = (pixels[i] & 0x000000FF);
			if (intR != intG || intG != intB) {
				blColor = true;
				break;
			}
		}
		if (blColor) {// 彩色图像
			for (int i = 0; i < picSize; i++) {
				intR = (pixels[i] & 0x00FF0000) >> 16;
				intG = (pixels[i] & 0x0000FF00) >> 8;
				intB = (pixels[i] & 0x000000FF);

				// Weights sum to 0.997, so the gray level stays within 0..254 after truncation.
				pixels[i] = (int) (0.298 * intR + 0.586 * intG + 0.113 * intB);// 灰度值
				red[i] = intR;
				green[i] = intG;
				blue[i] = intB;
			}
		} else {// 黑白图像
			for (int i = 0; i < picSize; i++) {
				// For gray images the blue byte is taken as the gray level, which equals the other
				// channels only when they match.
				pixels[i] = pixels[i] & 0xFF;
			}

		}
		return pixels;
	}

	/** 像素转图片 */
	private Bitmap pixels2image(int[] data) {
		// Expects cornerSize ARGB values, building a 200x200 bitmap.
		return Bitmap.createBitmap(data, cornerWidth, cornerHeight, Bitmap.Config.ARGB_8888);
	}

	/** 保存图片 */
	public void saveBitmap(Bitmap bm) {
		Log.e(TAG, "保存图片");
		// File name is the current millisecond time followed by "1.jpg"; an existing file of that
		// name is deleted first.
		File f = new File("/sdcard/", System.currentTimeMillis() + "1.jpg");

		if (f.exists()) {
			f.delete();
		}
		// try-with-resources closes the stream on every path; failures are only printed, so the
		// caller gets no signal.
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			Log.i(TAG, "已经保存");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 边缘跟随
	 * 
	 * @param x
	 * @param y
	 * @param lowerThreshold
	 * @return
	 */
	private boolean follow(int x, int y, int lowerThreshold) {
		int x1 = x + 1;
		int x0 = x - 1;
		int y1 = y + 1;
		int y0 = y - 1;
		int pos = x + cornerWidth * y;

		// Clamps the 3x3 neighbourhood at the crop borders so neighbour indices stay in the array.
		if (y1 >= cornerHeight)
			y1 = cornerHeight - 1;
		if (y0 < 0)
			y0 = 0;
		if (x1 >= cornerWidth)
			x1 = cornerWidth - 1;
		if (x0 < 0)
			x0 = 0;

		// A nonzero entry means already traced; the pixel is marked by copying its magnitude,
		// which is nonzero for any pixel reached from a seed.
		if (data[pos] == 0) {
			data[pos] = magnitude[pos];
			boolean found = false;
			// 对8邻域象素进行查询
			for (int x2 = x0; x2 <= x1; x2++) {
				for (int y2 = y0; y2 <= y1; y2++) {
					int pos2 = x2 + cornerWidth * y2;
					// Recursion depth grows with the length of the traced edge.
					if ((y2 != y || x2 != x) && magnitude[pos2] >= lowerThreshold
							&& follow(x2, y2, lowerThreshold)) {
						found = true;
						break;
					}
				}
				// Stops scanning neighbours once one newly visited branch returns, so from each
				// pixel a single onward branch is taken. Either way a newly visited pixel returns
				// true and an already-visited one returns false.
				if (found) {
					return true;
				}
			}
			return true;
		}
		return false;
	}
}
