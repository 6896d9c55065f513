/*
 * Locates one corner point in a greyscale image by running a Canny-style edge detector and then
 * scanning the binary edge map for an L-shaped corner pattern. A constructor loads grey values
 * into data. checkTosoMa then runs the steps in order: canny_core smooths and differentiates data
 * into thinned gradient strengths in magnitude, thresholding_tracker rebuilds data from magnitude
 * by hysteresis tracing, data is cut to 0/1, and findCorner scans it. All the arrays are instance
 * state sized by init and released at the end, so each instance handles one image.
 */
package galtafen.android.scanner.decode;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.Random;

import galtafen.android.scanner.common.PixelUtils;

public class CornerFinder {

	private static final String TAG = CornerFinder.class.getSimpleName();

	// canny边缘检测参数
	public static int threshold1 = 50; // 第一个阈值，越小边缘越多，值过大，边缘点就不足。
	/**
	 * Tracing starts at pixels whose magnitude is at least threshold2 and extends into
	 * neighbours at least threshold1.
	 */
	public static int threshold2 = 230; // 第二个阈值
	/**
	 * Cutoff applied after tracing: only traced pixels with magnitude above 128 become 1, so
	 * pixels reached through the weaker threshold1 band but at or below 128 drop out of the edge
	 * map. Like the other two thresholds it is static, so a change applies to every instance.
	 */
	public static int threshold = 128; // 第三个阈值
	/**
	 * Upper bound on the number of one-sided kernel weights; canny_core may cut the kernel
	 * shorter.
	 */
	public static int widGaussianKernel = 15;// 高斯平滑核的宽度,值过小就得不到平滑的边缘

	// 角点判断参数
	private int identifierSideLength = 48;
	/**
	 * Together with identifierSideLength, this sets the L-shaped probe in findCorner: 8 diagonal
	 * steps deep, each step with right and down arms of 48 minus the step.
	 */
	private int identifierSideDepth = 8;

	// 图像属性的变量
	private int height;
	private int width;
	private int picsize; // 图片面积

	/**
	 * Holds grey values 0 to 255 on entry, traced magnitudes after thresholding_tracker, and 0/1
	 * edge flags before findCorner.
	 */
	private int[] data;
	/**
	 * Thinned gradient strength from 0 to 255, set by canny_core only at local maxima; every other
	 * pixel keeps the 0 from init.
	 */
	private int[] magnitude;
	private int[] derivative_mag;
	private int[] orientation;

	/**
	 * init runs first because it sets picsize from the stored size; data is then taken from the
	 * bitmap as weighted grey (mode 3).
	 */
	public CornerFinder(Bitmap bit) {
		this.height = bit.getHeight();
		this.width = bit.getWidth();
		init();
		data = PixelUtils.image2pixels(bit, 3);
	}

	/**
	 * Expects grey values 0 to 255, at least width*height of them. The array is kept as data
	 * itself, so thresholding_tracker later zeroes and overwrites the caller's array.
	 */
	public CornerFinder(int[] pixels, int width, int height) {
		this.height = height;
		this.width = width;
		init();
		this.data = pixels;
	}

	private void init() {
		picsize = this.height * this.width;
		this.data = new int[picsize];
		this.derivative_mag = new int[picsize];
		this.magnitude = new int[picsize];
		this.orientation = new int[picsize];
	}

	/**
	 * 开方
	 */
	private float hypotenuse(float x, float y) {

		if (x != 0 || y != 0)
			return (float) Math.sqrt(x * x + y * y);
		else
			return 0;
	}

	/**
	 * 高斯分布
	 * 
	 * @param x
	 * @param sigma
	 * @return
	 */
	private float gaussian(float x, float sigma) {
		return (float) Math.exp(-(x * x) / (2.0f * sigma * sigma));
	}

	/**
	 * Hysteresis step: data is cleared so that a non-zero entry can mark a visited pixel. Then
	 * every pixel whose magnitude reaches threshold2 seeds follow, scanning column by column.
	 */
	private void thresholding_tracker(int threshold1, int threshold2) {
		int x, y;

		for (x = 0; x < this.picsize; ++x) {
			data[x] = 0; // clean pixels
		}

		for (x = 0; x < this.width; ++x) {
			for (y = 0; y < this.height; ++y) {
				if (magnitude[this.width * y + x] >= threshold2) {
					follow(x, y, threshold1);
				}
			}
		}
	}

