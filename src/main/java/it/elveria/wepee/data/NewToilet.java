/*
 * Carries a toilet to be submitted between Android components as a Parcelable: name, category,
 * description, coordinates, a picture id and an address. One constructor takes loose address
 * strings, the other takes a ready DrupalAddress. The Parcel constructor must read fields in the
 * same sequence writeToParcel writes them, with pictureId placed before the five address strings.
 */
package it.elveria.wepee.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable toilet to submit, its address included.
 */
public class NewToilet implements Parcelable {
	protected String name;
	protected String category;
	protected String description;
	protected double lat;
	protected double lng;
	protected DrupalAddress address;
	protected String pictureId;

	public NewToilet(String name, String category, String description,
			double lat, double lng, String country, String address,
			String postal_code, String area, String locality, String photo) {
		super();
		this.name = name;
		this.category = category;
		this.description = description;
		this.lat = lat;
		this.lng = lng;
		// The constructor takes country, address, postal_code, area, locality, while DrupalAddress
		// expects country, area, locality, cap, address, so the arguments are reordered here.
		this.address = new DrupalAddress(country, area, locality, postal_code,
				address);
		pictureId = photo;
	}

	public NewToilet(String name, String category, String description,
			double lat, double lng, DrupalAddress address, String photo) {
		super();
		this.name = name;
		this.category = category;
		this.description = description;
		this.lat = lat;
		this.lng = lng;
		this.address = address;
		pictureId = photo;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	public NewToilet(Parcel parcel) {
		name = parcel.readString();
		category = parcel.readString();
		description = parcel.readString();
		lat = parcel.readDouble();
		lng = parcel.readDouble();
		pictureId = parcel.readString();
		// Java evaluates the arguments left to right, so the five reads fill country,
		// administrative_area, locality, postal_code and throughfare, matching the write order.
		address = new DrupalAddress(parcel.readString(), parcel.readString(),
				parcel.readString(), parcel.readString(), parcel.readString());
	}

	public String getPictureId() {
		return pictureId;
	}

	public String getName() {
		return name;
	}

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public DrupalAddress getAddress() {
		return address;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(name);
		parcel.writeString(category);
		parcel.writeString(description);
		parcel.writeDouble(lat);
		parcel.writeDouble(lng);

		// address must be non-null, since its fields are read directly below.
		parcel.writeString(pictureId);
		parcel.writeString(address.country);
		parcel.writeString(address.administrative_area);
		parcel.writeString(address.locality);
		parcel.writeString(address.postal_code);
		parcel.writeString(address.throughfare);
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<NewToilet> CREATOR = new Parcelable.Creator<NewToilet>() {
		public NewToilet createFromParcel(Parcel in) {
			return new NewToilet(in);
		}

		public NewToilet[] newArray(int size) {
			return new NewToilet[size];
		}
	};
}
