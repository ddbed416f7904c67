/*
 * Lists country names in a given typeface, and tags each row with the country code at the same
 * position so a click handler can read the code back from the view. countries and country_codes
 * are parallel arrays indexed by list position.
 */
package it.elveria.wepee.listsUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.elveria.wepee.R;

public class CountryAdapter extends
ArrayAdapter<String>{
	
	private LayoutInflater li;
	private Typeface font;
	
	protected static final String TAG="WePeeCountryAdapter";
	
	protected String[] countries;
	
	protected String[] country_codes;
	

	
/**
 * codes must be at least as long as objects, or getView throws for the positions past its end.
 */
public CountryAdapter(Context context,
		String []objects, LayoutInflater li, Typeface font, String[] codes) {
	super(context,R.layout.country_list_element,R.id.country_element_tv, objects);

	countries=objects;
	country_codes=codes;
	
	this.li = li;
	this.font=font;
	

}

@Override
public View getView(int position, View view, ViewGroup parent) {

	View rowView = view;
	// A recycled row is reused and only its text and tag are replaced.
	if (rowView == null) {
		rowView = li.inflate(R.layout.country_list_element, null, true);
	}
	
	TextView tv=(TextView) rowView.findViewById(R.id.country_element_tv);
	tv.setTypeface(font,Typeface.NORMAL);
	
	Log.v(TAG,"adding row: "+countries[position]);

	tv.setText(countries[position]);
	
	// The tag carries the code, not the displayed name.
	rowView.setTag(country_codes[position]);
	
	return rowView;
}




}
