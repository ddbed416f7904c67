/*
 * Lists ToiletAroundTheWorld items by title in bold italic in the given typeface, and tags each
 * row with its item. getView always inflates toilets_around_world_element, whatever resource the
 * constructor was given.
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
import it.elveria.wepee.data.ToiletAroundTheWorld;

import java.util.ArrayList;

public class ToiletInTheWorldAdapter extends ArrayAdapter<ToiletAroundTheWorld>{
	protected Typeface font;

	protected static final String TAG="WePee-ToiletsAroundWorldAdapter";
	
    /**
     * The two constructors differ only in whether a TextView id is passed on to ArrayAdapter. This
     * class's getView does not use either resource.
     */
    public ToiletInTheWorldAdapter(Context context, int resource,
    		  int textViewResourceId, ArrayList<ToiletAroundTheWorld> objects, Typeface t) {
        super(context, resource, textViewResourceId, objects);
        this.font=t;
    }
    public ToiletInTheWorldAdapter(Context context, int resource,
			ArrayList<ToiletAroundTheWorld> objects, Typeface t) {
        super(context, resource, objects);
        this.font=t;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v=convertView;
    	if(v==null){
    		LayoutInflater vi=LayoutInflater.from(getContext());
    		v=vi.inflate(R.layout.toilets_around_world_element, null);
    	}
    	String text=getItem(position).text;
    	String title=getItem(position).title;
    	Log.v(TAG, "title : "+title+",text: "+text);
    	// A row whose title is null keeps whatever title text its view already had, which for a
    	// recycled view comes from an earlier item.
    	if(title!=null){
    		TextView tt=(TextView)v.findViewById(R.id.toilets_around_world_element_tv_title);
    		tt.setTypeface(this.font,Typeface.BOLD_ITALIC);
    		if(tt!=null)
    			tt.setText(title);
    	}
    	// The tag holds the whole item, so a click handler can open it directly.
    	v.setTag(getItem(position));
    	return v;
    }
    
    
}
