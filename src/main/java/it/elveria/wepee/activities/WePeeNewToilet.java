/*
 * Runs a form screen in which the user describes a new toilet: title, a category picked from an
 * expandable-list dialog, description, country, locality, thoroughfare, a position and an optional
 * photo. The position comes from one of three methods offered in a single-choice dialog: the
 * host's last known location, a map activity that returns coordinates, or a typed address geocoded
 * in the background. Each method ends in setupLocation, which fills myLatitude and myLongitude.
 * Saving with a photo runs in two stages: PhotoUploader first, then its photoUpload callback
 * builds the NewToilet with the returned id and starts ToiletUploader. Without a photo,
 * ToiletUploader starts at once. The hosting activity must implement NewToiletListener, and
 * dialogs are kept in fields so onPause can close them.
 */
package it.elveria.wepee.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import it.elveria.wepee.R;
import it.elveria.wepee.data.NewToilet;
import it.elveria.wepee.listsUtils.CountryAdapter;
import it.elveria.wepee.listsUtils.TipologyAdapter;
import it.elveria.wepee.threading.PhotoUploader;
import it.elveria.wepee.threading.ToiletUploader;
import it.elveria.wepee.threading.geocoding.AddressFromLatLngTask;
import it.elveria.wepee.threading.geocoding.AsyncTaskDecodeFromAddress;
import it.elveria.wepee.utils.Constants;
import it.elveria.wepee.utils.ImgUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.protocol.HttpContext;

/**
 * One instance plays every listener role. onClick(View) serves the form buttons and the OK buttons
 * inside dialogs, and onClick(DialogInterface, int) serves the position-method chooser. The upload
 * and geocoding tasks report back through the callback methods at the end of the class.
 */
public class WePeeNewToilet extends WePeeAbstractFragment implements View.OnClickListener, ExpandableListView.OnChildClickListener,DialogInterface.OnClickListener, ToiletUploader.Callback, PhotoUploader.photoUploadCallback, AsyncTaskDecodeFromAddress.GeoDecodingListener  {
	private static final String TAG="WePee-AddToilet";
	/**
	 * Holds whichever custom dialog is open: the category list or the address-entry dialog. The OK
	 * handlers in onClick(View) look up their input views in this dialog, so it must be the one
	 * that was shown last.
	 */
	protected Dialog dialog;
	protected TipologyAdapter tipologyAdapter;
	private EditText geo_position;
	private EditText title;
	private EditText description;
	private Spinner country;
	private EditText locality;
	private EditText troughfare;
	private ImageView picturePreview;
	private Button save;
	private Button add_photo;
	
	protected Button category_chooser;
	
	/**
	 * Set in onAttach. Token, session, HTTP context, last location and the upload-finished notice
	 * all come from or go to this host.
	 */
	protected NewToiletListener mListener;
	private ProgressDialog pd;
	private AlertDialog err_dialog;
	private AlertDialog photoDialog;
	private AlertDialog position_method_dialog;
	private PhotoUploader photoUploader;
  /**
   * Stays empty until a photo upload returns an id. It is always the last argument of NewToilet.
   */
  private String photoId="";
	/**
	 * Null means no photo. It is set from the camera or gallery result, and it may be replaced by
	 * the uri of a scaled temp copy.
	 */
	private Uri photoUri;
	


