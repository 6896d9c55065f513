/*
 * Finds the top-left corner of an L-shaped mark in a bitmap, using a Canny-style edge pipeline.
 * checkTosoMa stores the bitmap, and process then runs the steps in a fixed order: grayscale
 * conversion (image2pixels), separable Gaussian smoothing and gradients with non-maximum
 * suppression (canny_core), hysteresis tracking (thresholding_tracker and follow), binarization,
 * and a corner scan (findCorner). The steps pass data through the instance arrays data, magnitude
 * and orientation, sized by width, height and picsize, so each step needs the arrays the previous
 * one filled. The static thresholds are shared by every instance and are read on each call to
 * process. When a corner is found, a black-and-white image of the edges is saved.
 */
package galtafen.android.scanner.decode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.Random;

import galtafen.android.scanner.common.BitmapUtils;
import galtafen.android.scanner.common.PixelUtils;

public class GaltafenCornerFinder {

    private static final String  TAG = GaltafenCornerFinder.class.getSimpleName();
    private static int MODE_THRESHOLD	= 10;
    public static int threshold1 =  50;			// [0..255] エッジ追跡の継続閾値
    public static int threshold2 = 230;			// [0..255] エッジ追跡の開始閾値
    public static int threshold  =  50;			// [0..255] 二値化閾値
    /**
     * Sets the length of the filter arrays in canny_core and caps the kernel radius; process
     * returns null when this or threshold is out of range.
     */
    public static int widGaussianKernel = 15;   // [3..40]


    private int height;
    private int picsize;
    /**
     * Multiplies the atan2 angle in radians so orientation fits an int; with angles in [-π, π] the
     * stored values run from about -125 to 125.
     */
    final float ORIENT_SCALE = 40f;
    private int width;
    /**
     * Filled by image2pixels only when the sampled pixels show colour; otherwise they keep the
     * zeros they were allocated with.
     */
    private int[] red;
    private int[] green;
    private int[] blue;
    private int[] data;
    private int[] magnitude;
    private int[] orientation;
    private int[] derivative_mag;
    private int[] magnitude_blue, derivative_mag_blue, orientation_blue;

    private Bitmap sourceBitmap;

    /**
     * In findCorner, the arm length and thickness of the L-shaped band that is summed; they also
     * set the margins of the scanned area.
     */
    private int identifierSideLength = 48;
    private int identifierSideDepth = 8;

    /**
     * Euclidean length of the gradient (x, y); canny_core uses it both for edge strength and for
     * the neighbour magnitudes in suppression.
     */
    private float hypotenuse(float x, float y) {
        if ( (x == 0.0) && (y == 0.0))
            return 0.0f;
        return((float) Math.sqrt((x * x) + (y * y)));
    }

    /**
     * Unnormalized Gaussian exp(-x²/2σ²); for example x = 1 and σ = 1 give about 0.6065.
     */
    private float gaussian(float x, float sigma) {
        return((float)(Math.exp(-(x * x)/(2f * sigma * sigma))));
    }

    /**
     * Turns the suppressed magnitudes into tracked edges: a data value of 0 means "not reached",
     * and any pixel reached from a start pixel of magnitude t2 or more gets its magnitude copied
     * into data.
     */
    private void thresholding_tracker(int t1, int t2) {
        int visit;
        int x,y;

        // Clearing is required because follow treats 0 as unvisited; data still holds gray levels
        // from image2pixels at this point.
        for (y=0;y<picsize;y++) {
            data[y] = 0;
        }
        // Start pixels are visited column by column, so the order of the tracked chains follows x
        // first.
        for (x=0;x<width;x++) {
            for (y=0;y<height;y++) {
                visit = width * y + x;
                if (magnitude[visit] >= t2) {
                    follow(x,y,t1);
                }
            }
        }
    }

