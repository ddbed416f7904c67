/*
 * Renders each review row with the author, the vote followed by " %", and three dispenser icons
 * for the accessibility, appearance and equipment averages. parseDispenser resolves each icon by
 * name at runtime from a colour base name and the average string. If the lookup fails, the row
 * falls back to that colour's level-0 drawable. Each row is tagged with its ToiletReview.
 */
package it.elveria.wepee.listsUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.elveria.wepee.R;
import it.elveria.wepee.data.ToiletReview;

import java.util.ArrayList;

public class ReviewAdapter extends
ArrayAdapter<ToiletReview>{
	
	private LayoutInflater li;
	private Typeface font;
	
	private final Context mContext;
	
	protected static final String TAG="WePeeReviewAdapter";
	
	/**
	 * This is the same list handed to ArrayAdapter, so an index into reviews matches the adapter
	 * position.
	 */
	protected ArrayList<ToiletReview> reviews;
	

	
public ReviewAdapter(Context context, int resource,
		ArrayList<ToiletReview>objects, LayoutInflater li, Typeface font) {
	super(context,resource, objects);

	this.reviews=objects;
	
	this.li = li;
	this.font=font;
	
	this.mContext=context;
	

}

@Override
public View getView(int position, View view, ViewGroup parent) {

	View rowView = view;
	if (rowView == null) {
		rowView = li.inflate(R.layout.review_list_element, null, true);
	}
	
	TextView tv=(TextView) rowView.findViewById(R.id.review_list_element_authorTv);
	tv.setTypeface(font,Typeface.NORMAL);
	Log.v(TAG,"adding row: "+reviews.get(position).getAuthor());
	tv.setText(reviews.get(position).getAuthor());
	
	TextView tv1=(TextView) rowView.findViewById(R.id.review_list_element_voteTv);
	tv1.setTypeface(font,Typeface.NORMAL);
	// For example, a vote of 80 is shown as "80 %".
	tv1.setText(""+reviews.get(position).getVote()+" %");
	
	ImageView accessibility=(ImageView) rowView.findViewById(R.id.review_dispenser_accessibility);
	ImageView appearance=(ImageView) rowView.findViewById(R.id.review_dispenser_appearance);
	ImageView equipment=(ImageView) rowView.findViewById(R.id.review_dispenser_equipment);
	
	// Each icon has its own try block, so a bad value for one average does not affect the other
	// two icons. For example, an accessibility average of "4.5" looks up "dispenser_green_4.5",
	// finds nothing, and shows dispenser_green_0.
	try{
		accessibility.setImageResource(this.parseDispenser("dispenser_green", reviews.get(position).getAccessibilityAverage()));
	} catch(Exception e){
		Log.e(TAG, "Error parsing accessibility average ");
		e.printStackTrace();
		accessibility.setImageResource(R.drawable.dispenser_green_0);
	}
	try{
	appearance.setImageResource(this.parseDispenser("dispenser_yellow", reviews.get(position).getAppearanceAverage()));
	} catch(Exception e){
		Log.e(TAG, "Error parsing appearance average ");
		e.printStackTrace();
		appearance.setImageResource(R.drawable.dispenser_yellow_0);
	}
	try{
	equipment.setImageResource(this.parseDispenser("dispenser_violet", reviews.get(position).getEquipmentAverage()));
	} catch(Exception e){
		Log.e(TAG, "Error parsing equipment average ");
		e.printStackTrace();
		equipment.setImageResource(R.drawable.dispenser_violet_0);
	}
	
	// Tagging the row with the whole review lets a click handler get the object without indexing
	// the list.
	rowView.setTag(reviews.get(position));
	
	return rowView;
}

/**
 * Builds a drawable name from base name and vote, for example "dispenser_green" and "3" give
 * "dispenser_green_3". A name with no drawable throws, so the caller shows the level-0 image.
 */
private int parseDispenser(String base_name, String vote){
	Resources res = this.mContext.getResources();
	String pkg = this.mContext.getPackageName();
	// getIdentifier returns 0 when no drawable with that name exists in the app package, and that
	// 0 is what triggers the throw below.
	int resId = res.getIdentifier(base_name+"_"+vote, "drawable", pkg);
	if (resId == 0)
		throw new Resources.NotFoundException(base_name+"_"+vote);
	return resId;
}




}
