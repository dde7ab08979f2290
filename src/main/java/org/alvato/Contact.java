package org.alvato;

/**
 * A row of the contact lists: an address, a contact or a contact's job (idJob), with its title,
 * name and number.
 */
public class Contact {

	private int idOERP;
	private int idJob;
	private String title;
	private String nom;
	private String phoneNumber;

	public Contact(int idOERP, int idJob, String title, String nom, String phoneNumber) {
		this.idOERP = idOERP;
		this.idJob = idJob;
		this.title = title;
		this.nom = nom;
		this.phoneNumber = phoneNumber;
	}

	public Contact(int idOERP, String title, String nom, String phoneNumber) {
		this(idOERP, 0, title, nom, phoneNumber);
	}

	public int getIdOERP() {
		return idOERP;
	}

	public int getIdJob() {
		return idJob;
	}

	public String getTitle() {
		return title;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
