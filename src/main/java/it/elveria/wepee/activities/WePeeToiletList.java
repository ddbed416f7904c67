/*
 * Shows a paged list of toilets that a ToiletsLoader fetches, using filters taken from the
 * fragment arguments. onCreateView builds the list and starts the first load. Each tap on the more
 * button fetches the next page. Each finished load comes back through callbackCall, which appends
 * rows and closes the progress dialog. The host activity must implement ToiletsListInterface,
 * which supplies the token, session and location for every load and receives the chosen toilet.
 * Only the page counter and the live loader reference are shared state between the load methods,
 * onPause and the callback.
 */
package it.elveria.wepee.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import it.elveria.wepee.R;
import it.elveria.wepee.data.Toilet;
import it.elveria.wepee.listsUtils.ToiletsAdapter;
import it.elveria.wepee.threading.ToiletsLoader;
import it.elveria.wepee.utils.Constants;

import java.util.ArrayList;

public class WePeeToiletList extends WePeeAbstractFragment implements ToiletsLoader.Callback, AdapterView.OnItemClickListener, View.OnClickListener {
	
	protected static final String TAG = "WePee-ToiletsList";
	@Override public String getLogTag() { return TAG; }
	
	protected Button                more;
	protected ListView              toilet_list;
	protected ToiletsAdapter        toiletsAdapter;
	private ProgressDialog          pd;
	protected ToiletsLoader         toiletsLoader;
	protected String                category;
	protected int                   page;
	protected String                title , address;
	protected int 					searchmode;

	
	// Parent activity interface
	public interface ToiletsListInterface {
		/**
		 * Every load reads these three values fresh from the host activity, so a new token,
		 * session or location is used from the next page onward.
		 */
		public String   getToken();
		public String   getSession();
		public Location getLastLocation();
		public void     detail ( int searchmode, Toilet t , boolean more);
		   
	}
	private ToiletsListInterface mListener;
	

	/**
	 * Fails at attach time if the host does not implement the interface, so mListener is set
	 * before onCreateView starts the first load.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ToiletsListInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement WePeeToiletList.ToiletsListInterface");
		}
	}
	
	
	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
	    logv("on create view");
		// Each argument is read in its own try, so one failure (including a missing arguments
		// bundle) does not lose the others; the fallbacks are SEARCH_MODE and null filters.
		try {
	        searchmode = getArguments().getInt(Constants.LIST_SEARCHMODE_EXTRA);
	    } catch (Exception e) {
	        loge("Cannot get searchmode!");
	        searchmode = Constants.SearchMode.SEARCH_MODE;
	    }
	    
		try {
			category = getArguments().getString(Constants.LIST_CATEGORY_EXTRA);
		} catch (Exception e) {
			loge("Cannot get category!");
			category = null;
		}
		
		try {
			title = getArguments().getString(Constants.LIST_TITLE_EXTRA);
		} catch (Exception e) {
			loge("Cannot get title!");
			title = null;
		}
		
		try {
			address = getArguments().getString(Constants.LIST_ADDRESS_EXTRA);
		} catch (Exception e) {
			loge("Cannot get address!");
			address = null;
		}
			
		
		
		View my_layout = inflater.inflate(R.layout.toilet_list, container, false);
		
		more = (Button) my_layout.findViewById(R.id.toilet_list_more);
		more.setTypeface(WePeeFont,Typeface.NORMAL);
		more.setOnClickListener(this);
		
		toilet_list = (ListView) my_layout.findViewById(R.id.toilet_list);
		
		//instantiate the list adapter with an empty array
		toiletsAdapter = new ToiletsAdapter(getActivity(), R.id.toilet_list_element_tv, WePeeFont,  getActivity().getLayoutInflater(),new ArrayList<Toilet>());
		// The adapter starts empty, and every loader callback only appends to it.
		toilet_list.setAdapter(toiletsAdapter);
		toilet_list.setOnItemClickListener(this);
		toiletsAdapter.clear();
		toiletsAdapter.notifyDataSetChanged();
		
		loadData(); // Start loading data.
		
		return my_layout;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		//If a progress dialog is visible -> Dismiss it!
		if (pd!=null) {
			pd.dismiss();
		}
		
		//If the loader is running -> Stop it!
		if (toiletsLoader!=null) {
			toiletsLoader.stop();
			// The stopped page is asked for again by the next tap on more.
			if (page > 0)
				page = page - 1;
		}
		super.onPause();
	}
	
	protected void loadData() {
		
		// Page 0 is the first page, and this loader is not given a page number.
		page = 0;
		
		pd = ProgressDialog.show(getActivity(), getResources().getString(R.string.loading_title), getResources().getString(R.string.loading_message));
		// A new loader is built for each request, so filters and location are read again each
		// time.
		toiletsLoader = new ToiletsLoader(this, mListener.getToken(), mListener.getSession(), category, title, address, mListener.getLastLocation());
		toiletsLoader.execute();
	}
	
	protected void loadMoreData() {
		
		// The counter goes up before the request is made. If onPause stops this load, it steps the
		// counter back so the same page is asked for again.
		page = page + 1;

		pd = ProgressDialog.show(getActivity(), getResources().getString(R.string.loading_title), getResources().getString(R.string.loading_message));
		toiletsLoader = new ToiletsLoader(this, mListener.getToken(), mListener.getSession(), category, title, address, mListener.getLastLocation());
		// This page number is the only difference from the request that loadData builds.
		toiletsLoader.setPage(page);
		toiletsLoader.execute();
	}

	@Override
	public void callbackCall ( ArrayList<Toilet> result ) {
		logv("Callback, toilets n. " + result.size());
		toiletsAdapter.addAll(result);
		toiletsAdapter.notifyDataSetChanged();
		// Clearing the reference marks that no load is running, so a later onPause neither stops
		// anything nor lowers the page counter.
		toiletsLoader = null;
		
		// Disable more button
		if (result.size() < 20) {
			// A batch of fewer than 20 toilets is taken as the last page. For example, 15 results
			// disable the button, while exactly 20 leave it enabled for another request.
			more.setEnabled(false);
			more.setTextColor(Color.GRAY);
		}
		
		if (pd!=null) {
			pd.dismiss();
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		logv("Clicked on " + view.getTag().toString());
		Toilet selected = (Toilet) view.getTag(); 
		// The Toilet comes from the row view's tag, not from the position in the adapter, so each
		// row must carry its Toilet as its tag.
		logv("->" + selected.getName());

		// Call the parent activity.
		mListener.detail(searchmode,selected, true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(Constants.LIST_SEARCHMODE_EXTRA, searchmode);
		// An empty or null category is not saved, and neither are the title and address.
		if (category!=null && !category.equals("")) outState.putString(Constants.LIST_CATEGORY_EXTRA, category);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onClick(View v) {
		
		int vid = v.getId();
		// This fragment is the click listener only for the more button, and any other id is just
		// logged.
		switch (vid) {
		
		case R.id.toilet_list_more:
			loadMoreData();
			break;
		default:
			loge("Unknown view clicked: " + vid);
		}
	}


}
