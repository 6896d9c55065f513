/*
 * Handles messages on the decode thread's looper. Each decode message carries a YUV preview frame,
 * and a rotated copy of it is first tried as a barcode through ZXing. If that fails, a square
 * frame cut from the original data is searched for four corner marks, one per corner. Results go
 * to the activity's handler as decode_succeeded, holding either a ZXing Result or a map of four
 * corner points, with a "which" tag and a JPEG image in the bundle, or as decode_failed. A quit
 * message stops the looper, and this handler then ignores any message still queued.
 */
package galtafen.android.scanner.decode;

import static galtafen.android.scanner.camera.CameraManager.GALTAFEN_FRAME_SIDE;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import galtafen.android.scanner.CaptureActivity;
import galtafen.android.scanner.R;
import galtafen.android.scanner.common.PixelUtils;

/**
 * 		解析二维码图片及图塑的工作线程
 */
final class DecodeHandler extends Handler {

	private static final String TAG = DecodeHandler.class.getSimpleName();

	/**
	 * Read on every frame for its camera manager, which builds the luminance source and the corner
	 * frame, and for the handler that receives results.
	 */
	private final CaptureActivity activity;
	/**
	 * Built once in the constructor and shared by every frame, so the hints only need to be
	 * applied once.
	 */
	private final MultiFormatReader multiFormatReader;
	/**
	 * Cleared by the quit message and never set again, so every later decode message is dropped at
	 * the top of handleMessage.
	 */
	private boolean running = true;

	/**
	 * Side of the square window cut from each corner. It is passed as both width and height to
	 * CornerFinder.
	 */
	private final int cornerLengh = 250; // 切取边角的长度

	DecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message message) {
		if (!running) {
			return;
		}
		switch (message.what) {
		case R.id.decode:
			// The sender packs the frame bytes into obj, the frame width into arg1 and the frame
			// height into arg2.
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case R.id.quit:
			running = false;
			// myLooper() is the looper of the thread running this handler, so quitting it ends
			// that thread's message loop.
			Looper.myLooper().quit();
			break;
		}
	}

	/**
	 * Decode the data within the viewfinder rectangle, and time how long it
	 * took. For efficiency, reuse the same reader objects from one decode to
	 * the next.
	 * 
	 * @param data
	 *            The YUV preview frame.
	 * @param width
	 *            The width of the preview frame.
	 * @param height
	 *            The height of the preview frame.
	 */
	private void decode(byte[] data, int width, int height) {
		long start = System.currentTimeMillis();
		Result rawResult = null;
		HashMap<String, Point> hashPoints = new HashMap<String, Point>();

		// Copies the width*height luminance bytes turned a quarter turn. Source pixel (x, y) goes
		// to row x, column height-1-y of a height-wide image. With width 4 and height 3, pixel
		// (0,0) lands at index 0*3+3-0-1 = 2 and pixel (3,2) at 3*3+0 = 9. Bytes past
		// width*height, the chroma part, are not copied and stay zero.
		byte[] rotatedData = new byte[data.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				rotatedData[x * height + height - y - 1] = data[x + y * width];
			}
		}

		PlanarYUVLuminanceSource source = activity.getCameraManager()
				.buildLuminanceSource(rotatedData, width, height);
		// A null source skips ZXing, so rawResult stays null and the corner search below runs.
		if (source != null) {
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			try {
				// A frame with no barcode throws ReaderException, which is swallowed so that the
				// corner search can take over.
				rawResult = multiFormatReader.decodeWithState(bitmap);
			} catch (ReaderException re) {
				// continue
			} finally {
				// Resetting in finally clears the reader's state after both success and failure,
				// so nothing carries over to the next frame.
				multiFormatReader.reset();
			}
		}

		// If this is null, the outcome of this frame is computed but never sent.
		Handler handler = activity.getHandler();

		if (rawResult != null) {
			Log.v(TAG, "rawResult != null");
			// Don't log the barcode contents for security.
			long end = System.currentTimeMillis();
			Log.d(TAG, "Found barcode in " + (end - start) + " ms");
			if (handler != null) {
				Message message = Message.obtain(handler,
						R.id.decode_succeeded, rawResult);
				Bundle bundle = new Bundle();
				// The "which" tag tells the receiver that obj is a ZXing Result rather than the
				// corner map sent below.
				bundle.putString("which", "erweima");
				bundleThumbnail(source, bundle);
				message.setData(bundle);
				message.sendToTarget();
			}
		} else {
			// Built from the original, unrotated data, not from rotatedData.
			Bitmap bitmapTosuo = activity.getCameraManager().buildGaltafenFrame(
					data, width, height);
			if (bitmapTosuo != null) {
				// 取R, G, B三个通道的值进行分析
				int[] bitmapGray = PixelUtils.image2pixels(bitmapTosuo, 3); // gray
				int[] bitmapBlue = PixelUtils.image2pixels(bitmapTosuo, 2); // blue
				int[] bitmapRed = PixelUtils.image2pixels(bitmapTosuo, 0); // red
				int[] bitmapGreen = PixelUtils.image2pixels(bitmapTosuo, 1); // green

				// Each corner array is sized to the whole frame, which is far more than the
				// cornerLengh*cornerLengh window it receives.
				int picSize = bitmapTosuo.getHeight() * bitmapTosuo.getWidth();

				// 索要获取的四个边角点
				// <TL, TR, BL, BR>
				int[] topLeftGray = new int[picSize];
				int[] topRightGray = new int[picSize];
				int[] bottomLeftGray = new int[picSize];
				int[] bottomRightGray = new int[picSize];

				int[] topLeftBlue = new int[picSize];
				int[] topRightBlue = new int[picSize];
				int[] bottomLeftBlue = new int[picSize];
				int[] bottomRightBlue = new int[picSize];

				int[] topLeftRed = new int[picSize];
				int[] topRightRed = new int[picSize];
				int[] bottomLeftRed = new int[picSize];
				int[] bottomRightRed = new int[picSize];

				int[] topLeftGreen = new int[picSize];
				int[] topRightGreen = new int[picSize];
				int[] bottomLeftGreen = new int[picSize];
				int[] bottomRightGreen = new int[picSize];

				// 获取四个边角点阵列
				PixelUtils.getCornerPixels(bitmapGray, cornerLengh,
						bitmapTosuo.getHeight(), topLeftGray, topRightGray,
						bottomLeftGray, bottomRightGray);
				PixelUtils.getCornerPixels(bitmapBlue, cornerLengh,
						bitmapTosuo.getHeight(), topLeftBlue, topRightBlue,
						bottomLeftBlue, bottomRightBlue);
				PixelUtils.getCornerPixels(bitmapRed, cornerLengh,
						bitmapTosuo.getHeight(), topLeftRed, topRightRed,
						bottomLeftRed, bottomRightRed);
				PixelUtils.getCornerPixels(bitmapGreen, cornerLengh,
						bitmapTosuo.getHeight(), topLeftGreen, topRightGreen,
						bottomLeftGreen, bottomRightGreen);

				// 对齐四个角的点阵
				topRightGray = PixelUtils.getTopRight2TopLeft(topRightGray,
						cornerLengh);
				bottomLeftGray = PixelUtils.getBottomLeft2TopLeft(
						bottomLeftGray, cornerLengh);
				bottomRightGray = PixelUtils.getBottomRight2TopLeft(
						bottomRightGray, cornerLengh);

				topRightBlue = PixelUtils.getTopRight2TopLeft(topRightBlue,
						cornerLengh);
				bottomLeftBlue = PixelUtils.getBottomLeft2TopLeft(
						bottomLeftBlue, cornerLengh);
				bottomRightBlue = PixelUtils.getBottomRight2TopLeft(
						bottomRightBlue, cornerLengh);

				topRightRed = PixelUtils.getTopRight2TopLeft(topRightRed,
						cornerLengh);
				bottomLeftRed = PixelUtils.getBottomLeft2TopLeft(bottomLeftRed,
						cornerLengh);
				bottomRightRed = PixelUtils.getBottomRight2TopLeft(
						bottomRightRed, cornerLengh);

				topRightGreen = PixelUtils.getTopRight2TopLeft(topRightGreen,
						cornerLengh);
				bottomLeftGreen = PixelUtils.getBottomLeft2TopLeft(
						bottomLeftGreen, cornerLengh);
				bottomRightGreen = PixelUtils.getBottomRight2TopLeft(
						bottomRightGreen, cornerLengh);

				long start_find = System.currentTimeMillis();
				// The gray windows are searched for all four corners first. The blue and red
				// windows are searched only for a corner whose gray search returned null.
				Point topLeftPoint = new CornerFinder(topLeftGray,
						cornerLengh, cornerLengh).checkTosoMa();
				Point topRightPoint = new CornerFinder(topRightGray,
						cornerLengh, cornerLengh).checkTosoMa();
				Point bottomLeftPoint = new CornerFinder(bottomLeftGray,
						cornerLengh, cornerLengh).checkTosoMa();
				Point bottomRightPoint = new CornerFinder(bottomRightGray,
						cornerLengh, cornerLengh).checkTosoMa();
				long end_find = System.currentTimeMillis();

				// Weights each found corner: top-left 1, top-right 2, bottom-left 3, bottom-right
				// 4. When three corners are found, their sum identifies the missing one.
				int cornerCnt = 0;

				// 灰度找不到时依次尝试蓝色、红色通道
				if (null != topLeftPoint) {
					hashPoints.put("topLeft", topLeftPoint);
					cornerCnt += 1;
				} else {
					topLeftPoint = new CornerFinder(topLeftBlue,
							cornerLengh, cornerLengh).checkTosoMa();
					if (null != topLeftPoint) {
						hashPoints.put("topLeft", topLeftPoint);
						cornerCnt += 1;
					} else {
						topLeftPoint = new CornerFinder(topLeftRed,
								cornerLengh, cornerLengh).checkTosoMa();
						if (null != topLeftPoint) {
							hashPoints.put("topLeft", topLeftPoint);
							cornerCnt += 1;
						}
					}
				}

				if (null != topRightPoint) {
					// The aligned window is mirrored horizontally for this corner, so x is
					// measured in from the right edge. A hit 20 pixels in becomes
					// GALTAFEN_FRAME_SIDE - 20 in frame coordinates.
					topRightPoint.x = GALTAFEN_FRAME_SIDE - topRightPoint.x;
					hashPoints.put("topRight", topRightPoint);
					cornerCnt += 2;
				} else {
					topRightPoint = new CornerFinder(topRightBlue,
							cornerLengh, cornerLengh).checkTosoMa();
					if (null != topRightPoint) {
						topRightPoint.x = GALTAFEN_FRAME_SIDE - topRightPoint.x;
						hashPoints.put("topRight", topRightPoint);
						cornerCnt += 2;
					} else {
						topRightPoint = new CornerFinder(topRightRed,
								cornerLengh, cornerLengh).checkTosoMa();
						if (null != topRightPoint) {
							topRightPoint.x = GALTAFEN_FRAME_SIDE - topRightPoint.x;
							hashPoints.put("topRight", topRightPoint);
							cornerCnt += 2;
						}
					}
				}

				if (null != bottomLeftPoint) {
					// The bottom-left window is mirrored vertically, so only y needs flipping
					// back.
					bottomLeftPoint.y = GALTAFEN_FRAME_SIDE - bottomLeftPoint.y;
					hashPoints.put("bottomLeft", bottomLeftPoint);
					cornerCnt += 3;
				} else {
					bottomLeftPoint = new CornerFinder(
							bottomLeftBlue, cornerLengh, cornerLengh)
							.checkTosoMa();
					if (null != bottomLeftPoint) {
						bottomLeftPoint.y = GALTAFEN_FRAME_SIDE - bottomLeftPoint.y;
						hashPoints.put("bottomLeft", bottomLeftPoint);
						cornerCnt += 3;
					} else {
						bottomLeftPoint = new CornerFinder(
								bottomLeftRed, cornerLengh, cornerLengh)
								.checkTosoMa();
						if (null != bottomLeftPoint) {
							bottomLeftPoint.y = GALTAFEN_FRAME_SIDE - bottomLeftPoint.y;
							hashPoints.put("bottomLeft", bottomLeftPoint);
							cornerCnt += 3;
						}
					}
				}

				if (null != bottomRightPoint) {
					// The bottom-right window is mirrored both ways, so both coordinates are
					// flipped back.
					bottomRightPoint.x = GALTAFEN_FRAME_SIDE - bottomRightPoint.x;
					bottomRightPoint.y = GALTAFEN_FRAME_SIDE - bottomRightPoint.y;
					hashPoints.put("bottomRight", bottomRightPoint);
					cornerCnt += 4;
				} else {
					bottomRightPoint = new CornerFinder(
							bottomRightBlue, cornerLengh, cornerLengh)
							.checkTosoMa();
					if (null != bottomRightPoint) {
						bottomRightPoint.x = GALTAFEN_FRAME_SIDE - bottomRightPoint.x;
						bottomRightPoint.y = GALTAFEN_FRAME_SIDE - bottomRightPoint.y;
						hashPoints.put("bottomRight", bottomRightPoint);
						cornerCnt += 4;
					} else {
						bottomRightPoint = new CornerFinder(
								bottomRightRed, cornerLengh, cornerLengh)
								.checkTosoMa();
						if (null != bottomRightPoint) {
							bottomRightPoint.x = GALTAFEN_FRAME_SIDE - bottomRightPoint.x;
							bottomRightPoint.y = GALTAFEN_FRAME_SIDE
									- bottomRightPoint.y;
							hashPoints.put("bottomRight", bottomRightPoint);
							cornerCnt += 4;
						}
					}
				}

				// With exactly three corners found, the fourth is estimated. With fewer than
				// three, the map stays short and the frame fails.
				if (hashPoints.size() == 3) {
					// 推测第四个点
					Point fourthPoint = new Point();
					// The three-weight sums 7, 6, 8 and 9 are distinct, and each equals 10 minus
					// the weight of the missing corner.
					switch (cornerCnt) {
					// The found points are already in frame coordinates, so each is first turned
					// back into its inset from its own corner. The mean inset is then placed at
					// the missing corner. For example, with TL (10,12), TR (S-14,10) and BR
					// (S-12,S-8), where S is GALTAFEN_FRAME_SIDE, x = (10+14+12)/3 = 12 and y =
					// S-(12+10+8)/3 = S-10. Integer division truncates.
					case (1 + 2 + 4): {
						// bottom left is missing
						fourthPoint.x = (topLeftPoint.x
								+ (GALTAFEN_FRAME_SIDE - topRightPoint.x)
								+ (GALTAFEN_FRAME_SIDE - bottomRightPoint.x)) / 3;
						fourthPoint.y = GALTAFEN_FRAME_SIDE
								- (topLeftPoint.y + topRightPoint.y
										+ (GALTAFEN_FRAME_SIDE - bottomRightPoint.y))
								/ 3;
						hashPoints.put("bottomLeft", fourthPoint);
					}
						break;

					case (1 + 2 + 3): {
						// bottom right is missing
						fourthPoint.x = GALTAFEN_FRAME_SIDE
								- (topLeftPoint.x
										+ (GALTAFEN_FRAME_SIDE - topRightPoint.x)
										+ bottomLeftPoint.x)
								/ 3;
						fourthPoint.y = GALTAFEN_FRAME_SIDE
								- (topLeftPoint.y + topRightPoint.y
										+ (GALTAFEN_FRAME_SIDE - bottomLeftPoint.y))
								/ 3;
						hashPoints.put("bottomRight", fourthPoint);
					}
						break;

					case (1 + 3 + 4): {
						// top right is missing
						fourthPoint.x = GALTAFEN_FRAME_SIDE
								- (topLeftPoint.x + bottomLeftPoint.x
										+ (GALTAFEN_FRAME_SIDE - bottomRightPoint.x))
								/ 3;
						fourthPoint.y = (topLeftPoint.y
								+ (GALTAFEN_FRAME_SIDE - bottomLeftPoint.y)
								+ (GALTAFEN_FRAME_SIDE - bottomRightPoint.y)) / 3;
						hashPoints.put("topRight", fourthPoint);
					}
						break;

					case (2 + 3 + 4): {
						// top left is missing
						fourthPoint.x = (GALTAFEN_FRAME_SIDE - topRightPoint.x
								+ bottomLeftPoint.x
								+ (GALTAFEN_FRAME_SIDE - bottomRightPoint.x)) / 3;
						fourthPoint.y = (topRightPoint.y
								+ (GALTAFEN_FRAME_SIDE - bottomLeftPoint.y)
								+ (GALTAFEN_FRAME_SIDE - bottomRightPoint.y)) / 3;
						hashPoints.put("topLeft", fourthPoint);
					}
						break;

					default:
						break;

					}
				}
			}

			// Reached with an empty map when the frame bitmap was null, which gives decode_failed.
			if (hashPoints.size() == 4) {
				if (handler != null) {
					Message message = Message.obtain(handler,
							R.id.decode_succeeded, hashPoints);
					Bundle bundle = new Bundle();
					bundle.putString("which", "galtafen");
					// bitmapTosuo cannot be null here, because four points can only be present
					// after the frame was built.
					bundleThumbnailGaltafen(bitmapTosuo, bundle);
					message.setData(bundle);
					message.sendToTarget();
				}
			} else {
				if (handler != null) {
					Message message = Message
							.obtain(handler, R.id.decode_failed);
					message.sendToTarget();
				}
			}

		}
	}

	/**
	 * Encodes the whole corner frame as a JPEG at quality 100 under the same "barcode_bitmap" key
	 * that the barcode path uses.
	 */
	private static void bundleThumbnailGaltafen(Bitmap rawResult, Bundle bundle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rawResult.compress(Bitmap.CompressFormat.JPEG, 100, out);
		bundle.putByteArray("barcode_bitmap", out.toByteArray());
	}

	/**
	 * Renders ZXing's thumbnail of the luminance source, encodes it as a JPEG at quality 50, and
	 * stores it under "barcode_bitmap".
	 */
	private static void bundleThumbnail(PlanarYUVLuminanceSource source,
			Bundle bundle) {
		int[] pixels = source.renderThumbnail();
		int width = source.getThumbnailWidth();
		int height = source.getThumbnailHeight();
		Bitmap bitmap = Bitmap.createBitmap(pixels, 0, width, width, height,
				Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
		bundle.putByteArray("barcode_bitmap", out.toByteArray());
		// Stored so the receiver can scale points given in source coordinates onto the thumbnail.
		// A 320-pixel-wide thumbnail of a 640-pixel-wide source gives 0.5.
		bundle.putFloat("barcode_scaled_factor",
				(float) width / source.getWidth());
	}

}
