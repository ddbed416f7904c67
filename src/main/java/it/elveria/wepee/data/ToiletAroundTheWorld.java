/*
 * Holds one toilet-around-the-world entry: a string id, title, text, country, and image bitmaps
 * with their URIs. The constructor leaves both image lists null.
 */
package it.elveria.wepee.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ToiletAroundTheWorld {
	public String id;
	public String title;
	public String text;
	public String country;
	public ArrayList<Bitmap> images;
	public ArrayList<String> imagesUri;

	public ToiletAroundTheWorld(String id, String title, String text,
			String country) {
		super();
		this.id = id;
		this.title = title;
		this.text = text;
		this.country = country;
	}
}
