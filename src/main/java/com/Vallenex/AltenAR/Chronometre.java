/*
 * Measures elapsed time in seconds between a start and a stop, using Date timestamps with
 * millisecond resolution. lire gives the span so far while running, the stopped span after
 * arreter, and 0 after reset.
 */
package com.Vallenex.AltenAR;

import java.util.Date;

// Classe Chronometre
public class Chronometre {
	// Attributs
	private boolean attente = true;
	private Date debut = null;
	private Date fin;
	
	// Chrono
	private void changeEtat(boolean enAttente){
		// Repeated start or stop calls are ignored, so the first timestamp of each run is kept.
		if (attente != enAttente) {
			if (attente) {
				debut = new Date();
			}
			else {
				fin = new Date();
			}
			attente = enAttente;
		}
	}
	// Start
	public void declencher() {
		changeEtat(false);
	}
	// Stop
	public void arreter() {
		changeEtat(true);
	}
	// Reset
	public void reset() {
		debut = null;
		attente = true;
	}
	// Lire le chrono
	public float lire(){
    	if (debut == null)
    		return 0;
    	else {
    		long borneSup;
    		if (attente)
    			borneSup = fin.getTime();
    		else
    			borneSup = new Date().getTime();
    		return (borneSup - debut.getTime()) / 1000f;
    	}
    }
}
