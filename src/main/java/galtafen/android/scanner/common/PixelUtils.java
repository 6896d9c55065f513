/*
 * Static pixel helpers for the corner search: converting between a Bitmap and a flat array of grey
 * values, copying out four square corner regions, and flipping a region in place so that its
 * corner sits at the top-left. All arrays are row-major, with index x + y * width.
 */
package galtafen.android.scanner.common;

import android.graphics.Bitmap;

public class PixelUtils {

	/**
	 * Needs at least 16 pixels. If any of the first 16 has unequal red, green and blue, every
	 * pixel is converted. Otherwise the image is taken as grey and only the blue byte is kept, so
	 * 0xFF808080 gives 128.
	 */
	public static int[] image2pixels(Bitmap bmp, int grey_way) { // 实现图片灰度化的函数
		int width = bmp.getWidth(); // 获取位图的宽
		int height = bmp.getHeight(); // 获取位图的高
		int[] pixels = new int[width * height]; // 通过位图的大小创建像素点数组

		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		boolean flag = false;
		for (int i = 0; i < 16; i++) { // 检查前16个像素是否为灰度

			int red = (pixels[i] & 0xFF0000) >> 16; // 取16~23位
			int green = (pixels[i] & 0xFF00) >> 8; // 取中8位
			int blue = pixels[i] & 0xFF; // 取低8位(也即向右移zero个8位,值是不变的)

			if (red != green || green != blue) {
				flag = true;
				break;
			}
		}

		// 如果读入的是帧灰度数据，则不需要进行转换
		// 如果读入的是各位颜色的RGB数据，则需要将其转化为灰度数据
		if (flag == true) {
			for (int i = 0; i < width * height; i++) {
				int red = 0xFF & (pixels[i] >> 16); // 取16~23位
				int green = 0xFF & (pixels[i] >> 8); // 取中8位
				int blue = 0xFF & pixels[i]; // 取低8位(也即向右移zero个8位,值是不变的)

				switch (grey_way) {
				case 0:
					pixels[i] = red;
					break;
				case 1:
					pixels[i] = green;
					break;
				case 2:
					pixels[i] = blue;
					break;
				case 3:
					// Example: red 200, green 100, blue 50 gives 59.6 + 58.6 + 5.65 = 123.85,
					// truncated to 123. A grey_way outside 0 to 3 leaves the packed ARGB value
					// unchanged.
					pixels[i] = (int) (0.298 * red + 0.586 * green + 0.113 * blue); // 此为RGB通道进行灰度处理的公式
					break;
				default:
					break;
				}
			}
		} else {
			for (int i = 0; i < width * height; i++)
				pixels[i] = pixels[i] & 0xFF;
		}

		return pixels;
	}

	public static Bitmap pixels2image(int[] pixels, int width, int height) {
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
	/**
	 * Treats the image as square, since rows and columns both run up to width. The right and
	 * bottom regions start at 672 - side_length, which is column 572 for a side of 100. Each out
	 * array receives its region row by row and must hold side_length² values.
	 */
	public static void getCornerPixels(int[] pixels, int side_length, int width, int[] out1, int[] out2, int[] out3, int[] out4) {

		int count1 = 0;
		int count2 = 0;
		int count3 = 0;
		int count4 = 0;
		
		// 右侧和下侧角区域的边界按672像素的边长计算
		for (int i=0; i<width; i++) {
			for (int j=0;j<width; j++) {
				if (i<side_length && j<side_length) {
					out1[count1] = pixels[j+i*width];
					count1 ++;
				}
				else if (i<side_length && j>672-side_length-1) {
					out2[count2] = pixels[j+i*width];
					count2 ++;
				}
				else if (i>672-side_length-1 && j<side_length) {
					out3[count3] = pixels[j+i*width];
					count3 ++;
				}
				else if (i>672-side_length-1 && j>672-side_length-1) {
					out4[count4] = pixels[j+i*width];
					count4 ++;
				}
			}
		}

	}

	/**
	 * Reverses each row in place and returns the same array, so a top-right corner is mirrored
	 * into top-left orientation.
	 */
	public static int[] getTopRight2TopLeft(int []pixels, int side_length) {
		for (int i=0; i<side_length; i++) {
			for (int j=0;j<side_length/2; j++) {
				int temp = pixels[j+i*side_length];
				pixels[j+i*side_length] = pixels[side_length-j-1+i*side_length];
				pixels[side_length-j-1+i*side_length] = temp;
			}
		}
		return pixels;
	}
	
	/**
	 * Swaps row i with row side_length-1-i in place, mirroring a bottom-left corner from top to
	 * bottom; the same array is returned.
	 */
	public static int[] getBottomLeft2TopLeft(int []pixels, int side_length) {
		for (int i=0; i<side_length/2; i++) {
			for (int j=0; j<side_length; j++) {
				int temp = pixels[j+i*side_length];
				pixels[j+i*side_length] = pixels[j+(side_length-i-1)*side_length];
				pixels[j+(side_length-i-1)*side_length] = temp;
			}
		}
		return pixels;
	}
	
	/**
	 * Turns the square by 180° in place, lining a bottom-right corner up with the top-left one.
	 */
	public static int[] getBottomRight2TopLeft(int []pixels, int side_length) {
		for (int i=0; i<side_length/2; i++) {
			for (int j=0; j<side_length; j++) {
				int temp = pixels[j+i*side_length];
				pixels[j+i*side_length] = pixels[side_length-j-1+(side_length-i-1)*side_length];
				pixels[side_length-j-1+(side_length-i-1)*side_length] = temp;
			}
		}
		return pixels;
	}
}
