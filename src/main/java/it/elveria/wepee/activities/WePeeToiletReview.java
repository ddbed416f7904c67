/*
 * A screen fragment that either collects a new toilet review or shows an existing one read-only,
 * chosen by a boolean argument. In add mode the spinners, date, description and an optional photo
 * feed uploadReview. If a photo was picked, PhotoUploader runs first and its photoUpload callback
 * then starts ReviewUploader, whose reviewCallback reports success to the host through
 * ReviewListener. In read mode the parcelled review fills the widgets and LoadReviewPictureTask
 * hands its picture to fileCallback. The progress dialog pd is shared by every background step:
 * each callback and onPause dismisses it, and photoUri, set in onActivityResult, decides which
 * upload path uploadReview takes.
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
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.elveria.wepee.R;
import it.elveria.wepee.data.ToiletReview;
import it.elveria.wepee.threading.LoadReviewPictureTask;
import it.elveria.wepee.threading.PhotoUploader;
import it.elveria.wepee.threading.ReviewUploader;
import it.elveria.wepee.utils.Constants;
import it.elveria.wepee.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.protocol.HttpContext;

/**
 * Also serves as the callback for three background tasks, so their results and their token,
 * session and HttpContext requests all come back through this fragment.
 */
public class WePeeToiletReview extends WePeeAbstractFragment implements View.OnClickListener, ReviewUploader.Callback, PhotoUploader.photoUploadCallback, LoadReviewPictureTask.Callback{

	private static final String TAG = "WePee-ToiletReview";
	/**
	 * One spinner per rated attribute; a spinner's selected position is the int stored in the
	 * review in both directions (setSelection from getXInt, getSelectedItemPosition into setXInt),
	 * so reordering a spinner's entries changes the stored values.
	 */
	private Spinner accessibility, queue, fee, disabili, sexDivision,hall,design,space,window,smell,
			cleaness, soap, paper, sheet, door;
	
	private Button save, add_photo;
	private ImageView photoIv;
	private ImageView galleryIv;
	private EditText author,vote,description;
	/**
	 * In add mode this text view also works as the button that opens the calendar popup, and its
	 * text is sent as the review date.
	 */
	private TextView date;
	/**
	 * The date picker of the most recent calendar popup; it is assigned only in showCalendar and
	 * read when that popup's OK button is clicked.
	 */
	protected DatePicker calendar;
	/**
	 * photoDialog and calendar_dialog are set back to null by their dismiss listeners, so onPause
	 * only dismisses one that is still open.
	 */
	private AlertDialog photoDialog;
	private PopupWindow calendar_dialog;
	private ProgressDialog pd;
	private AlertDialog err_dialog;
	/**
	 * Null means no photo is pending, and uploadReview then skips the photo upload; otherwise it
	 * points at the picked image or at the rescaled temp copy.
	 */
	private Uri photoUri;
	/**
	 * True means adding a new review with editable widgets; false means showing an existing review
	 * read-only.
	 */
	protected boolean mode;
	private ReviewUploader reviewUploader;
	private PhotoUploader photoUploader;
	private ToiletReview review;
	/**
	 * Returned to the uploaders by getPictureId; -1 is the value this class also treats as no
	 * picture when it checks a review's picture id.
	 */
	private int photoId = -1;
	private View my_layout;
	
	@Override
	public String getLogTag() {
		return TAG;
	}
	
	protected ReviewListener mListener;
	
