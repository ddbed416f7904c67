/*
 * Runs a user sign-up form: it gathers account fields, a country code, a birth date from a popup
 * date picker and an optional avatar from the camera or gallery, then hands them to a background
 * RegistrationTask. Avatar results arrive in onActivityResult, and any image larger than the size
 * limit is downscaled into a JPEG temp file whose uri replaces the original. doRegistration shows
 * a progress dialog and starts the task. The task's callbacks dismiss that dialog and then either
 * notify the host activity or show an error dialog. Each dialog field is null unless that dialog
 * is showing, and onPause closes whatever is open.
 */
package it.elveria.wepee.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import it.elveria.wepee.R;
import it.elveria.wepee.data.WePeeUser;
import it.elveria.wepee.listsUtils.CountryAdapter;
import it.elveria.wepee.threading.RegistrationTask;
import it.elveria.wepee.utils.Constants;
import it.elveria.wepee.utils.ImgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as click listener for the form, the photo dialog's trigger and the calendar popup's
 * buttons, and as the listener that receives the registration task's outcome.
 */
public class WePeeRegistration extends WePeeAbstractFragment implements View.OnClickListener,
		RegistrationTask.RegistrationListener, AdapterView.OnItemSelectedListener {

	final static protected String TAG = "WePee-Registration";

	/**
	 * Non-null only while the date popup is showing; its dismiss listener resets it to null.
	 */
	private PopupWindow calendar_dialog;
	/**
	 * Holds the current error dialog; both of its OK handlers dismiss it and clear this field.
	 */
	private AlertDialog err_dialog;
	/**
	 * Set when the photo choice dialog opens and cleared by its dismiss listener.
	 */
	private AlertDialog photoDialog;
	/**
	 * The task started by the last doRegistration call; onPause calls stop on it.
	 */
	private RegistrationTask registrationTask;
	/**
	 * The host activity, cast in onAttach; told when registration succeeds.
	 */
	protected registrationListener mListener;
	/**
	 * Progress dialog shown while the task runs; every task callback and onPause dismiss it.
	 */
	private ProgressDialog pd;

	protected View my_layout;
	protected ImageView myAvatar;
	protected EditText myUsername;
	/**
	 * Assigned only by showCalendar, so the calendar_ok branch can read it only after the popup
	 * has been built.
	 */
	protected DatePicker calendar;
	protected EditText myPwd;
	protected EditText myMail;
	protected EditText myName;
	protected EditText mySurname;
	protected Spinner myNation;
	protected Spinner whereWP;
	protected TextView myDate;
	protected RadioButton sexM;
	protected RadioButton sexF;
	/**
	 * Country code sent as the nation. It starts as "IT" and is replaced by the tag of the spinner
	 * row that gets selected.
	 */
	String myCountry = "IT";

	/**
	 * Null until a picture is chosen; it points either to the picked or captured image or to the
	 * downscaled temp file, and it is passed to the task as is.
	 */
	protected Uri myAvatarUri;

	protected Button addPhoto;

	@Override
	public String getLogTag() {
		return TAG;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The cast fails at attach time, before any callback is needed, if the host lacks the
			// interface.
			mListener = (registrationListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement WePeeRegistartion.registrationListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		logv("on create view");
		// attachToRoot is false because the fragment returns the view and the framework adds it to
		// the container.
		my_layout = inflater
				.inflate(R.layout.registration, container, false);

		TextView titleView = (TextView) my_layout.findViewById(R.id.registration_title);
		titleView.setTypeface(WePeeFont, Typeface.BOLD);

		TextView tv1 = (TextView) my_layout.findViewById(R.id.registrationTv_pwd);
		tv1.setTypeface(WePeeFont, Typeface.BOLD);

		TextView tv2 = (TextView) my_layout.findViewById(R.id.registrationTv_username);
		tv2.setTypeface(WePeeFont, Typeface.BOLD);

		TextView tv3 = (TextView) my_layout.findViewById(R.id.registrationTv_mail);
		tv3.setTypeface(WePeeFont, Typeface.BOLD);

		TextView tv4 = (TextView) my_layout.findViewById(R.id.registrationTv_nome);
		tv4.setTypeface(WePeeFont, Typeface.BOLD);

		TextView tv5 = (TextView) my_layout.findViewById(R.id.registrationTv_cognome);
		tv5.setTypeface(WePeeFont, Typeface.BOLD);

		TextView tv8 = (TextView) my_layout.findViewById(R.id.registrationTv_sex);
		tv8.setTypeface(WePeeFont, Typeface.BOLD);

		TextView tv9 = (TextView) my_layout.findViewById(R.id.registrationTv_nation);
		tv9.setTypeface(WePeeFont, Typeface.BOLD);

		TextView tv10 = (TextView) my_layout.findViewById(R.id.registrationTv_whereWP);
		tv10.setTypeface(WePeeFont, Typeface.BOLD);

		TextView tv11 = (TextView) my_layout.findViewById(R.id.registrationTv_date);
		tv11.setTypeface(WePeeFont, Typeface.BOLD);

		myUsername = (EditText) my_layout.findViewById(R.id.etRegistration_username);
		myUsername.setTypeface(WePeeFont, Typeface.NORMAL);

		myPwd = (EditText) my_layout.findViewById(R.id.etRegistration_password);
		myPwd.setTypeface(WePeeFont, Typeface.NORMAL);

		myMail = (EditText) my_layout.findViewById(R.id.etRegistration_mail);
		myMail.setTypeface(WePeeFont, Typeface.NORMAL);

		myName = (EditText) my_layout.findViewById(R.id.etRegistration_nome);
		myName.setTypeface(WePeeFont, Typeface.NORMAL);

		mySurname = (EditText) my_layout.findViewById(R.id.etRegistration_cognome);
		mySurname.setTypeface(WePeeFont, Typeface.NORMAL);

		myNation = (Spinner) my_layout.findViewById(R.id.etRegistration_nation);
		// Gets the country names to display plus a parallel array of codes; the code is later read
		// from the selected row view's tag.
		CountryAdapter countryAdapter = new CountryAdapter(getActivity(),
				this.getActivity().getResources().getStringArray(R.array.countries_names),
				this.getLayoutInflater(savedInstanceState),
				Typeface.DEFAULT,
				this.getActivity().getResources().getStringArray(R.array.countries_codes));
		myNation.setAdapter(countryAdapter);
		myNation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// Get the country code
				Log.v(TAG, String.valueOf(position) + " - " + id);
				// With no row view there is no tag to read, so the previously chosen code is kept.
				if (view != null) {
					myCountry = (String) view.getTag();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				myCountry = "IT";
			}
		});
		// Preselects a fixed position in the countries list; until the listener fires for it,
		// myCountry keeps its default.
		myNation.setSelection(117);

		whereWP = (Spinner) my_layout.findViewById(R.id.etRegistration_whereWp);
		// The listener methods below do nothing; the chosen position is read directly in
		// doRegistration.
		whereWP.setOnItemSelectedListener(this);
		whereWP.setSelection(0);

		myDate = (TextView) my_layout.findViewById(R.id.etRegistration_date);
		myDate.setTypeface(WePeeFont, Typeface.NORMAL);
		myDate.setOnClickListener(this);

		Button b = (Button) my_layout.findViewById(R.id.btn_registration_ok);
		b.setOnClickListener(this);
		b.setTypeface(WePeeFont, Typeface.NORMAL);

		sexM = (RadioButton) my_layout.findViewById(R.id.registration_sexM);
		sexM.setOnClickListener(this);
		sexM.setTypeface(WePeeFont, Typeface.NORMAL);

		sexF = (RadioButton) my_layout.findViewById(R.id.registration_sexF);
		sexF.setOnClickListener(this);
		sexF.setTypeface(WePeeFont, Typeface.NORMAL);

		addPhoto = setupButton(my_layout, R.id.btn_registration_addPhoto, this);

		myAvatar = (ImageView) my_layout.findViewById(R.id.registration_avatar);

		return my_layout;
	}

	/**
	 * Dismissing here triggers the dismiss listeners, which null photoDialog and calendar_dialog,
	 * so no dialog window outlives the paused activity.
	 */
	@Override
	public void onPause() {
		if (pd != null)
			pd.dismiss();
		if (err_dialog != null)
			err_dialog.dismiss();
		if (calendar_dialog != null)
			calendar_dialog.dismiss();
		if (photoDialog != null)
			photoDialog.dismiss();
		if (registrationTask != null)
			registrationTask.stop();
		super.onPause();
	}

	@Override
	public void onClick(View v) {

		// Views from the form and from the calendar popup all route here and are told apart by
		// their id.
		switch (v.getId()) {

			case (R.id.etRegistration_date):	{
													showCalendar();
													break;
												}
			case (R.id.btn_registration_addPhoto):	{
														// open photo dialog
														AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
														b.setTitle(getActivity().getResources().
																getString(R.string.photo_action));
														// The index of the tapped item is passed on
														// unchanged, so the order of photo_choice must match
														// the cases in sendPhotoIntent: 0 for the camera, 1
														// for the gallery.
														b.setItems(R.array.photo_choice, new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																sendPhotoIntent(which);
															}
														});
														photoDialog = b.create();
														photoDialog.setCanceledOnTouchOutside(true);
														photoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
															public void onDismiss(DialogInterface dialog) {
																logv("photo dialog dismissing");
																// Clearing the reference keeps onPause from
																// dismissing a dialog that is already gone.
																photoDialog = null;
															}
														});
														photoDialog.show();
														break;
													}
			case (R.id.btn_registration_ok):		{
														doRegistration();
														break;
													}
			case (R.id.registration_sexM):
			// Radio clicks need no handling; doRegistration reads the checked state.
			case (R.id.registration_sexF): {
													break;
												}
			case (R.id.calendar_ok): {
													// DatePicker months are zero-based, so one is added.
													// For example, day 5, month 2 and year 1990 give
													// "05", "03" and the text "05/03/1990".
													String day = Integer.toString(calendar.getDayOfMonth());
													if (day.length() == 1) day = "0" + day;

													String month = Integer.toString(calendar.getMonth() +1 );
													if (month.length() == 1) month = "0" + month;
													String newdate = day+"/"+month+"/"+calendar.getYear();

													this.myDate.setText(newdate);

													if (calendar_dialog != null) calendar_dialog.dismiss();

													break;
												}

			case (R.id.calendar_undo): {
													if (calendar_dialog != null) calendar_dialog.dismiss();
													break;
												}

			default:							logw("unknown view clicked");
		}
	}

	/**
	 * Starts the chosen picker for a result; its request code tells onActivityResult which branch
	 * to run.
	 */
	public void sendPhotoIntent(int option){
		switch (option){
			case 0: // take photo
					logv("Take photo intent!");
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(i, Constants.ExternalIntents.IMAGE_CAPTURE);
					break;
			case 1: //select from gallery
					logv("Seelct photo intent!");
					i = new Intent(Intent.ACTION_PICK,
							  MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, Constants.ExternalIntents.IMAGE_BROWSE);
					break;
			default:// this option does not exists!
					logw("unknown photo option selected! Doing nothing.");
					break;
		}
	}
	
	/**
	 * Result from picture intent
	 * */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes follow the same path: take the uri, downscale if the reported size is
		// over the limit, then show the image in myAvatar.
		super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
	    case Constants.ExternalIntents.IMAGE_CAPTURE:
			if (resultCode == Activity.RESULT_OK) {
				logi("received take picture callback");
				Uri selectedImage = data.getData();
				// Started with no output location, the camera hands its picture back as the
				// "data" extra, not as a uri: it is written to the temp file.
				if (selectedImage == null) try {
					// If writing fails, the exception is printed and selectedImage stays null.
					selectedImage = writeBitmaptoTempStorage((Bitmap) data.getExtras().get("data"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				logi("received browse picture callback: " + selectedImage);
				myAvatarUri = selectedImage;

				// if image could be bigger than 2MB, rescale it
				if (getFileSizeFromURI(myAvatarUri) > Constants.maxFileSize){
					// Works from a file path; getRealPathFromURI returns an empty string when the
					// path cannot be resolved.
					Bitmap bm = ImgUtils.getScaledBitmapFromUri(getRealPathFromURI(myAvatarUri), Constants.THUMB_DIMENSION, Constants.THUMB_DIMENSION);
					// write down the local file and change Uri pointer					
					try {
						// If the write throws, myAvatarUri keeps the original, unscaled uri.
						myAvatarUri = writeBitmaptoTempStorage(bm);
					} catch (Exception e) {
						e.printStackTrace();
					} 
					if (myAvatarUri!=null) {
						File ff = new File(myAvatarUri.getPath());
						long newsize = ff.length();
						logv("New uri: "+ myAvatarUri +" New size: "+ newsize);
					}	
					// The bitmap is already compressed to the file, so it is freed and the view
					// reloads the image from the uri.
					if (bm != null)
						bm.recycle();
				} 
				myAvatar.setImageURI(myAvatarUri);
			} 
				else {
				loge("Image capture error");
			}
			break;

	    // Same steps as the capture branch, except that the uri always comes from the returned
	    // intent.
	    case Constants.ExternalIntents.IMAGE_BROWSE:
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();
				logi("received browse picture callback: " + selectedImage.toString());
				myAvatarUri = selectedImage;

				// if image could be bigger than 2MB, rescale it
				if (getFileSizeFromURI(myAvatarUri) > Constants.maxFileSize){
					Bitmap bm = ImgUtils.getScaledBitmapFromUri(getRealPathFromURI(myAvatarUri), Constants.THUMB_DIMENSION, Constants.THUMB_DIMENSION);
					// write down the local file and change Uri pointer					
					try {
						myAvatarUri = writeBitmaptoTempStorage(bm);
					} catch (Exception e) {
						e.printStackTrace();
					} 
					if (myAvatarUri!=null) {
						File ff = new File(myAvatarUri.getPath());
						long newsize = ff.length();
						logv("New uri: "+ myAvatarUri +" New size: "+ newsize);
					}	
					if (bm != null)
						bm.recycle();
				} 
				myAvatar.setImageURI(myAvatarUri);
			} 
				else {
				loge("Image browse error");
			}

	        break;
		default: break;
	    }
	}

    /**
     * Queries the MediaStore DATA column of the uri and returns its first row. It returns "" for a
     * null uri or any failure, which is logged and swallowed.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = "";
        if(contentUri == null )
          return res;

        String[] proj = { MediaStore.Images.Media.DATA };
        CursorLoader cursorLoader = new CursorLoader(
                this.getActivity(),
                contentUri, proj, null, null, null);
        Cursor cursor = null;
        try {
            // loadInBackground runs the query on the calling thread here; no loader manager is
            // involved.
            cursor = cursorLoader.loadInBackground();
            int column_index =
               cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            res = cursor.getString(column_index);
        } catch (Exception e) {
        	e.printStackTrace();
           Log.e(TAG,"cannot parse path from uri");
        } finally {
        	// The cursor is closed on both the success and the failure path.
        	if (cursor != null)
        		cursor.close();

        }
        return res;
    }

    /**
     * Same query pattern as getRealPathFromURI, but for the SIZE column, with -1 as the result for
     * a null uri or any failure.
     */
    public long getFileSizeFromURI(Uri contentUri) {
        long res = -1;
        if(contentUri == null )
          return res;

        String[] proj = { MediaStore.Images.Media.SIZE };
        CursorLoader cursorLoader = new CursorLoader(
                this.getActivity(),
                contentUri, proj, null, null, null);
        Cursor cursor = null;
        try {
            cursor = cursorLoader.loadInBackground();
            int column_index =
               cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            cursor.moveToFirst();
            res = cursor.getLong(column_index);
        } catch (Exception e) {
        	e.printStackTrace();
           Log.e(TAG,"cannot parse path from uri");
        } finally {
        	if (cursor != null)
        		cursor.close();

        }
        return res;
    }

    /**
     * Always writes to the same temp_pic.jpg, so each call overwrites the previous avatar file. It
     * returns a file uri for it and throws IOException if the file cannot be opened.
     */
    public Uri writeBitmaptoTempStorage(Bitmap bitmap) throws IOException {
        String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/WePee";
        File dir = new File(file_path);
        if(!dir.exists())
            dir.mkdirs();
        File file = new File(dir, "temp_pic.jpg");
        FileOutputStream fOut = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, Constants.JPEG_COMPRSSION, fOut);
            fOut.flush();
        } finally {
            fOut.close();
        }
        logv("temp path"+ Uri.fromFile(file));
        return Uri.fromFile(file);
    }

	/**
	 * Reads the form as it stands, with no checks, shows the progress dialog and starts the task.
	 * The outcome comes back through the three onRegistration callbacks.
	 */
	public void doRegistration() {

		String username = this.myUsername.getText().toString();
		String pwd = this.myPwd.getText().toString();
		String mail = this.myMail.getText().toString();
		String name = this.myName.getText().toString();
		String surname = this.mySurname.getText().toString();
		String nation = this.myCountry;


		String date = this.myDate.getText().toString();

		int sex = -1;
		// Any state other than male checked, including neither button checked, yields 41.
		if (this.sexM.isChecked())
			sex = 40;
		else
			sex = 41;

		String whereWePee = "";

		// Position 0 and any position not listed leave the empty string.
		int whereWPpos = this.whereWP.getSelectedItemPosition();
		switch (whereWPpos) {
			case (1):		whereWePee = "A Friend";
							break;
			case (2):		whereWePee = "TV";
							break;
			case (3):		whereWePee = "Radio";
							break;
			case (4):		whereWePee = "Newsletter";
							break;
			case (5):		whereWePee = "Search engine";
							break;
							}

		logv("Registration attemp: " + username + "," + mail +
				"," + name + "," + surname +
				"," + sex + "," + nation + "," + whereWePee + "," + date);

	    pd = ProgressDialog.show(this.getActivity(),
				getActivity().getResources().getString(R.string.registration_title),
				getActivity().getResources().getString(R.string.login_message_loading));

		// A null avatar uri is passed through when no picture was chosen.
		this.registrationTask = new RegistrationTask(this, this.myAvatarUri);
		this.registrationTask.execute(new WePeeUser(-1, username, pwd, mail, surname,
						name, sex, nation, whereWePee, date));
 	}

	/**
	 * With close true, the OK button also calls onBackPressed on the host activity; with false, it
	 * only dismisses the dialog. Either way the field is cleared.
	 */
	public void showErrorDialog(String title, String message, boolean close) {
		this.err_dialog = new AlertDialog.Builder(this.getActivity()).create();
		this.err_dialog.setTitle(title);
		this.err_dialog.setMessage(message);
		this.err_dialog.setIcon(android.R.drawable.ic_dialog_alert);
		if (close)
			this.err_dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getResources()
					.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logw("Closing activity");
					WePeeRegistration.this.err_dialog.dismiss();
					WePeeRegistration.this.err_dialog = null;
					WePeeRegistration.this.getActivity().onBackPressed();

				}
			});
		else
			this.err_dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getResources()
					.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logw("Not Closing activity");
					WePeeRegistration.this.err_dialog.dismiss();
					WePeeRegistration.this.err_dialog = null;

				}
			});
		this.err_dialog.show();
	}
	
	@Override
	public void onRegistrationSuccess() {
		if (pd != null)
			pd.dismiss();

		logv("Registration success");
		mListener.registrationSuccess();
	}

	@Override
	public void onRegistrationFailed(String message) {
		if (pd != null)
			pd.dismiss();

		showErrorDialog(getActivity().getResources().getString(R.string.registration_title),
				message, false);
	}

	@Override
	public void onRegistrationError(String message) {
		if (pd != null)
			pd.dismiss();

		showErrorDialog(getActivity().getResources().getString(R.string.registration_title),
				message, false);
	}

	/**
	 * Builds a new popup and DatePicker on each call, replacing the calendar reference. The
	 * popup's save and undo buttons come back through onClick.
	 */
	protected void showCalendar() {
		logv("Showing claendar");
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout popView = (LinearLayout) inflater.inflate(R.layout.calendar_popup, null);
		this.calendar = (DatePicker) popView.findViewById(R.id.calendar_datepicker);

		Button c_save = (Button) popView.findViewById(R.id.calendar_ok);
		Button c_undo = (Button) popView.findViewById(R.id.calendar_undo);

		c_save.setTypeface(WePeeFont, Typeface.NORMAL);
		c_save.setOnClickListener(this);
		c_undo.setTypeface(WePeeFont, Typeface.NORMAL);
		c_undo.setOnClickListener(this);

		this.calendar_dialog = new PopupWindow(popView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.calendar_dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WePeeRegistration.this.calendar_dialog = null;
			}
		});
		// Focusable and outside-touchable, so a tap outside closes the popup and the dismiss
		// listener clears the field.
		this.calendar_dialog.setFocusable(true);
		this.calendar_dialog.setOutsideTouchable(true);
		this.calendar_dialog.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.transparent));
		this.calendar_dialog.showAtLocation(my_layout, Gravity.CENTER, 0, 0);
	}


	/**
	 * The host activity must implement this; only registrationSuccess is called from this class.
	 */
	public interface registrationListener {
		void registrationSuccess();
		void registrationFailed();
	}

	/**
	 * Intentionally empty; the whereWP position is read at submit time.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public Context getContext() {
		// Returns the host activity, which is null while the fragment is detached.
		return getActivity();
	}
}