	@Override
	public String getLogTag() {
		return TAG;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			// A host that does not implement the interface fails here with a message naming the
			// required interface, not later on first use.
			mListener=(NewToiletListener)activity;
		} catch(ClassCastException e){
			throw new ClassCastException(activity.toString()+" must implement WePeeNewToilet.NewToiletListener");
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			logv("on create view");
			// attachToRoot is false because the fragment returns the view and the framework adds
			// it to the container.
			View my_layout=inflater.inflate(R.layout.add_toilet, container, false);
			TextView tv=(TextView)my_layout.findViewById(R.id.addToilet_page_title);
			// These two checks only log. setTypeface still runs on the next line either way.
			if(tv==null) logv("tv");
			if(WePeeFont==null) logv("font");
			tv.setTypeface(WePeeFont, Typeface.BOLD);
			
			tv=(TextView)my_layout.findViewById(R.id.addToilet_title_tv);
			tv.setTypeface(WePeeFont, Typeface.BOLD);
			
			tv=(TextView)my_layout.findViewById(R.id.addToilet_category_tv);
			tv.setTypeface(WePeeFont, Typeface.BOLD);
			
			tv=(TextView)my_layout.findViewById(R.id.addToilet_description_tv);
			tv.setTypeface(WePeeFont, Typeface.BOLD);
			
			tv=(TextView)my_layout.findViewById(R.id.addToilet_position_tv);
			tv.setTypeface(WePeeFont, Typeface.BOLD);
			
			tv=(TextView)my_layout.findViewById(R.id.addToilet_country_tv);
			tv.setTypeface(WePeeFont, Typeface.BOLD);
			
			
			tv=(TextView)my_layout.findViewById(R.id.addToilet_locality_tv);
			tv.setTypeface(WePeeFont, Typeface.BOLD);
			
			tv=(TextView)my_layout.findViewById(R.id.addToilet_troughfare_tv);
			tv.setTypeface(WePeeFont, Typeface.BOLD);
			
			
			country=(Spinner)my_layout.findViewById(R.id.addToilet_country);
			// The adapter gets the country names and the matching codes as two arrays. The
			// listener below reads the code from the row view's tag.
			country.setAdapter(new CountryAdapter(getActivity(), 
																						getActivity().getResources().getStringArray(R.array.countries_names), 
																						getLayoutInflater(savedInstanceState),Typeface.DEFAULT,
																						getActivity().getResources().getStringArray(R.array.countries_codes)));
			country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// With nothing selected, the code falls back to "IT", the same as the field's
					// default.
					myCountry="IT";
					
				}
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					Log.v(TAG, position+" - "+id);
					// The row view's tag, not the visible name, becomes the country code sent with
					// the toilet. With no row view, myCountry keeps its previous value.
					if(view != null)
						myCountry=(String)view.getTag();
					
				}
			});
			// Starts on row 117. The listener then replaces myCountry with that row's tag once the
			// selection is delivered.
			country.setSelection(117);
			
			
			locality=(EditText)my_layout.findViewById(R.id.addToilet_locality);
			locality.setTypeface(WePeeFont, Typeface.BOLD);
			locality.setText("");
			
			troughfare=(EditText)my_layout.findViewById(R.id.addToilet_troughfare);
			troughfare.setTypeface(WePeeFont, Typeface.BOLD);
			troughfare.setText("");
			
			title=(EditText)my_layout.findViewById(R.id.addToilet_title);
			title.setTypeface(WePeeFont, Typeface.BOLD);
			
			category_chooser=(Button)my_layout.findViewById(R.id.addToilet_category_spinner);
			category_chooser.setTypeface(WePeeFont, Typeface.BOLD);
			category_chooser.setOnClickListener(this);
			
			description=(EditText)my_layout.findViewById(R.id.addToilet_description);
			description.setTypeface(WePeeFont, Typeface.BOLD);
			
			geo_position=(EditText)my_layout.findViewById(R.id.addToilet_position);
			geo_position.setTypeface(WePeeFont, Typeface.BOLD);
			// Made non-focusable so a tap reaches onClick and opens the position-method chooser
			// instead of a keyboard. The field is only ever written by setupLocation.
			geo_position.setFocusable(false);
			geo_position.setOnClickListener(this);
			
			save=(Button)my_layout.findViewById(R.id.addToilet_save);
			save.setTypeface(WePeeFont, Typeface.BOLD);
			save.setOnClickListener(this);
			

			add_photo=(Button)my_layout.findViewById(R.id.add_toilet_add_photo);
			add_photo.setTypeface(WePeeFont, Typeface.NORMAL);
			add_photo.setOnClickListener(this);
			
			picturePreview=(ImageView)my_layout.findViewById(R.id.add_toilet_photo);
			
			return my_layout;
	}
	
	public void disableSpinner(Spinner s){
		s.setEnabled(false);
	}


	/**
	 * Closes every dialog still held so none outlives the paused fragment, and stops a running
	 * photo upload. photoDialog may already be null, because its dismiss listener clears it.
	 */
	@Override
	public void onPause(){
		super.onPause();
		if(pd!=null)
			pd.dismiss();
		if(photoDialog!=null){
			photoDialog.dismiss();
		}
		if(err_dialog!=null)
			err_dialog.dismiss();
		if(dialog!=null)
			dialog.dismiss();
		if(position_method_dialog!=null)
			position_method_dialog.dismiss();
		
		if(photoUploader!=null)
			photoUploader.stop();
	}
	
	
	
	/**
	 * The most recent toilet upload task. Its result arrives in toiletCallback.
	 */
	ToiletUploader uploaderTask;
	/**
	 * -1000 means no position chosen yet. It lies outside any real latitude or longitude, so
	 * uploadToilet can test for it.
	 */
	double myLatitude=-1000;
	double myLongitude=-1000;
	/**
	 * ISO-style code taken from the country spinner row's tag. It is only sent with the toilet,
	 * never used to geocode.
	 */
	String myCountry="IT";
	/**
	 * Entry point of the save button. With a photo it only starts PhotoUploader, and the toilet
	 * itself is sent from photoUpload once the photo result is known.
	 */
	public void uploadToilet(){
		// No position chosen yet: nothing is sent with the -1000 placeholders.
		if(myLatitude==-1000 || myLongitude==-1000){
			showErrorDialog(R.string.upload_toilet_error_title, R.string.upload_toilet_error_message, false);
			return;
		}
		if(photoUri!=null && !photoUri.equals("")){
			//upload photo
			pd=ProgressDialog.show(getActivity(),
					getActivity().getResources().getString(R.string.uploading_title),
					getActivity().getResources().getString(R.string.uploading_message_review));
			// The result comes back through photoUpload. That callback always goes on to send the
			// toilet, whether the photo succeeded or not.
			photoUploader=new PhotoUploader(this, PhotoUploader.Mode.COMMENT, -1);
			photoUploader.execute(photoUri);
		}
		else{
			//save toilet
			logv("save toilet");
			pd=ProgressDialog.show(getActivity(),
					getActivity().getResources().getString(R.string.uploading_title),
					getActivity().getResources().getString(R.string.uploading_message_review));
			// The category is the text of the chooser button, which onChildClick sets from the
			// list item's tag. If no item was picked, the button's initial text is sent. Two of
			// the string arguments are always empty here. This construction is repeated in
			// photoUpload, and the two must change together.
			NewToilet new_element=new NewToilet(
					title.getText().toString(),
					category_chooser.getText().toString(),
					description.getText().toString(),
					myLatitude, 
					myLongitude,
					myCountry,
					troughfare.getText().toString(),
					"",
					"",
					locality.getText().toString(),
					photoId);
			uploaderTask=new ToiletUploader(this);
			uploaderTask.execute(new_element);
		}
		
	}
	
	
	
	/**
	 * Both the list and the OK button report to onClick(DialogInterface, int). Tapping a row
	 * already dismisses the chooser and acts on the checked row. Row 0 is checked initially, so OK
	 * alone picks the first method.
	 */
	public void choosePosition(){
		logv("choose position: gps/maps");
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		TextView tv=new TextView(getActivity());
		tv.setText(R.string.positionChoiceMethodSelection);
		tv.setTextSize(22);
		tv.setTextColor( getActivity().getResources().getColor(R.color.we_pee_yellow));
		tv.setTypeface(WePeeFont);
		builder.setCustomTitle(tv);
		builder.setSingleChoiceItems(R.array.we_pee_position_method_choice, 0,this);
		
		builder.setPositiveButton(R.string.ok, this);
		position_method_dialog=builder.create();
		position_method_dialog.show();

	}
	
	/**
	 * Builds a fresh adapter each time it opens. A child tap lands in onChildClick, which copies
	 * the item's tag into the chooser button and closes this dialog.
	 */
	public void openList(){
		dialog=new Dialog(getActivity());
		dialog.setContentView(R.layout.tipology_list);
		dialog.setTitle(R.string.tipology_selection);
		// The title view of a plain Dialog has the platform id android.R.id.title. It is looked up
		// only to restyle it.
		TextView tv=(TextView)dialog.findViewById(android.R.id.title);	
		tv.setTypeface(WePeeFont);
		tv.setTextSize(22);
		tv.setTextColor( getActivity().getResources().getColor(R.color.we_pee_yellow));
		ExpandableListView tipologySelection=(ExpandableListView)dialog.getWindow().findViewById(R.id.tipology_listView);
		tipologyAdapter=new TipologyAdapter(this);
		tipologySelection.setAdapter(tipologyAdapter);
		tipologySelection.setOnChildClickListener(this);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// The last two ids belong to views inside the dialog held in the dialog field, not to the
		// fragment layout.
		switch(v.getId()){
			case R.id.addToilet_category_spinner:
				openList();
				break;
			case R.id.addToilet_position:
				choosePosition();
				break;
			case R.id.add_toilet_add_photo:
				uploadPhoto();
				break;
			case R.id.addToilet_save:
				uploadToilet();
				break;
			case R.id.position_edit_ok:
				// Empty or non-numeric text throws NumberFormatException before dismiss, so the
				// error is only logged and the dialog stays open for correction. For example,
				// "abc" leaves the position unchanged.
				try{
					double lat = Double.parseDouble(((EditText)dialog.findViewById(R.id.position_edit_latitude_et)).getText().toString());
					double lng = Double.parseDouble(((EditText)dialog.findViewById(R.id.position_edit_longitude_et)).getText().toString());
					dialog.dismiss();
					setupLocation(lat,lng);
				}catch(Exception e){
					loge("Error reading position from user input: "+e.toString());
				}catch(Throwable t){
					loge("Error reading position from user input: "+t.toString());
				}
				
				break;
			case R.id.position_address_ok:
				try{
					String number = ((EditText)dialog.findViewById(R.id.position_address_number_et)).getText().toString();
					String thoroughfare = ((EditText)dialog.findViewById(R.id.position_address_thoroughfare_et)).getText().toString();
					String locality = ((EditText)dialog.findViewById(R.id.position_address_locality_et)).getText().toString();
					String nation = (String)((Spinner)dialog.findViewById(R.id.position_address_nation_spinner)).getSelectedItem();
					Log.v(TAG, "nation--- "+nation);
					// Empty fields still keep their separators. Number "5", thoroughfare "High St"
					// and locality "Town" give "5, High St, Town, " followed by the nation, while
					// a blank number gives ", High St, Town, " and so on.
					String addressString=number+", "+thoroughfare+", "+locality+", "+nation;
					Log.v(TAG, addressString);
					dialog.dismiss();
					// The geocoded result arrives in addressDecoded, which sets the position or
					// reports that nothing was found.
					AsyncTaskDecodeFromAddress atdfa =new AsyncTaskDecodeFromAddress(getActivity(), this);
					atdfa.execute(addressString);
				}catch(Exception e){
					loge("Error reading position from user input: "+e.toString());
				}catch(Throwable t){
					loge("Error reading position from user input: "+t.toString());
				}
				break;
			default:
				logw("Unknown view clicked");
		}
		
		
	}
	
	
		/**
		 * Contract the hosting activity must fulfil. onAttach enforces it, and the upload
		 * callbacks delegate to it.
		 */
		public interface NewToiletListener {
			public String getToken();
			public String getSession();
			public void toiletUploaded();
			public HttpContext getHttpContext();
			public Location getLastLocation();
			public void onBackPressed();
			public void longToast(String s);
		}

		
		/**
		 * The chosen row index goes to sendPhotoIntent. The dismiss listener clears photoDialog so
		 * onPause does not dismiss a dialog that is already gone.
		 */
		public void uploadPhoto(){
			AlertDialog.Builder b=new AlertDialog.Builder(getActivity());
			b.setTitle(getActivity().getResources().getString(R.string.photo_action));
			b.setItems(R.array.photo_choice, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int option) {
					sendPhotoIntent(option);
					
				}
			});
			photoDialog=b.create();
			photoDialog.setCanceledOnTouchOutside(true);
			photoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					logv("photo dialog dismissing");
					photoDialog=null;
				}
			});
			photoDialog.show();
		}
	
	/**
	 * Index 0 starts the camera and 1 the gallery picker, matching the rows of the photo_choice
	 * array. Each result returns to onActivityResult under its own request code.
	 */
	public void sendPhotoIntent(int arg){
		switch(arg){
			case 0:
				logv("Take photo intent!");
				 Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				 startActivityForResult(i, Constants.ExternalIntents.IMAGE_CAPTURE);
				 break;
			case 1:
				logv("Seelct photo intent!");
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent,Constants.ExternalIntents.IMAGE_BROWSE);
				break;
			default: 
				logw("unknown photo option selected! Doing nothing.");
				break;
		}
	}
	
    /**
     * With close set to true, OK also calls the activity's onBackPressed and leaves the screen.
     * Otherwise it only closes the dialog. Either way the field is cleared after dismissal.
     */
    public void showErrorDialog(String title,String message, final boolean close) {
    	err_dialog=new AlertDialog.Builder(getActivity()).create();
        err_dialog.setTitle(title);
        err_dialog.setMessage(message);
        err_dialog.setIcon(android.R.drawable.ic_dialog_alert);
        if(close){
        err_dialog.setButton(Dialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.ok),
            new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                	logw("Closing activity");
                	err_dialog.dismiss();
                	err_dialog=null;
                	getActivity().onBackPressed();
                    }

                });
        }else{
            err_dialog.setButton(Dialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.ok),
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        	logw("Not Closing activity");
                        	err_dialog.dismiss();
                        	err_dialog=null;
                            }

                        });
            }
        err_dialog.show();
    }
    
    
    /**
     * Same behaviour as the String overload, but the title and message are resource ids resolved
     * here.
     */
    public void showErrorDialog(int title,int message, final boolean close) {
    	err_dialog=new AlertDialog.Builder(getActivity()).create();
        err_dialog.setTitle(title);
        err_dialog.setMessage(getActivity().getResources().getString(message));
        err_dialog.setIcon(android.R.drawable.ic_dialog_alert);
        if(close){
        err_dialog.setButton(Dialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.ok),
            new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                	logw("Closing activity");
                	err_dialog.dismiss();
                	err_dialog=null;
                	getActivity().onBackPressed();
                    }

                });
        }else{
            err_dialog.setButton(Dialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.ok),
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        	logw("Not Closing activity");
                        	err_dialog.dismiss();
                        	err_dialog=null;
                            }

                        });
            }
        err_dialog.show();
    }

	/**
	 * Only child rows count, and the tag of the tapped row's view becomes the category text.
	 * Returning false reports the click as not consumed.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
		logv("CLICK ON ("+groupPosition+","+childPosition+") tag: "+v.getTag().toString());
		category_chooser.setText(v.getTag().toString());
		 dialog.dismiss();
		return false;
	}

	private void setupLocation(Location location){
		setupLocation(location.getLatitude(),location.getLongitude());
	}
	/**
	 * "%4f" sets a minimum width of 4 with the default six decimals, so 45.5 and 9.19 show as
	 * "45.500000;9.190000". The default locale decides the decimal separator. The fields, not the
	 * displayed text, are what get uploaded.
	 */
	private void setupLocation(double latitude,double longitude){
		 myLatitude=latitude;
		 myLongitude=longitude;
		 geo_position.setText(String.format("%4f", latitude)+";"+String.format("%4f", longitude));

	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Runs for a row tap and for OK alike. The checked row read from the dialog's list view
		// decides the method, not the which argument.
		if(position_method_dialog!=null){
			position_method_dialog.dismiss();
			int selectedPosition=position_method_dialog.getListView().getCheckedItemPosition();
			Log.v(TAG, "Selezionato metodo: "+selectedPosition);
			Location loc=null;
			switch(selectedPosition){
				case 0:
					// The host's last fix is used as is. With no fix, an error dialog asks for GPS
					// and the position stays unchanged.
					loc=mListener.getLastLocation();
					if(loc==null)
						showErrorDialog(R.string.gps_required_title, R.string.gps_required_message, false);
					else
						setupLocation(loc);
					break;
				case 1:
					Intent i=new Intent(getActivity(), WePeeMap.class);
					// MAPS_FOR_POSITION is handled in onActivityResult, which reads the MapResult
					// extras.
					startActivityForResult(i,Constants.InternalIntents.MAPS_FOR_POSITION);
					break;
				case 2:
					// Replaces the dialog field with the address form. Its OK button is wired to
					// onClick(View), which reads these views back from the dialog field.
					dialog=new Dialog(getActivity());
					dialog.setContentView(R.layout.position_from_address);
					dialog.setTitle(R.string.position_address_title);
					TextView tv=(TextView)dialog.findViewById(android.R.id.title);
					tv.setTypeface(WePeeFont);
					tv.setTextSize(22);
					tv.setTextColor(getActivity().getResources().getColor(R.color.we_pee_yellow));
					tv=(TextView)dialog.findViewById(R.id.position_address_number_tv);
					tv.setTypeface(WePeeFont);
					tv=(TextView) dialog.findViewById(R.id.position_address_thoroughfare_tv);
					tv.setTypeface(WePeeFont);
					tv=(TextView) dialog.findViewById(R.id.position_address_locality_tv);
					tv.setTypeface(WePeeFont);
					tv=(TextView) dialog.findViewById(R.id.position_address_nation_tv);
					tv.setTypeface(WePeeFont);
					
					Button b=(Button)dialog.findViewById(R.id.position_address_ok);
					b.setTypeface(WePeeFont);
					
					EditText et=(EditText)dialog.findViewById(R.id.position_address_thoroughfare_et);
					et.setTypeface(WePeeFont);
					
					et=(EditText)dialog.findViewById(R.id.position_address_locality_et);
					et.setTypeface(WePeeFont);
					
					et=(EditText)dialog.findViewById(R.id.position_address_number_et);
					et.setTypeface(WePeeFont);
					
					Spinner s=(Spinner)dialog.findViewById(R.id.position_address_nation_spinner);
					s.setAdapter(new CountryAdapter(getActivity(), 
							getActivity().getResources().getStringArray(R.array.countries_names), 
							getActivity().getLayoutInflater(),Typeface.DEFAULT,
							getActivity().getResources().getStringArray(R.array.countries_codes)));
					// Starts on the same row as the form's country spinner. This spinner's
					// selected item supplies the nation text for geocoding, independent of
					// myCountry.
					s.setSelection(117);
					
					b.setOnClickListener(this);
					
					dialog.show();
					break;
				
			}
		}
		
		
	}
	/**
	 * Handles the camera, the gallery and the map. Results other than RESULT_OK are logged and
	 * leave the photo or position as they were.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   
       switch(requestCode){
       case Constants.ExternalIntents.IMAGE_CAPTURE :
           if(resultCode==Activity.RESULT_OK){  
               Uri selectedImage = data.getData();
               // Started with no output location, the camera hands its picture back as the "data"
               // extra, not as a uri: it is written to the temp file.
               if(selectedImage==null) try {
                   selectedImage=writeBitmaptoTempStorage((Bitmap) data.getExtras().get("data"));
               } catch (Exception e1) {
                   e1.printStackTrace();
               }
               logi("received take picture callback: "+selectedImage);
		      	 // The size comes from a MediaStore query. When it cannot be read the result is
		      	 // -1, which never exceeds the limit, so the image is kept unscaled.
		      	 long filesize = getFileSizeFromURI(selectedImage);
            photoUri = selectedImage;
           
		      	 logv("File size ("+photoUri+"): "+filesize);
		      	 // maxFileSize is 2 MiB. Larger images are scaled within THUMB_DIMENSION and
		      	 // written to a temp file.
		      	 if(filesize>Constants.maxFileSize){
		      		 Bitmap bm = ImgUtils.getScaledBitmapFromUri(getRealPathFromURI(photoUri), Constants.THUMB_DIMENSION, Constants.THUMB_DIMENSION);
		      		 try {
                	// If writing throws, the assignment does not happen and photoUri keeps the
                	// unscaled uri.
                	photoUri=writeBitmaptoTempStorage(bm);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
		      		 if(photoUri!=null){
			      		 File ff=new File(photoUri.getPath());
			      		 long newsize = ff.length();
			      		 logv("New uri: "+photoUri+" New size: "+newsize);
		      		 }
		      		 // The bitmap is no longer needed once written. The preview and the upload use
		      		 // the file.
		      		 if(bm!=null)
		      			 bm.recycle();
		      	 }
		      	picturePreview.setImageURI(photoUri);
            } 
           else{
                loge("Image capture error"); 
            } 
           break;
       case Constants.ExternalIntents.IMAGE_BROWSE : 
           if(resultCode==Activity.RESULT_OK){  
               Uri selectedImage = data.getData();
               logi("received browse picture callback: "+selectedImage.toString());
               
		      	 long filesize = getFileSizeFromURI(selectedImage);
		      	 photoUri = selectedImage;
           
		      	 logv("File size ("+photoUri+"): "+filesize);
		      	 // Same size check and scaling as the camera branch. A gallery pick always arrives
		      	 // as a uri, so no temp write happens unless the image is too large.
		      	 if(filesize>Constants.maxFileSize){
		      		 Bitmap bm = ImgUtils.getScaledBitmapFromUri(getRealPathFromURI(photoUri), Constants.THUMB_DIMENSION, Constants.THUMB_DIMENSION);
		      		 try {
                	photoUri= writeBitmaptoTempStorage(bm);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
		      		 if(photoUri!=null){
			      		 File ff=new File(photoUri.getPath());
			      		 long newsize = ff.length();
			      		 logv("New uri: "+photoUri+" New size: "+newsize);
		      		 }
		      		 if(bm!=null)
		      			 bm.recycle();
		      	 }
		      	picturePreview.setImageURI(photoUri);
            } 
           else{
              loge("Image browse error");  
            } 
           break;
       case Constants.InternalIntents.MAPS_FOR_POSITION:
           {

               logv("aaaa");
          	 if(resultCode==Activity.RESULT_OK){         
          	        
          	        // Bundle.getDouble gives 0.0 for a missing key.
          	        Double latitude = data.getExtras().getDouble(Constants.InternalIntents.MapResult.RESULT_LATITUDE);
          	        Double longitude = data.getExtras().getDouble(Constants.InternalIntents.MapResult.RESULT_LONGITUDE);
          	        logv("Received: "+latitude+ ","+longitude);
          	        if(latitude!=null && longitude!=null){
          	        	setupLocation(latitude,longitude);
          	      	}
          	    }
           }
           break;
       }

	}
	
	
	/**
	 * Always writes the same file name in one folder under external storage, so each call
	 * overwrites the previous temp picture. Returns a file: uri. The stream is closed in finally,
	 * even when compress or flush throws.
	 */
	public Uri writeBitmaptoTempStorage (Bitmap bitmap) throws IOException{
	    String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WePee";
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
	 * Returns only 1 or 2, and 2 when the pixel count times 8 exceeds reqSize. With reqSize
	 * 1,000,000, a 500×300 image gives 1,200,000 and therefore 2, while 300×300 gives 720,000 and
	 * therefore 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;

    if (height*8*width > reqSize) {
        inSampleSize *= 2;
    }
    Log.v(TAG, "Insample size: "+inSampleSize);
    return inSampleSize;
}

