/*
 * Calls the decoders directly on 672x672 synthetic pictures, without the camera path. OpenCVDecode
 * must return all four corners, estimate one missing mark, and return null when only two marks are
 * present. GaltafenCornerFinder must find the top-left corner and save one edge image per success,
 * and GaltafenPicDecode must find the top-left corner in its block and nothing on plain white. The
 * file also checks JPEG saving by BitmapUtils and by the decoders' own saveBitmap.
 */
package galtafen.android.scanner.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import galtafen.android.scanner.Frames;
import galtafen.android.scanner.common.BitmapUtils;
import galtafen.android.scanner.common.PixelUtils;

/**
 * The pictures' background goes from grey 100 in the middle to 255 at the corners, spread over
 * many grey levels, so that the histogram equalization of OpenCVDecode and GaltafenPicDecode
 * adds little noise and each run gives the same corners.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureDecodeTest {

	/**
	 * get() without setup returns the activity without running onCreate; it is passed to each
	 * decoder as its second argument.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	private static Bitmap picture(boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight) {
		// A centre grey of 100 rising to 255 at the corners gives the spread of grey levels that
		// the class comment relies on.
		return PixelUtils.pixels2image(
				Frames.galtafen(672, 100, 255, topLeft, topRight, bottomLeft, bottomRight), 672, 672);
	}

	@Test
	public void openCVDecodeFindsFourCornersEstimatesAMissingOneAndNeedsThree() {
		Map<String, Point> corners = new OpenCVDecode().checkTosoMa(picture(true, true, true, true), activity);
		assertCorners(corners);

		boolean[][] leftOut = { { false, true, true, true }, { true, false, true, true },
				{ true, true, false, true }, { true, true, true, false } };
		for (boolean[] marks : leftOut) {
			assertCorners(new OpenCVDecode().checkTosoMa(picture(marks[0], marks[1], marks[2], marks[3]), activity));
		}

		// Two diagonal marks are too few, so no corners come back.
		assertNull(new OpenCVDecode().checkTosoMa(picture(false, true, false, true), activity));
	}

	@Test
	public void galtafenCornerFinderFindsTheTopLeftCornerAndSavesTheEdgeImage() {
		File storage = Environment.getExternalStorageDirectory();
		// Counting files before and after each call shows how many JPEGs that call wrote, whatever
		// the folder already held.
		int saved = jpegs(storage);

		assertNear(30, 30, new GaltafenCornerFinder().checkTosoMa(picture(true, true, true, true), activity));
		// A success writes exactly one JPEG, and the failed call below writes none.
		assertEquals(saved + 1, jpegs(storage));

		assertNull(new GaltafenCornerFinder().checkTosoMa(picture(false, true, true, true), activity));
		assertEquals(saved + 1, jpegs(storage));

		// grain too weak to start an edge stays out of the edge image
		Bitmap grainy = PixelUtils.pixels2image(
				Frames.grain(Frames.galtafen(672, 255, 255, true, true, true, true), 32), 672, 672);
		assertNear(30, 30, new GaltafenCornerFinder().checkTosoMa(grainy, activity));
	}

	@Test
	public void galtafenPicDecodeFindsTheTopLeftCornerInItsBlock() {
		HashMap<String, Point> found = new GaltafenPicDecode().checkTosoMa(picture(true, false, false, false), activity);
		assertNear(30, 30, found.get("topLeft"));

		// plain white: the equalization turns it into noise, whose edges reach the block's last rows
		Bitmap white = PixelUtils.pixels2image(Frames.galtafen(672, 255, 255, false, false, false, false), 672, 672);
		// This decoder signals "nothing found" with an empty map rather than null.
		assertTrue(new GaltafenPicDecode().checkTosoMa(white, activity).isEmpty());
	}

	@Test
	public void saveBitmapWritesJpegs() throws Exception {
		Bitmap bitmap = picture(true, true, true, true);
		File storage = Environment.getExternalStorageDirectory();
		int saved = jpegs(storage);
		BitmapUtils.saveBitmap(bitmap);
		assertEquals(saved + 1, jpegs(storage));
		// File names begin with the time in milliseconds, so the largest path is the file just
		// written.
		File newest = Collections.max(Arrays.asList(storage.listFiles()));
		assertEquals(672, ImageIO.read(newest).getWidth());

		// the decoders save on the device's /sdcard/
		File sdcard = new File("/sdcard/");
		// made records whether the test created the folder, so the folder and its files are
		// removed afterwards only in that case.
		boolean made = sdcard.mkdirs();
		int before = jpegs(sdcard);
		try {
			new OpenCVDecode().saveBitmap(bitmap);
			Thread.sleep(2);
			new GaltafenPicDecode().saveBitmap(bitmap);
			assertEquals(before + 2, jpegs(sdcard));
		} finally {
			if (made) {
				for (File file : sdcard.listFiles()) {
					file.delete();
				}
				sdcard.delete();
			}
		}
	}

	private static int jpegs(File folder) {
		// Counts only names ending in 1.jpg, the suffix that saveBitmap appends; listFiles gives
		// null for a missing folder, which counts as 0.
		File[] files = folder.listFiles((dir, name) -> name.endsWith("1.jpg"));
		return files == null ? 0 : files.length;
	}

	/** Each corner near its mark: the outer corner, or for the bottom two the inner one. */
	private static void assertCorners(Map<String, Point> corners) {
		assertEquals(4, corners.size());
		assertNear(30, 30, corners.get("topLeft"));
		assertNear(641, 30, corners.get("topRight"));
		// The bottom corners are expected inside the arm's 10 px thickness, between the outer
		// edges at 30 and 641 and the inner edges at 39 and 632.
		assertNear(35, 635, corners.get("bottomLeft"));
		assertNear(635, 635, corners.get("bottomRight"));
	}

	private static void assertNear(int x, int y, Point point) {
		// Allows 12 px either way on each axis.
		assertTrue(x + "," + y + " expected, was " + point,
				Math.abs(point.x - x) <= 12 && Math.abs(point.y - y) <= 12);
	}
}
