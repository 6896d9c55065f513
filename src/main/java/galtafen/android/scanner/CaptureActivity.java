/*
 * Scans camera preview frames for a QR code or for a picture with corner marks. On resume the
 * activity opens the camera once a surface exists, starts a DecodeThread, and asks CameraManager
 * for one frame addressed to that thread's handler. Results come back on the main-thread handler
 * below. A QR result opens MeiShowActivity with the decoded text, a corner result finishes with
 * the points and the picture bytes, and a failure asks for exactly one more frame, so frames flow
 * one at a time. onPause stops the preview, quits and joins the decode thread, and drops pending
 * results before it releases the camera.
 */
package galtafen.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.Result;

import java.io.IOException;
import java.util.Map;

import galtafen.android.scanner.camera.CameraManager;
import galtafen.android.scanner.decode.DecodeThread;

/**
 * 		扫描界面：打开相机，把预览帧交给解码线程，并处理解码结果
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = CaptureActivity.class.getSimpleName();

	private CameraManager cameraManager;
	private DecodeThread decodeThread;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
	 * opening the camera at once and waiting for the surface callback.
	 */
	private boolean hasSurface;

	/**
	 * Runs on the main thread and takes what the decode thread sends.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case R.id.decode_succeeded:
				// The decode thread names the kind of result, and the type of message.obj depends
				// on it: a zxing Result for "erweima", or a map from corner names to points for
				// "galtafen".
				String which = message.getData().getString("which");
				if ("erweima".equals(which)) {
					// 二维码：打开商品页面
					Result rawResult = (Result) message.obj;
					Intent intent = new Intent(CaptureActivity.this, MeiShowActivity.class);
					intent.putExtra("productUrl", rawResult.getText());
					startActivity(intent);
				} else if ("galtafen".equals(which)) {
					// 图塑：四个角点和图片交还给启动扫描的一方
					@SuppressWarnings("unchecked")
					Map<String, Point> points = (Map<String, Point>) message.obj;
					Intent intent = new Intent();
					for (Map.Entry<String, Point> entry : points.entrySet()) {
						// Each corner becomes its own Parcelable extra under the map's key, which
						// the caller reads back by name; the tests use topLeft, topRight,
						// bottomLeft and bottomRight.
						intent.putExtra(entry.getKey(), entry.getValue());
					}
					intent.putExtra("barcode_bitmap", message.getData().getByteArray("barcode_bitmap"));
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			// The next frame is requested only here, after a failed frame, so at most one frame is
			// in flight; a success ends the chain.
			case R.id.decode_failed:
				// 没有识别出来，继续取下一帧
				cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
				break;
			}
		}
	};

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_scanner);
		cameraManager = new CameraManager();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.capture_preview_view)).getHolder();
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			// Waits for surfaceCreated to open the camera.
			surfaceHolder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		if (decodeThread != null) {
			cameraManager.stopPreview();
			// The quit message goes to the decode thread's own handler, so it is queued behind any
			// frame that thread is still working on.
			Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
			try {
				// 等待解码线程结束，之后不会再有结果送来
				decodeThread.join();
			} catch (InterruptedException e) {
				// continue
			}
			decodeThread = null;
			// 丢弃还在队列中的解码结果
			handler.removeMessages(R.id.decode_succeeded);
			// Without this, a result posted before the join finished would still be handled after
			// pause, for example a decode_failed asking the closed camera for another frame.
			handler.removeMessages(R.id.decode_failed);
		}
		cameraManager.closeDriver();
		// The callback was added in onResume only when there was no surface yet; once a surface
		// exists the callback stays registered, so surfaceDestroyed can still clear hasSurface.
		if (!hasSurface) {
			((SurfaceView) findViewById(R.id.capture_preview_view)).getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			cameraManager.openDriver(surfaceHolder);
			cameraManager.startPreview();
			// A new thread is made on every init because the previous one was joined in onPause;
			// getHandler on the next line blocks until that thread's looper is ready.
			decodeThread = new DecodeThread(this);
			decodeThread.start();
			cameraManager.requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
		} catch (RuntimeException e) {
			// Camera.open throws when the camera service can't be reached.
			Log.w(TAG, "Camera could not be opened", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The guard keeps a repeated surfaceCreated from opening the camera and starting a second
		// decode thread.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