    /**
     * Recursive hysteresis step. A data entry of 0 marks a pixel as unvisited. Its magnitude is
     * copied in before its neighbours are tried, so the recursion never re-enters it; with t1 and
     * t2 above 0 the copied value is nonzero. Neighbours are clipped at the image border and must
     * reach t1. Recursion depth grows with the length of a connected edge chain. Returns false
     * only for a pixel that was already visited.
     */
    private boolean follow(int x1, int y1, int t1)
    {
        int x,y;
        int x0 = x1 == 0 ? x1 : x1 - 1;
        int x2 = x1 == width -1 ? x1 : x1 + 1;
        int y0 = y1 == 0 ? y1 : y1 - 1;
        int y2 = y1 == height -1 ? y1 : y1 + 1;
        int visit =  x1 + width*y1;

        if (data[visit] == 0)
        {
            data[visit] = magnitude[visit];
            // Because follow returns true for every pixel it newly visits, the search stops at the
            // first neighbour that qualifies (scanning x, then y) and is unvisited; other
            // neighbours are reached only through some other path or start pixel.
            boolean followed = false;
            for (x = x0; x <= x2; x++)
            {
                for (y = y0; y <= y2; y++)
                {
                    int idx = x + width * y;
                    if ((y != y1 || x != x1)
                            && (magnitude[idx] >= t1)
                            && follow(x, y, t1))
                    {
                        followed = true;
                        break;
                    }
                }
                // 近傍を追跡できたら終了
                if (followed)
                {
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Scans the binary data (0 or 1) for a non-edge pixel that has an edge to its left or above
     * and an empty L-shaped band below and to its right. It keeps the candidate whose band holds
     * the fewest edge pixels and returns its coordinates, or null if there is none.
     */
    private Point findCorner() {
        Log.v(TAG,  "get_top_left");
        int i, k;
        k = 0;
        int value=10000000;
        int best_k = 1000000;
        int pointCountThreshold = 50;
        int initCountThreshold = 50;
        // The margins keep every index in range: rows and columns from 8 allow the look-back of up
        // to 4 pixels, and stopping 48 short of the far edges leaves room for the 48-pixel arms.
        int firstRow = identifierSideDepth;
        int lastRow = height - identifierSideLength;
        int firstCol = identifierSideDepth;
        int lastCol = width - identifierSideLength;

        Point point = new Point(-1,-1);

        for (int row = firstRow; row < lastRow; row++) {
            for (int col = firstCol; col < lastCol; col++) {
                k = col + width*row;
                if (data[k] == 0) {
                    if ((data[k - 1] == 1) || (data[k - width] == 1)) {
                        int point_count = 0;
                        // For each depth d from 0 to 7, adds the diagonal cell (col+d, row+d) plus
                        // 47-d cells to its right and 47-d below. That comes to 704 cells in all,
                        // so point_count is the number of edge pixels among them.
                        for (int depth = 0; depth < identifierSideDepth; depth++) {
                            for (int len = 0; len < identifierSideLength - depth; len++) {
                                if (len == 0) {
                                    point_count +=
                                            data[col + depth + (row + depth) * width];
                                } else {
                                    point_count +=
                                            data[col + depth + (row + depth) * width + len] +
                                                    data[col + depth + (row + depth) * width + width * len];
                                }
                            }
                        }
                        // An accepted candidate lowers pointCountThreshold to its own count, so a
                        // later candidate must have strictly fewer edge pixels; on a tie the
                        // earlier one in row-major order is kept.
                        if (point_count < pointCountThreshold) {
                            value = point_count;
                            boolean is_top_left_corner = true;
                            // Each of the 20 columns to the right must have an edge pixel
                            // somewhere in the five rows from row-4 to row, which checks for an
                            // edge line along the top side.
                            for (i = 0; i < 20; i++) {
                                if (data[k + i] != 1 && data[k + i - width] != 1 && data[k + i - width * 2] != 1
                                        && data[k + i - width * 3] != 1 && data[k + i - width * 4] != 1) {
                                    is_top_left_corner = false;
                                    break;
                                }
                            }
                            // Likewise, each of the 20 rows below must have an edge pixel in the
                            // five columns from col-4 to col, which checks for an edge line down
                            // the left side.
                            for (i = 0; i < 20; i++) {
                                if (data[k + i * width] != 1 && data[k + i * width - 1] != 1 && data[k + i * width - 2] != 1
                                        && data[k + i * width - 3] != 1 && data[k + i * width - 4] != 1) {
                                    is_top_left_corner = false;
                                    break;
                                }
                            }
                            if (is_top_left_corner) {
                                pointCountThreshold = value;
                                best_k = k;
                            }
                        }
                    }
                }
            }
        }
        // pointCountThreshold only drops below its starting 50 when some candidate was accepted.
        // Example: width 640 and best_k 6410 give x=10, y=10.
        if (pointCountThreshold < initCountThreshold) {
            System.out.println("pointCountThreshold:" + pointCountThreshold);
            System.out.println("best_k= " + best_k);
            System.out.println("top left x,y = " + best_k % width + "," + best_k / width);
            point.x = best_k % width;
            point.y = best_k / width;
        } else {
            System.out.println("Cannot find the top left corner best value = " + best_k);
            Log.v(TAG, "Cannot find the top left corner best value =" + best_k);
            // Null signals failure; process then skips the logging and the image save.
            point = null;
        }
        return point;
    }


    /**
     * Remaps gray levels so that each output level receives about wxh/256 pixels. Every entry of
     * data0 must be in [0, 255] or the histogram index goes out of range.
     */
    private void histogram_equalization(int[] data0, int[] data2, int wxh)
    {
        //ヒストグラムの作成

        int MAX_PIXEL_VALUE = 256;
        Random rn = new Random();
        int[] left_x = new int[MAX_PIXEL_VALUE];
        int[] width = new int[MAX_PIXEL_VALUE];
        int[] histo = new int[MAX_PIXEL_VALUE];
        int i, sum, avg, x = 0,y;
        for(i=0; i < MAX_PIXEL_VALUE; i++)histo[i] = 0;
        for(y=0; y<wxh; y++)
        {
            histo[data0[y]]++;
        }
        //変換テーブルの作成
        sum=0; avg = wxh / MAX_PIXEL_VALUE; x = 0;
        // Each input level y is given the output range starting at left_x[y] and spanning width[y]
        // levels. Example: with avg 100, a level holding 250 pixels advances x twice, leaving sum
        // at 50, so its width is 3.
        for(y = 0; y < MAX_PIXEL_VALUE; y++)
        {
            left_x[y] = x ; sum += histo[y];
            // When wxh < 256, avg is 0 and the first level with any pixels pushes x straight to
            // 255; the bound on x stops that loop.
            while (sum > avg && x < MAX_PIXEL_VALUE -1) { sum -= avg; x++; }
            width[y] = x - left_x[y] + 1;
        }
        //以下はおまけ
        for(i=0; i<wxh;i++)
        {
            if (width[data0[i]] == 1) data2[i] = left_x[data0[i]];
            else
            {
                // (r & 0x7fff) gives 0..32767, and multiplying by width before the >> 15 yields an
                // offset in 0..width-1; for example r = 16384 with width 3 gives 1.
                int offset = (rn.nextInt(999999) & 0x7fff) * width[data0[i]] >> 15;
                // Levels of 20 or below get a fixed offset of 20 instead of a random one.
                if (data0[i] <= 20) offset = 20; //ノイズ
                data2[i] = left_x[data0[i]] + offset;
            }
        }
    }

    /**
     * The bitmap must be set here before process runs, because process reads sourceBitmap without
     * checking it.
     */
    public Point checkTosoMa(Bitmap bitmapTrain, Activity activity) {
        Log.v(TAG,  "checkTosoMa");
        this.sourceBitmap = bitmapTrain;
        return process();
    }

    /**
     * Runs the full pipeline on sourceBitmap and returns the corner, or null on bad settings or
     * when no corner is found. Only threshold and widGaussianKernel are range-checked.
     */
    public Point process() {
        Point point = null;

        if (threshold < 0 || threshold > 255) return null;
        if (widGaussianKernel < 3 || widGaussianKernel > 40) return null;

        this.width = sourceBitmap.getWidth();
        this.height = sourceBitmap.getHeight();
        Log.v(TAG, "width:" + this.width);
        Log.v(TAG, "height:" + this.height);
        this.picsize = this.width * this.height;

        data = new int[this.picsize]; 			// Image data
        magnitude = new int[this.picsize];			// Edge magnitude for hysteresis
        orientation = new int[this.picsize];		// Edge orientation
        // These must be allocated before image2pixels, which writes into them when the image is
        // coloured.
        red = new int[picsize]; 			// 赤成分
        green = new int[picsize]; 			// 緑成分
        blue = new int[picsize]; 		// 青成分

        // Replaces the array allocated just above with the grayscale levels; canny_core reads them
        // from data.
        data = image2pixels(sourceBitmap); 	// モノクロ化

        // With sigma 1, the kernel loop in canny_core stops at radius 4, because gaussian(4, 1) is
        // about 0.0003, so the aperture is 4 whatever widGaussianKernel is between 4 and 40.
        float sigma = 1f;

        canny_core(sigma,widGaussianKernel);		// エッジ抽出

        thresholding_tracker(threshold1, threshold2); 	// エッジ判断

        //保存用に二値化前の内容を複製
        int[] data_show_bkup = new int[picsize];
        for (int y = 0; y < picsize;y++)
        {
            data_show_bkup[y] = data[y];
        }

        //二値化処理
        //エッジ強度が閾値を超える画素を1にする
        for (int y = 0; y < picsize;y++)
        {
            // The test is strictly greater, so with the default values a pixel tracked at exactly
            // 50 becomes 0, while one at 51 becomes 1.
            if (data[y] > threshold) data[y] =  1; 	// エッジ
            else                             data[y] =  0; 	// 非エッジ
        }

        //二値化した画像を保存用に
        for (int y = 0; y < picsize;y++)
        {
            // Opaque black marks an edge and opaque white a non-edge, using the same test as the
            // binarization above.
            if (data_show_bkup[y] >threshold) data_show_bkup[y] = 0xFF000000; 	// 黒
            else                                                data_show_bkup[y] = 0xFFFFFFFF; 	// 白
        }

        //角の検出
        point = findCorner();

        // These large arrays are dropped once the corner search is over; the next process call
        // allocates them again.
        data = null;
        magnitude = null;
        orientation = null;

        if (point != null) {
            Log.v(TAG, "point.x :" + point.x);
            Log.v(TAG, "point.y :" + point.y);
            // The edge image is written out only when a corner was found.
            Bitmap bitmap = PixelUtils.pixels2image(data_show_bkup, width, height);
            BitmapUtils.saveBitmap(bitmap);
        }
        return point;
    }

    /**
     * Builds 1-D kernels, smooths data along each axis separately, takes derivatives across the
     * other axis to get gradients, then writes magnitude and orientation only at local maxima.
     * Pixels that are not maxima keep the zeros from allocation, as does the border band.
     */
    private void canny_core(float sigma, int wid)
    {
        int radius, area;
        this.derivative_mag = new int[this.picsize]; 	// エッジ強度
        float[] gaussianFilter = new float[wid];			// 平滑化フィルタ
        float[] derivativeFilter = new float[wid];			// 1 次微分フィルタ
        float[] dogFilter = new float[wid];			// ガウシアン差分フィルタ(未使用)

        for (radius=0;radius<wid;radius++) {
            float v0,v1,v2,v3;
            v0 = gaussian(radius, sigma);
            if ((v0 <= 0.005f) && (radius >= 2))
                break;
            v1 = gaussian(radius-0.5f, sigma);
            v2 = gaussian(radius+0.5f, sigma);
            v3 = gaussian(radius, 0.5f * sigma);
            // Averages the Gaussian at r-0.5, r and r+0.5, then divides by 2πσ².
            gaussianFilter[radius] = (v0 + v1 + v2) / 3f/(6.283185f * sigma * sigma);
            // For r ≥ 1 this is negative, so the sum of coefficient × (left − right) is positive
            // where intensity rises to the right or downward.
            derivativeFilter[radius] = v2 - v1;
            dogFilter[radius] = 1.6f * v3 - v0;
        }

        // Number of kernel taps, including the centre; taps reach area-1 pixels on either side.
        area = radius;     // Apertureの大きさ

        //平滑化
        float[] x1 = new float[this.picsize];
        float[] y1 = new float[this.picsize];
        // Keeps every tap inside the image; for example, with area 4 and width 640, columns 3 to
        // 636 are processed and the taps reach columns 0 to 639.
        int xmax = width-(area-1);
        int ymin = width *(area-1);
        int ymax = width * (height - (area - 1));
        for (int col=area-1;col < xmax;col++)
        {
            for (int row =ymin;row< ymax;row +=width)
            {
                int center_idx =col+row;
                float value1 = gaussianFilter[0] *this.data[center_idx];
                float valueX, valueY;
                valueX = valueY= value1;
                int gaussKernelIndex = 1;
                int top_idx =center_idx-width;
                int bottom_idx =center_idx+width;
                for (int left_idx =center_idx-1,right_idx =center_idx+1;gaussKernelIndex<area;gaussKernelIndex++,left_idx--,right_idx++,
                        top_idx -= width,bottom_idx +=width)
                {
                    valueY += gaussianFilter[gaussKernelIndex] *(
                            data[top_idx] + data[bottom_idx]);
                    valueX += gaussianFilter[gaussKernelIndex]
                            *(data[left_idx] + data[right_idx]);
                }
                y1[center_idx] = valueY;
                x1[center_idx] = valueX;
            }
        }

        // Horizontal gradient, taken from the vertically smoothed image.
        float[] x2 = new float[this.picsize];
        for (int col = area - 1;col < xmax;col++)
        {
            for (int row = ymin;row < ymax;row += width)
            {
                float valueX =0.0f;
                int gaussKernelIndex =1;
                int center_idx = col + row;
                for (int left_idx =center_idx-1,right_idx =center_idx+1;gaussKernelIndex <area;gaussKernelIndex++,left_idx--,right_idx++)
                {
                    valueX += derivativeFilter[gaussKernelIndex]
                            * (y1[left_idx] - y1[right_idx]);
                }
                x2[center_idx] = valueX;
            }
        }

        // Vertical gradient, taken from the horizontally smoothed image.
        float[] y2 = new float[this.picsize];
        for (int col = area;col < width -area;col++) {
            for (int row = ymin;row < ymax;row += width) {
                float valueY = 0.0f;
                int gaussKernelIndex =1;
                int center_idx = col+row;
                for (int top_idx = center_idx-width, bottom_idx = center_idx+width;
                     gaussKernelIndex<area;
                     gaussKernelIndex++, top_idx -= width, bottom_idx +=width) {
                    valueY += derivativeFilter[gaussKernelIndex] * (x1[top_idx] - x1[bottom_idx]);
                }
                y2[center_idx] = valueY;
            }
        }

        // 非最大抑制
        xmax = width - area;
        ymin = width * area;
        ymax = width * (height - area);
        for (int col = area;col < xmax;col++)
        {
            for (int row = ymin;row < ymax;row +=width)
            {
                int center_idx = col + row;
                int top_idx = center_idx-width;
                int bottom_idx = center_idx+width;
                int left_idx = center_idx-1;
                int right_idx = center_idx+1;
                int top_left = top_idx - 1;
                int top_right = top_idx + 1;
                int bottom_left = bottom_idx - 1;
                int bottom_right = bottom_idx + 1;

                float diffX = x2[center_idx];
                float diffY = y2[center_idx];
                float hypotenuse = hypotenuse(diffX, diffY);
                // Gradient length times 20, capped at 255; for example, a gradient of (3, 4) gives
                // 5 × 20 = 100.
                int magtmp = (int) (hypotenuse * 20.0); 	// エッジの強さ
                this.derivative_mag[center_idx] =
                        (magtmp >= 256) ? 255 : magtmp;

                //  Compute the gradient magnitudes of the 8 neighbours and keep
                //  the pixel only if it is a maximum along the gradient direction.
                float top_mag = hypotenuse(x2[top_idx], y2[top_idx]);
                float bottom_mag = hypotenuse(x2[bottom_idx], y2[bottom_idx]);
                float left_mag = hypotenuse(x2[left_idx], y2[left_idx]);
                float right_mag = hypotenuse(x2[right_idx], y2[right_idx]);
                float top_right_mag = hypotenuse(x2[top_right],
                        y2[top_right]);
                float bottom_right_mag = hypotenuse(x2[bottom_right],
                        y2[bottom_right]);
                float bottom_left_mag = hypotenuse(x2[bottom_left],
                        y2[bottom_left]);
                float top_left_mag = hypotenuse(x2[top_left],
                        y2[top_left]);
                float scaled_mag;
                // The sign of the product picks which diagonal pair straddles the gradient, and
                // the larger component picks the axis. Each test compares the centre magnitude,
                // scaled by that component, with a linear blend of two neighbours scaled the same
                // way, so no division is needed. A tie passes on one side (>=) but fails on the
                // other (>).
                if (y2[center_idx] * x2[center_idx] <= 0)
                {
                    if (Math.abs(diffX)    >= Math.abs(diffY))
                    {
                        scaled_mag = Math.abs(diffX * hypotenuse);
                        if ((scaled_mag >=
                                Math.abs(diffY * top_right_mag - (diffX + diffY) * right_mag)) &&
                                (scaled_mag >  Math.abs(diffY * bottom_left_mag - (diffX +diffY) * left_mag)))
                        {
                            magnitude[center_idx] = this.derivative_mag[center_idx];
                            this.orientation[center_idx] =
                                    (int) (this.ORIENT_SCALE *
                                            Math.atan2(diffY, diffX));
                        }
                    }
                    else
                    {
                        scaled_mag = Math.abs(diffY * hypotenuse);
                        if ((scaled_mag >= Math.abs(diffX * top_right_mag - (diffY + diffX) * top_mag)) &&
                                (scaled_mag >  Math.abs(diffX * bottom_left_mag - (diffY + diffX) * bottom_mag)))
                        {
                            magnitude[center_idx] = this.derivative_mag[center_idx];
                            this.orientation[center_idx] =
                                    (int) (this.ORIENT_SCALE *
                                            Math.atan2(diffY, diffX));
                        }
                    }
                }
                else
                {
                    if (Math.abs(diffX) >= Math.abs(diffY))
                    {
                        scaled_mag = Math.abs(diffX * hypotenuse);
                        if ((scaled_mag >= Math.abs(diffY * bottom_right_mag + (diffX - diffY) * right_mag)) &&	(scaled_mag >  Math.abs(diffY * top_left_mag + (diffX - diffY) * left_mag)))
                        {
                            magnitude[center_idx] = this.derivative_mag[center_idx];
                            this.orientation[center_idx] =
                                    (int) (this.ORIENT_SCALE * Math.atan2(diffY, diffX));
                        }
                    }
                    else
                    {
                        scaled_mag = Math.abs(diffY * hypotenuse);
                        if ((scaled_mag >= Math.abs(diffX * bottom_right_mag + (diffY - diffX) * bottom_mag)) &&	(scaled_mag >  Math.abs(diffX * top_left_mag + (diffY - diffX) * top_mag)))
                        {
                            magnitude[center_idx] = this.derivative_mag[center_idx];
                            this.orientation[center_idx] =
                                    (int) (this.ORIENT_SCALE * Math.atan2(diffY, diffX));
                        }
                    }
                }
            }
        }

        // Only the values copied into magnitude at maxima are kept.
        this.derivative_mag = null;
    }

    /**
     * Reads the ARGB pixels and returns one gray level from 0 to 255 per pixel; alpha is
     * discarded. The bitmap must have at least 16 pixels for the colour check.
     */
    private int[] image2pixels(Bitmap bitmap) {
        int[] pixels = new int[this.picsize];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int redV,greenV,blueV;
        // 白黒かどうかをチェックする
        boolean colored = false;
        // Only the first 16 pixels are sampled, so a picture whose first 16 pixels are gray is
        // read from its blue channel alone.
        for (int point =0; point < 16; point++)
        {
            redV =(pixels[point] & 0x00ff0000) >> 16;
            greenV =(pixels[point] & 0x0000ff00) >> 8;
            blueV = pixels[point] & 0x000000ff;
            if (redV != greenV || greenV != blueV)
            {
                colored = true;
                break;
            }
        }

        if (colored)
        {
            for (int point =0;point < this.picsize;point++)
            {
                redV =(pixels[point] & 0x00ff0000) >> 16;
                greenV =(pixels[point] & 0x0000ff00) >> 8;
                blueV = pixels[point] & 0x000000ff;
                // The int cast truncates and the weights add up to 0.997, so white (255, 255, 255)
                // becomes 254 and pure red becomes 75.
                pixels[point] = (int) (0.298 * redV +
                        0.586 * greenV +
                        0.113 * blueV);
                red[point] = redV;
                green[point] = greenV;
                blue[point] = blueV;
            }
        }
        else
        {
            for (int point =0;point < this.picsize;point++)
            {
                // For gray pixels the three channels are equal, so the low byte is the level.
                pixels[point] = pixels[point]&0x000000ff;
            }
        }
        return pixels;
    }

}
