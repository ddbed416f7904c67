/*
 * Base for the app's fragments. It loads a shared typeface when attached, and removes itself after
 * recreation if it was hidden when its state was saved. It also offers helpers that find a button,
 * apply that typeface and attach a click listener. Subclasses supply the log tag.
 */
package it.elveria.wepee.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.elveria.wepee.utils.Constants;

import si.beldevio.mbFragment.MBSupportAbstractFragment;

public abstract class WePeeAbstractFragment extends MBSupportAbstractFragment{
	
	public Typeface WePeeFont;
	/**
	 * Fragments proxy called when this fragment gets attached to an Activity.
	 */
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// WePeeFont stays null until onAttach runs, so setupButton and each subclass's
		// onCreateView depend on attachment happening first.
		WePeeFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Sniglet-Regular.ttf");	
	}
	
	
	/**
	 * Fragments proxy called when this fragment is created
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean(Constants.STATE_HIDDEN, false)) {
				// A fragment saved while hidden is removed on recreation rather than shown again;
				// the flag comes from onSaveInstanceState below.
				getFragmentManager().beginTransaction().remove(this).commit();
			}
		}
	}
	
	/**
	 * Fragments proxy called when this fragment should save its state for activity changes.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		logv("save instance state -- abstract");
		if (isHidden()) {
			state.putBoolean(Constants.STATE_HIDDEN, true);
		}
		super.onSaveInstanceState(state);
	}
	
	@Override
	public abstract String getLogTag();
	
	
	/**
	 * bold is passed as the typeface style, for example Typeface.BOLD, and the view found under
	 * buttonId must be a Button.
	 */
	public Button setupButton(View father, int buttonId, int bold, View.OnClickListener ocl) {
		Button b = (Button) father.findViewById(buttonId);
		b.setTypeface(WePeeFont, bold);
		b.setOnClickListener(ocl);
		return b;
	}
	
	public Button setupButton(View father, int buttonId, View.OnClickListener ocl) {
		Button b = (Button) father.findViewById(buttonId);
		b.setTypeface(WePeeFont, Typeface.NORMAL);
		b.setOnClickListener(ocl);
		return b;
	}
}
