/*
 * Robolectric tests that drive CaptureActivity end to end through the Frames helper. Each test
 * fakes a surface, hands synthetic pictures to the shadow camera as NV21 preview frames, and
 * checks what the activity did. The expected outcomes are starting MeiShowActivity for a QR code,
 * finishing with four corners and a JPEG for a marked picture, or asking for another frame. The
 * pause test checks that the decode thread ends, that the camera is released, and that scanning
 * restarts on resume.
 */
package galtafen.android.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import galtafen.android.scanner.decode.DecodeThread;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	private ActivityController<CaptureActivity> controller;
	private CaptureActivity activity;

	@Before
	public void startScanner() {
		// setup() runs create, start and resume, but the fake surface holder never reports a
		// surface, so createSurface must follow to open the camera.
		controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		activity = controller.get();
		Frames.createSurface(activity);
	}

	@After
	public void leaveScanner() {
		controller.pause().stop().destroy();
	}

	@Test
	public void qrFrameOpensProductPage() throws Exception {
		Frames.deliver(activity, Frames.qr("http://shop.example/product/7", 640, 480), 640, 480);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MeiShowActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://shop.example/product/7", next.getStringExtra("productUrl"));
	}

	@Test
	public void galtafenFrameReturnsFourCornersAndPicture() throws Exception {
		// the picture stands in the centre of a wider frame, between two white bands
		int[] picture = Frames.galtafen(672, 255, 255, true, true, true, true);
		// The 752x672 frame puts the picture in columns 40..711 with a 40 px white band on each
		// side; the centred square crop in buildGaltafenFrame then yields the picture unchanged.
		int[] frame = new int[752 * 672];
		for (int i = 0; i < frame.length; i++) {
			int x = i % 752 - 40;
			// i / 752 is the row and x is the picture column; for example, i % 752 = 50 gives
			// picture column 10.
			frame[i] = x >= 0 && x < 672 ? picture[i / 752 * 672 + x] : 0xFFFFFFFF;
		}
		Frames.deliver(activity, frame, 752, 672);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertCorners(result);
		byte[] jpeg = result.getByteArrayExtra("barcode_bitmap");
		// The handed-back JPEG keeps the 672 px side of buildGaltafenFrame's output.
		assertEquals(672, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
	}

	@Test
	public void threeMarksGiveTheFourthEstimatedTwoGiveNone() throws Exception {
		// Each row leaves out exactly one of the four corner marks.
		boolean[][] leftOut = { { false, true, true, true }, { true, false, true, true },
				{ true, true, false, true }, { true, true, true, false } };
		for (boolean[] marks : leftOut) {
			// scanAgain pauses and resumes first, because a successful scan requests no further
			// frame.
			Intent result = scanAgain(Frames.galtafen(672, 255, 255, marks[0], marks[1], marks[2], marks[3]));
			assertCorners(result);
		}

		// With only the two top marks no result comes back, and the scanner has asked for another
		// frame, which waitingForFrame sees as a pending handler in CameraManager.
		assertNull(scanAgain(Frames.galtafen(672, 255, 255, true, true, false, false)));
		assertTrue(Frames.waitingForFrame(activity));
	}

	@Test
	public void marksThatTheGreyChannelCannotSeeAreFoundInBlueThenRed() throws Exception {
		// three marks with the grey level of the background (180, 200, 220): (180, 242, 0) differs
		// from it in blue alone, (80, 251, 220) in red alone
		for (int mark : new int[] { 0xFFB4F200, 0xFF50FBDC }) {
			int[] picture = Frames.galtafen(672, 255, 255, true, true, true, false);
			for (int i = 0; i < picture.length; i++) {
				// The picture is white apart from its marks, since centre and edge are both 255;
				// white becomes the grey background and every other pixel becomes the mark colour.
				picture[i] = picture[i] == 0xFFFFFFFF ? 0xFFB4C8DC : mark;
			}
			Intent result = scanAgain(picture);

			assertCorners(result);
		}
	}

	@Test
	public void grainTooWeakToStartAnEdgeIsNotTakenForOne() throws Exception {
		// Grain of up to 32 grey levels on a white picture must not move the corners that are
		// found.
		assertCorners(scanAgain(Frames.grain(Frames.galtafen(672, 255, 255, true, true, true, true), 32)));
	}

	@Test
	public void blankFrameAsksForTheNextFrame() throws Exception {
		int[] blank = new int[400 * 400];
		java.util.Arrays.fill(blank, 0xFFFFFFFF);
		// A white frame yields nothing, so decode_failed requests the next frame, which the
		// following deliver fills.
		Frames.deliver(activity, blank, 400, 400);

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
		// the next frame is decoded: a QR code in it opens its page
		Frames.deliver(activity, Frames.qr("http://shop.example/next", 640, 480), 640, 480);
		assertEquals("http://shop.example/next",
				shadowOf(activity).getNextStartedActivity().getStringExtra("productUrl"));
	}

	@Test
	public void leavingTheScannerEndsDecodingAndClosesTheCamera() throws Exception {
		DecodeThread decodeThread = Frames.decodeThread(activity);
		android.hardware.Camera camera = Frames.camera(activity);
		assertTrue(decodeThread.isAlive());

		controller.pause();

		// controller.pause() runs onPause, which joins the decode thread, so the thread has
		// already ended by this point.
		assertFalse(decodeThread.isAlive());
		assertTrue(shadowOf(camera).isReleased());
		// back on the screen, scanning starts again
		controller.resume();
		Frames.deliver(activity, Frames.qr("http://shop.example/again", 640, 480), 640, 480);
		assertEquals("http://shop.example/again",
				shadowOf(activity).getNextStartedActivity().getStringExtra("productUrl"));
	}

	/** Leaves the scanner and comes back, then scans the 672x672 picture: what it hands back, if it finishes. */
	private Intent scanAgain(int[] picture) throws Exception {
		// Pausing joins the old decode thread and releases the camera; resuming opens it again
		// with a new thread and a pending frame request, because hasSurface stayed true.
		controller.pause().resume();
		// This clears the finishing flag left by the previous success, so that isFinishing below
		// reflects only this frame.
		shadowOf(activity).resetIsFinishing();
		Frames.deliver(activity, picture, 672, 672);
		return activity.isFinishing() ? shadowOf(activity).getResultIntent() : null;
	}

	/** The four corners handed back, each near its mark. */
	private static void assertCorners(Intent result) {
		// The expected points are the outer corners of the L marks: 30 px in from the near sides
		// and 672-1-30 = 641 on the far sides.
		assertNear(30, 30, result.getParcelableExtra("topLeft"));
		assertNear(641, 30, result.getParcelableExtra("topRight"));
		assertNear(30, 641, result.getParcelableExtra("bottomLeft"));
		assertNear(641, 641, result.getParcelableExtra("bottomRight"));
	}

	private static void assertNear(int x, int y, Point point) {
		// Allows 3 px either way on each axis.
		assertTrue(x + "," + y + " expected, was " + point, Math.abs(point.x - x) <= 3 && Math.abs(point.y - y) <= 3);
	}
}