	/**
	 * Contract for the host activity: reviewUploaded is called once the server accepts the review,
	 * and the other three are relayed by this fragment's own getToken, getSession and
	 * getHttpContext.
	 */
	public interface ReviewListener{
		public void reviewUploaded();
		public String getToken();
		public String getSession();
		public HttpContext getHttpContext();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host is cast once at attach time, so attaching to an activity without ReviewListener
		// fails at once with a clearer message.
		try {
			mListener = (ReviewListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement WePeeToiletReview.reviewListener");
		}
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//set default mode to review
		mode = false;
		// The add/read choice made here is a default only; onCreateView replaces it from the
		// fragment arguments.
		photoUri=null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Kept in a field because showCalendar anchors its popup on this view.
		my_layout = inflater.inflate(R.layout.review_toilet, container, false);
		
		TextView tv = (TextView) my_layout.findViewById(R.id.review_title);
		tv.setTypeface(WePeeFont,Typeface.BOLD);
		
		accessibility = (Spinner) my_layout.findViewById(R.id.review_spinner_accessibility);
		queue = (Spinner) my_layout.findViewById(R.id.review_spinner_queue);
		fee = (Spinner) my_layout.findViewById(R.id.review_spinner_fee);
		disabili = (Spinner) my_layout.findViewById(R.id.review_spinner_disabili);
		sexDivision = (Spinner) my_layout.findViewById(R.id.review_spinner_sexDivided);
		hall = (Spinner) my_layout.findViewById(R.id.review_spinner_hall);
		design = (Spinner) my_layout.findViewById(R.id.review_spinner_design);
		space = (Spinner) my_layout.findViewById(R.id.review_spinner_space);
		window = (Spinner) my_layout.findViewById(R.id.review_spinner_window);
		smell = (Spinner) my_layout.findViewById(R.id.review_spinner_smell);
		cleaness = (Spinner) my_layout.findViewById(R.id.review_spinner_clean);
		soap = (Spinner) my_layout.findViewById(R.id.review_spinner_soap);
		paper = (Spinner) my_layout.findViewById(R.id.review_spinner_paper);
		sheet = (Spinner) my_layout.findViewById(R.id.review_spinner_sheet);
		door = (Spinner) my_layout.findViewById(R.id.review_spinner_door);
		
		save = (Button) my_layout.findViewById(R.id.review_save);
		add_photo = (Button) my_layout.findViewById(R.id.review_add_photo);
		description = (EditText) my_layout.findViewById(R.id.review_tv_description);
		date = (TextView) my_layout.findViewById(R.id.review_tv_date); 
		photoIv = (ImageView) my_layout.findViewById(R.id.review_photo);
		galleryIv = (ImageView) my_layout.findViewById(R.id.review_gallery);
		 
		save.setTypeface(WePeeFont,Typeface.NORMAL);
		add_photo.setTypeface(WePeeFont,Typeface.NORMAL);
		description.setTypeface(WePeeFont,Typeface.NORMAL);
		date.setTypeface(WePeeFont,Typeface.NORMAL);
		//assume arguments are the review mode and the id to send back
		
		//check on mode to fill the widgets here
		try {
			// Any failure while reading the arguments or the parcelled review is caught and
			// logged, which leaves the widgets as the layout inflated them.
			mode = getArguments().getBoolean(Constants.REVIEW_MODE_EXTRA);
			if(mode){
				// A new review starts empty for the toilet id passed in; click listeners are set
				// only in this branch, so in read mode the buttons and date do nothing.
				int toiletId = getArguments().getInt(Constants.REVIEW_TOILETID_EXTRA);
				review = new ToiletReview(toiletId,"pluto2");
				save.setOnClickListener(this);
				add_photo.setOnClickListener(this);
				
				description.setTextColor(Color.BLACK);
				date.setTextColor(Color.BLACK);
				photoIv.setVisibility(View.VISIBLE);
				galleryIv.setVisibility(View.GONE);
				date.setOnClickListener(this); //date acts as a button to open the calendar
			}else{
				// Read mode: each spinner is set from the stored int, then every input is disabled
				// and the add and save buttons are hidden.
				review = getArguments().getParcelable(Constants.REVIEW_EXTRA);
				logv("** " + review.toString());
				accessibility.setSelection(review.getAccessibilityInt());
				queue.setSelection(review.getQueueInt());
				fee.setSelection(review.getFeeInt());
				disabili.setSelection(review.getDisabiliInt());
				sexDivision.setSelection(review.getSexDivisionInt());
				hall.setSelection(review.getHallInt());
				design.setSelection(review.getDesignInt());
				space.setSelection(review.getSpaceInt());
				window.setSelection(review.getWindowInt());
				smell.setSelection(review.getSmellInt());
				cleaness.setSelection(review.getCleanessInt());
				soap.setSelection(review.getSoapInt());
				paper.setSelection(review.getPaperInt());
				sheet.setSelection(review.getSheetInt());
				door.setSelection(review.getDoorInt());
				date.setText(review.getDate());
				description.setText(review.getDescription());
				
				disableSpinner(accessibility);
				//disable spinners/non save
				accessibility.setEnabled(false);
				queue.setEnabled(false);
				fee.setEnabled(false);
				disabili.setEnabled(false);
				sexDivision.setEnabled(false);
				hall.setEnabled(false);
				design.setEnabled(false);
				space.setEnabled(false);
				window.setEnabled(false);
				smell.setEnabled(false);
				cleaness.setEnabled(false);
				soap.setEnabled(false);
				paper.setEnabled(false);
				sheet.setEnabled(false);
				door.setEnabled(false);
				date.setEnabled(false);
				description.setEnabled(false);
				add_photo.setVisibility(View.GONE); //no sense in adding a photo to someone else review
				save.setVisibility(View.GONE);	//user can only read
				
				//read-only view writes in white
				description.setTextColor(Color.WHITE);
				date.setTextColor(Color.WHITE);
				// INVISIBLE keeps the preview's space in the layout; galleryIv shows the
				// downloaded picture instead.
				photoIv.setVisibility(View.INVISIBLE);
				
				//load the picture only if the review has one
				if(review.getPictureId() != -1){
					uploadPicture(review.getFileUri());
					galleryIv.setVisibility(View.VISIBLE);
				}else{
					galleryIv.setVisibility(View.INVISIBLE);
				}
				
			}

		}catch(Exception e){
			loge("Error in reading review: " + e.toString());
			e.printStackTrace();
		}
		logv(review.toString());
		return my_layout;
	}
	
