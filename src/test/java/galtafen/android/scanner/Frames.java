/*
 * A test helper that stands in for the camera. It builds ARGB pictures (QR codes, corner-marked
 * gradients and grain), converts them to NV21, and pushes them through Robolectric's shadow camera
 * into CaptureActivity. Reflection reads the activity's private camera, its decode thread and its
 * pending frame handler so that tests can check state. deliver is synchronous: it idles the decode
 * looper and then the main looper, so by the time it returns the result intent or the next frame
 * request is in place.
 */
package galtafen.android.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

import galtafen.android.scanner.camera.CameraManager;
import galtafen.android.scanner.decode.DecodeThread;

/**
 * Plays the camera for the example and the tests: pictures as ARGB pixels, handed to the
 * scanner's camera as the NV21 frames that a camera previews.
 */
public final class Frames {

	private Frames() {
	}

	/** Fires surfaceCreated, which Robolectric's FakeSurfaceHolder does not do by itself. */
	public static void createSurface(CaptureActivity activity) {
		SurfaceView view = activity.findViewById(R.id.capture_preview_view);
		SurfaceHolder holder = view.getHolder();
		// The callbacks are copied to an array first, so the list may change during the calls
		// without disturbing the loop.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()
				.toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
		}
	}

	/**
	 * Hands the picture to the camera as one preview frame of its size, then waits until the
	 * decode thread and the main thread have handled all that followed.
	 */
	public static void deliver(CaptureActivity activity, int[] argb, int width, int height)
			throws ReflectiveOperationException {
		Camera camera = camera(activity);
		Camera.Parameters parameters = camera.getParameters();
		// The preview size is set first because onPreviewFrame reads it back to tell the decode
		// thread the frame's width and height.
		parameters.setPreviewSize(width, height);
		camera.setParameters(parameters);
		// This runs whichever preview callback CameraManager last armed; with no pending request,
		// CameraManager only logs the frame.
		shadowOf(camera).invokePreviewCallback(nv21(argb, width, height));
		// The order matters: the decode thread posts its result to the main looper, so the main
		// looper is idled after it, and a decode_failed handled there queues the next request.
		shadowOf(decodeThread(activity).getHandler().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Camera camera(CaptureActivity activity) throws ReflectiveOperationException {
		return (Camera) field(activity.getCameraManager(), CameraManager.class, "camera");
	}

	public static DecodeThread decodeThread(CaptureActivity activity) throws ReflectiveOperationException {
		return (DecodeThread) field(activity, CaptureActivity.class, "decodeThread");
	}

	/** Whether the camera holds a request for the next preview frame. */
	public static boolean waitingForFrame(CaptureActivity activity) throws ReflectiveOperationException {
		return field(activity.getCameraManager(), CameraManager.class, "previewHandler") != null;
	}

	/**
	 * Reads a private field by name; the type argument selects the class that declares it.
	 */
	private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** An NV21 frame of the picture: the Y plane, then a V and a U byte for each 2x2 block. */
	public static byte[] nv21(int[] argb, int width, int height) {
		// NV21 holds a full Y plane plus half as many chroma bytes; for example, 640x480 gives
		// 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = argb[y * width + x];
				int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
				// BT.601 luma; the cast keeps the low 8 bits, so 255 is stored as byte -1 and read
				// back with & 0xFF.
				frame[y * width + x] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
				// Chroma comes only from the top-left pixel of each 2x2 block, matching the y >>
				// 1, x & ~1 lookup in CameraManager; width and height need to be even, which
				// ScanExample ensures.
				if ((x & 1) == 0 && (y & 1) == 0) {
					// Because x is even here, V lands at even offsets and U at the odd offset
					// after it in the interleaved plane.
					int vu = width * height + (y / 2) * width + x;
					// Pure red gives V = 127.5 + 128 = 255.5, which rounds to 256, so the clamp is
					// needed before the byte cast.
					frame[vu] = (byte) clamp(Math.round(0.5f * r - 0.419f * g - 0.081f * b + 128));
					frame[vu + 1] = (byte) clamp(Math.round(-0.169f * r - 0.331f * g + 0.5f * b + 128));
				}
			}
		}
		return frame;
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	/** A QR code of the text, black on white, in the middle of a width x height picture. */
	public static int[] qr(String text, int width, int height) throws Exception {
		// The encoded matrix is width x height with the code centred in white margin, and
		// matrix.get takes x before y.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		return pixels;
	}

	/**
	 * A side x side picture: a background whose grey goes from centre in the middle to edge at
	 * the corners, and a dark L mark, arms 70 px long and 10 px thick, 30 px in from each corner
	 * that is asked for.
	 */
	public static int[] galtafen(int side, int centre, int edge, boolean topLeft, boolean topRight,
			boolean bottomLeft, boolean bottomRight) {
		int[] pixels = new int[side * side];
		double half = side / 2.0;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				// r is the distance of the pixel centre from the picture centre as a fraction of
				// the half-diagonal: 0 in the middle and just under 1 at a corner pixel.
				double r = Math.hypot(x + 0.5 - half, y + 0.5 - half) / Math.hypot(half, half);
				// Multiplying by 0x010101 copies the grey into red, green and blue; for example,
				// centre 100, edge 255 and r 0.5 give 177.5, cut to grey 177.
				pixels[y * side + x] = 0xFF000000 | (int) (centre + (edge - centre) * r) * 0x010101;
			}
		}
		boolean[] marks = { topLeft, topRight, bottomLeft, bottomRight };
		for (int m = 0; m < 4; m++) {
			// i runs along the arm's length (30..99) and j across its thickness (30..39); the
			// swapped call draws the other arm, so before mirroring the L's outer corner sits at
			// (30, 30), and marks[m] in the condition skips corners that were not asked for.
			for (int i = 30; marks[m] && i < 100; i++) {
				for (int j = 30; j < 40; j++) {
					dark(pixels, side, m, i, j);
					dark(pixels, side, m, j, i);
				}
			}
		}
		return pixels;
	}

	/** The picture with grain: each pixel's grey moved by up to amount, the same grain each time. */
	public static int[] grain(int[] pixels, int amount) {
		// The generator is seeded with amount, so the same amount always yields the same grain.
		java.util.Random random = new java.util.Random(amount);
		for (int i = 0; i < pixels.length; i++) {
			// The blue byte is taken as the grey, so the result is a grey picture even if the
			// input had colour; offsets run from -amount to +amount.
			int grey = clamp((pixels[i] & 0xFF) + random.nextInt(2 * amount + 1) - amount);
			pixels[i] = 0xFF000000 | grey * 0x010101;
		}
		return pixels;
	}

	private static void dark(int[] pixels, int side, int corner, int x, int y) {
		// Bit 0 of the corner index mirrors x, and indexes 2 and 3 mirror y; so corner 3 maps (30,
		// 30) to (641, 641) on a 672 picture.
		int px = (corner & 1) == 0 ? x : side - 1 - x;
		int py = corner < 2 ? y : side - 1 - y;
		pixels[py * side + px] = 0xFF202020;
	}
}
