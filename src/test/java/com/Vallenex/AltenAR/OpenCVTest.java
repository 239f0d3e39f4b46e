/*
 * Tests OpenCV's native calls directly, without the activity. They run the marker detector on
 * pictures from AltenARTest, the OBJ list reader on a small written file, and the NV21 to RGB
 * conversion on pictures encoded by Run.nv21.
 */
package com.Vallenex.AltenAR;

import static com.Vallenex.AltenAR.AltenARTest.PATT_VAISSEAU;
import static com.Vallenex.AltenAR.AltenARTest.PATT_EARTH;
import static com.Vallenex.AltenAR.AltenARTest.picture;
import static com.Vallenex.AltenAR.AltenARTest.square;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native rules under the jobs: marker pose, OBJ lists and the camera's colours. */
@RunWith(RobolectricTestRunner.class)
public class OpenCVTest {
	OpenCV opencv = new OpenCV();

	boolean find(BufferedImage image, int[] pattern) {
		int w = image.getWidth(), h = image.getHeight();
		// The picture is handed over as packed RGB ints, row by row, and findContours2 then
		// searches it for the given pattern.
		assertTrue(opencv.setSourceImage(image.getRGB(0, 0, w, h, null, 0, w), w, h));
		return opencv.findContours2(100, 100, pattern);
	}

	@Test
	public void markerIsFoundInEachTurnAndOthersRefused() {
		for (int turn = 0; turn < 4; turn++) {
			// The turns are 20, 110, 200 and 290 degrees, so each of the four marker turns is met
			// off the axes.
			int degrees = 20 + 90 * turn;
			BufferedImage image = picture(320, 240, PATT_EARTH, square(170, 110, 120, degrees));
			assertTrue("turn " + degrees, find(image, PATT_EARTH));
			// Adding 2 before floorMod and allowing 4 means the reading must lie within 2 degrees
			// of the turn. For 20, readings from 18 to 22 pass, while 17 wraps to 359 and fails.
			assertEquals(0, Math.floorMod(opencv.Angle() - degrees + 2, 360), 4);
			assertEquals(170, opencv.CoordX(), 2);
			assertEquals(110, opencv.CoordY(), 2);
			assertEquals(120, opencv.CoordScale(), 3);
			// Pts(12) and Pts(13) stay near 50 and 90 in every turn of a square marker; the skewed
			// marker below moves them.
			assertEquals(50, opencv.Pts(12), 1);
			assertEquals(90, opencv.Pts(13), 2);
			assertFalse(find(image, PATT_VAISSEAU));
		}
	}

	@Test
	public void skewedMarkerGivesItsTilt() {
		// The corners are TL (100, 60), TR (220, 70), BR (220, 170) and BL (100, 180), so the left
		// edge is 120 tall and the right edge 100.
		assertTrue(find(picture(320, 240, PATT_VAISSEAU, 100, 60, 220, 70, 220, 170, 100, 180), PATT_VAISSEAU));
		assertEquals(55, opencv.Pts(12), 2);
		assertEquals(85, opencv.Pts(13), 2);
	}

	@Test
	public void objListsAreZeroBasedAndZeroPastTheEnd() throws Exception {
		File obj = File.createTempFile("model", ".obj");
		// The file holds three vertices, one texture pair, one normal and one face. OBJ indices
		// start at 1, so face entry 3/1/1 names the vertex (7, 8, 9).
		Files.writeString(obj.toPath(), "v 1 2 3\nv 4 5 6\nv 7 8 9\nvt 0.5 0.25\nvn 0 0 1\nf 3/1/1 1/1/1 2/1/1\n");
		assertTrue(opencv.LoadObj(obj.getPath()));
		// Face vertex 3 comes back as 2, its zero-based index, and times 3 it points at the 7 in
		// the flat vertex list.
		assertEquals(2, opencv.ListFaceVertice(0));
		assertEquals(0, opencv.ListFaceText(1));
		assertEquals(7, opencv.ListVertice(opencv.ListFaceVertice(0) * 3), 0);
		// ListText(1) is the second coordinate of the only pair.
		assertEquals(0.25f, opencv.ListText(1), 0);
		// ListNorm(2) is the normal's z.
		assertEquals(1, opencv.ListNorm(2), 0);
		// Reads past the end give 0 rather than failing: the face list has 3 entries and the
		// vertex list 9.
		assertEquals(0, opencv.ListFaceVertice(3));
		assertEquals(0, opencv.ListVertice(9), 0);
		assertFalse(opencv.LoadObj(obj.getPath() + ".missing"));
	}

	@Test
	public void cameraColoursComeOutRedGreenBlue() {
		// Pure red, green and blue are tried. Each 4 by 2 picture holds two whole 2 by 2 chroma
		// blocks.
		for (int rgb : new int[] {0xff0000, 0x00ff00, 0x0000ff}) {
			BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 4; x++) image.setRGB(x, 0, rgb);
			for (int x = 0; x < 4; x++) image.setRGB(x, 1, rgb);
			int[] pixels = new int[8];
			opencv.yuv420sp2rgb(Run.nv21(image), pixels, 4, 2);
			// Native order splits each int into R, G, B, A bytes; texel 7 is the last pixel.
			ByteBuffer bytes = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
			bytes.asIntBuffer().put(pixels);
			AltenARTest.assertRgba(bytes, 7, rgb >> 16, (rgb >> 8) & 0xff, rgb & 0xff);
		}
	}
}