	/**
	 * Marks the pixel by copying its magnitude into data and returns false only when it was
	 * already marked. The clamped x0..x2 and y0..y2 window keeps neighbour reads inside the image.
	 */
	private boolean follow(int x1, int y1, int threshold1) {
		int x, y;
		int x0 = x1 - 1;
		int x2 = x1 + 1;
		int y0 = y1 - 1;
		int y2 = y1 + 1;
		boolean is_in_threshold = false;

		int pixel = x1 + this.width * y1;

		if (y2 >= this.height)
			y2 = this.height - 1;
		if (y0 < 0)
			y0 = 0;
		if (x2 >= this.width)
			x2 = this.width - 1;
		if (x0 < 0)
			x0 = 0;

		// This visited test needs marked pixels to be non-zero. That holds while threshold1 stays
		// above 0, because only pixels with magnitude at least threshold1 are followed.
		if (data[pixel] != 0)
			return (false);

		data[pixel] = this.magnitude[pixel];
		for (x = x0; x <= x2; ++x) {
			for (y = y0; y <= y2; ++y) {
				// if there is a pixel > threshold1, then the pixel should
				// work by recursion
				if ((y != y1 || x != x1)
						&& magnitude[x + this.width * y] >= threshold1
						&& this.follow(x, y, threshold1)) {
					// A newly marked pixel always returns true, so the loops stop at the first
					// unvisited neighbour at or above threshold1. Each call therefore extends one
					// path, and recursion goes as deep as that path.
					is_in_threshold = true;
					break;
				}
			}
			if (is_in_threshold) {
				return true;
			}
		}
		return true;
	}

