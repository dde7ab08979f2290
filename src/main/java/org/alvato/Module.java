package org.alvato;

import android.graphics.drawable.Drawable;

/**
 * One entry of the modules grid: the activity it opens, its name and its icon.
 */
public class Module {

	private String packageName;
	private String mainActivityName;
	private String nom;
	private Drawable icone;

	public Module(String packageName, String mainActivityName, String nom, Drawable icone) {
		this.packageName = packageName;
		this.mainActivityName = mainActivityName;
		this.nom = nom;
		this.icone = icone;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getMainActivityName() {
		return mainActivityName;
	}

	public String getNom() {
		return nom;
	}

	public Drawable getIcone() {
		return icone;
	}
}
