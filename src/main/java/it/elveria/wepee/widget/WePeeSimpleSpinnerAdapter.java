/*
 * Array adapter of char sequences for spinners: both constructors set the platform's simple
 * spinner dropdown row layout, and both overridden views just log before delegating unchanged.
 */
package it.elveria.wepee.widget;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class WePeeSimpleSpinnerAdapter extends ArrayAdapter<CharSequence> {
	protected static final String TAG = "WePee-SimpleAdapterWP";

	public WePeeSimpleSpinnerAdapter(Context context, int resource,
			CharSequence[] objects) {
		super(context, resource, objects);
		Log.v(TAG,"constructor 1");
		
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
	}
	
	public WePeeSimpleSpinnerAdapter(Context context, int resource,
			int array) {
		// The base constructor reads this third int as the id of the TextView inside the row
		// layout, so this adapter starts with an empty list.
		super(context, resource, array);
		Log.v(TAG,"constructor 2");
		
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.v(TAG, "v");
		return super.getView(position, convertView, parent);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		Log.v(TAG, "dd");
		return super.getDropDownView(position, convertView, parent);
	}
	
}