	/**
	 * 角点判断 img表示边缘检测的图像
	 */
	private Point findCorner() {
		// Probes reach 4 pixels left of and above k, and 47 right of and below it. Margin 8 and
		// farMargin 50 therefore keep every read inside the array.
		Point cornerPoints = new Point(-1, -1);
		// Scans the margin-bounded region row by row for a 0 pixel with an edge (1) to its left or
		// above. For each such pixel it sums the edge pixels inside the L-shaped probe, and it
		// keeps the candidate with the smallest sum below 50 that also passes both border checks.
		int min = identifierSideLength;
		int margin = 8; // 穷举的时候，左边和上边距离边界的像素数
		int farMargin = 50; // 穷举的时候，右边和下边距离边界多少个像素点的内部区域有可能存在角点，如果设置很大，在图片边缘附近有可能会找不到角点
		int best_k = 0;
		// Starts at 50 and drops to each accepted count, so a later candidate must have a strictly
		// smaller count; on a tie the first in scan order stays.
		int tempMin = 50; // 小于这个阀值就认为存在角点。
		int initMin = tempMin;
		for (int y = margin; y < this.height - farMargin; ++y) {
			for (int x = margin; x < this.width - farMargin; ++x) {
				int k = this.width * y + x;
				if (data[k] != 0) {
					continue;
				} // 当前点是角点的前提就是当前点(黑色)左方或上方是白色(1)的点。
				else if ((data[k - 1] == 1) || (data[k - (this.width)] == 1)) {
					int count = 0;
					// 计算出角点周围黑点数量
					for (int i = 0; i < identifierSideDepth; i++) {
						for (int j = 0; j < min - i; j++) {
							if (j == 0) {
								// Row i of the probe starts at the diagonal pixel (x+i, y+i). At j
								// = 0 it is added once, and each further j adds one pixel to its
								// right and one below it, so row 0 reaches 47 pixels right and 47
								// down.
								count += data[k + i * this.width + i];
							} else {
								count += data[k + i * this.width + i + j]
										+ data[k + i * this.width + i
												+ j * this.width];
							}
						}
					}
					// Both checks cover 20 columns right of k and 20 rows below it. Each column
					// needs an edge pixel within the 5 rows from k's row upward, and each row
					// needs one within the 5 columns from k's column leftward, so edges must run
					// along the top and left of the corner.
					if (count < tempMin) {
						// 防止电脑上的Mathlab生成的二维码有小孔的桉树
						boolean mathlab_valider = true;
						// 识别区每列的坐标
						for (int i = 0; i < identifierSideDepth * 2 + 4; i++) {
							// 注意不要越界
							if (data[k + i] != 1
									&& data[k + i - this.width] != 1
									&& data[k + i - 2 * this.width] != 1
									&& data[k + i - 3 * this.width] != 1
									&& data[k + i - 4 * this.width] != 1) {
								mathlab_valider = false;
								break;
							}
						}
						// 每行的坐标
						for (int i = 0; i < identifierSideDepth * 2 + 4; i++) {
							if (data[k + i * this.width] != 1
									&& data[k + i * this.width - 1] != 1
									&& data[k + i * this.width - 2] != 1
									&& data[k + i * this.width - 3] != 1
									&& data[k + i * this.width - 4] != 1) {
								mathlab_valider = false;
								break;
							}
						}
						if (mathlab_valider) {
							best_k = k; // 应该把每个符合条件的k存起来，留最后的做后续处理
							tempMin = count;
						}

					}
				}
			}
		}

		// Example: with width 640 and best_k 6410, the corner is x = 10, y = 10. Null means no
		// candidate passed.
		if (tempMin < initMin) {
			cornerPoints.x = best_k % this.width;
			cornerPoints.y = best_k / this.width;

		} else {
			cornerPoints = null;
		}
		return cornerPoints;
	}
	/*******************************************************************************************************/
	/**
	 * 直方图均衡
	 */
	private void histogram_equalization(int[] in, int[] out, int image_wxh) {
		int i;
		final int MAX_PIXEL_VALUE = 256;
		int[] maparray;
		int[] maparraysize;
		int[] histo;
		int hist_avg;
		int hist_sum;
		int hist_val;
		int map_val;

		Random randomNumber = new Random();

		maparray = new int[MAX_PIXEL_VALUE];
		maparraysize = new int[MAX_PIXEL_VALUE];
		histo = new int[MAX_PIXEL_VALUE];

		// 1: 计算直方图
		for (i = 0; i < MAX_PIXEL_VALUE; i++) {
			histo[i] = 0;
		}
		for (i = 0; i < image_wxh; i++) {
			histo[in[i]]++;
		}

		// 2: 计算每一灰度应该被映射为的灰度值
		map_val = 0;
		hist_sum = 0;
		hist_avg = image_wxh / MAX_PIXEL_VALUE;

		for (hist_val = 0; hist_val < MAX_PIXEL_VALUE; hist_val++) {
			maparray[hist_val] = map_val;
			hist_sum += histo[hist_val];

			while (hist_sum > hist_avg && map_val < 255) {
				hist_sum -= hist_avg;
				map_val++;
			}

			maparraysize[hist_val] = map_val - maparray[hist_val] + 1;
		}

		// 映像到新的地图
		for (i = 0; i < image_wxh; i++) {
			if (maparraysize[in[i]] == 1) {
				out[i] = maparray[in[i]];
			} else {
				int d = randomNumber.nextInt(999999) & (0x7fff);
				d = (d * maparraysize[in[i]]) >> 15;

				if (in[i] <= 20) {
					d = 20;
				}

				out[i] = maparray[in[i]] + d;
			}
		}
	}

