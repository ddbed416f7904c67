package it.elveria.wepee.activities;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;

import it.elveria.wepee.R;
import it.elveria.wepee.listsUtils.TipologyAdapter;
import it.elveria.wepee.utils.Constants;

public class WePeeSearch extends WePeeAbstractFragment implements OnClickListener,
		OnChildClickListener,OnGroupClickListener {


	protected static final String TAG="WePee-Search";
	//a maintained reference to the parent activity
	protected searchListener mListener;
	//the interface that has to be implemented by the parent activity 
	public interface searchListener {
		public void search (int searchmode,String category,String name,String additional);
		public void openMaps (String reason);
	}
	
	public String getLogTag() {
		return TAG;
	}
	
	//The expandable list adapter
	protected TipologyAdapter tipologyAdapter;
	
	//the main layout variables
	protected EditText name;
	protected Button category_chooser;

	//the dialog that pops when needed
	protected Dialog dialog;
	
	//the variable indicating the selected category
	protected String myCategory;
	//the current searching mode
	protected int searchmode;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// check that the containing activity implement our callback
		try {
			mListener = (searchListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement WePeeSearch.searchListener");
		}
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logv("on create view");
		try {
			// Missing arguments throw here and are caught, so the mode falls back to SEARCH_MODE.
			// Only fragment arguments are read, not the saved bundle.
			searchmode= this.getArguments().getInt(Constants.LIST_SEARCHMODE_EXTRA);
		} catch (Exception e) {
			Log.e(TAG,"Cannot get searchmode!");
			searchmode=Constants.SearchMode.SEARCH_MODE;
		}
		View my_layout = inflater.inflate(R.layout.search, container,false);
		TextView tv=(TextView) my_layout.findViewById(R.id.search_title);
		tv.setTypeface(WePeeFont, Typeface.BOLD);
		tv=(TextView) my_layout.findViewById(R.id.search_name_tv);
		tv.setTypeface(WePeeFont, Typeface.BOLD);
		name=(EditText) my_layout.findViewById(R.id.search_name_et);
		name.setTypeface(WePeeFont, Typeface.BOLD);
		tv=(TextView) my_layout.findViewById(R.id.search_category_tv);
		tv.setTypeface(WePeeFont, Typeface.BOLD);
		Button b=(Button) my_layout.findViewById(R.id.search_go);
		b.setTypeface(WePeeFont, Typeface.BOLD);
		b.setOnClickListener(this);
		b=(Button) my_layout.findViewById(R.id.search_map);
		b.setTypeface(WePeeFont, Typeface.BOLD);
		b.setOnClickListener(this);
		category_chooser=(Button) my_layout.findViewById(R.id.search_category_spinner);
		category_chooser.setTypeface(WePeeFont, Typeface.BOLD);
		category_chooser.setOnClickListener(this);
		
		// The category is a field, so it outlives the view and restores the button label when the
		// view is rebuilt.
		if (myCategory!=null) {
			category_chooser.setText(myCategory);
		} else {
			category_chooser.setText(getResources().getString(R.string.all));
		}
		
		return my_layout;
	}
	
	@Override
	public void onPause() {
		//if the dialog is opened, close it
		if(dialog!=null) {
			// Dismissing on pause keeps the dialog window from outliving the activity. The
			// reference stays set, and dismissing again is harmless.
			dialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.search_go:
			// button go pressed
			logv("perform search");
			// A null category means "all". The name may be an empty string.
			mListener.search(searchmode, myCategory, name.getText().toString(), "");
			break;
		case R.id.search_category_spinner:
			// button spinner pressed
			openList();
			break;
		case R.id.search_map:
			// button for the maps pressed
			String mapMode=WePeeMap.MapModeExtras.MAP_SEARCH_TOILET;
			// Only REVIEW_MODE opens the review map. Every other mode, including the fallback
			// SEARCH_MODE, opens the toilet map.
			if (searchmode==Constants.SearchMode.REVIEW_MODE) {
				mapMode=WePeeMap.MapModeExtras.MAP_SEARCH_REVIEW;
			}
			mListener.openMaps(mapMode);
			break;
		default:
			logw("Unknown view clicked");
		break;
		}
	}
	
	//opens the dialog for selecting a category
	public void openList(){
		// Each call builds a new dialog and adapter and replaces the previous reference.
		dialog = new Dialog(getActivity());
	    
	    dialog.setContentView(R.layout.tipology_list);
	    dialog.setTitle(R.string.tipology_selection);
	    
	    // The dialog's default title view exists only because setTitle was called above.
	    TextView tv = (TextView)dialog.findViewById(android.R.id.title);
	    tv.setTypeface(WePeeFont);
	    tv.setTextSize(22f);
	    tv.setTextColor(getActivity().getResources().getColor(R.color.we_pee_yellow));

	    ExpandableListView tipologySelection = (ExpandableListView) 
	    												dialog.getWindow().findViewById(R.id.tipology_listView);
	    
	    tipologyAdapter = new TipologyAdapter(WePeeSearch.this);
	    
	    tipologySelection.setAdapter(tipologyAdapter);
	    tipologySelection.setOnChildClickListener(this);
	    tipologySelection.setOnGroupClickListener(this);

	    dialog.show();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		logv("CLICK ON ("+groupPosition+","+childPosition+") tag: " + v.getTag().toString());
		
		// Child rows must carry a non-null tag. The tag text becomes both the category sent to
		// search and the button label.
		myCategory=v.getTag().toString();
		category_chooser.setText(v.getTag().toString());
		dialog.dismiss();
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		//save current searching mode
		logv("save instance state adding not from abstract");
		// Uses the same key that onCreateView reads from the fragment arguments.
		bundle.putInt(Constants.LIST_SEARCHMODE_EXTRA,searchmode);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		
		if (v.getTag()!=null){
			String allString = getResources().getString(R.string.all);
			
			// Only the group whose tag equals the localized "all" string resets the category.
			// Other groups just expand or collapse.
			if (v.getTag().equals(allString)){
				myCategory=null;
				category_chooser.setText(allString);
				dialog.dismiss();
			}
		}
		
		// Returning false keeps the list's default expand and collapse behaviour.
		return false;
	}
}
