/*
 * Builds a two-level expandable list of toilet categories and their subcategories from the
 * fragment's string resources. The constructor reads the top-level array and pairs each category
 * title with a subcategory array by comparing it to known title strings. It also loads the Sniglet
 * font once for all rows. Group and child views look up categories by position and then
 * categories_map by title, so every group needs an entry in the map.
 */
package it.elveria.wepee.listsUtils;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.elveria.wepee.R;

import java.util.LinkedHashMap;

public class TipologyAdapter extends BaseExpandableListAdapter{
	
	/**
	 * The order of this array sets the group positions. The map is only ever read by key.
	 */
	String[] categories;
	LinkedHashMap<String, String[]> categories_map;
	
	private final LayoutInflater inflater;
	private final Typeface WePeeFont;
	private final Fragment fragment;
	
	final protected String TAG="WePee-CategoriesAdapter";
	
	/**
	 * The fragment must be attached to an activity, because the constructor calls getActivity for
	 * the inflater and for the font assets.
	 */
	public TipologyAdapter(Fragment c){
		super();
		fragment=c;
		inflater=fragment.getActivity().getLayoutInflater();
		categories =c.getResources().getStringArray(R.array.we_pee_categories);
		categories_map=new LinkedHashMap<String, String[]>();

		String[] subcats;
		for(int i=0; i<categories.length; i++){
			try{
			// Titles are matched by exact string equality with resource strings, so the entries in
			// we_pee_categories must match these titles word for word.
			if(categories[i].equals(fragment.getResources().getString(R.string.public_toilets))){
				subcats=fragment.getResources().getStringArray(R.array.we_pee_public_toilets);
			} else if(categories[i].equals(fragment.getResources().getString(R.string.public_places_toilets))){
				subcats=fragment.getResources().getStringArray(R.array.we_pee_public_places_toilets);
			} else if(categories[i].equals(fragment.getResources().getString(R.string.transports))){
				subcats=fragment.getResources().getStringArray(R.array.we_pee_transports);
			} else if(categories[i].equals(fragment.getResources().getString(R.string.public_structures))){
				subcats=fragment.getResources().getStringArray(R.array.we_pee_public_structures);
			} else if(categories[i].equals(fragment.getResources().getString(R.string.other))){
				subcats=fragment.getResources().getStringArray(R.array.we_pee_other_list);
			} else if(categories[i].equals(fragment.getResources().getString(R.string.all))){
				subcats=fragment.getResources().getStringArray(R.array.we_pee_all_list);
			} else {
				subcats=new String[]{};
				Log.w(TAG, "Unknown category --> empty subcategories!");
			}
			categories_map.put(categories[i], subcats);
			} catch (Exception e){
				Log.e(TAG, e.toString());
			}
		}
		
		// Created once here and shared by every group and child view.
		WePeeFont=Typeface.createFromAsset(fragment.getActivity().getAssets(),"fonts/Sniglet-Regular.ttf");

	}
	@Override
	public Object getChild(int groupPos, int childPos) {
		return categories_map.get(categories[groupPos])[childPos];
	}

	@Override
	public long getChildId(int groupPos, int childPos) {
		// Child ids are positions within their group. hasStableIds returning true depends on the
		// arrays staying unchanged after construction.
		return childPos;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tipology_element, null);
		}
		TextView item = (TextView) convertView.findViewById(R.id.tipology_element_tv);
		item.setTypeface(WePeeFont,Typeface.NORMAL);
		String txt=categories_map.get(categories[groupPosition])[childPosition];
		item.setText(txt);
		// The tag is the subcategory text, so a click handler can read the chosen subcategory from
		// the view.
		convertView.setTag(txt);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return categories_map.get(categories[groupPosition]).length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return categories[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return categories.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tipology_group, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.tipology_group_iv);
		// An expanded group shows carta_selected and a collapsed group shows carta. Because views
		// are recycled, the icon has to be set on both branches.
		if(isExpanded){
			iv.setImageResource(R.drawable.carta_selected);
		} else {
			iv.setImageResource(R.drawable.carta);
		}
		TextView item = (TextView) convertView.findViewById(R.id.tipology_group_tv);
		// Group titles use bold and children use normal weight of the same font.
		item.setTypeface(WePeeFont,Typeface.BOLD);
		item.setText(categories[groupPosition]);
		convertView.setTag(categories[groupPosition]);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