	/**
	 * Runs the full detection and returns the corner in image coordinates, or null.
	 */
	public Point checkTosoMa() {

		// 1.高斯灰度滤波
		float sigma = 1.0f;
		// 2.canny - original
		this.canny_core(sigma, widGaussianKernel);
		// 3.canny - 双阈值滞后跟踪连接边缘
		this.thresholding_tracker(threshold1, threshold2);

		int dataTemp[] = new int[this.picsize];
		int k;

		for (k = 0; k < picsize; k++) {
			dataTemp[k] = this.data[k];
		}
		// 4.canny - 二值化
		for (k = 0; k < picsize; k++) {
			if (this.data[k] > threshold) {
				this.data[k] = 1;
			} else {
				this.data[k] = 0;
			}
		}

		for (k = 0; k < picsize; k++) {
			if (dataTemp[k] > threshold) {
				dataTemp[k] = 0xff000000;
			} else {
				dataTemp[k] = white;
			}
		}

		// 5.canny - 角点判断
		Point point = this.findCorner();

		// 6.去掉不需要的变量，便于进行下一次的扫描
		this.data = null;
		// canny_core reads data, so checkTosoMa works only once per instance; create a new
		// CornerFinder for each image.
		this.magnitude = null;
		this.orientation = null;

		// 7.点存在的话，显示出来。
		if (null != point) {
			Log.v(TAG, "point.x :" + point.x);
			Log.v(TAG, "point.y :" + point.y);
		}
		return point;
	}

