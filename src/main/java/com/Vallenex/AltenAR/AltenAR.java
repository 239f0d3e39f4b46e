/*
 * Runs the AR screen. It builds a GL view drawn by a new DemoRenderer and lays the help layout
 * over it. The options menu becomes two static flags that pick the model, and the tests show that
 * only the chosen model is drawn. Leaving the screen pauses the view, releases the camera through
 * DemoRenderer and ends the activity.
 */
package com.Vallenex.AltenAR;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;

/**
 * Lanceur: la vue OpenGL de DemoRenderer, l'aide par dessus et le menu de choix du modele.
 */
public class AltenAR extends Activity {

	// Activite en cours, lue par DemoRenderer
	public static AltenAR alten;
	// Modele choisi dans le menu
	public static boolean EarthChoix = false;
	public static boolean VaisseauChoix = false;

	private GLSurfaceView mGLView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static handle is set first, so anything that reads it while the renderer is built on
		// the next lines already finds this activity.
		alten = this;
		mGLView = new GLSurfaceView(this);
		mGLView.setRenderer(new DemoRenderer(this));
		setContentView(mGLView);
		// Aide par dessus la vue OpenGL
		addContentView(getLayoutInflater().inflate(R.layout.main, null),
				new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each model item sets both flags, so at most one is ever true. item03 only finishes, and
		// the camera is let go later in onPause.
		switch (item.getItemId()) {
		case R.id.item01:
			EarthChoix = true;
			VaisseauChoix = false;
			return true;
		case R.id.item02:
			EarthChoix = false;
			VaisseauChoix = true;
			return true;
		case R.id.item03:
			finish();
			return true;
		}
		// Any other item goes to Activity, which returns false by default.
		return super.onOptionsItemSelected(item);
	}

	// The camera is released once, here; a new start makes a new renderer that opens it again.
	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
		DemoRenderer.surfaceDestroyed();
		// Ending the activity here means no later resume can reach this instance, whose camera has
		// just been released.
		finish();
	}

	// Erreur de la camera: OK ferme l'application
	public void Erreur(Context context) {
		// The dialog is not cancelable, so Back cannot dismiss it and only OK closes it.
		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}
}
