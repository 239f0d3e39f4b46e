// Runner: starts AltenAR in its host, Robolectric, shows it one camera picture (-Dframe, a PNG)
// with the model that -Dchoice names (earth or spaceship), draws three frames through the
// GL stand-in and prints what GL was asked to do. Run with: mvn -q test -Dtest=Run -Dframe=... -Dchoice=...
package com.Vallenex.AltenAR;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Run {

	@Test
	public void run() throws Exception {
		String frame = System.getProperty("frame", "");
		BufferedImage picture = null;
		try {
			picture = ImageIO.read(new File(frame));
		} catch (Exception e) {
		}
		if (picture == null) {
			System.out.println("frame: cannot read a picture from '" + frame + "' (give -Dframe=picture.png)");
			return;
		}
		AltenAR app = Robolectric.buildActivity(AltenAR.class).setup().get();
		String choice = System.getProperty("choice", "");
		if (choice.equals("earth")) app.onOptionsItemSelected(new RoboMenuItem(R.id.item01));
		if (choice.equals("spaceship")) app.onOptionsItemSelected(new RoboMenuItem(R.id.item02));
		Camera.Size size = camera().getParameters().getPreviewSize();
		BufferedImage scaled = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		scaled.createGraphics().drawImage(picture, 0, 0, size.width, size.height, null);
		shadowOf(camera()).invokePreviewCallback(nv21(scaled));

		GLSurfaceView.Renderer renderer = renderer(app);
		GLRecorder recorder = new GLRecorder();
		// A GLSurfaceView calls these on its own GL thread with the view's real size. Here they
		// are called on the test thread with a fixed 800 by 480.
		renderer.onSurfaceCreated(recorder.gl, null);
		renderer.onSurfaceChanged(recorder.gl, 800, 480);
		System.out.println("preview " + size.width + "x" + size.height + ", choice: " + (choice.isEmpty() ? "none" : choice));
		for (int n = 1; n <= 3; n++) {
			recorder.calls.clear();
			// Frames are drawn only when this loop asks, three times. A GL view would keep calling
			// onDrawFrame on its thread.
			renderer.onDrawFrame(recorder.gl);
			System.out.println("frame " + n + ":");
			List<String> moves = new ArrayList<>();
			for (Object[] call : recorder.calls) {
				String name = (String) call[0];
				if (name.equals("glTexImage2D")) System.out.println("  texture upload " + call[4] + "x" + call[5]);
				if (name.equals("glLoadIdentity") || name.equals("glPushMatrix")) moves.clear();
				if (name.equals("glTranslatef") || name.equals("glRotatef") || name.equals("glScalef"))
					moves.add(name.substring(2, name.length() - 1) + "(" + call[1] + ", " + call[2] + ", " + call[3]
							+ (call.length > 4 ? ", " + call[4] : "") + ")");
				if (name.equals("glDrawElements")) System.out.println("  glDrawElements " + call[2] + " indices after " + moves);
			}
		}
		System.out.println("Loading dialog " + (ShadowDialog.getLatestDialog().isShowing() ? "still up" : "closed"));
	}

	/** The camera that DemoRenderer opened. */
	static Camera camera() throws Exception {
		Field f = DemoRenderer.class.getDeclaredField("mCamera");
		f.setAccessible(true);
		return (Camera) f.get(null);
	}

	/** The renderer that AltenAR gave its GL view. */
	static GLSurfaceView.Renderer renderer(AltenAR app) throws Exception {
		ViewGroup content = app.findViewById(android.R.id.content);
		Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
		f.setAccessible(true);
		return (GLSurfaceView.Renderer) f.get(content.getChildAt(0));
	}

	/** A picture as the camera gives it: NV21, BT.601 luma, then V,U pairs at half resolution. */
	static byte[] nv21(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y), r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				yuv[y * w + x] = (byte) Math.round(16 + 0.257 * r + 0.504 * g + 0.098 * b);
				if (x % 2 == 0 && y % 2 == 0) {
					int c = w * h + (y / 2) * w + x;
					yuv[c] = (byte) Math.round(128 + 0.439 * r - 0.368 * g - 0.071 * b);
					yuv[c + 1] = (byte) Math.round(128 - 0.148 * r - 0.291 * g + 0.439 * b);
				}
			}
		return yuv;
	}
}
