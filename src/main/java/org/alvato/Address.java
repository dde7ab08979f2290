package org.alvato;

/**
 * An address row of a partner's addresses, ordered by zip code.
 */
public class Address implements Comparable<Address> {

	private int idAddress;
	private String zipCode;
	private String ville;
	private String address;
	private String phone;

	public Address(int idAddress, String zipCode, String ville, String address, String phone) {
		this.idAddress = idAddress;
		this.zipCode = zipCode;
		this.ville = ville;
		this.address = address;
		this.phone = phone;
	}

	public int getIdAddress() {
		return idAddress;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getVille() {
		return ville;
	}

	public void setVille(String ville) {
		this.ville = ville;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int compareTo(Address other) {
		return zipCode.compareTo(other.zipCode);
	}
}
