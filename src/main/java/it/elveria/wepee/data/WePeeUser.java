/*
 * Holds one user's profile as strings plus an int id and an int sex, and carries it between
 * Android components as a Parcelable. Every public constructor funnels into one of two init
 * overloads. The shorter overloads fill any missing strings with "" and sex with -1, and the
 * 10-argument init leaves photoUrl, inscribedBy and lastLogin empty. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, and CREATOR uses that constructor to
 * rebuild instances on the receiving side.
 */
package it.elveria.wepee.data;

import android.os.Parcel;
import android.os.Parcelable;

public class WePeeUser implements Parcelable{
	
	
	/**
	 * Unlike the other fields these are protected, so subclasses in the package hierarchy can read
	 * and write them directly.
	 */
	protected String password;
	protected int id;
	
	/**
	 * Fields that a short constructor does not set hold "", not null. After a parcel round trip, a
	 * field that was written as null comes back as null.
	 */
	private String username, mail, nome, cognome, nation, whereWePee, date, photoUrl, inscribedBy, lastLogin;
	/**
	 * Holds -1 whenever a constructor without a sex argument is used.
	 */
	private int sex;
	
	/**
	 * For example, new WePeeUser(7, "u") gives id 7, username "u", sex -1 and every other string
	 * "".
	 */
	public WePeeUser(int id, String username) {
		this.init(id, username, "", "", "", "", -1, "", "", "");
	}
	
	public WePeeUser(int id, String username, String password) {
		this.init(id, username, password, "", "", "", -1, "", "", "");
	}

	public WePeeUser(int id, String username, String password, String mail, String cognome, String nome, int sex,
			String nation, String whereWePee, String date) {
		this.init(id, username, password, mail, cognome, nome, sex, nation, whereWePee, date);
	}
	
	public WePeeUser(int id, String username, String password, String mail) {
		this.init(id, username, password, mail, "", "", -1, "", "", "");
	}
	
	public String getMail() {
		return mail;
	}
	
	public void setMail(String mail){
		this.mail=mail;
	}
	
	public void setId(int id){
		this.id=id;
	}

	public WePeeUser(int id, String username, String password, String mail, String cognome, String nome, int sex,
			String nation, String whereWePee, String date, String photoUrl, String inscribedBy, String lastLogin) {
		this.init(id, username, password, mail, cognome, nome, sex, nation, whereWePee, date, photoUrl, inscribedBy, lastLogin);
	}
	
	
	
	
	
	/**
	 * Passes "" for photoUrl, inscribedBy and lastLogin, so only the 13-argument constructor can
	 * set those three fields.
	 */
	private void init(int id, String username, String password, String mail, String cognome, String nome, int sex,
			String nation, String whereWePee, String date) {
		this.init(id, username, password, mail, cognome, nome, sex,
				nation, whereWePee, date, "", "", "");
	}

	private void init(int id, String username, String password, String mail, String cognome, String nome, int sex,
			String nation, String whereWePee, String date, String photoUrl, String inscribedBy, String lastLogin) {
		this.id = id;
		this.username = username;
		this.password = password;
		this.mail = mail;
		this.nome = nome;
		this.cognome = cognome;
		this.sex = sex;
		this.nation = nation;
		this.whereWePee = whereWePee;
		this.date = date;
		this.photoUrl = photoUrl;
		this.inscribedBy = inscribedBy;
		this.lastLogin = lastLogin;
	}

	public String getUsername() {
		return username;
	}
	
	public int getId(){
		return this.id;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getNome() {
		return nome;
	}
	
	public String getCognome() {
		return cognome;
	}
	
	public int getSex() {
		return sex;
	}
	
	public String getNation() {
		return nation;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getWhereWePee() {
		return whereWePee;
	}
	
	public String getPhotoUrl() {
		return photoUrl;
	}
	
	/**
	 * Returns the inscribedBy field.
	 */
	public String getInscribedFrom() {
		return inscribedBy;
	}
	
	public String getLastlogin() {
		return lastLogin;
	}
	
	/**
	 * Reads in the exact order writeToParcel writes: an int, five strings, an int, then six
	 * strings. Moving a read or a write on only one side shifts every later value into the wrong
	 * field.
	 */
	public WePeeUser(Parcel parcel) {
		this.id = parcel.readInt();
		this.username = parcel.readString();
		this.password = parcel.readString();
		this.mail = parcel.readString();
		this.nome = parcel.readString();
		this.cognome = parcel.readString();
		this.sex = parcel.readInt();
		this.nation = parcel.readString();
		this.whereWePee = parcel.readString();
		this.date = parcel.readString();
		this.photoUrl = parcel.readString();
		this.inscribedBy = parcel.readString();
		this.lastLogin = parcel.readString();
	}

	/**
	 * Returning 0 declares that the parcel holds no special objects such as file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.username);
		dest.writeString(this.password);
		dest.writeString(this.mail);
		dest.writeString(this.nome);
		dest.writeString(this.cognome);
		dest.writeInt(this.sex);
		dest.writeString(this.nation);
		dest.writeString(this.whereWePee);
		dest.writeString(this.date);
		dest.writeString(this.photoUrl);
		dest.writeString(this.inscribedBy);
		dest.writeString(this.lastLogin);
	}

	/**
	 * Android looks up this static field by name to recreate users from a Parcel, and calls
	 * newArray when it needs a typed array of them.
	 */
	public static final Parcelable.Creator<WePeeUser> CREATOR = new Parcelable.Creator<WePeeUser>() {

		@Override
		public WePeeUser createFromParcel(Parcel in) {
			return new WePeeUser(in);
		}

		@Override
		public WePeeUser[] newArray(int size) {
			return new WePeeUser[size];
		}

	};
}
