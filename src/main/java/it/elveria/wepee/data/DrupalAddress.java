/*
 * Holds the five parts of an address. The constructor's area, cap and address parameters fill
 * administrative_area, postal_code and throughfare.
 */
package it.elveria.wepee.data;

public class DrupalAddress {
	public String country;
	public String administrative_area;
	public String locality;
	public String postal_code;
	public String throughfare;

	public DrupalAddress(String country, String area, String locality,
			String cap, String address) {
		this.country = country;
		this.administrative_area = area;
		this.locality = locality;
		this.postal_code = cap;
		this.throughfare = address;
	}
}
