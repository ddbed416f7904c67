/*
 * Holds a toilet the app displays: id, name, address, category, description, an overall vote,
 * three partial vote averages, an optional map position and image URIs. It is passed between
 * components as a Parcelable. Votes are kept as strings, and getVoteX10 rescales the overall vote
 * for display. The partial averages stay "0" until setPartialVotes runs. position is null unless
 * the coordinate constructor was used, and a null position crosses the parcel as a pair of
 * negative infinities.
 */
package it.elveria.wepee.data;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class Toilet implements Parcelable {
	/**
	 * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Toilet> CREATOR = new Parcelable.Creator<Toilet>() {
		public Toilet createFromParcel(Parcel in) {
			return new Toilet(in);
		}

		public Toilet[] newArray(int size) {
			return new Toilet[size];
		}
	};
	protected int id;
	private String name;
	private String address;
	private String vote;
	private String category;
	private String description;
	private String accessibility_average;
	private String equipment_average;
	private String appearance_average;
	/**
	 * Only the Parcel constructor assigns this list, so it stays null unless a caller sets it.
	 */
	public ArrayList<String> imagesUri;

	private LatLng position;

	public String getAccessibilityAverage() {
		return accessibility_average;
	}

	public String getAppearanceAverage() {
		return appearance_average;
	}

	public String getEquipmentAverage() {
		return equipment_average;
	}

	public void setPartialVotes(String accessibility, String appearance,
			String equipment) {
		this.accessibility_average = accessibility;
		this.appearance_average = appearance;
		this.equipment_average = equipment;

	}

	/**
	 * Blank toilet: empty strings, no position, partial averages "0".
	 */
	public Toilet(int id) {
		this.id = id;
		this.name = "";
		this.address = "";
		this.category = "";
		this.vote = "";
		this.description = "";
		this.position = null;

		accessibility_average = "0";
		appearance_average = "0";
		equipment_average = "0";

	}

	public Toilet(int id, String name, String address, String category,
			String vote, String description) {
		super();
		this.id = id;
		this.name = name;
		this.address = address;
		this.category = category;
		this.vote = vote;
		this.description = description;
		this.position = null;

		accessibility_average = "0";
		appearance_average = "0";
		equipment_average = "0";
	}

	public Toilet(int id, String name, String address, String category,
			String vote, String description, double latitude, double longitude) {
		super();
		this.id = id;
		this.name = name;
		this.address = address;
		this.category = category;
		this.vote = vote;
		this.description = description;
		this.position = new LatLng(latitude, longitude);

		accessibility_average = "0";
		appearance_average = "0";
		equipment_average = "0";
	}

	public Toilet(Parcel parcel) {
		id = parcel.readInt();
		name = parcel.readString();
		address = parcel.readString();
		category = parcel.readString();
		vote = parcel.readString();
		description = parcel.readString();

		accessibility_average = parcel.readString();
		appearance_average = parcel.readString();
		equipment_average = parcel.readString();

		double lat = parcel.readDouble();
		double lng = parcel.readDouble();

		// Negative infinity is never a real coordinate, so it marks a toilet written without a
		// position.
		if (lat == Double.NEGATIVE_INFINITY || lng == Double.NEGATIVE_INFINITY) {
			this.position = null;
		} else {
			this.position = new LatLng(lat, lng);
		}
		// Reads back the list written by writeList; a null imagesUri is written and read back as
		// null.
		imagesUri = parcel.readArrayList(null);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getVote() {
		return vote;
	}

	/**
	 * Example: a vote of "4.25" gives 42.5 and the text "42.50". The locale-dependent format may
	 * use a comma as the decimal separator. A null or unparsable vote falls back to "0.0".
	 */
	public String getVoteX10() {
		String res;
		try {
			double dv = Double.parseDouble(vote) * 10.0;
			res = String.format("%.2f", dv);
		} catch (Exception e) {
			e.printStackTrace();
			res = "0.0";
		}
		return res;
	}

	public void setVote(String vote) {
		this.vote = vote;
	}

	public int getId() {
		return id;
	}

	public LatLng getPosition() {
		return this.position;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The write order must match the read order in Toilet(Parcel): id, the five strings, the
		// three averages, latitude, longitude, then the URI list.
		parcel.writeInt(id);
		parcel.writeString(name);
		parcel.writeString(address);
		parcel.writeString(category);
		parcel.writeString(vote);
		parcel.writeString(description);

		parcel.writeString(accessibility_average);
		parcel.writeString(appearance_average);
		parcel.writeString(equipment_average);

		// A missing position is written as two negative infinities, which the Parcel constructor
		// turns back into null.
		if (position != null) {
			parcel.writeDouble(position.latitude);
			parcel.writeDouble(position.longitude);
		} else {
			parcel.writeDouble(Double.NEGATIVE_INFINITY);
			parcel.writeDouble(Double.NEGATIVE_INFINITY);
		}
		parcel.writeList(imagesUri);
	}

}
