/*
 * Draws the logo as a square textured with a raw image, made of one indexed pair of triangles in
 * the renderer's background space. The constructor turns the vertex, texture and index arrays into
 * buffers: floats through DemoRenderer.setBuffer, and shorts into a native-order direct buffer.
 * loadGLTexture must run on the GL thread before draw. It decodes the resource into textures[0],
 * which draw binds each frame before it issues the six indices.
 */
package com.Vallenex.AltenAR;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/*
 * Logo dans un coin de la fenetre de rendu
 */
public class logo {

	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private ShortBuffer indexBuffer;
	// Under DemoRenderer's rotate 180 and translate (13.95, 14.5, 1) this square stands in the
	// top-left corner of the background, just in front of it.
	private float vertices[] = {
			-20.95f, -26.5f, 0.1f,
			-18.95f, -26.5f, 0.1f,
			-20.95f, -24.5f, 0.1f,
			-18.95f, -24.5f, 0.1f,
	};
	// The scene turns the square a quarter turn, so the texture is turned back to stand upright.
	private float texture[] = {0, 0, 0, 1, 1, 0, 1, 1};
	/**
	 * The triangles 0-1-3 and 0-3-2 share the diagonal from vertex 0 to vertex 3 and together
	 * cover the square. Their 6 indices are the count that AltenARTest uses to tell these quads
	 * from models.
	 */
	private short[] indices = new short[]{0, 1, 3, 0, 3, 2};
	private int[] textures = new int[1];
	private Context context;

	public logo(Context context, GL10 gl) {
		this.context = context;
		vertexBuffer = DemoRenderer.setBuffer(vertices);
		textureBuffer = DemoRenderer.setBuffer(texture);
		// Each index takes 2 bytes, so 6 indices fill 12 bytes, in the device's byte order as GL
		// reads them.
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		indexBuffer.put(indices);
		// The buffer is rewound so that glDrawElements reads from the first index.
		indexBuffer.position(0);
	}

	public void loadGLTexture(GL10 gl, int res) {
		InputStream is = context.getResources().openRawResource(res);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			// The stream is closed in finally whether or not decoding throws, and a failure to
			// close is only printed.
			try {
				is.close();
			} catch (IOException e) {
				System.out.println(e.toString());
			}
		}
		// Each call writes a freshly generated name into textures[0], and that name is the one
		// draw binds.
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		// Nearest filtering needs no mipmaps. With the default mipmapping minification filter, a
		// texture with only level 0 uploaded would be incomplete.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL holds its own copy once texImage2D returns, so the bitmap's pixels can be freed at
		// once.
		bitmap.recycle();
	}

	public void draw(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		// Both arrays are enabled only for this draw and disabled after it, so a later draw that
		// sets no texture pointer does not pick up this one.
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
