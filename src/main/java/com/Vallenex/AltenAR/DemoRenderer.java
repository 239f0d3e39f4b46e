/*
 * Drives an augmented-reality view from the device camera. The constructor opens the camera, finds
 * a preview size it accepts and registers a callback that copies each preview frame into a shared
 * buffer under modeLock. Each onDrawFrame converts the latest frame to RGB and lets OpenCV search
 * for the selected marker pattern. It then pads the pixels to a power-of-two size for the
 * BackGround texture and draws the background, the logo and, when a marker was found, the Earth or
 * the Vaisseau model placed from OpenCV's measurements. onSurfaceCreated builds the models and
 * lights that drawing needs, and surfaceDestroyed releases the static camera.
 */
package com.Vallenex.AltenAR;

import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer {

	/**
	 * Frame buffers shared between the camera callback thread and the GL thread; all three stay
	 * null until the first preview frame arrives, which allocates them.
	 */
	private static int[] mRGBData;
	private static byte[] mYUVData;
	private static int[] mRGBDataGL;
	int w, h;
	
	private OpenCV opencv;
	protected ProgressDialog myProgressDialog;
	private Context context;
	
	/**
	 * Marker patterns of 16 values handed to findContours2; which one is searched depends on
	 * AltenAR.EarthChoix and AltenAR.VaisseauChoix.
	 */
	private int[] pattVaisseau;
    private int[] pattEarth;
    private boolean findEarth;//si debut du suivi du repere de la terre
    private boolean findVaisseau;//si debut du suivi du repere du vaisseau

	private int fps;//fps
	private Chronometre chrono;//chrono pour les fps
	
	private Earth earth;
	private Vaisseau vaisseau;
	private logo logo;
	private BackGround background;
	// Initialisation des variables 
    private int mImageWidth,mImageHeight,savW,savH;
    private int mImageWidthGL;
    private int mImageHeightGL;
    private int boucle=0;
    /**
     * Guards the YUV buffer so the camera callback cannot overwrite a frame while onDrawFrame
     * converts it.
     */
    private Object modeLock;
    private static Camera mCamera;
    /**
     * Candidate preview sizes tried in order by the constructor, indexed by boucle; the first one
     * the camera accepts is kept.
     */
    private int Resolution[][]={
    					{176, 144},
    					{240, 160},
    					{240, 240},
    					{272, 272},
    					{320, 240},
    					{352, 288},
    					{384, 288},
    					{400, 240},
    					{480, 320},
    					{576, 432},
    					{640, 480},
    					{720, 480},
    					{800, 480},
    					{1280,720}
    };
    /*
     * Changement de resolution de la cam
     */
    public int getResolutionForOpenGL(int camResolution)
    {
        // Walks powers of two from 2048 down to 128, keeping the last one above camResolution and
        // returning it as soon as one below is reached. Example 320: 2048, 1024 and 512 are kept,
        // 256 is below, so 512 is returned; 176, 144 and 240 all give 256. Values below 128 finish
        // the loop and return 128.
        int GLResolution = 0;
        for (int i = 2048; i > 64; i/=2)
        {
            if (camResolution < i)
            {
                GLResolution = i;
            }
            else if (camResolution > i)
            {
                return GLResolution;
            }
        }
        return GLResolution;
    }
    /*
     * Test de la resolution 
     */
    public boolean findResolutionCam(Camera.Parameters parameters){
    	// Past the end of the table it falls back to the size the camera reported at start-up
    	// (savW, savH).
    	if(boucle<Resolution.length){
	    	mImageWidth=Resolution[boucle][0];
	    	mImageHeight=Resolution[boucle][1];
	    	mImageWidthGL = getResolutionForOpenGL(mImageWidth);//res 64 .. 128 .. 256 .. 512 ..
	    	mImageHeightGL = getResolutionForOpenGL(mImageHeight);//res 64 .. 128 .. 256 .. 512 ..
    	}else{
    		mImageWidth=savW;
	    	mImageHeight=savH;
	    	mImageWidthGL = getResolutionForOpenGL(mImageWidth);//res 64 .. 128 .. 256 .. 512 ..
	    	mImageHeightGL = getResolutionForOpenGL(mImageHeight);//res 64 .. 128 .. 256 .. 512 ..
    	}
    	Log.e("AltenAR ResolutionCAM",mImageWidth+" "+mImageHeight);
    	Log.e("AltenAR ResolutionForOpenGL",mImageWidthGL+" "+mImageHeightGL);
    	boolean GoodRes=false;
    	// setParameters throws when the camera rejects the size; returning false makes the
    	// constructor advance boucle and try the next entry.
    	try{
    		parameters.setPreviewSize(mImageWidth,mImageHeight);
			parameters.setPreviewFrameRate(6);
			mCamera.setParameters(parameters);
			GoodRes=true;//resolution OK
    	}catch (Exception e) {
			
		}
    	return GoodRes;
    }
	
	public DemoRenderer(Context context) {
		
		pattVaisseau = new int[] {
				0xff, 0, 0xff, 0, 0, 0xff, 0, 0xff,
                0, 0, 0xff, 0, 0xff, 0, 0, 0xff};
		pattEarth = new int[] {
				0, 0xff, 0xff, 0, 0xff, 0, 0, 0xff,
                0xff, 0, 0, 0xff, 0, 0, 0, 0};
		this.context=context;
		mYUVData = null;
        mRGBData = null;
        mRGBDataGL = null;
        findEarth=false;
        findVaisseau=false;
		chrono = new Chronometre();
    
   		// Shown here and dismissed in onSurfaceChanged once the preview has been restarted.
   		myProgressDialog = ProgressDialog.show(context, "" ,
                "Loading...", true);
        
		// Ouverture de la camera
        mCamera = Camera.open();
        opencv = new OpenCV();
        modeLock = new Object();

        Camera.Parameters parameters = mCamera.getParameters();
        // Default preview size, kept as the last fallback for findResolutionCam.
        savW=parameters.getPreviewSize().width;
        savH=parameters.getPreviewSize().height;
        Log.e("AltenAR PreviewSize",savW+" "+savH);
        
        // Build.VERSION.SDK is the API level as a string; on level 4 the table is skipped and
        // 320x240 is set directly with no rejection handling.
        if(!Build.VERSION.SDK.equalsIgnoreCase("4")){
			// Test de la resolution de camera
			while(!findResolutionCam(parameters)){
				boucle++;
			}
        }else{
        	mImageWidth=320;
	    	mImageHeight=240;
	    	mImageWidthGL = getResolutionForOpenGL(mImageWidth);//res 64 .. 128 .. 256 .. 512 ..
	    	mImageHeightGL = getResolutionForOpenGL(mImageHeight);//res 64 .. 128 .. 256 .. 512 ..
	    	Log.e("AltenAR ResolutionCAM",mImageWidth+" "+mImageHeight);
	    	Log.e("AltenAR ResolutionForOpenGL",mImageWidthGL+" "+mImageHeightGL);
	    	parameters.setPreviewSize(mImageWidth,mImageHeight);
			parameters.setPreviewFrameRate(6);
			mCamera.setParameters(parameters);
        }
        
        
        try {
        	//Affectation d'un  PreviewCallback a la camera
			mCamera.setPreviewDisplay(null);
			mCamera.setPreviewCallback(new Camera.PreviewCallback() {
				 public void onPreviewFrame(byte[] data, Camera camera) {
					 synchronized (modeLock) { 
			    		   // On the first frame, the RGB buffer gets the camera size, the GL
			    		   // buffer the padded power-of-two size and the YUV buffer the frame's
			    		   // byte length. Later frames reuse these buffers, so the frame length
			    		   // must not grow.
			    		   if(mYUVData==null){ 
				        	  	mRGBData = new int[mImageWidth*mImageHeight];
			    		   		mRGBDataGL = new int[mImageWidthGL*mImageHeightGL];
				        	  	mYUVData = new byte[data.length];
				        	  } 
						   System.arraycopy(data, 0, mYUVData, 0, data.length);
					 }
				 }
			});
		} catch (IOException e) {
			AltenAR.alten.Erreur(context);
			mCamera.release();
        	mCamera = null;
		}

		//Demarrage de la camera 
		mCamera.startPreview();
		//creation du back ground
		float x=(int)((((float)mImageWidth/mImageWidthGL)*1000))/1000f;
		// Fraction of the padded texture actually covered by the image, truncated to three
		// decimals and used as texture coordinates by BackGround. Example 320x240 in 512x256: x =
		// 0.625, y = 240/256 = 0.9375, truncated to 0.937.
		float y=(int)((((float)mImageHeight/mImageHeightGL)*1000))/1000f;
		background = new BackGround(context,x,y);
	}
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Activer les textures
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Couleur de fond
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);   

		  gl.glShadeModel(GL10.GL_SMOOTH); 
		    // Activer le ZBUFFER    (Depth buffer). 
		    gl.glClearDepthf(1.0f); 
		    // Activer les tests de profondeur
		    gl.glEnable(GL10.GL_DEPTH_TEST); 
		    // Type de tests de profondeur
		    gl.glDepthFunc(GL10.GL_LEQUAL); 
		    // Corriger la correspondance des textures
		    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST); 
		    // Activer les lumieres et les Materials OpenGL
		    Light(gl);
		// Logo
		logo=new logo(context,gl);
		logo.loadGLTexture(gl,R.drawable.logo);
		// Planete 
		earth = new Earth(context,gl);
		// Copy is called only when TestRead returns false; Normalize then receives the OpenCV
		// instance before the texture is loaded.
		if(!earth.TestRead(context)){earth.Copy();}
		earth.Normalize(opencv,gl);
		earth.loadGLTexture(gl, R.drawable.sphere2,0);
		// vaisseau
		vaisseau = new Vaisseau(context,gl);
		if(!vaisseau.TestRead(context)){vaisseau.Copy();}
		vaisseau.Normalize(opencv,gl);
		vaisseau.loadGLTexture(gl, R.drawable.ut_orange);

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		this.w = w;
		this.h = h;
		// 	Definir une viewport
		gl.glViewport(0, 0, w, h);
		// Souscription de la matrice de projection
		gl.glMatrixMode(GL10.GL_PROJECTION);

		// Reinitialiser la matrice courante
		gl.glLoadIdentity();

		// Calculer l'aspect ratio de la fenetre 
		float ratio = (float) w / h;

		// Definir la perspective
		GLU.gluPerspective(gl, 45.0f, ratio, 0.1f, 100f);

		// 	Switch matrix level 
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		
		gl.glLoadIdentity();
		
		// The preview size chosen in the constructor is applied again and the preview restarted
		// each time the surface changes, after which the loading dialog is closed.
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPreviewSize(mImageWidth,mImageHeight);
		parameters.setPreviewFrameRate(6);

		mCamera.setParameters(parameters);
		mCamera.startPreview();
		myProgressDialog.dismiss();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Timing covers the whole frame; arreter and lire at the end turn it into frames per
		// second.
		chrono.declencher();

		//Traitement de l'image
		synchronized(modeLock){
			// Nothing to draw until the camera has delivered its first frame.
			if(mYUVData==null) return;
			// Only the conversion runs under the lock, so the camera thread waits no longer than
			// needed and later steps work on mRGBData.
			opencv.yuv420sp2rgb(mYUVData, mRGBData, mImageWidth,mImageHeight);
		}
		Log.e("ALTEN", "SetSource");
		// Recuperation des images dans OpenCV 
		if(opencv.setSourceImage(mRGBData,mImageWidth,mImageHeight)){
			// A true result from setSourceImage clears both found flags; otherwise they keep their
			// values from the previous frame unless findContours2 sets one.
			findEarth=false;
			findVaisseau=false;
		}
		//OpenCV traitement de limage 
	    if(AltenAR.EarthChoix){
				// Earth takes precedence when both choices are set.
				if(opencv.findContours2(100,100,pattEarth)){
					findEarth=true;
				}
	    }else if(AltenAR.VaisseauChoix){
			if(opencv.findContours2(100,100,pattVaisseau)){
				findVaisseau=true;
			}
    	}
	    
		// Copies each camera row into the wider GL buffer, whose row stride is mImageWidthGL; the
		// right and bottom padding is never written. Example 320x240 into 512x256: row y starts at
		// index y*320 in the source and y*512 in the target.
		int glCounter=0;
		int rgbCounter=0;
		for (int y=0; y<mImageHeight; y++) {
			System.arraycopy (mRGBData, rgbCounter, mRGBDataGL, glCounter, mImageWidth);
			rgbCounter=rgbCounter+mImageWidth;
			glCounter=glCounter+mImageWidthGL;
		}
		//recuperation des donne pour le back ground
        background.loadGLTexture(gl,mRGBDataGL,mImageWidthGL,mImageHeightGL);
        
        Log.e("ALTEN", "OpenGL");
        
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();
        
        // The whole scene is turned 90 degrees about Z and pushed 19 units away; the background
        // undoes the rotation so the camera image is drawn without it, while the logo and models
        // keep it.
        gl.glRotatef(90, 0f, 0, 1f);
        
        gl.glTranslatef(0, 0, -19);
        
        gl.glEnable(GL10.GL_TEXTURE_2D);

	    // Lighting is off for the background and logo so they show their texture under the white
	    // colour set below, and it is switched on again for the models.
	    LightOff(gl); // eteint les lumieres 

	    //dessin du back ground
	    gl.glPushMatrix();
	    gl.glColor4f(1f, 1f, 1f, 1f);
	    gl.glRotatef(-90, 0f, 0, 1f); 
	    background.draw(gl);
	    gl.glPopMatrix();
	    //dessin du logo
	    gl.glPushMatrix(); 
	    gl.glRotatef(180, 0f, 0, 1f); 
	    gl.glTranslatef(13.95f, 14.5f, 1); 
	    logo.draw(gl); 
	    gl.glPopMatrix();

	    LightOn(gl);// allume les lumieres 
	    //dessin des object si reperes
		if(findEarth){
			//dessin de la terre
			gl.glPushMatrix();
	
			// Maps the marker centre to scene units: CoordY across the image height runs from 6
			// down to -8, and CoordX across the width from 10 down to -13. Example: CoordY at half
			// the height gives 50, then 7, then 1, so the translation is -1.
			gl.glTranslatef(-(((((opencv.CoordY()*100)/mImageHeight)*14)/100)-6),-(((((opencv.CoordX()*100)/mImageWidth)*23)/100)-10), 2);
			
			// 90 haut 20 bas
			gl.glRotatef(90, 1, 0, 0); 
			gl.glRotatef(-90, 0, 1, 0); 
			//y
			gl.glRotatef(-((opencv.Pts(12)*1.8f))+90, 1f, 0f, 0);
			//x
			gl.glRotatef(((opencv.Pts(13)-90)*2), 0, 1f, 0f);
			//rotation
			gl.glRotatef(-opencv.Angle(), 0, 0, 1f);
	
			//scale
			gl.glScalef((opencv.CoordScale()*100/mImageWidth),(opencv.CoordScale()*100/mImageWidth) ,(opencv.CoordScale()*100/mImageWidth));
	
			// The scale above is CoordScale as a percentage of the image width, equal on all three
			// axes.
			earth.draw(gl,0);
			
			gl.glPopMatrix(); 
		}
		//dessin du vaisseau
		else if(findVaisseau){
			gl.glPushMatrix(); 
		
			// Same mapping as for the Earth with other ranges: CoordY gives 6 down to -6, CoordX
			// gives 9.4 down to -10.6, and the model sits at z 7.
			gl.glTranslatef( -(((((opencv.CoordY()*100)/mImageHeight)*12)/100)-6), -(((((opencv.CoordX()*100)/mImageWidth)*20)/100)-9.4f),7);
			
			// 90 haut 20 bas
			gl.glRotatef(90, 1, 0, 0); 
			//z
			gl.glRotatef(-(opencv.Pts(12)*1.7f), 0, 0, 1f); 
			//x
			gl.glRotatef(-((opencv.Pts(13)-90)*1.65f), 1f, 0, 0);
			//y
			gl.glRotatef(opencv.Angle()-10, 0, 1f, 0);
	
			// Unlike the Earth, this scale does not depend on image width: it is CoordScale times
			// 0.006.
			gl.glScalef((opencv.CoordScale()*0.006f),(opencv.CoordScale()*0.006f) ,(opencv.CoordScale()*0.006f));
			vaisseau.draw(gl);
			
			gl.glPopMatrix(); 
		}
		//calcul des fps
		chrono.arreter();
		// Seconds per frame are inverted, so 0.25 s gives 4. A reading of 0 gives infinity, which
		// the int cast turns into Integer.MAX_VALUE.
		fps=(int)(1/chrono.lire());
		Log.e("android", "FPS :"+fps); 
		chrono.reset();
	}
	
	/**
	 * The preview callback is removed before stopping, so no frame is copied after release;
	 * mCamera is null afterwards.
	 */
	public static void surfaceDestroyed(){
			//Stop camera
			 mCamera.setPreviewCallback(null);
	         mCamera.stopPreview();
			 mCamera.release();
			 mCamera = null;
	}
	
	// Eteint les lumieres 
	private void LightOff(GL10 gl) {  
	    gl.glDisable(GL10.GL_LIGHT0); 
	    gl.glDisable(GL10.GL_LIGHT1); 
	    gl.glDisable(GL10.GL_LIGHTING);  
	}
	// Allume les lumieres 
	private void LightOn(GL10 gl) {
	    gl.glEnable(GL10.GL_LIGHT0);
	    gl.glEnable(GL10.GL_LIGHT1);
	    gl.glEnable(GL10.GL_LIGHTING);  
	}
	
	// Configuration des buffers
	public static FloatBuffer setBuffer(float[] color){
		// Direct buffer in native byte order, as the GL vector calls need, rewound to position 0
		// so reading starts at the first value.
		ByteBuffer vbb = ByteBuffer.allocateDirect(color.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		FloatBuffer colorBuffer = vbb.asFloatBuffer();
		colorBuffer.put(color);
		colorBuffer.position(0);
		return colorBuffer;
	}
	
	//Configuration de la lumiere
	private float dark_red[] = {0.1f,0.0f,0.0f,1.0f};
	private float dark_gray[] = {0.1f,0.1f,0.1f,1.0f};
	private float white[] = {1.0f,1.0f,1.0f,1.0f};
	private float  red_transp[] = {0.2f,0.0f,0.0f,0.0f};
	private float blueish[] = {0.7f,0.7f,0.7f,1.0f};
	private float black[] = { 0.0f,0.0f,0.0f,1.0f };
	// Direction de la lumiere 
	private float dir_light[] = {1.0f,1.0f,1.0f,0.0f};
	// Parametres de la lumiere 
	private float spot_light[] = {0.0f,5.5f,0.0f,2.5f};
	private float spot_dir[] = {-1.0f,-1.0f,1.0f};
	// Initialization de la lumiere par line et spot
	public void Light(GL10 gl){
		//Eteind toutes les lumieres si deja allumer 
		for(int i=0; i<8;i++){
			// GL_LIGHT0 to GL_LIGHT7 are consecutive constants, so this switches off all eight
			// before configuring.
			gl.glDisable(GL10.GL_LIGHT0+i);
		}
		
		// Light positions are transformed by the modelview matrix in force when they are set, so
		// loading identity first fixes them in eye coordinates.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// reglage de la 1er lumiere 
		gl.glLightModelfv(GL10.GL_LIGHT_MODEL_AMBIENT, setBuffer(dark_red));
		gl.glLightModelf(GL10.GL_LIGHT_MODEL_TWO_SIDE,GL10.GL_FALSE);
	    
		// w = 0 makes LIGHT0 directional, shining along (1,1,1); a cutoff of 180 means it has no
		// spot cone.
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, setBuffer(dir_light));
		gl.glLightfv(GL10.GL_LIGHT0,GL10.GL_AMBIENT, setBuffer(dark_gray));
		gl.glLightfv(GL10.GL_LIGHT0,GL10.GL_DIFFUSE, setBuffer(white));
		gl.glLightfv(GL10.GL_LIGHT0,GL10.GL_SPECULAR, setBuffer(red_transp));
		
		gl.glLightf(GL10.GL_LIGHT0,GL10.GL_CONSTANT_ATTENUATION, 1.0f);
		gl.glLightf(GL10.GL_LIGHT0,GL10.GL_LINEAR_ATTENUATION, 0.0f);
		gl.glLightf(GL10.GL_LIGHT0,GL10.GL_QUADRATIC_ATTENUATION, 0.0f);
		gl.glLightf(GL10.GL_LIGHT0,GL10.GL_SPOT_CUTOFF, 180);
		// Reglage de la 2er lumiere  
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, setBuffer(spot_light));
		gl.glLightfv(GL10.GL_LIGHT1,GL10.GL_AMBIENT, setBuffer(white));
		gl.glLightfv(GL10.GL_LIGHT1,GL10.GL_DIFFUSE, setBuffer(white));
		gl.glLightfv(GL10.GL_LIGHT1,GL10.GL_SPECULAR, setBuffer(white));
		
		gl.glLightf(GL10.GL_LIGHT1,GL10.GL_CONSTANT_ATTENUATION, 0.0f);
		gl.glLightf(GL10.GL_LIGHT1,GL10.GL_LINEAR_ATTENUATION,  1.0f);
		gl.glLightf(GL10.GL_LIGHT1,GL10.GL_QUADRATIC_ATTENUATION, 0.0f);
		gl.glLightf(GL10.GL_LIGHT1,GL10.GL_SPOT_CUTOFF, 40.0f);
		gl.glLightf(GL10.GL_LIGHT1,GL10.GL_SPOT_EXPONENT, 10.0f);
		gl.glLightfv(GL10.GL_LIGHT1,GL10.GL_SPOT_DIRECTION,setBuffer(spot_dir));

		// Reglage des materiaux
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, setBuffer(blueish));
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, setBuffer(blueish));
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, setBuffer(red_transp));
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, setBuffer(black));
		gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 128f);
	    
	    // Normals are used as supplied, so the glScalef calls in onDrawFrame also scale them
	    // before lighting.
	    gl.glDisable(GL10.GL_NORMALIZE);
	    
	    // Allume les lumieres 
	    gl.glEnable(GL10.GL_LIGHT0);
	    gl.glEnable(GL10.GL_LIGHT1);
	    gl.glEnable(GL10.GL_LIGHT2);
	    gl.glEnable(GL10.GL_LIGHTING);
	}
}
