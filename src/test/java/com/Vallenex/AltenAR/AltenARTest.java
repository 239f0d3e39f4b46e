/*
 * Drives the whole app under Robolectric. Each test starts AltenAR afresh with no model chosen and
 * reaches the renderer and camera through Run's reflection helpers. A frame is drawn by pushing a
 * built picture through the camera's preview callback as NV21, then calling onDrawFrame on
 * GLRecorder's proxy and reading back the recorded calls. picture and square build marker images
 * that OpenCVTest reuses too. models reduces a frame to its model draws, so the tests can compare
 * which model was drawn, how large it was and where.
 */
package com.Vallenex.AltenAR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AltenARTest {
	/**
	 * Each array holds the inner 4 by 4 cells of a marker, row by row; picture draws a nonzero
	 * value as a white cell.
	 */
	static final int[] PATT_VAISSEAU = {0xff, 0, 0xff, 0, 0, 0xff, 0, 0xff, 0, 0, 0xff, 0, 0xff, 0, 0, 0xff};
	static final int[] PATT_EARTH = {0, 0xff, 0xff, 0, 0xff, 0, 0, 0xff, 0xff, 0, 0, 0xff, 0, 0, 0, 0};

	ActivityController<AltenAR> controller;
	AltenAR app;
	/**
	 * One recorder serves the whole test, so its calls pile up until draw clears them.
	 */
	GLRecorder recorder = new GLRecorder();

	@Before
	public void launch() {
		// The flags are static and outlive each activity, so without this reset one test's menu
		// choice would carry into the next.
		AltenAR.EarthChoix = false;
		AltenAR.VaisseauChoix = false;
		controller = Robolectric.buildActivity(AltenAR.class).setup();
		app = controller.get();
	}

	/** A light picture with the marker's 6 by 6 cells drawn between the corners TL, TR, BR, BL. */
	static BufferedImage picture(int w, int h, int[] pattern, double... corners) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(230, 230, 230));
		g.fillRect(0, 0, w, h);
		// With no pattern the picture is plain grey: a frame with no marker.
		if (pattern == null) return image;
		for (int r = 0; r < 6; r++)
			for (int c = 0; c < 6; c++) {
				// The outer ring of the 6 by 6 grid is always black. Inner cell (r, c) reads
				// pattern[(r-1)*4 + c-1], so cell (1,1) is pattern[0] and cell (4,4) is
				// pattern[15].
				boolean light = r > 0 && c > 0 && r < 5 && c < 5 && pattern[(r - 1) * 4 + c - 1] != 0;
				g.setColor(light ? Color.WHITE : Color.BLACK);
				Polygon cell = new Polygon();
				for (double[] uv : new double[][] {{c, r}, {c + 1, r}, {c + 1, r + 1}, {c, r + 1}}) {
					double u = uv[0] / 6, v = uv[1] / 6;
					// Each grid point is a bilinear blend of the four corners, with u running
					// along the top and bottom edges and v down the sides. u = v = 0 gives TL and
					// u = v = 1 gives BR, so the grid follows any quadrilateral, skewed ones
					// included.
					cell.addPoint((int) Math.round((1 - v) * ((1 - u) * corners[0] + u * corners[2]) + v * ((1 - u) * corners[6] + u * corners[4])),
							(int) Math.round((1 - v) * ((1 - u) * corners[1] + u * corners[3]) + v * ((1 - u) * corners[7] + u * corners[5])));
				}
				g.fillPolygon(cell);
			}
		return image;
	}

	/** A square marker of the given side, centre and turn, as corners TL, TR, BR, BL. */
	static double[] square(double cx, double cy, double side, double degrees) {
		double[] corners = new double[8];
		double a = Math.toRadians(degrees);
		double[][] unit = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
		for (int i = 0; i < 4; i++) {
			// The unit corners are scaled to half the side, then rotated about the centre. For
			// centre (50, 72), side 60 and 0 degrees, TL is (20, 42) and BR is (80, 102).
			double x = unit[i][0] * side / 2, y = unit[i][1] * side / 2;
			corners[2 * i] = cx + x * Math.cos(a) - y * Math.sin(a);
			corners[2 * i + 1] = cy + x * Math.sin(a) + y * Math.cos(a);
		}
		return corners;
	}

	GLSurfaceView.Renderer surface() throws Exception {
		// The surface is created and then sized, as a GL view does, at 800 by 480.
		GLSurfaceView.Renderer renderer = Run.renderer(app);
		renderer.onSurfaceCreated(recorder.gl, null);
		renderer.onSurfaceChanged(recorder.gl, 800, 480);
		return renderer;
	}

	/** Shows the camera one picture, draws a frame and gives the calls GL saw in it. */
	List<Object[]> draw(GLSurfaceView.Renderer renderer, BufferedImage frame) throws Exception {
		shadowOf(Run.camera()).invokePreviewCallback(Run.nv21(frame));
		// The list is cleared just before drawing, so it holds only this frame's calls.
		recorder.calls.clear();
		renderer.onDrawFrame(recorder.gl);
		// The calls are copied because the recorder's list is cleared on the next draw.
		return new ArrayList<>(recorder.calls);
	}

	/**
	 * The models' draws (more than the 6 indices of the background and logo), each with the
	 * translate before it and the largest coordinate of its vertices.
	 */
	static List<String> models(List<Object[]> calls) {
		List<String> drawn = new ArrayList<>();
		Object[] translate = null;
		FloatBuffer vertices = null;
		for (Object[] call : calls) {
			// translate and vertices keep the latest call of each kind, so each draw is paired
			// with the translate and vertex pointer set before it.
			if (call[0].equals("glTranslatef")) translate = call;
			if (call[0].equals("glVertexPointer")) vertices = (FloatBuffer) call[4];
			// call[2] is the index count, and more than 6 skips the background and logo quads.
			if (call[0].equals("glDrawElements") && (int) call[2] > 6) {
				float size = 0;
				// Size is the largest absolute value among all coordinates in the vertex buffer, a
				// rough measure of the model's extent.
				for (int i = 0; i < vertices.capacity(); i++) size = Math.max(size, Math.abs(vertices.get(i)));
				// translate[1] and translate[2] are the x and y of the last translate, so a model
				// drawn at two marker positions gives two different strings.
				drawn.add(call[2] + " of size " + size + " at " + translate[1] + "," + translate[2]);
			}
		}
		return drawn;
	}

	@Test
	public void launchOpensCameraAndShowsLoadingAndHint() throws Exception {
		Camera camera = Run.camera();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(176, camera.getParameters().getPreviewSize().width);
		assertEquals(144, camera.getParameters().getPreviewSize().height);
		// A dialog is up right after launch, before any frame has been drawn.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ViewGroup content = app.findViewById(android.R.id.content);
		// Child 0 of the content view is the GL view, and child 1 is the help layout added over
		// it.
		TextView hint = (TextView) content.getChildAt(1);
		assertEquals(app.getString(R.string.pressmenu), hint.getText().toString());
		assertEquals(View.VISIBLE, hint.getVisibility());
	}

	@Test
	public void menuChoosesOneModelAndQuitReleasesCamera() throws Exception {
		// clickMenuItem returns what onOptionsItemSelected returned, which is true for a handled
		// item.
		assertTrue(shadowOf(app).clickMenuItem(R.id.item01));
		assertTrue(AltenAR.EarthChoix);
		assertFalse(AltenAR.VaisseauChoix);
		shadowOf(app).clickMenuItem(R.id.item02);
		assertFalse(AltenAR.EarthChoix);
		assertTrue(AltenAR.VaisseauChoix);
		Camera camera = Run.camera();
		shadowOf(app).clickMenuItem(R.id.item03);
		assertTrue(app.isFinishing());
		// Robolectric does not run the lifecycle on finish, so the controller drives pause, where
		// AltenAR releases the camera, before the check.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void modelsAreCopiedOnFirstUse() throws Exception {
		Earth earth = new Earth(app, recorder.gl);
		assertFalse(earth.TestRead(app));
		assertFalse(new Vaisseau(app, recorder.gl).TestRead(app));
		surface();
		// TestRead is false before any surface exists and true after one is created, so creating
		// the surface is what copies the files.
		assertTrue(earth.TestRead(app));
		assertTrue(new Vaisseau(app, recorder.gl).TestRead(app));
		List<String> resource = new BufferedReader(new InputStreamReader(app.getResources().openRawResource(R.drawable.sphere)))
				.lines().collect(Collectors.toList());
		assertEquals(resource, new BufferedReader(new InputStreamReader(app.openFileInput("sphere.obj"))).lines().collect(Collectors.toList()));
		app.deleteFile("sphere.obj");
		// A directory in place of the file makes the copy fail, and Copy reports false rather than
		// throwing.
		app.getFileStreamPath("sphere.obj").mkdir();
		assertFalse(earth.Copy());
		app.deleteFile("spaceship_orange.obj");
		app.getFileStreamPath("spaceship_orange.obj").mkdir();
		assertFalse(new Vaisseau(app, recorder.gl).Copy());
	}

	@Test
	public void chronometreTimesBetweenStartAndStop() throws Exception {
		Chronometre chrono = new Chronometre();
		// A chronometre that was never started reads 0.
		assertEquals(0, chrono.lire(), 0);
		chrono.declencher();
		Thread.sleep(120);
		chrono.arreter();
		float time = chrono.lire();
		// The reading covers at least the 120 ms slept, in seconds.
		assertTrue(time >= 0.12f && time < 1);
		Thread.sleep(50);
		// Once stopped, the reading no longer grows.
		assertEquals(time, chrono.lire(), 0);
		chrono.reset();
		assertEquals(0, chrono.lire(), 0);
	}

	@Test
	public void textureSizeIsNextPowerOfTwo() throws Exception {
		DemoRenderer renderer = (DemoRenderer) Run.renderer(app);
		// The result is the next power of two strictly above the size: 240 gives 256, and 256
		// itself gives 512. 2048 gives 0.
		assertEquals(256, renderer.getResolutionForOpenGL(240));
		assertEquals(512, renderer.getResolutionForOpenGL(256));
		assertEquals(0, renderer.getResolutionForOpenGL(2048));
	}

	@Test
	public void cameraPictureIsTheBackground() throws Exception {
		BufferedImage frame = new BufferedImage(176, 144, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 144; y++)
			for (int x = 0; x < 176; x++) frame.setRGB(x, y, x < 88 ? 0xff0000 : 0x0000ff);
		GLSurfaceView.Renderer renderer = surface();
		// This frame is drawn before any picture arrives. Only the next frame's calls are searched
		// for the upload.
		renderer.onDrawFrame(recorder.gl);
		Object[] upload = draw(renderer, frame).stream().filter(c -> c[0].equals("glTexImage2D")).findFirst().get();
		// The 176 by 144 picture goes into a 256 by 256 texture, each side being the next power of
		// two.
		assertEquals(256, upload[4]);
		assertEquals(256, upload[5]);
		// upload[9] is the pixel buffer, texImage2D's last argument.
		int[] texels = ((IntBuffer) upload[9]).array();
		// Native order splits each int texel into the R, G, B, A bytes that GL takes.
		ByteBuffer bytes = ByteBuffer.allocate(texels.length * 4).order(ByteOrder.nativeOrder());
		bytes.asIntBuffer().put(texels);
		assertRgba(bytes, 0, 255, 0, 0);
		assertRgba(bytes, 175, 0, 0, 255);
		// Texel 176 lies past the picture within row 0, and 144*256 starts the first row below the
		// picture. Both stay 0.
		assertEquals(0, texels[176]);
		assertEquals(0, texels[144 * 256]);
	}

	static void assertRgba(ByteBuffer bytes, int texel, int r, int g, int b) {
		int[] rgba = {r, g, b, 255};
		// Each channel may be off by 6, the slack lost in the YUV round trip, and alpha must be
		// 255.
		for (int i = 0; i < 4; i++) assertEquals(rgba[i], bytes.get(texel * 4 + i) & 0xff, 6);
	}

	@Test
	public void earthFollowsItsMarker() throws Exception {
		shadowOf(app).clickMenuItem(R.id.item01);
		GLSurfaceView.Renderer renderer = surface();
		// The same Earth marker is shown at x 50 and then at x 120 on the 176 by 144 frame.
		List<String> left = models(draw(renderer, picture(176, 144, PATT_EARTH, square(50, 72, 60, 0))));
		List<String> right = models(draw(renderer, picture(176, 144, PATT_EARTH, square(120, 72, 60, 0))));
		assertEquals(1, left.size());
		// The Earth model is recognised by 2880 indices with largest coordinate 0.13.
		assertTrue(left.get(0).startsWith("2880 of size 0.13 at"));
		assertEquals(1, right.size());
		assertNotEquals(left, right);
		// A picture with no marker draws no model.
		assertEquals(List.of(), models(draw(renderer, picture(176, 144, null))));
		shadowOf(app).clickMenuItem(R.id.item02);
		// With the ship chosen, the Earth marker draws nothing.
		assertEquals(List.of(), models(draw(renderer, picture(176, 144, PATT_EARTH, square(50, 72, 60, 0)))));
	}

	@Test
	public void shipFollowsItsMarker() throws Exception {
		shadowOf(app).clickMenuItem(R.id.item02);
		GLSurfaceView.Renderer renderer = surface();
		List<String> drawn = models(draw(renderer, picture(176, 144, PATT_VAISSEAU, square(88, 72, 60, 0))));
		assertEquals(1, drawn.size());
		// The ship is recognised by 2976 indices with largest coordinate 8.5.
		assertTrue(drawn.get(0).startsWith("2976 of size 8.5 at"));
		shadowOf(app).clickMenuItem(R.id.item01);
		assertEquals(List.of(), models(draw(renderer, picture(176, 144, PATT_VAISSEAU, square(88, 72, 60, 0)))));
	}
}
