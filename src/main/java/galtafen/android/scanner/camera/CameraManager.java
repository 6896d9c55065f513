/*
 * Owns the single Camera and turns its preview frames into the two inputs that decoding uses.
 * openDriver, startPreview, requestPreviewFrame, stopPreview and closeDriver are synchronized and
 * are meant to run in that order. Each request arms a one-shot callback that sends exactly one
 * frame to the given handler, so the caller must ask again after every frame. buildLuminanceSource
 * wraps frame bytes for zxing, and buildGaltafenFrame converts an NV21 frame into the colour
 * bitmap that the corner search works on.
 */
package galtafen.android.scanner.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

import galtafen.android.scanner.common.PixelUtils;

/**
 * 		打开相机、控制预览并把预览帧交给解码线程
 */
public final class CameraManager {

	private static final String TAG = CameraManager.class.getSimpleName();

	// 角点搜索按672x672的图塑图像计算
	public static final int GALTAFEN_FRAME_SIDE = 672;

	private Camera camera;
	private boolean previewing;
	/**
	 * Cleared when a frame is handed out or when the preview stops, so each request delivers at
	 * most one frame; the tests read it to see whether a frame is awaited.
	 */
	private Handler previewHandler;
	private int previewMessage;

	/**
	 * Hands the next preview frame, once, to the handler named in requestPreviewFrame as
	 * (message, preview width, preview height, data).
	 */
	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// The handler is read into a local and cleared before sending, so a frame that arrives
			// with no pending request is only logged.
			Handler handler = previewHandler;
			if (handler != null) {
				previewHandler = null;
				handler.obtainMessage(previewMessage, size.width, size.height, data)
						.sendToTarget();
			} else {
				Log.d(TAG, "Got preview callback, but no handler for it");
			}
		}
	};

	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			// Camera.open() with no id opens the first back-facing camera and returns null when
			// there is none, hence the check below.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("No camera to open");
			}
		}
		camera.setPreviewDisplay(holder);
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	public synchronized void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
			previewHandler = null;
			previewing = false;
		}
	}

	/**
	 * Asks for one preview frame, to be sent to the handler as the given message.
	 */
	public synchronized void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			// A one-shot callback fires once and is then dropped by the camera, so the next frame
			// needs another request.
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * The data is the frame already turned 90°: width rows of height pixels each, so the
	 * preview's width and height swap places here.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		// For example, a 640x480 preview yields a source 480 wide and 640 tall that covers the
		// whole buffer, with no crop and no mirroring.
		return new PlanarYUVLuminanceSource(data, height, width, 0, 0, height, width, false);
	}

	/**
	 * The centred square of the NV21 frame, scaled to a 672x672 ARGB colour bitmap.
	 */
	public Bitmap buildGaltafenFrame(byte[] data, int width, int height) {
		// For example, 752x672 gives side 672, left 40 and top 0, so the crop maps one to one;
		// 640x480 gives side 480 and left 80, and output row i samples source row i*480/672,
		// repeating some rows and columns.
		int side = Math.min(width, height);
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		int[] pixels = new int[GALTAFEN_FRAME_SIDE * GALTAFEN_FRAME_SIDE];
		for (int i = 0; i < GALTAFEN_FRAME_SIDE; i++) {
			int y = top + i * side / GALTAFEN_FRAME_SIDE;
			for (int j = 0; j < GALTAFEN_FRAME_SIDE; j++) {
				int x = left + j * side / GALTAFEN_FRAME_SIDE;
				// The chroma byte pair is at row y>>1 of the interleaved plane and at the even
				// column x&~1, so both pixels of a pair share V and U; for example, x=5, y=3 reads
				// offset width*height + width + 4.
				int lum = data[y * width + x] & 0xFF;
				// NV21: after the Y plane, one V and one U byte for each 2x2 block
				int vu = width * height + (y >> 1) * width + (x & ~1);
				int v = (data[vu] & 0xFF) - 128;
				int u = (data[vu + 1] & 0xFF) - 128;
				// YUV-to-RGB conversion with the BT.601 full-range coefficients; clamp keeps each
				// channel within 0..255 before it is packed into the pixel.
				int red = clamp(lum + 1.402f * v);
				int green = clamp(lum - 0.344f * u - 0.714f * v);
				int blue = clamp(lum + 1.772f * u);
				pixels[i * GALTAFEN_FRAME_SIDE + j] = 0xFF000000 | (red << 16) | (green << 8) | blue;
			}
		}
		return PixelUtils.pixels2image(pixels, GALTAFEN_FRAME_SIDE, GALTAFEN_FRAME_SIDE);
	}

	private static int clamp(float value) {
		// Only values in range are rounded: -3.2 gives 0, 300 gives 255, and 127.5 gives 128.
		return value < 0 ? 0 : value > 255 ? 255 : Math.round(value);
	}
}