	private void canny_core(float sigma, int tlen) {
		int x, y, i, j, center;
		float g0, g1, g2, g3;
		float sum, sumX;
		float gx, gy;
		float[] darray;
		float[] gau;
		float[] dgau;

		this.derivative_mag = new int[picsize];
		darray = new float[tlen];
		gau = new float[tlen];
		dgau = new float[tlen];

		// 取得高斯函数所需的参数
		for (i = 0; i < tlen; ++i) {
			// gau[i] averages the Gaussian at i-0.5, i and i+0.5 and scales it by 1/(2πσ²).
			// darray[i] is the difference across that interval and serves as the derivative
			// weight.
			g0 = gaussian(i, sigma); // g0:当前点的权重值
			if ((g0 <= 0.005f) && (i >= 2)) {
				break; // 权重小于0.005,则中断。所以tlen的值尽量小
			}
			g2 = gaussian(i - 0.5f, sigma); // g1,g2:相邻点（左右相邻各一点）的权重值
			g1 = gaussian(i + 0.5f, sigma);
			g3 = gaussian(i, 0.5f * sigma); // 0.5*sigma为当前点的sigma值
			gau[i] = (g0 + g1 + g2) / 3.0f
					/ (6.283185f * sigma * sigma); // 6.283185=2*pi，这里指使原权值小于1
			darray[i] = g1 - g2; // 离散求一阶导数值，类似[-1,0,1]
			dgau[i] = 1.6f * g3 - g0;
		}
		// With sigma 1 the Gaussian at i = 4 is exp(-8) ≈ 0.0003, so the loop breaks there and
		// tlen becomes 4. The convolutions then use offsets 1 to 3 on each side.
		tlen = i;// tlen表示有效权重的数目

		float[] yConv = new float[picsize];
		float[] xConv = new float[picsize];
		// A border of tlen-1 pixels is skipped so that center ± (tlen-1) columns or rows stays
		// inside the image; entries in that border stay 0.
		int initX = tlen - 1;
		int maxX = this.width - (tlen - 1);
		int initY = this.width * (tlen - 1);
		int maxY = this.width * (this.height - (tlen - 1));

		// 分别在y方向和x方向上进行平滑
		for (x = initX; x < maxX; ++x) {
			// y is a row offset into the flat array and steps by width, so center = x + y.
			for (y = initY; y < maxY; y += this.width) {
				center = x + y;
				sum = data[center] * gau[0];
				sumX = sum;
				int up = center - this.width; // 向上移一个像素点
				int down = center + this.width; // 向下一个像素点
				// sum builds the vertical smoothing into yConv and sumX the horizontal one into
				// xConv. The x gradient below is taken across vertically smoothed values, and the
				// y gradient across horizontally smoothed ones.
				for (i = 1; i < tlen; ++i) {
					sum += gau[i] * (data[up] + data[down]);
					sumX += gau[i] * (data[center - i] + data[center + i]);
					up -= this.width;
					down += this.width;
				}
				yConv[center] = sum;
				xConv[center] = sumX;
			}
		}

		// 对x方向上的梯度进行计算
		float[] xGradient = new float[picsize];
		for (x = initX; x < maxX; ++x) {
			for (y = initY; y < maxY; y += this.width) {
				sum = 0.0f;
				center = x + y;
				for (i = 1; i < tlen; ++i) {
					// darray[i] is negative for i ≥ 1, so a brightness rise to the right makes the
					// left-minus-right difference negative and the weighted sum positive.
					sum += darray[i] * (yConv[center - i] - yConv[center + i]);
				}
				xGradient[center] = sum;
			}
		}

		// 和x方向一样，对y方向上的梯度进行计算
		float[] yGradient = new float[picsize];
		for (x = tlen; x < this.width - tlen; ++x) {
			for (y = initY; y < maxY; y += this.width) {
				sum = 0.0f;
				center = x + y;
				i = 1;
				j = this.width;
				while (i < tlen) {
					sum += darray[i] * (xConv[center - j] - xConv[center + j]);
					i++;
					j += this.width;
				}
				yGradient[center] = sum;
			}
		}

		// 非极大值抑制
		initX = tlen;
		maxX = this.width - tlen;
		initY = this.width * tlen;
		maxY = this.width * (this.height - tlen);
		for (x = initX; x < maxX; ++x) {
			for (y = initY; y < maxY; y += this.width) {
				center = x + y;
				int indexN = center - this.width;
				int indexS = center + this.width;
				int indexW = center - 1;
				int indexE = center + 1;
				int indexNW = indexN - 1;
				int indexNE = indexN + 1;
				int indexSW = indexS - 1;
				int indexSE = indexS + 1;

				gx = xGradient[center];
				gy = yGradient[center];
				float gradMag = hypotenuse(gx, gy);
				// Example: a gradient length of 7.3 scales to 146, while 13 gives 260, which is
				// stored as 255.
				int mag = (int) (gradMag * 20.0);
				derivative_mag[center] = (mag >= 256) ? 255 : mag;

				float nMag = hypotenuse(xGradient[indexN], yGradient[indexN]);
				float sMag = hypotenuse(xGradient[indexS], yGradient[indexS]);
				float wMag = hypotenuse(xGradient[indexW], yGradient[indexW]);
				float eMag = hypotenuse(xGradient[indexE], yGradient[indexE]);
				float neMag = hypotenuse(xGradient[indexNE], yGradient[indexNE]);
				float seMag = hypotenuse(xGradient[indexSE], yGradient[indexSE]);
				float swMag = hypotenuse(xGradient[indexSW], yGradient[indexSW]);
				float nwMag = hypotenuse(xGradient[indexNW], yGradient[indexNW]);

				float tmp;
				boolean isMax;
				// 判断当前点在梯度方向上是否为局部极大值
				if ((gx * gy) <= 0.0f) {
					if (Math.abs(gx) >= Math.abs(gy)) {
						tmp = Math.abs(gx * gradMag);
						isMax = tmp >= Math.abs(gy * neMag - (gx + gy) * eMag)
								&& tmp > Math.abs(gy * swMag - (gx + gy) * wMag);
					} else {
						tmp = Math.abs(gy * gradMag);
						isMax = tmp >= Math.abs(gx * neMag - (gy + gx) * nMag)
								&& tmp > Math.abs(gx * swMag - (gy + gx) * sMag);
					}
				} else {
					if (Math.abs(gx) >= Math.abs(gy)) {
						tmp = Math.abs(gx * gradMag);
						isMax = tmp >= Math.abs(gy * seMag + (gx - gy) * eMag)
								&& tmp > Math.abs(gy * nwMag + (gx - gy) * wMag);
					} else {
						tmp = Math.abs(gy * gradMag);
						isMax = tmp >= Math.abs(gx * seMag + (gy - gx) * sMag)
								&& tmp > Math.abs(gx * nwMag + (gy - gx) * nMag);
					}
				}
				// Only local maxima get a non-zero magnitude, giving the thin edge map that
				// thresholding_tracker traces.
				if (isMax) {
					magnitude[center] = derivative_mag[center]; // 当前点的边缘梯度值
					orientation[center] = (int) (Math.atan2(gy, gx) * 40.0); // 当前点的边缘方向值
				}
			}
		}

		derivative_mag = null;
	}
	private final static int white = 0xffffffff;
}
