/*
 * Shows toilets by name in the given typeface, one row per Toilet, and tags each row with its
 * Toilet so a click handler can recover the object. toilets is the same list given to
 * ArrayAdapter, so list positions and adapter positions line up.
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
import it.elveria.wepee.data.Toilet;

import java.util.ArrayList;

public class ToiletsAdapter extends ArrayAdapter<Toilet>{

	protected static final String TAG = "WePee-ToiletListAdapter";
		protected int resId;
		
		protected Context context;
		
		protected Typeface font;
		
		protected LayoutInflater li;
		
		private ArrayList<Toilet> toilets;
		
	/**
	 * resource is passed to ArrayAdapter and stored in resId, but getView inflates
	 * toilet_list_element directly.
	 */
	public ToiletsAdapter(Context context, int resource, Typeface font, LayoutInflater li,ArrayList<Toilet> toilets) {
		super(context, resource, toilets);
		this.context=context;
		this.resId=resource;
		this.font=font;
		this.li = li;
		this.toilets=toilets;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		View rowView = view;
		// A recycled row keeps its layout, and only its text and tag are replaced.
		if (rowView == null) {
			rowView = li.inflate(R.layout.toilet_list_element, null, true);
		}
		
		TextView tv=(TextView) rowView.findViewById(R.id.toilet_list_element_tv);
		tv.setTypeface(font,Typeface.NORMAL);
		Log.v(TAG,"adding row: "+toilets.get(position).getName());
		tv.setText(toilets.get(position).getName());
		
		rowView.setTag(toilets.get(position));
		
		return rowView;
	}
	

}
