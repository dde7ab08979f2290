package org.alvato;

/**
 * A partner row of the partners list.
 */
public class Partner {

	private int idPartner;
	private String nom;

	public Partner(int idPartner, String nom) {
		this.idPartner = idPartner;
		this.nom = nom;
	}

	public int getIdPartner() {
		return idPartner;
	}

	public String getNom() {
		return nom;
	}
}
