/*
 * An example run as a Robolectric test. It reads an image file, starts CaptureActivity with a fake
 * surface, and delivers the image as one preview frame. It then prints which of three outcomes
 * followed: a product page opened for a QR code, corners and a JPEG handed back for a marked
 * picture, or a request for the next frame.
 */
package galtafen.android.scanner;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the scanner in Robolectric and plays its camera: the picture named by -Dpicture is
 * handed over as one preview frame, and what the app did with it is printed.
 *
 * mvn -q test -Dtest=ScanExample -Dpicture=some.png
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

	@Test
	public void scan() throws Exception {
		String name = System.getProperty("picture");
		assertNotNull("name a picture: -Dpicture=some.png", name);
		BufferedImage image = ImageIO.read(new File(name));
		assertNotNull("not a picture: " + name, image);
		// The sizes are cut to even numbers because an NV21 frame shares chroma within 2x2 blocks;
		// for example, 641x481 becomes 640x480, dropping the last column and row.
		int width = image.getWidth() & ~1, height = image.getHeight() & ~1;

		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
		CaptureActivity scanner = controller.get();
		Frames.createSurface(scanner);
		// With the scan width equal to width, getRGB returns a packed row-major ARGB array of
		// exactly width x height, as Frames expects.
		Frames.deliver(scanner, image.getRGB(0, 0, width, height, null, 0, width), width, height);

		Intent started = shadowOf(scanner).getNextStartedActivity();
		if (started != null) {
			System.out.println("QR code: MeiShowActivity opened with productUrl " + started.getStringExtra("productUrl"));
			// MeiShowActivity is started from the recorded intent to show what its WebView loads.
			WebView page = Robolectric.buildActivity(MeiShowActivity.class, started).setup().get()
					.findViewById(R.id.meiShowWebView);
			System.out.println("its WebView loaded " + shadowOf(page).getLastLoadedUrl());
		} else if (scanner.isFinishing() && shadowOf(scanner).getResultCode() == Activity.RESULT_OK) {
			Intent result = shadowOf(scanner).getResultIntent();
			System.out.println("Galtafen picture: corners handed back");
			for (String corner : new String[] { "topLeft", "topRight", "bottomLeft", "bottomRight" }) {
				System.out.println("  " + corner + " " + result.getParcelableExtra(corner));
			}
			System.out.println("  barcode_bitmap " + result.getByteArrayExtra("barcode_bitmap").length + " bytes of JPEG");
		} else if (Frames.waitingForFrame(scanner)) {
			System.out.println("Nothing found: the scanner asked the camera for the next frame");
		}
		// pause runs onPause, which ends the decode thread and releases the camera before the test
		// finishes.
		controller.pause();
	}
}
