/*
 * Home screen fragment with five buttons whose clicks are forwarded to the host activity through
 * homepageListener. The Profile button is shown only while the host reports a logged-in user.
 * onResume checks isLogged, and login and logout let the host change the button while the fragment
 * is visible. The host activity must implement the interface, or attaching fails.
 */
package it.elveria.wepee.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import it.elveria.wepee.R;

public class WePeeHomePage extends WePeeAbstractFragment implements View.OnClickListener {
	protected static final String TAG = "WePee-HomePage";
	
	protected homepageListener mListener;
	
	@Override
	public String getLogTag() {
		return TAG;
	}
	
	/**
	 * isLogged is the only query; the other methods are navigation requests made by the buttons.
	 */
	public interface homepageListener {
		void onOpenProfile();
		void onFindClick();
		void onReviewClick();
		void onToiletsInTheWorldClick();
		void onAddToilet();
		boolean isLogged();
	}
	
	protected Button profileButton;
	
	/**
	 * Does nothing before onCreateView has assigned profileButton; INVISIBLE keeps the button's
	 * space in the layout.
	 */
	public void logout() {
		if (profileButton != null) {
			profileButton.setVisibility(Button.INVISIBLE);
		}
	}
	
	/**
	 * Counterpart of logout(): shows the Profile button once it exists.
	 */
	public void login() {
		if (profileButton != null) {
			profileButton.setVisibility(Button.VISIBLE);
		}
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        //Activity must implements homepageListener
        try {
            // A failed cast is rethrown with a message naming the required interface, so attaching
            // to the wrong activity fails at once.
            mListener = (homepageListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement WePeeHomePage.homepageListener");
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		logv("on create view");
		View my_layout = inflater.inflate(R.layout.homepage, container, false);
		Button findBtn = (Button) my_layout.findViewById(R.id.btn_find);
		findBtn.setOnClickListener(this);
		findBtn.setTypeface(WePeeFont, Typeface.NORMAL);
		Button toiletsBtn = (Button) my_layout.findViewById(R.id.btn_toilets_in_the_world);
		toiletsBtn.setOnClickListener(this);
		toiletsBtn.setTypeface(WePeeFont, Typeface.NORMAL);
		Button reviewBtn = (Button) my_layout.findViewById(R.id.btn_review);
		reviewBtn.setOnClickListener(this);
		reviewBtn.setTypeface(WePeeFont, Typeface.NORMAL);
		Button addToiletBtn = (Button) my_layout.findViewById(R.id.btn_addToilet);
		addToiletBtn.setOnClickListener(this);
		addToiletBtn.setTypeface(WePeeFont, Typeface.NORMAL);
		// profileButton is kept as a field because login, logout and onResume change its
		// visibility later.
		profileButton = (Button) my_layout.findViewById(R.id.btn_profile);
		profileButton.setOnClickListener(this);
		profileButton.setTypeface(WePeeFont, Typeface.NORMAL);
		
		// Fills the parent and centres the root in a RelativeLayout parent.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		my_layout.setLayoutParams(p);
		
		
		return my_layout;
		
	}
	
	@Override
	public void onResume () {
		super.onResume();
		// Visibility is checked again on each resume, so a login or logout done while another
		// screen was showing is reflected on return.
		if (mListener.isLogged()){
			profileButton.setVisibility(View.VISIBLE);
		} else{
			profileButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Each button id maps to one listener method; an id not listed only logs a warning.
		switch (v.getId()) {
		case R.id.btn_find:
			mListener.onFindClick();
			break;
		case R.id.btn_toilets_in_the_world:
			mListener.onToiletsInTheWorldClick();
			break;
		case R.id.btn_review:
			mListener.onReviewClick();
			break;
		case R.id.btn_addToilet:
			mListener.onAddToilet();
			break;
		case R.id.btn_profile:
			mListener.onOpenProfile();
			break;
		default:
			logw("unknown view clicked");
		}
	}
}