/**
 * Decodes in two passes. The first only fills outWidth and outHeight, and the second decodes the
 * pixels with the chosen sample size. Both passes resolve the file path through MediaStore.
 */
public Bitmap decodeSampledBitmapFromUri(Uri uri) {

    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(getRealPathFromURI(uri),options);

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, Constants.maxFileSize);
    options.inJustDecodeBounds = false;
    return BitmapFactory.decodeFile(getRealPathFromURI(uri),options);


}
	

	/**
	 * Runs the CursorLoader query synchronously on the calling thread through loadInBackground.
	 * Returns "" for a null uri or when the query or read fails, and the cursor is closed in every
	 * case.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String res = "";
	    String[] proj = { MediaStore.Images.Media.DATA };
	    if(contentUri==null)
	    	return res;
	    CursorLoader cursorLoader = new CursorLoader(
	    		getActivity(), 
	    		contentUri, proj, null, null, null);  
    Cursor cursor=null;
    
    try {
    	cursor=cursorLoader.loadInBackground();
        int column_index = 
        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
       cursor.moveToFirst();
       res= cursor.getString(column_index);
       
    } catch(Exception e){
    	e.printStackTrace();
    	Log.e(TAG, "cannot parse path from uri");
    }
    finally{
    	if(cursor!=null)
    		cursor.close();
    }
    return res;
	}
	
	/**
	 * Same query pattern as getRealPathFromURI, but for the SIZE column. Returns -1 when the uri
	 * is null or the size cannot be read.
	 */
	public long getFileSizeFromURI(Uri contentUri) {
	    long res = -1;
	    String[] proj = { MediaStore.Images.Media.SIZE };
	    if(contentUri==null)
	    	return res;
	    CursorLoader cursorLoader = new CursorLoader(
	    		getActivity(), 
	    		contentUri, proj, null, null, null);  
   Cursor cursor=null;
   
   try {
   	cursor=cursorLoader.loadInBackground();
       int column_index = 
       cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
      cursor.moveToFirst();
      res= cursor.getLong(column_index);
      
   } catch(Exception e){
   	e.printStackTrace();
   	Log.e(TAG, "cannot parse path from uri");
   }
   finally{
   	if(cursor!=null)
   		cursor.close();
   }
   return res;
	}

	/**
	 * Starts reverse geocoding of the given point with this fragment as listener.
	 */
	public void loadAddress(double latitude,double longitude){
		LatLng loc=new LatLng(latitude,longitude);
			AddressFromLatLngTask afllt=new AddressFromLatLngTask(loc,this,getActivity());
			afllt.execute();
		
		
	}
	
	/**
	 * Only closes the progress dialog. The address string is not used.
	 */
	public void addressCallback(String address){
		if(pd!=null) pd.dismiss();
	}

	/**
	 * Shows the loading-address progress dialog, which addressCallback later dismisses.
	 */
	public void onAddressLoad() {
		pd=ProgressDialog.show(getActivity(),
				getActivity().getResources().getString(R.string.load_address_title),
				getActivity().getResources().getString(R.string.load_address_message));
	}



	@Override
	public void toiletCallback(Integer esito) {
		if(pd!=null)
			pd.dismiss();
		if(esito.intValue()==-2)
    	showErrorDialog(R.string.connectionError_title, R.string.connectionError_message, false);
    else if(esito.intValue()==-1)
    	showErrorDialog(R.string.upload_toilet_error_title, R.string.upload_toilet_error_message, false);
    else{
    	mListener.toiletUploaded();
    }
	}

	/**
	 * These getters answer the upload callbacks by delegating to the host, so they need onAttach
	 * to have run.
	 */
	@Override
	public String getToken() {
		return mListener.getToken();
	}

	@Override
	public String getSession() {
		return mListener.getSession();
	}

	@Override
	public HttpContext getHttpContext() {
		return mListener.getHttpContext();
	}
	
	/**
	 * Returns the hosting activity, so it is null while the fragment is detached.
	 */
	@Override
	public Context getContext(){
		return getActivity();
	}
	
	@Override
	public void photoUpload(int result) {
		if(pd!=null)
			pd.dismiss();
		if(result == -1){
			loge("Error uploading toilet photo");
			Toast.makeText(getContext(),
					getActivity().getResources().getString(R.string.uploadError_message_photo),
					Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(getActivity(), R.string.photo_upload_success, 
                Toast.LENGTH_LONG).show();
        // The numeric id is kept as text, for example 42 becomes "42", and sent as the toilet's
        // photo reference.
        photoId=Integer.toString(result);
        logw("Picture id received from upload file:"+result);
		}
		//proceed with toilet upload
		logv("save toilet");
		pd=ProgressDialog.show(getActivity(),
				getActivity().getResources().getString(R.string.uploading_title),
				getActivity().getResources().getString(R.string.uploading_message_review));
		NewToilet new_element=new NewToilet(
				title.getText().toString(),
				category_chooser.getText().toString(),
				description.getText().toString(),
				myLatitude, 
				myLongitude,
				myCountry,
				troughfare.getText().toString(),
				"",
				"",
				locality.getText().toString(),
				photoId);
		uploaderTask=new ToiletUploader(this);
		uploaderTask.execute(new_element);
	}

	@Override
	public void addressDecoded(Address address) {
		if(address!=null){
			Log.v(TAG, "address received");
			Log.v(TAG, address.toString());
			setupLocation(address.getLatitude(),address.getLongitude());
		}
		else{
			Log.w(TAG, "NO ADDRESS RETRIVED");
			mListener.longToast(getActivity().getResources().getString(R.string.address_not_found));
		}
		
	}
}