	public void disableSpinner(Spinner s){
		s.setEnabled(false);
	}
	
	private LoadReviewPictureTask lrpt = null;
	
	/**
	 * Loads the review's picture for display. Any earlier dialog is dismissed and any earlier load
	 * stopped, so one load runs at a time. It reads review.getFileUri rather than the parameter; a
	 * null or empty uri starts nothing and opens no dialog. The two 48 values go to the task
	 * unchanged.
	 */
	private void uploadPicture(String pictureUri){
		
		if(pd != null){
			pd.dismiss();
		}
		if(lrpt != null){
			lrpt.stop();
		}
		if(review.getFileUri() != null && !review.getFileUri().equals("")){
			//grab from pictureUri
			pd = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.loading_title), getActivity().getResources().getString(R.string.loading_message));
			lrpt = new LoadReviewPictureTask(this,48,48);
			lrpt.execute(review.getFileUri());
		}
	}

	/**
	 * Dismisses every open dialog and calls stop on each task that has been created, so no dialog
	 * or callback from them is left pending once the fragment is paused.
	 */
	public void onPause(){
		super.onPause();
		if(pd != null){
			pd.dismiss();
		}
		if(photoDialog != null){
			photoDialog.dismiss();
		}
		if(err_dialog != null){
			err_dialog.dismiss();
		}
		if(reviewUploader != null){
			reviewUploader.stop();
		}
		if(photoUploader != null){
			photoUploader.stop();
		}
		if(lrpt != null){
			lrpt.stop();
		}
		if(calendar_dialog != null){
			calendar_dialog.dismiss();
		}
		
	}
	
	/**
	 * Shows the photo source chooser; the tapped item's index is passed on to sendPhotoIntent.
	 */
	public void uploadPhoto(){
		
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		
		b.setTitle(getActivity().getResources().getString(R.string.photo_action));
		
		b.setItems(R.array.photo_choice, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendPhotoIntent(which);
			}
			
		});
		
		photoDialog = b.create();
		photoDialog.setCanceledOnTouchOutside(true);
		photoDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface arg0) {
				logv("photo dialog dismissing");
				// Clearing the field stops onPause from dismissing a dialog that is already gone.
				photoDialog = null;
			}
			
		});
		
		photoDialog.show();
		
	}
	
	/**
	 * The option is the item's position in R.array.photo_choice: 0 opens the camera, 1 the
	 * gallery, any other value only logs. The picked image arrives in onActivityResult under the
	 * matching request code.
	 */
	public void sendPhotoIntent(int option){
		switch(option){
		case 0: //take photo
			logv("Take photo intent!");
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    startActivityForResult(i, Constants.ExternalIntents.IMAGE_CAPTURE);
			break;
		
		case 1: //select photo
			logv("Seelct photo intent!");
			Intent j = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(j, Constants.ExternalIntents.IMAGE_BROWSE);
			break;
			
		default:
		logw("unknown photo option selected! Doing nothing.");
		break;
		}
	}

	/**
	 * Copies every widget into the review before sending; the progress message says photo or
	 * review depending on whether photoUri is set.
	 */
	public void uploadReview(){
		if(photoUri == null){
			pd = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.uploading_title), getActivity().getResources().getString(R.string.uploading_message_review));
		
		}else{
			pd = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.uploading_title), getActivity().getResources().getString(R.string.uploading_message_photo));
			
		}
		
		review.setDate(date.getText().toString());
		review.setDescription(description.getText().toString());
		
		
		/*
		 * if the picture has been uploaded get the id
		 * after getting the id set the review
		 * otherwise proceed and send the values
		 */
		
		//set the review we grabbed from other activity
		logv("selected val: " + accessibility.getSelectedItem().toString() );
		logv("selected pos: " + accessibility.getSelectedItemPosition() );
		review.setAccessibilityInt(accessibility.getSelectedItemPosition());
		review.setQueueInt(queue.getSelectedItemPosition());
		review.setFeeInt(fee.getSelectedItemPosition());
		review.setDisabiliInt(disabili.getSelectedItemPosition());
		review.setSexDivisionInt(sexDivision.getSelectedItemPosition());
		review.setHallInt(hall.getSelectedItemPosition());
		review.setDesignInt(design.getSelectedItemPosition());
		review.setSpaceInt(space.getSelectedItemPosition());
		review.setWindowInt(window.getSelectedItemPosition());
		review.setSmellInt(smell.getSelectedItemPosition());
		review.setCleanessInt(cleaness.getSelectedItemPosition());
		review.setSoapInt(soap.getSelectedItemPosition());
		review.setPaperInt(paper.getSelectedItemPosition());
		review.setSheetInt(sheet.getSelectedItemPosition());
		review.setDoorInt(door.getSelectedItemPosition());
		
		// With a photo pending, only the photo is sent here; photoUpload sends the review
		// afterwards so the new picture id can be stored on it first.
		if(photoUri == null){
		reviewUploader	 = new ReviewUploader(this);
		reviewUploader.execute(review);
		}else{
			//send photo to photoupload
			photoUploader = new PhotoUploader(this, PhotoUploader.Mode.COMMENT, -1);
			photoUploader.execute(photoUri);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.review_tv_date:
			//show claendar
			showCalendar();
			break;
		case R.id.review_add_photo:
			uploadPhoto();
			break;
		case R.id.review_save:
			uploadReview();
			break;
		case R.id.calendar_ok:
			//get the date and dismiss
			//if day length==1 => preapend 0 
			String day = Integer.toString(calendar.getDayOfMonth());
			if(day.length() ==1){
				day = "0" +day;
			}
			//+1 on month: calendar indexes from 0, not from 1
			String month =  Integer.toString(calendar.getMonth() + 1);
			if(month.length() ==1){
				month = "0" + month;
			}
			// The year is appended as the picker returns it, without padding.
			String newdate = day + "/" +  month + "/" + calendar.getYear();
			date.setText(newdate);
			if(calendar_dialog != null){
				calendar_dialog.dismiss();
			}
			break;
		case R.id.calendar_undo:
			//dismiss
			if(calendar_dialog != null){
				calendar_dialog.dismiss();
			}
			break;
		default:
			logw("Unknown view clivked");
			break;
		}
		
	}

	@Override
	public void reviewCallback(Integer esito,Integer cid) {
		if(pd != null){
			pd.dismiss();
		}
				
		if(esito == 1){
			logv("Review uploaded");
			mListener.reviewUploaded();
		}else{
			loge("Error uploading review");
			showErrorDialog(getActivity().getResources().getString(R.string.uploadError_title),getActivity().getResources().getString(R.string.uploadError_message_review), false);
		}
	}

	@Override
	public void photoUpload(int result) {
		//should check if uploaded and get id
		if(pd != null){
			pd.dismiss();
		}
		
		if(result != -1){
			//valid id
			Toast.makeText(getActivity(), R.string.photo_upload_success, Toast.LENGTH_LONG).show();
			review.setPictureId(result);
			logw("Picture id received from upload file:" + result);
		}else{
			loge("Error uploading review photo");
			Toast.makeText(getContext(), getActivity().getResources().getString(R.string.uploadError_message_photo), Toast.LENGTH_LONG).show();
			
		}
		// A new progress dialog replaces the one dismissed above, this time with the review
		// message, and reviewCallback dismisses it.
		pd = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.uploading_title), getActivity().getResources().getString(R.string.uploading_message_review));
		
		reviewUploader	 = new ReviewUploader(this);
		reviewUploader.execute(review);
	}

	/**
	 * Saves the mode plus either the toilet id (add mode) or the whole parcelled review (read
	 * mode), under the same keys that onCreateView reads from the arguments.
	 */
	public void onSaveInstanceState(Bundle bundle){
		//only save the values of the fragment
		bundle.putBoolean(Constants.REVIEW_MODE_EXTRA,mode);
		if(mode){
			//mode is add review, save the argument to get back to the toilet
			bundle.putInt(Constants.REVIEW_TOILETID_EXTRA, review.getToilet_id());
		}else{
			//put the parcelable to inflate review
			bundle.putParcelable(Constants.REVIEW_EXTRA, review);
		}
		
		super.onSaveInstanceState(bundle);
	}
	
	/**
	 * Asks the content resolver for the SIZE column of the uri. It returns -1 when the query
	 * throws, which includes an empty cursor or a missing column; -1 is never above a size limit,
	 * so no rescaling follows.
	 */
	public long getFileSizeFromURI(Uri contentUri) {
			  String[] proj = { MediaStore.MediaColumns.SIZE };
			  String s = contentUri.getPath();
			  long filesize = -1;
			  CursorLoader loader = new CursorLoader(getActivity(), contentUri, proj, null, null, null);
			  Cursor cursor = null;
			  try {
			    cursor = loader.loadInBackground();
			    int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
			    cursor.moveToFirst();
			    filesize =  cursor.getLong(column_index);
			    } catch (Exception a) {
			      a.printStackTrace();
			      Log.e(TAG, "cannot parse path from uri");		      
			      } finally {
			      if (cursor != null) {
			        cursor.close();
			      }
			    }

			   return filesize;

			}
	
	/**
	 * Camera and gallery results take the same path: store the uri, preview it, and if the size
	 * query reports more than Constants.maxFileSize, rescale the image and swap photoUri for the
	 * rescaled temp file. A cancelled or failed result is only logged and any earlier photoUri is
	 * kept.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			switch(requestCode) { 
			// IMAGE_CAPTURE is the camera, IMAGE_BROWSE the gallery picker; both follow the same
			// resize path.
			case Constants.ExternalIntents.IMAGE_CAPTURE:
			if(resultCode == Activity.RESULT_OK){
				Uri selectedImage = data.getData();
				// Started with no output location, the camera hands its picture back as the
				// "data" extra, not as a uri: it is written to the temp file.
				if(selectedImage == null) try {
					// A bitmap extra that is missing or null makes the write throw; the exception
					// is printed and selectedImage stays null.
					selectedImage = writeBitmaptoTempStorage((Bitmap) data.getExtras().get("data"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				logi("received take picture callback: "+selectedImage);
				
				long filesize = getFileSizeFromURI(selectedImage);
				photoUri = selectedImage;
				// The preview always shows the picked image, even when a rescaled copy replaces
				// photoUri below.
				photoIv.setImageURI(photoUri);
				logv("File size ("+photoUri+"): " + filesize);
				
				//if larger than 2mb reduce size
				
				if(filesize>Constants.maxFileSize){
					//get the bitmap (resized) and writethe photo to jpeg file in temp storage. Get path of photo and upload
					Bitmap bm = Utils.getScaledBitmapFromUri(getRealPathFromURI(photoUri));
					try {
						// If the write throws, the assignment never happens and photoUri keeps the
						// original, unscaled uri.
						photoUri = writeBitmaptoTempStorage(bm);
					} catch (Exception e) {
						e.printStackTrace();
					}
					//check new photo size
					if(photoUri != null){
						File ff = new File(photoUri.getPath());
						long newsize = ff.length();
						logv("New uri: "+photoUri+" New size: " + newsize);
					}
					//memory cleaning
					if(bm != null){
						// Recycled once its JPEG has been written, since the temp file now holds
						// the data.
						bm.recycle();
					}
				}
			}else{
				loge("Image capture error");
			}
			break;

			case Constants.ExternalIntents.IMAGE_BROWSE:
				if(resultCode == Activity.RESULT_OK){
					Uri selectedImage = data.getData();
					logi("received browse picture callback: "+selectedImage.toString());
					
					long filesize = getFileSizeFromURI(selectedImage);
					photoUri = selectedImage;
					photoIv.setImageURI(photoUri);
					logv("File size ("+photoUri+"): " + filesize);
					
					if(filesize>Constants.maxFileSize){
						//get the bitmap (resized) and writethe photo to jpeg file in temp storage. Get path of photo and upload
						Bitmap bm = Utils.getScaledBitmapFromUri(getRealPathFromURI(photoUri));
						try {
							photoUri = writeBitmaptoTempStorage(bm);
						} catch (Exception e) {
							e.printStackTrace();
						}
						//check new photo size
						if(photoUri != null){
							File ff = new File(photoUri.getPath());
							long newsize = ff.length();
							logv("New uri: "+photoUri+" New size: " + newsize);
						}
						
						//memory cleaning
						if(bm != null){
							bm.recycle();
						}
					}
				}else{
					loge("Image browse error");
				}
				break;
			}
			}
	
	/**
	 * Each call inflates a fresh popup and replaces calendar. OK and Undo clicks go to onClick.
	 * Focusable plus outside-touchable lets a tap outside close the popup, and the dismiss
	 * listener then clears calendar_dialog.
	 */
	protected void showCalendar(){
		logv("Showing claendar");
		LayoutInflater inflater =  (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    LinearLayout popView = (LinearLayout) inflater.inflate(R.layout.calendar_popup, null);
	    calendar = (DatePicker) popView.findViewById(R.id.calendar_datepicker);
	    Button c_save = (Button) popView.findViewById(R.id.calendar_ok);
	    Button c_undo = (Button) popView.findViewById(R.id.calendar_undo);
	    c_save.setTypeface(WePeeFont, Typeface.NORMAL);
	    c_save.setOnClickListener(this);
	    c_undo.setTypeface(WePeeFont, Typeface.NORMAL);
	    c_undo.setOnClickListener(this);
	    
	    
	    calendar_dialog = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		calendar_dialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				calendar_dialog = null;
				}
			});
		calendar_dialog.setFocusable(true);
		calendar_dialog.setOutsideTouchable(true);
		calendar_dialog.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
		calendar_dialog.showAtLocation(my_layout, Gravity.CENTER, 0,0);

	}
	
	//write a bitmap to external storage and return the uri to send toiletReview
	public Uri writeBitmaptoTempStorage(Bitmap b) throws IOException{
		String file_path = Environment.getExternalStorageDirectory().getAbsolutePath() +
		        "/WePee";
		File dir = new File(file_path);
		if(!dir.exists()){
		    dir.mkdirs();
		}
		File file = new File(dir, "temp_pic.jpg");
		FileOutputStream fOut = new FileOutputStream(file);

		try {
			b.compress(Bitmap.CompressFormat.JPEG, Constants.JPEG_COMPRSSION, fOut);
			fOut.flush();
		} finally {
			fOut.close();
		}
		
		logv("temp path" + Uri.fromFile(file));
		return Uri.fromFile(file);
		
	}
	//resolve the file system path of a media content uri
	public String getRealPathFromURI(Uri contentUri) {
		  String res = "";
		  if (contentUri == null) return res;
		  String[] proj = { MediaStore.Images.Media.DATA };
		  CursorLoader cursorLoader = new CursorLoader(
		          getActivity(), 
		          contentUri, proj, null, null, null);        
		  Cursor cursor = null;
		  try {
		    cursor =  cursorLoader.loadInBackground();
		    int column_index = 
		            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    res =  cursor.getString(column_index);
		    } catch (Exception a) {
		      a.printStackTrace();
		      Log.e(TAG, "cannot parse path from uri");		      
		      } finally {
		      if (cursor != null) {
		        cursor.close();
		      }
		    }
		  return res;
		}
	
	/**
	 * Android delivers results to onActivityResult, not to this method. When called, it sends the
	 * picked image straight to PhotoUploader with no size check, and photoUpload then uploads the
	 * review as well.
	 */
	public void onActivityResultOld(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) { 
		case Constants.ExternalIntents.IMAGE_CAPTURE:
		if(resultCode == Activity.RESULT_OK){
			logi("received take picture callback");
			Uri selectedImage = data.getData();
			logi("received browse picture callback: "+selectedImage.toString());
			
			pd = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.uploading_title), getActivity().getResources().getString(R.string.uploading_message_photo));
			
			photoUploader = new PhotoUploader(this, PhotoUploader.Mode.COMMENT, -1);
			photoUploader.execute(selectedImage);
		}else{
			loge("Image capture error");
		}
		break;

		case Constants.ExternalIntents.IMAGE_BROWSE:
			if(resultCode == Activity.RESULT_OK){
				Uri selectedImage = data.getData();
				logi("received browse picture callback: "+selectedImage.toString());
				
				pd = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.uploading_title), getActivity().getResources().getString(R.string.uploading_message_photo));
				
				photoUploader = new PhotoUploader(this, PhotoUploader.Mode.COMMENT, -1);
				photoUploader.execute(selectedImage);
			}else{
				loge("Image browse error");
			}
			break;
		}
		
		
		}

	/**
	 * Relayed to the host, which holds the token, session and HttpContext the uploaders ask for.
	 */
	@Override
	public String getToken() {
		return mListener.getToken();
	}

	@Override
	public String getSession() {
		return mListener.getSession();
	}
	
	
	/**
	 * With close true, OK also triggers the host's back press and leaves the screen; with false it
	 * only dismisses. reviewCallback passes false.
	 */
	public void showErrorDialog(String title,String message, final boolean close){
		err_dialog = new AlertDialog.Builder(getActivity()).create();
		err_dialog.setTitle(title);
		err_dialog.setMessage(message);
		err_dialog.setIcon(android.R.drawable.ic_dialog_alert);
		
		if(close){
			err_dialog.setButton(DialogInterface.BUTTON_POSITIVE,getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
	public void onClick(DialogInterface dialog, int which){
	logw("Closing activity");
		err_dialog.dismiss();
		err_dialog = null;
		getActivity().onBackPressed();
		}
	});
		}else{
			err_dialog.setButton(DialogInterface.BUTTON_POSITIVE,getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
				logw("Not Closing activity");
					err_dialog.dismiss();
					err_dialog = null;
					}
				});
		}
		
		err_dialog.show();
	}

	@Override
	public HttpContext getHttpContext() {
		return mListener.getHttpContext();
	}

	/**
	 * Returns the host activity, which photoUpload also uses as the context for its failure toast.
	 */
	@Override
	public Context getContext() {
		return getActivity();
	}

	@Override
	public int getPictureId() {
		return photoId;
	}

	@Override
	public void fileCallback(Bitmap bm) {
		if(pd != null){
			pd.dismiss();
		}
		if(bm != null){
			galleryIv.setImageBitmap(bm);
		}else{
			loge("Null image received!");
		}
	}

}
