/*
 * Builds and draws a textured mesh read from spaceship_orange.obj in the app's private storage, in
 * the same way as Earth but with one texture. TestRead checks that the file can be opened, and
 * Copy writes it from a raw resource when it cannot. Normalize has the native OpenCV object load
 * the file and flattens its 992 triangles into per-corner position, normal and texture buffers.
 * draw binds the single texture and renders those buffers, while loadGLTexture replaces that
 * texture's handle and image from a raw resource. kill turns the three client arrays off, and
 * reset rewinds the buffers.
 */
package com.Vallenex.AltenAR;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Vaisseau {
	
	/**
	 * Normalize allocates and fills these with one entry per face corner; until then they are
	 * null, and draw or reset would throw NullPointerException.
	 */
	private transient FloatBuffer vertexBuffer;
	private transient ShortBuffer indexBuffer;
	private transient FloatBuffer normalBuffer;
	private transient FloatBuffer textureBuffer;
	
	/**
	 * Counts face corners read by Normalize, three per triangle, reaching 2976 after one call and
	 * growing with each further call.
	 */
	public int nbrLigneLu = 0;
 /**
  * Only index 0 exists; loadGLTexture deletes and regenerates it on every call.
  */
 private int[] texture = new int[1]; // Array for 1 texture-pointer
 
 private int id=0;
  
  //CONTEXTE
  public transient Context context;
	
	//CONSTRUCTEUR
    public Vaisseau(Context contextac, GL10 gl) {
	          context = contextac;
	          
	          // A handle exists from construction, so draw can bind texture[0] even before any
	          // image is loaded.
	          gl.glGenTextures(1, texture, 0);
	}
	
	
	
	//FONCTION TEST LECTURE
    public boolean TestRead(Context c)
      {
		// Any exception, including a missing file, makes the result false; nothing is read beyond
		// opening the file.
		boolean Verif = true;
    		try 
    		{  	
    	        FileInputStream fIn = c.openFileInput("spaceship_orange.obj");
    	        InputStreamReader isr = new InputStreamReader(fIn); 
    	        BufferedReader br = new BufferedReader(isr);
    	        br.close();
    		} catch (Exception e) {
    			Verif = false;
    		}
    		return Verif;
      }	
	
	
	//FONCTION DE COPIE
    public boolean Copy()
    {
    FileOutputStream fOut = null;
    OutputStreamWriter osw = null;
    BufferedReader br = null;
    try
    {
    	// The model is the raw resource R.drawable.spaceship_orange, read as text.
    	InputStream ips = context.getResources().openRawResource(R.drawable.spaceship_orange); 
    	InputStreamReader ipsr = new InputStreamReader(ips);
    	br = new BufferedReader(ipsr);
	
	 // MODE_PRIVATE creates or truncates the file in the app's files directory, where TestRead and
	 // Normalize look.
	 fOut = context.openFileOutput("spaceship_orange.obj",Context.MODE_PRIVATE);
	 osw = new OutputStreamWriter(fOut);
	   String ligne;
	              // Each line loses its terminator in readLine and is written back with a single
	              // \n.
	              while ((ligne = br.readLine()) != null) {
	            		 osw.write(ligne+"\n");
	          }
	        br.close();         
	        osw.flush();
	
    }
    catch (Exception e) {
    	System.out.println(e.toString());
    	// A missing or partial copy is removed so TestRead fails and the next start copies again.
    	context.deleteFile("spaceship_orange.obj");
    	return false;
	    }
    finally
    {
		// The writer is closed before fOut so its buffered text reaches the file; closing br again
		// after the try has no effect.
		try {
			if (osw != null) osw.close();
			if (fOut != null) fOut.close();
			if (br != null) br.close();
		
			} catch (IOException e) {} 
    }
    
    
    return true;
    }
	
	
    
    public void draw(GL10 gl) 
	{
		//Selectionne la texture
	gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
	
		//Front Face in counter-clockwise orientation
		gl.glFrontFace(GL10.GL_CCW);
		
		
		 //Enable Culling
	gl.glEnable(GL10.GL_CULL_FACE);
		
	// Normals are rescaled by the modelview's uniform scale so lighting stays right when the ship
	// is drawn scaled.
	gl.glEnable(GL10.GL_RESCALE_NORMAL);
		
		// With counter-clockwise front faces, culling back faces skips triangles that appear
		// clockwise from the camera.
		gl.glCullFace(GL10.GL_BACK);
		
		
		//Enable the vertexBuffer State
			
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Normals and texture coordinates are enabled alongside vertices because Normalize fills
		// all three with the same corner count.
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		
		//Point to our buffers
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
		// Corner n uses vertex floats 3n to 3n+2, normal floats 3n to 3n+2 and texture floats 2n
		// and 2n+1; glDrawElements draws indexBuffer.capacity(), 2976 indices.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		//Draw the vertices as triangles, based on the Index Buffer information
		gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);
		
		//Disable the client state before leaving
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Only culling is turned off again; GL_RESCALE_NORMAL stays enabled after return.
		gl.glDisable(GL10.GL_CULL_FACE);
		
	}
	
	
	//FONCTION TEXTURE ANDROID
	  public int loadGLTexture(GL10 gl, int res) {
			       
			    // A resource that cannot be decoded gives a null bitmap, and the first getHeight
			    // below then throws NullPointerException.
			    InputStream is = this.context.getResources()
			            .openRawResource(res);
			    Bitmap bitmap;
			  
			    try {
			      bitmap = BitmapFactory.decodeStream(is);

			    } finally {
			        try {
						is.close();
					} catch (IOException e) {
						System.out.println(e.toString());
					}
			    }

			  	// One four-byte int per pixel, so a 128 by 128 bitmap needs 65536 bytes.
			  	ByteBuffer buf = ByteBuffer.allocateDirect(4 * bitmap.getHeight() * bitmap.getWidth());
			  	buf.order(ByteOrder.nativeOrder());

			  	IntBuffer mBuffer = buf.asIntBuffer();

			  	for(int y=0;y<bitmap.getHeight();y++){
			       for(int x=0;x<bitmap.getWidth();x++){
			            int pix = bitmap.getPixel(x, y);
			            mBuffer.put( pix );
			       }
			  }
			  	// Both views are rewound after the puts so the upload reads from the first pixel.
			  	mBuffer.position(0);
			  	buf.position(0);
			  	// Create Nearest Filtered Texture
			  	gl.glDeleteTextures(1, texture, 0);
			  	// Repeated calls discard the earlier image along with its handle, so draw shows
			  	// the most recently loaded resource.
			  	gl.glGenTextures(1, texture, 0);
			        // The handle from the constructor was deleted and a new one generated into
			        // texture[0].
			        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
					// The image is given as width × height packed ints, copied row by row from the
					// top.
					gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA,
			                     bitmap.getWidth(), bitmap.getHeight(), 
			                              0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, mBuffer);
		   			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
		                            GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		    		 gl.glTexParameterf(GL10.GL_TEXTURE_2D,
		                          GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		        
		    		 // The bitmap is uploaded into level 0 of the bound texture, replacing what
		    		 // glTexImage2D stored; the bitmap must stay valid until this call, which is
		    		 // why recycle comes later.
		    		 GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		      // After return, the texture-coordinate array is left enabled and pointing at
		      // textureBuffer, which holds data only after Normalize.
		      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		      
		      // Recycling frees the bitmap's pixels; it must not be used after this.
		      bitmap.recycle();
			  
	
			    // Always returns 1; failures surface as exceptions.
			    return 1;
     }
	  
	
	  /**
	   * Turns off the three client arrays that draw and loadGLTexture enable. It deletes no
	   * texture and frees no buffer, so draw can be called again afterwards.
	   */
	  public void kill(GL10 gl) {
		  gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
	  }
	  
	  /**
	   * Loads the model through objni, then, for each corner, reads the position, normal and
	   * texture indices and copies the entries they point to. A vertex shared by several triangles
	   * is therefore copied once for each of them.
	   */
	  public void Normalize(OpenCV objni, GL10 gl) {
			
		  //INIT BUFFER
		  
		  objni.LoadObj(context.getFileStreamPath("spaceship_orange.obj").getPath());
		  
		  // Nombre d'indices de faces du modele
		  int m = 2976;
		  
		  // 2976 corners × 2 floats × 4 bytes = 23808 bytes here; the normal and vertex buffers
		  // hold 2976 × 3 × 4 = 35712 bytes, and the index buffer 2976 × 2 = 5952 bytes.
		  ByteBuffer tBuf = ByteBuffer.allocateDirect(m*2*4);
		  tBuf.order(ByteOrder.nativeOrder());

		  textureBuffer = tBuf.asFloatBuffer();
		  
		  ByteBuffer nBuf = ByteBuffer.allocateDirect(m*3*4);
		 nBuf.order(ByteOrder.nativeOrder());

		  normalBuffer = nBuf.asFloatBuffer();
		 
		  ByteBuffer vBuf = ByteBuffer.allocateDirect(m*3*4);
		  vBuf.order(ByteOrder.nativeOrder());

		 vertexBuffer = vBuf.asFloatBuffer();
		  
		  ByteBuffer ibb = ByteBuffer.allocateDirect(m*2);
		  ibb.order(ByteOrder.nativeOrder());

		  indexBuffer = ibb.asShortBuffer();
		  
		  // Three indices per triangle, so 2976 indices make 992 passes.
		  for(int i = 0; i < m; i+=3)
		 {
		  float Vertex1X;
		  float Vertex1Y;
		  float Vertex1Z;
		  float Vertex2X;
		  float Vertex2Y;
		  float Vertex2Z;
		  float Vertex3X;
		  float Vertex3Y;
		  float Vertex3Z;
		  float Norm1X;
		  float Norm1Y;
		  float Norm1Z;
		  float Norm2X;
		  float Norm2Y;
		  float Norm2Z;
		  float Norm3X;
		  float Norm3Y;
		  float Norm3Z;
		

		  // RECUPERE LE POINTEUR DE FACE VERTICE
		  // UTILISE LE POINTEUR DE VERTICE POUR RECUPERE LE X,Y,Z
		  // RECUPERE LE POINTEUR DE FACE NORMALE
		  // UTILISE LE POINTEUR DE NORMALE POUR RECUPERE LE X,Y,Z
		  
		  //RECUP VERTICE
		  
			    Vertex1X = objni.ListVertice(objni.ListFaceVertice(i)*3);
			    // Each vertex number selects three consecutive entries; a number of 7 reads
			    // entries 21, 22 and 23.
			    Vertex1Y = objni.ListVertice(objni.ListFaceVertice(i)*3+1);
			    Vertex1Z = objni.ListVertice(objni.ListFaceVertice(i)*3+2);
			    
			    //Vertex 2
			    Vertex2X = objni.ListVertice(objni.ListFaceVertice(i+1)*3);
			    Vertex2Y = objni.ListVertice(objni.ListFaceVertice(i+1)*3+1);
			    Vertex2Z = objni.ListVertice(objni.ListFaceVertice(i+1)*3+2);
			    //Vertex 3
			    Vertex3X = objni.ListVertice(objni.ListFaceVertice(i+2)*3);
			    Vertex3Y = objni.ListVertice(objni.ListFaceVertice(i+2)*3+1);
			    Vertex3Z = objni.ListVertice(objni.ListFaceVertice(i+2)*3+2);
			    
			    // Normals use their own face index list, so a corner's normal can differ from its
			    // vertex number.
			    Norm1X = objni.ListNorm(objni.ListFaceNorm(i)*3);
			    Norm1Y = objni.ListNorm(objni.ListFaceNorm(i)*3+1);
			    Norm1Z = objni.ListNorm(objni.ListFaceNorm(i)*3+2);
			    
			    Norm2X = objni.ListNorm(objni.ListFaceNorm(i+1)*3);
			    Norm2Y = objni.ListNorm(objni.ListFaceNorm(i+1)*3+1);
			    Norm2Z = objni.ListNorm(objni.ListFaceNorm(i+1)*3+2);
			    
			    Norm3X = objni.ListNorm(objni.ListFaceNorm(i+2)*3);
			    Norm3Y = objni.ListNorm(objni.ListFaceNorm(i+2)*3+1);
			    Norm3Z = objni.ListNorm(objni.ListFaceNorm(i+2)*3+2);
			    
			      normalBuffer.put(Norm1X);
				  normalBuffer.put(Norm1Y);
				  normalBuffer.put(Norm1Z);
				  normalBuffer.put(Norm2X);
				  normalBuffer.put(Norm2Y);
				  normalBuffer.put(Norm2Z);
				  normalBuffer.put(Norm3X);
				  normalBuffer.put(Norm3Y);
				  normalBuffer.put(Norm3Z);
			    
			    //Remplit les Vertex
			    vertexBuffer.put(Vertex1X);
			    vertexBuffer.put(Vertex1Y);
			    vertexBuffer.put(Vertex1Z);
			    vertexBuffer.put(Vertex2X);
			    vertexBuffer.put(Vertex2Y);
			    vertexBuffer.put(Vertex2Z);
			    vertexBuffer.put(Vertex3X);
			    vertexBuffer.put(Vertex3Y);
			    vertexBuffer.put(Vertex3Z);
			    
				  //INDEX BUFFER
				  
				  indexBuffer.put((short)(i));
					// Because corners are stored in the order read, the indices just count up; the
					// highest, 2975, fits in a short.
					indexBuffer.put((short)(i+1));
					indexBuffer.put((short)(i+2));
			    
			  //RECUP TEXTURE 
				    
				    float mTex1TX;
				    float mTex1TY;
				    
				    float mTex2TX;
				    float mTex2TY;
				    
				    float mTex3TX;
				    float mTex3TY;
				    
				    // Two entries per texture index, so an index of 7 reads entries 14 and 15.
				    mTex1TX = objni.ListText(objni.ListFaceText(i)*2);
				    mTex1TY = objni.ListText(objni.ListFaceText(i)*2+1);
				    
				    mTex2TX = objni.ListText(objni.ListFaceText(i+1)*2);
				    mTex2TY = objni.ListText(objni.ListFaceText(i+1)*2+1);
				    
				    mTex3TX = objni.ListText(objni.ListFaceText(i+2)*2);
				    mTex3TY = objni.ListText(objni.ListFaceText(i+2)*2+1);
				    
				    textureBuffer.put(mTex1TX);
					textureBuffer.put(mTex1TY);
					textureBuffer.put(mTex2TX);
					textureBuffer.put(mTex2TY);
					textureBuffer.put(mTex3TX);
					textureBuffer.put(mTex3TY);
			   
					// Adds three per triangle, matching the corners just written.
					nbrLigneLu+=3;
			 }
		  
		  //END MESH NORMALISATION
		  
		  vertexBuffer.position(0);
		  // Every buffer is rewound so OpenGL reads from the first element rather than from the
		  // end left by the puts.
		  normalBuffer.position(0);
		  indexBuffer.position(0);
		  textureBuffer.position(0);
		  // flush follows the loop because every triangle reads from objni until the last one.
		  objni.flush();
		 
		}
	  
		
		/**
		 * clear sets position to 0 and limit to capacity without erasing contents; it throws
		 * NullPointerException if Normalize has not run.
		 */
		public void reset(){
			
			vertexBuffer.clear();
			indexBuffer.clear();
			normalBuffer.clear();
			textureBuffer.clear();
			
			}
	  
}
