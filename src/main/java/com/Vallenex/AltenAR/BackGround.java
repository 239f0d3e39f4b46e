package com.Vallenex.AltenAR;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/*
 * Fond d'une fenetre de rendu, affiche la donne recupere par OpenCV 
 */
public class BackGround {
	
	// Buffer de vertices OPENGL
	public static FloatBuffer vertexBuffer;
	// Buffer de textures  OPENGL
	private static FloatBuffer textureBuffer;
	// Buffer d'indices  OPENGL
	private static ShortBuffer indexBuffer;
	// Tableau des vertices
	private float vertices[] = {
            -13.4f, -7.4f, 1.0f, 
            13.4f, -7.4f, 1.0f, 
            -13.4f,  7.4f, 1.0f,
            13.4f,  7.4f, 1.0f,
    };
	// Tableau d'indices
	private short[] indices = new short[]{0, 1, 3, 0, 3, 2};
	// Id de la texture
	private int[] textures;
	/**
	 * 0 until the first texture has been uploaded.
	 */
	int textureState=0;
	
	/**
	 * w and h are the share of the padded texture filled by the camera image, in the range 0 to 1;
	 * for example 320/512 = 0.625.
	 */
	public BackGround(Context context,float w,float h) {    
		// Initialisation du Buffer de vertices
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        // OpenGL reads these buffers from native memory, so they must be direct and in native byte
        // order.
        vbb.order(ByteOrder.nativeOrder());// use the device hardware's native byte order
        vertexBuffer = vbb.asFloatBuffer();// create a floating point buffer from the ByteBuffer
        vertexBuffer.put(vertices);// add the coordinates to the FloatBuffer
        vertexBuffer.position(0);// set the buffer to read the first coordinate
		
		// Vertex 0, bottom-left, takes t = h and vertex 2, top-left, takes t = 0, so the first
		// uploaded image row appears at the top. Texels past w and h are never sampled.
		float texture[] = {      		        	
				0, h,w,h, 0.0f, 0.0f, w,0.0f,
		 };
		// Initialisation du Buffer de textures
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(texture.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        textureBuffer = byteBuf.asFloatBuffer();
        textureBuffer.put(texture);
        textureBuffer.position(0);
        
        // Initialisation du Buffer d'indices
        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);
	}

	/**
	 * loadGLTexture must have run at least once first, otherwise textures is still null.
	 */
	public void draw(GL10 gl) { 
		 // Mise a jour du fond Webcam
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
        
        // Indices 0,1,3 and 0,3,2 wind counter-clockwise seen from +z, so only the side facing the
        // viewer survives culling.
        gl.glFrontFace(GL10.GL_CCW);
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);
        
        // Activer le tableau des vertices
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
        // Activer le tableau des textures 
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        
        // Definir les pointeurs des tableaux de vertices et de textures
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);      
        
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer); 
        
        // Activer le dessin des indices
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT,  indexBuffer); 
        
        // Desactiver les CLIENT states
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Culling is switched off again so later models are drawn from both sides.
        gl.glDisable(GL10.GL_CULL_FACE);
    }
	
	/**
	 * Called every frame. The previous texture name is deleted before a new one is generated, and
	 * textureState records that one exists. Width and height must be the padded texture size, and
	 * the array must hold at least width*height ints.
	 */
	public void loadGLTexture(GL10 gl,int[] pixels,int width,int height) {
		if(textureState!=0){
			gl.glDeleteTextures(1,textures,0);
		}
		if(textureState==0)textures = new int[1];
		gl.glGenTextures(1,textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		
		if(textures!=null){
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height,
			              0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
		}
        
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        textureState=1;
	}
}
