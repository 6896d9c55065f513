/*
 * Pins PixelUtils conventions on known inputs. image2pixels returns red, green and blue for
 * channels 0, 1 and 2, a grey level for 3, and the whole ARGB pixel for any other value.
 * getCornerPixels, together with the rotate helpers, cuts the four corner blocks of a 672-wide
 * frame and turns each block to lie like the top-left one.
 */
package galtafen.android.scanner.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PixelUtilsTest {

	@Test
	public void image2pixelsKeepsTheAskedChannelOfAColourPicture() {
		int[] colours = new int[16];
		Arrays.fill(colours, 0xFF649632); // red 100, green 150, blue 50
		Bitmap colour = PixelUtils.pixels2image(colours, 4, 4);
		assertEquals(100, PixelUtils.image2pixels(colour, 0)[5]);
		assertEquals(150, PixelUtils.image2pixels(colour, 1)[5]);
		assertEquals(50, PixelUtils.image2pixels(colour, 2)[5]);
		assertEquals(123, PixelUtils.image2pixels(colour, 3)[5]);
		assertEquals(0xFF649632, PixelUtils.image2pixels(colour, 9)[5]);

		// a grey picture gives its grey level whatever is asked, even where later pixels have colour
		int[] greys = new int[20];
		Arrays.fill(greys, 0xFF808080);
		greys[17] = 0xFF649632;
		Bitmap grey = PixelUtils.pixels2image(greys, 5, 4);
		assertEquals(128, PixelUtils.image2pixels(grey, 0)[3]);
		// The coloured pixel 17 gives 50, its blue byte, rather than the red 100 that channel 0
		// gives in the colour picture.
		assertEquals(50, PixelUtils.image2pixels(grey, 0)[17]);
	}

	@Test
	public void cornersAreCutAndEachTurnedToLieLikeTheTopLeftOne() {
		int[] frame = new int[672 * 672];
		for (int i = 0; i < frame.length; i++) {
			// Each pixel holds its own index, so the expected arrays name source positions
			// directly.
			frame[i] = i;
		}
		int[] topLeft = new int[4], topRight = new int[4], bottomLeft = new int[4], bottomRight = new int[4];
		// With block size 2, each corner is a 2x2 block read row by row; for example, the top-left
		// block is indexes 0, 1, 672 and 673.
		PixelUtils.getCornerPixels(frame, 2, 672, topLeft, topRight, bottomLeft, bottomRight);

		// last is the index of the first pixel of the bottom row.
		int last = 671 * 672;
		assertArrayEquals(new int[] { 0, 1, 672, 673 }, topLeft);
		// Turned to the top-left layout, the top-right block starts at its outer pixel 671 and
		// runs inward, then continues on the next row from 1343 to 1342.
		assertArrayEquals(new int[] { 671, 670, 1343, 1342 }, PixelUtils.getTopRight2TopLeft(topRight, 2));
		assertArrayEquals(new int[] { last, last + 1, last - 672, last - 671 },
				PixelUtils.getBottomLeft2TopLeft(bottomLeft, 2));
		assertArrayEquals(new int[] { last + 671, last + 670, last - 1, last - 2 },
				PixelUtils.getBottomRight2TopLeft(bottomRight, 2));
	}
}
