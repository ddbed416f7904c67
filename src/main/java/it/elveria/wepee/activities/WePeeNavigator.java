package it.elveria.wepee.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.elveria.wepee.R;
import it.elveria.wepee.utils.Constants;

/**
 * Button bar fragment that only forwards clicks to the host activity through navigationListener.
 * The only state it keeps is the login flag that picks the login button's label and action.
 */
public class WePeeNavigator extends Fragment implements View.OnClickListener  {
    protected static final String TAG = "WePee-Navigator";
    protected navigationListener mListener;
    private boolean isLogged;
    private Button logBtn;
    protected Typeface WePeeFont;
	
    @Override
    public void onAttach(Activity activity) {
    	Log.v(TAG, "on attach");
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host must implement navigationListener, or the cast fails and is rethrown with a
            // clearer message. setNavigator runs right away, so the host holds this fragment from
            // attach onward.
            mListener = (navigationListener) activity;
            mListener.setNavigator(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement WePeeNavigator.navigationListener");
        }
        
        // The font is loaded here because onCreateView, which runs after onAttach, applies it to
        // every button.
        WePeeFont = Typeface.createFromAsset(activity.getAssets(), "fonts/Sniglet-Regular.ttf");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.v(TAG, "on create");
        super.onCreate(savedInstanceState);
        // Reads the flag written by onSaveInstanceState, so a navigator that was hidden before
        // recreation is hidden again.
        if(savedInstanceState!=null){
        	if (savedInstanceState.getBoolean(Constants.STATE_HIDDEN, false)) {
        	    getFragmentManager().beginTransaction()
                .hide(this)
                .commit();
        	}
        }
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		Log.v(TAG, "On create view");
		View my_layout = inflater.inflate(R.layout.navigator, container, false);
		Button btn;
		
		// The login button is kept in a field because setLogged relabels it later. The other
		// buttons only need the listener and font.
		logBtn = (Button) my_layout.findViewById(R.id.btn_login);
		logBtn.setOnClickListener(this);
		logBtn.setTypeface(WePeeFont, Typeface.NORMAL);
		
		btn = (Button) my_layout.findViewById(R.id.btn_home);
		btn.setOnClickListener(this);
		btn.setTypeface(WePeeFont, Typeface.NORMAL);
		
		btn = (Button) my_layout.findViewById(R.id.btn_whats_that);
		btn.setOnClickListener(this);
		btn.setTypeface(WePeeFont, Typeface.NORMAL);
		
		btn = (Button) my_layout.findViewById(R.id.btn_info);
		btn.setOnClickListener(this);
		btn.setTypeface(WePeeFont, Typeface.NORMAL);
		
		btn = (Button) my_layout.findViewById(R.id.btn_history);
		btn.setOnClickListener(this);
		btn.setTypeface(WePeeFont, Typeface.NORMAL);
		
		btn = (Button) my_layout.findViewById(R.id.btn_aphorisms);
		btn.setOnClickListener(this);
		btn.setTypeface(WePeeFont, Typeface.NORMAL);
		
		btn = (Button) my_layout.findViewById(R.id.btn_laws);
		btn.setOnClickListener(this);
		btn.setTypeface(WePeeFont, Typeface.NORMAL);
		
		return my_layout;
	}
	
	/**
     * This event is triggered soon after onCreate has completed, or on a created view for
     * a fragment that is being reused from a previous state right before onStart().
     */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(TAG, "on activity created");			  
        super.onActivityCreated(savedInstanceState);
        
    }
	
	@Override
	public void onStart() {
		Log.v(TAG, "On start");					  
		super.onStart();
	}
	
    @Override
    public void onResume() {
    	Log.v(TAG, "On resume");					  
        super.onResume();
        // Login state is re-read from the host on every resume, so the label follows logins or
        // logouts made while paused. This needs logBtn, which onCreateView sets.
        setLogged(mListener.isLogged());
    }
    
    @Override
    public void onPause() {
    	Log.v(TAG, "On pause");					  
    	super.onPause();
    }
    
    @Override
    public void onStop() {
    	Log.v(TAG, "On stop");				  
    	super.onStop();
    }
    
    @Override
    public void onDestroyView() {
    	Log.v(TAG, "On destroy view");
    	super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
    	Log.v(TAG, "On destroy");					  
    	super.onDestroy();
    }
    
    @Override
    public void onDetach() {
    	Log.v(TAG, "On detach");					  
		super.onDetach();
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_home:
			mListener.onHomeClick();
			break;
		case R.id.btn_whats_that:
			mListener.onWhatIsClick();
			break;
		case R.id.btn_info:
			mListener.onInfoClick();
			break;
		case R.id.btn_history:
			mListener.onHistoryClick();
			break;
		case R.id.btn_aphorisms:
			mListener.onAphorismsClick();
			break;
		case R.id.btn_laws:
			mListener.onLawsClick();
			break;
		// Which callback fires depends on the flag cached by the last setLogged call, not on a
		// fresh query to the host.
		case R.id.btn_login:
			if(!isLogged)
				mListener.onLoginClick();
			else
				mListener.onLogoutClick();
			break;
		// Any other view id is only logged and triggers no callback.
		default:
			Log.w(TAG, "unknown view clicked!");
			break;
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle bundle) {
        // The key is written only when hidden. onCreate reads a missing key as false, so visible
        // fragments need no entry.
        if (isHidden())
            bundle.putBoolean(Constants.STATE_HIDDEN, true);
        super.onSaveInstanceState(bundle);
    }
	
	/**
	 * Use this function to update the login state shown by the
	 * login/logout button.
	 * @param isLoggedIn
	 */
	public void setLogged(boolean isLoggedIn){
		// logBtn is set only in onCreateView, so calling this before the view exists throws a
		// NullPointerException.
		isLogged = isLoggedIn;
		if(isLoggedIn)
			logBtn.setText("Logout");
		else
			logBtn.setText("Login");
			
	}
	
	/**
	 * This interface must hold almost all the functionality of navigation
	 * fragment (this in fact only provides buttons to trigger actions,
	 * all the handling is left to the implementer)
	 *
	 */
	public interface navigationListener{
		
		/** Notify the parent of home button pressing */
		public void onHomeClick();
		
		/** Notify the parent of What was that button pressing */
		public void onWhatIsClick();
		
		/** Notify the parent of about button pressing */
		public void onInfoClick();
		
		/** Notify the parent of history button pressing */
		public void onHistoryClick();
		
		/** Notify the parent of aphorisms button pressing */
		public void onAphorismsClick();
		
		/** Notify the parent of laws button pressing */
		public void onLawsClick();
		
		/** Use this method to pass the current navigator instance to the parent 
		 * activity. This is to be called while attaching the current Fragment
		 * @param navigator the current instance of the fragment, plz pass the this pointer.
		 * */
		public void setNavigator(WePeeNavigator navigator);
		
		/** Use this method to communicate to the parent activity that a user has pressed the login button. */
		public void onLoginClick();
		
		/** Use this method to communicate to the parent activity that a user has pressed the logOut button. */
		public void onLogoutClick();
		
		/** Use this method to check if a user is logged in or not. 
		 * If the user is still logged in NOT as a guest
		 * than we don't have to login again. Else we need to take him to
		 * the login screen.
		 * @return false if the user parent activity identifies the current user
		 * as a guest (also if the parent returns an error I see it guest mode)
		 */
		public boolean isLogged();

		
	}
	
}
