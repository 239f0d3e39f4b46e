/*
 * Declares native methods backed by a library that is loaded once, when the class is initialised.
 * Earth and Vaisseau call LoadObj on one instance, then the List lookups, then flush.
 */
package com.Vallenex.AltenAR;

public class OpenCV{
	static{
		// If the library cannot be found, class initialisation fails with UnsatisfiedLinkError and
		// none of these methods can be called.
		System.loadLibrary("opencv");
	}
	
	
	
	public native byte[] getSourceImage();
    public native boolean setSourceImage(int[] pixels, int width, int height);
    public native boolean LoadObj(String filename);
    public native float ListVertice(int x);
    public native short ListFaceVertice(int x);
    public native float ListNorm(int x);
    public native short ListFaceNorm(int x);
    public native float ListText(int x);
    public native short ListFaceText(int x);
    public native int CoordX();
    public native int CoordY();
    public native int Angle();
    public native int Pts(int i);
    public native int CoordScale();
    public native void yuv420sp2rgb(byte[] yuv_buffer,int[] rgb_buffer,int width,int height);
    public native boolean findContours2(int c_WidthH, int c_WidthL, int[] c_Color);
    public native float HGL(int y); 
    public native void flush();

}
