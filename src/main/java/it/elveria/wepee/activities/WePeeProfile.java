/*
 * Shows one user's profile in a fragment. The user arrives as a parcelable in the fragment
 * arguments, the text fields are filled on every resume, and the avatar is fetched in the
 * background and handed back through fileCallback. onAttach requires the host activity to
 * implement WePeeProfileListener. onCreateView must bind the views before onResume writes to them.
 * Without the user extra the fields are blanked instead. Error dialogs are built on demand and can
 * send the activity back when dismissed.
 */
package it.elveria.wepee.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.elveria.wepee.R;
import it.elveria.wepee.data.WePeeUser;
import it.elveria.wepee.threading.LoadReviewPictureTask;
import it.elveria.wepee.utils.Constants;

public class WePeeProfile extends WePeeAbstractFragment implements LoadReviewPictureTask.Callback {
	private static final String TAG = "WePee-ProfilePage";
	private AlertDialog err_dialog;
	/**
	 * Null when the arguments carry no user extra; onResume uses this to choose between blanking
	 * and filling the fields.
	 */
	private WePeeUser mUser;
	private ProgressDialog pd;
	protected WePeeProfileListener mListener;
	private TextView whereWePeeV, surnameV, nameV, mailV, usernameV, dateV, sexV, nationV;
	private ImageView avatarV;
	/**
	 * Stays null unless onCreateView found a usable photo URL; its result comes back through
	 * fileCallback.
	 */
	LoadReviewPictureTask avatarLoader = null;
	
	@Override
	public String getLogTag(){
		return TAG;
	}
	
	public interface WePeeProfileListener {
		public String getToken();
		public String getSession();
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is the only check that the host supplies token and session; a host lacking
            // the interface makes attaching fail with the rethrown ClassCastException.
            mListener = (WePeeProfileListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement WePeeProfile.ProfileListener");
        }
    }
	
	/**
	 * Relies on onCreateView having bound these views, so calling it before the view exists fails
	 * on the first setText.
	 */
	public void resetViews(){
		usernameV.setText("");    	
    	mailV.setText("");
    	nameV.setText("");
    	surnameV.setText("");
		whereWePeeV.setText("");
		avatarV.setImageResource(R.drawable.transparent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
		logv("on create view");
		View my_layout = inflater.inflate(R.layout.profile, container, false);
		TextView tv = (TextView) my_layout.findViewById(R.id.profileTv_username);
		tv.setTypeface(WePeeFont, Typeface.NORMAL);
		usernameV = (TextView) my_layout.findViewById(R.id.etProfile_username);
		usernameV.setTypeface(WePeeFont, Typeface.NORMAL);
		tv = (TextView) my_layout.findViewById(R.id.profileTv_mail);
		tv.setTypeface(WePeeFont, Typeface.NORMAL);
		mailV = (TextView) my_layout.findViewById(R.id.etProfile_mail);
		mailV.setTypeface(WePeeFont, Typeface.NORMAL);
		tv = (TextView) my_layout.findViewById(R.id.profileTv_nome);
		tv.setTypeface(WePeeFont, Typeface.NORMAL);
		nameV = (TextView) my_layout.findViewById(R.id.etProfile_nome);
		nameV.setTypeface(WePeeFont, Typeface.NORMAL);
		tv = (TextView) my_layout.findViewById(R.id.profileTv_cognome);
		tv.setTypeface(WePeeFont, Typeface.NORMAL);
		surnameV = (TextView) my_layout.findViewById(R.id.etProfile_cognome);
		surnameV.setTypeface(WePeeFont, Typeface.NORMAL);
		
		tv = (TextView) my_layout.findViewById(R.id.profileTv_whereWP);
		tv.setTypeface(WePeeFont, Typeface.NORMAL);
		whereWePeeV = (TextView) my_layout.findViewById(R.id.etProfile_whereWp);
		whereWePeeV.setTypeface(WePeeFont, Typeface.NORMAL);
		
		avatarV = (ImageView) my_layout.findViewById(R.id.profile_avatar);
		
		// The fragment must be created with an arguments bundle, since getArguments() is
		// dereferenced without a null check.
		if(getArguments().containsKey(Constants.PROFILE_USER_EXTRA)){
			mUser = getArguments().getParcelable(Constants.PROFILE_USER_EXTRA);
			
			// If we stored an url pointing to an image, than download it
			// with "bkg" thread
			avatarV.setImageResource(R.drawable.transparent);
			String pUrl = mUser.getPhotoUrl();
			// Null, empty or whitespace-only URLs start no download. The loader is asked for a
			// thumbnail-sized picture.
			if(pUrl != null && !pUrl.trim().equals("")){
				// The picture is decoded to thumbnail bounds, and the result is delivered to this
				// fragment's fileCallback.
				avatarLoader = new LoadReviewPictureTask(this, Constants.Img.THUMB_W, Constants.Img.THUMB_H);
				avatarLoader.execute(pUrl);
			}
		}
		else{
			mUser = null;
		}
		
		return my_layout;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Runs on every return to the foreground, so the fields are rewritten from mUser each time
	    // rather than only once.
	    if(mUser == null) resetViews();
	    else{
		    usernameV.setText(mUser.getUsername());
	    	nameV.setText(mUser.getNome());
	    	mailV.setText(mUser.getMail());
	    	surnameV.setText(mUser.getCognome());
	    	whereWePeeV.setText(mUser.getWhereWePee());
	    	//TODO display birth date, sex, nationality
	    	Log.v(TAG, mUser.getMail()+","+mUser.getNome()+","+mUser.getCognome());
	    }
	}
	
	@Override
	public void onPause(){
		if(pd != null)
			pd.dismiss();
		super.onPause();
	}
	
	
    /**
     * Some data transfer is failed, let's show the error to the user.
     * 
     * @param title
     * @param message
     * @param closeFlag if true the activity will be terminated after closing the Alert Dialog.
     */
    public void showErrorDialog(String title, String message, boolean closeFlag ) {
    	// The dialog is kept in a field because the button handlers below dismiss and clear the
    	// field itself, not the dialog passed to onClick.
    	err_dialog = new AlertDialog.Builder(getActivity()).create();
    	err_dialog.setTitle(title);
    	err_dialog.setMessage(message);
    	err_dialog.setIcon(android.R.drawable.ic_dialog_alert);
    	
    	// Close the dialog and hide dialog and go back to the previous activity
    	if(closeFlag)
    		err_dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    		    	logw( "Closing activity" );
    		    	err_dialog.dismiss();
    		    	err_dialog = null;
    		    	// Delegates leaving the screen to the activity's back handling, which is why
    		    	// only the closeFlag branch calls it.
    		    	getActivity().onBackPressed();
    			}
    		});
    	else
    		err_dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    		    	logw( "Closing activity" );
    		    	err_dialog.dismiss();
    		    	err_dialog = null;
    			}
    		});
		
		err_dialog.show();
    }
    
	@Override
	public void fileCallback(Bitmap bm) {
		// A null bitmap, as from a failed load, leaves the transparent placeholder set in
		// onCreateView.
		if(bm != null){
			Log.v(TAG, bm.getWidth()+","+bm.getHeight());
			avatarV.setImageBitmap(bm);
		}
	}

}
