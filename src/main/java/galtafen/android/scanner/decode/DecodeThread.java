/*
 * Runs a looper on its own thread so that the DecodeHandler, created on that thread with QR-only
 * hints, decodes frames off the main thread. The latch makes getHandler wait until run has built
 * the handler, so callers may ask for the handler right after start.
 */
package galtafen.android.scanner.decode;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import galtafen.android.scanner.CaptureActivity;

/**
 * 		运行DecodeHandler的线程，解码不占用主线程
 */
public final class DecodeThread extends Thread {

	private final CaptureActivity activity;
	private final Map<DecodeHintType, Object> hints;
	private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
	private Handler handler;

	public DecodeThread(CaptureActivity activity) {
		this.activity = activity;
		hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// QR_CODE is the only allowed format, which narrows what zxing tries on each frame.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
	}

	/**
	 * Waits until the thread has created its handler.
	 */
	public Handler getHandler() {
		try {
			// If this is called before start it blocks indefinitely, because only run counts the
			// latch down.
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// continue
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(activity, hints);
		handlerInitLatch.countDown();
		Looper.loop();
	}
}
