/*
 * Shows one toilet's name, vote, address, category, description, three rating images, photo
 * thumbnails and review list, and lets the user add a photo or ask for a review. The host activity
 * must implement ToiletDetailListener; it supplies the token and session and handles review,
 * gallery and back navigation. On resume the fragment either redraws from the toilet and bitmaps
 * it already holds, or clears the screen and starts a ToiletsDetailLoader. That loader sends back
 * bitmaps, URIs and finally the reviews, which trigger a full redraw. A photo picked or taken is
 * scaled, written to the cache and sent through a PhotoUploader.
 */
package it.elveria.wepee.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.elveria.wepee.R;
import it.elveria.wepee.data.Toilet;
import it.elveria.wepee.data.ToiletReview;
import it.elveria.wepee.listsUtils.ReviewAdapter;
import it.elveria.wepee.threading.PhotoUploader;
import it.elveria.wepee.threading.ToiletsDetailLoader;
import it.elveria.wepee.utils.Constants;
import it.elveria.wepee.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import si.beldevio.utils.ImagesUtils;

/**
 * this class shows toilet details, like name description and votes
 *
 */
public class WePeeToiletDetail extends WePeeAbstractFragment implements ToiletsDetailLoader.Callback, OnItemClickListener, OnClickListener, PhotoUploader.photoUploadCallback {

	private static final String TAG = "WePee-ToiletDetail";
	
	private Button doReview;
	
	private TextView titleTv;
	private TextView voteTv;
	private TextView addressTv;
	private TextView categoryTv;
	
	private AlertDialog err_dialog;
	private AlertDialog photoDialog;
	
	private ImageView accessibilityDispenser;
	private ImageView appearanceDispenser;
	private ImageView equipmentDispenser;
	
	private ReviewAdapter reviewAdapter;
	
	/**
	 * toilet description view
	 */
	private TextView descriptionTv;
	
	private ListView reviewList;
	/**
	 * reference to the toilet loader
	 */
	protected ToiletsDetailLoader toiletsDetailLoader;
	/**
	 * reference to the photo uploader
	 */
	protected PhotoUploader photoUploader;
	private ProgressDialog pd;
	private LinearLayout gallery;
	/**
	 * Decided in onCreateView and read in onResume: true means clear the screen and fetch from the
	 * network, false means redraw from the toilet, bitmaps and reviews already held.
	 */
	protected boolean reload;
	
	/**
	 * the toilet
	 */
	protected Toilet toilet;
		
	/**
	 * The host activity, cast in onAttach; it supplies the credentials for both background tasks
	 * and handles navigation.
	 */
	protected ToiletDetailListener mListener;
	
	/**
	 * list of the images
	 */
	private ArrayList<Bitmap> images;
	/**
	 * Filled one entry at a time by uriCallback, while the images list is filled by fileCallback;
	 * both lists are handed together to openGallery.
	 */
	private ArrayList<String> imagesUri;
	
	@Override
	public String getLogTag() {
		return WePeeToiletDetail.TAG;
	}
	
	/**
	 * classes that includes this fragment must implement this interface
	 * 
	 *
	 */
	public  interface ToiletDetailListener {
		public void seeReview(ToiletReview review);
		public void doReview(int id) ;
		public void openGallery(ArrayList<Bitmap> images, ArrayList<String> uris, int position);
		public String getToken();
		public String getSession();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A host that does not implement the listener fails at attach time with a message naming
		// the required interface.
		try {
            mListener = (ToiletDetailListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement WePeeToiletDetail.ToiletDetailListener");
        }
		
		// The adapter and both lists are created at attach time, not with the view, so a view
		// rebuilt while still attached keeps the loaded reviews and bitmaps.
		reviewAdapter = new ReviewAdapter(
				this.getActivity(),
				R.id.review_list_element_layout,
				new ArrayList<ToiletReview>(), 
				this.getActivity().getLayoutInflater(),
				WePeeFont);
					
		images = new ArrayList<Bitmap>();
		imagesUri = new ArrayList<String>();
		
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle state) {
 	
		// Saved under "old_toilet", the same key onCreateView checks when the fragment is
		// recreated.
		if(toilet != null)
			state.putParcelable("old_toilet", toilet);
		
		super.onSaveInstanceState(state);
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		logv("on create view");
		
		if ( savedInstanceState != null &&  savedInstanceState.containsKey("old_toilet") ){
			toilet = savedInstanceState.getParcelable("old_toilet");
			// A recreated fragment has only the empty lists made in onAttach, so its reviews and
			// photos are loaded again.
			getArguments().putBoolean(Constants.TOILET_RELOAD_EXTRA, true);
		}
		
		View my_layout = inflater.inflate(R.layout.toilet_detail, container, false);
		titleTv = (TextView) my_layout.findViewById(R.id.detail_toiletName);
		titleTv.setTypeface(WePeeFont, Typeface.BOLD);
		
		voteTv = (TextView) my_layout.findViewById(R.id.detail_vote_tv);
		voteTv.setTypeface(WePeeFont, Typeface.NORMAL);
		
		addressTv = (TextView) my_layout.findViewById(R.id.detail_toiletAddress);
		addressTv.setTypeface(WePeeFont, Typeface.NORMAL);
		
		categoryTv = (TextView) my_layout.findViewById(R.id.detail_toiletCategory);
		categoryTv.setTypeface(WePeeFont, Typeface.NORMAL);
		
		
		descriptionTv = (TextView) my_layout.findViewById(R.id.detail_description_tv);
		descriptionTv.setTypeface(WePeeFont, Typeface.NORMAL);
		descriptionTv.setOnClickListener(this);
		// Tag 0 means collapsed and 1 means expanded; onClick reads and flips it.
		descriptionTv.setTag(0);
		

		reviewList = (ListView) my_layout.findViewById(R.id.detail_review_list);
		reviewList.setAdapter(reviewAdapter);
		reviewList.setOnItemClickListener(this);
		
		
		doReview = (Button) my_layout.findViewById(R.id.detail_doRecensione);
		doReview.setTypeface(WePeeFont, Typeface.NORMAL);
		
		doReview.setOnClickListener(this);
		

		gallery = (LinearLayout) my_layout.findViewById(R.id.detail_gallery);
		// Reads the position tag that setupPhoto(Bitmap, int) put on the thumbnail and opens the
		// gallery at that index of the images list.
		galleryListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				int position = (Integer) v.getTag();
				mListener.openGallery(images, imagesUri, position);
				
			}
		};
		
		
		accessibilityDispenser = (ImageView) my_layout.findViewById(R.id.toilet_dispenser_accessibility);
		appearanceDispenser = (ImageView) my_layout.findViewById(R.id.toilet_dispenser_appearance);
		equipmentDispenser = (ImageView) my_layout.findViewById(R.id.toilet_dispenser_equipment);
		
		
		try{
			if(this.getArguments().containsKey(Constants.TOILET_EXTRA)){
				
				// -10 stands for "no toilet held", so the id comparison below fails and a reload
				// happens.
				int oldtoilet = -10;
				
				
				if(toilet != null){
					oldtoilet = toilet.getId(); 
				}
				this.toilet = this.getArguments().getParcelable(Constants.TOILET_EXTRA);
				
				// Example: a view rebuilt from the back stack still holds toilet 5, and the
				// arguments also carry toilet 5 with no reload extra, so it redraws from memory. A
				// different id, or the reload extra set by a restore or by the review button,
				// forces a fetch.
				if(oldtoilet == toilet.getId() && !getArguments().containsKey(Constants.TOILET_RELOAD_EXTRA) )
					this.reload = false;
				else
					this.reload = true;
				
			} else {
				logw(" no toilet passed!");
				if(getArguments().containsKey(Constants.TOILET_RELOAD_EXTRA) )
					this.reload = true;
				else
					this.reload = false;
				
			}
			// remove if foget to remove it elsewhere
			getArguments().remove(Constants.TOILET_RELOAD_EXTRA);
		} catch (Exception e){
			loge("Error in reading toilet: "+e.toString());
		}
		
		return my_layout;
	}
	
	
	@Override
	public void onResume() {
		
		super.onResume();

		// resetData runs first so that stale text and bitmaps are gone before the loader starts
		// adding new thumbnails.
		if(reload){
			resetData();
			this.loadToiletInfo();
		} else {
			// Redraws from the held toilet; setupValues requires toilet to be non-null.
			this.setupValues();
		}
		
	}
	
	@Override
	public void onPause() {
		
		// Closes any open progress or photo dialog and asks each background task to stop; the task
		// fields stay null until a task is first started.
		if(pd != null)
			pd.dismiss();
		
		if(photoDialog != null)
			photoDialog.dismiss();
		
		if(toiletsDetailLoader != null)
			toiletsDetailLoader.stop();
		
		if(photoUploader != null)
			photoUploader.stop();
		
		super.onPause();
	}
	
	
	public void clearImages(){
		try {
			// Bitmaps already recycled are skipped; the lists are cleared afterwards even if
			// recycling throws.
			for(Bitmap b : images){
				if(!b.isRecycled())
					b.recycle();
			}
		} catch (Exception e){
			loge("Error in clearing images: "+e.toString());
		}
		
		images.clear();
		imagesUri.clear();
		System.gc();
	}
	
	public void resetData(){
		// Blanks the text and removes all thumbnails, but leaves the rating images and review
		// adapter as they are; loadToiletInfo clears the adapter itself.
		titleTv.setText("");
		addressTv.setText("");
		voteTv.setText("");
		categoryTv.setText("");
		descriptionTv.setText("");
		gallery.removeAllViews();
		clearImages();
		
	}
	
	/**
	 * return a placeholder image Object
	 * @return
	 */
	public View setupPhoto(){
		
		// Builds the same square frame as the other setupPhoto overload, but with a fixed drawable
		// and no tag or click listener, so tapping it does nothing.
		Bitmap bm = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.carta_big);
		int layout_dim = Constants.THUMB_DIMENSION_BIG;
		
		int thumb_dim = Constants.THUMB_DIMENSION;
		
		LinearLayout layout = new LinearLayout(getActivity().getApplicationContext());
		layout.setLayoutParams(new LayoutParams(layout_dim, layout_dim));
		layout.setGravity(Gravity.CENTER);
		
		ImageView imageView = new ImageView(getActivity().getApplicationContext());
		imageView.setLayoutParams(new LayoutParams(thumb_dim,thumb_dim));
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView.setImageBitmap(bm);
		
		layout.addView(imageView);
		
		return layout;
	}
	
	/**
	 * Set in onCreateView and shared by every thumbnail.
	 */
	private OnClickListener galleryListener;
	/**
	 * Setup a photo element for the gallery view
	 * @param bm
	 * @return the created element
	 */
	public View setupPhoto(Bitmap bm, int position){
		
		// A THUMB_DIMENSION_BIG square frame centres a THUMB_DIMENSION image, center-cropped to
		// fill it.
		int layout_dim = Constants.THUMB_DIMENSION_BIG;
		
		int thumb_dim = Constants.THUMB_DIMENSION;
		
		LinearLayout layout = new LinearLayout(getActivity().getApplicationContext());
		layout.setLayoutParams(new LayoutParams(layout_dim, layout_dim));
		layout.setGravity(Gravity.CENTER);
		
		ImageView imageView = new ImageView(getActivity().getApplicationContext());
		imageView.setLayoutParams(new LayoutParams(thumb_dim,thumb_dim));
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView.setImageBitmap(bm);
		// The tag is the bitmap's index in the images list, which galleryListener passes to
		// openGallery.
		imageView.setTag(position);
		imageView.setOnClickListener(galleryListener);
		
		layout.addView(imageView);
		
		return layout;
	}
	
	/**
	 * main Toilet Info loader begin load action here
	 */
	public void loadToiletInfo(){
				
		// we must check if is passed a valid toilet
		if(this.toilet != null){
			
			// check the connectivity
			if(Utils.isOnline(this.getActivity())){
				
				// Any earlier progress dialog is closed before a new one is stored, so pd refers
				// to only one dialog.
				if(pd != null)
					pd.dismiss();
				pd = ProgressDialog.show(this.getActivity(), 
									this.getResources().getString(R.string.loading_title), 
									this.getResources().getString(R.string.loading_message));
					
				// The adapter is emptied before the fetch because reviewCallback appends to it
				// rather than replacing its contents.
				this.reviewAdapter.clear();
				this.reviewAdapter.notifyDataSetChanged();
				
				// The loader calls fileCallback for each bitmap and uriCallback for each URI. It
				// calls reviewCallback once with the reviews, and that call closes the dialog and
				// redraws.
				toiletsDetailLoader = new ToiletsDetailLoader(this, mListener.getToken(), mListener.getSession(), toilet,Constants.Img.THUMB_W,Constants.Img.THUMB_H);
				toiletsDetailLoader.execute(toilet.getId());
				
			} else {
				// the connection is down.. inform and quit
				this.setupValues();
				// Offline: the screen is drawn from the toilet already held. The dialog is shown
				// with close=true, so pressing OK also goes back from this screen.
				this.showErrorDialog(this.getActivity().getResources().getString(R.string.connectionError_title),
										this.getActivity().getResources().getString(R.string.connectionError_message), true);
			}
		
		} else {
			
			// No toilet: every field is blanked and each rating image shows its level-0 drawable.
			titleTv.setText("");
			voteTv.setText("");
			addressTv.setText("");
			categoryTv.setText("");
			descriptionTv.setText("");
			gallery.removeAllViews();
			accessibilityDispenser.setImageResource(R.drawable.dispenser_green_0);
			appearanceDispenser.setImageResource(R.drawable.dispenser_yellow_0);
			equipmentDispenser.setImageResource(R.drawable.dispenser_violet_0);
		}
		
		
	}
	
	private int parseDispenser(String base_name, String vote){
		
		// Builds a drawable name from base and vote and looks it up by name. For example
		// "dispenser_green" with vote "3" gives "dispenser_green_3". Android returns 0 when no
		// drawable has that name.
		return this.getActivity().getResources().getIdentifier(base_name+"_"+vote, 
				"drawable", this.getActivity().getPackageName() );
	}
	
	/**
	 * setup the layout with the toilet informations 
	 * (must pass a valid toilet object)
	 */
	public void setupValues(){
				
		titleTv.setText(toilet.getName());
		// The toilet's vote is shown with a percent sign, for example 75 becomes "75 %".
		voteTv.setText(toilet.getVoteX10()+" %");
		addressTv.setText(toilet.getAddress());
		loge("category: "+toilet.getCategory());
		categoryTv.setText(toilet.getCategory());
		descriptionTv.setText(toilet.getDescription());
		// The gallery is rebuilt from the images list each time, so thumbnails added earlier by
		// fileCallback are replaced, in the same order, with matching position tags.
		gallery.removeAllViews();
			
		Bitmap bm;
		for(int j = 0; j < images.size(); j++){
			bm = images.get(j);
			if(bm  != null){
				if(!bm.isRecycled())
					gallery.addView(setupPhoto(bm, j));
				else
					logw("Recycled bitmap");
			}else
				logw("Null bitmap! ");
		}
			
		
		accessibilityDispenser.setImageResource(parseDispenser("dispenser_green", toilet.getAccessibilityAverage()));
		appearanceDispenser.setImageResource(parseDispenser("dispenser_yellow", toilet.getAppearanceAverage()));
		equipmentDispenser.setImageResource(parseDispenser("dispenser_violet", toilet.getEquipmentAverage()));
		
		// force autoheight of the list
		Utils.setListViewHeightBasedOnChildren(reviewList);
		

	}
	
	
	
	@Override
	/**
	 * reviews loaded
	 */
	public void reviewCallback(ArrayList<ToiletReview> result) {
		
		// Called last by the loader. It adds the reviews, marks the loader as finished by nulling
		// it, closes the progress dialog and redraws everything.
		logv("Loaded reviews, n."+result.size());
		
		reviewAdapter.addAll(result);
		reviewAdapter.notifyDataSetChanged();
		
		toiletsDetailLoader = null;
		
		if(pd != null)
			pd.dismiss();
		
		this.setupValues();
	}

	@Override
	/**
	 * image loaded
	 */
	public void fileCallback(Bitmap bm) {
	
		logv("adding photo");
		images.add(bm);
		// The new bitmap's index is the list size after adding, so the third photo gets tag 2.
		gallery.addView(this.setupPhoto(bm, images.size()-1));
		
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		logv("aaa");
		// The review comes from the clicked row's tag, not from the position argument.
		ToiletReview selected = (ToiletReview) view.getTag();
		logv("Clicked on review id: "+selected.getId());
		
		mListener.seeReview(selected);
		
	}


	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.detail_doRecensione){
			// The reload flag is set before handing off to the host, so when this fragment's view
			// is created again it fetches the reviews anew.
			this.getArguments().putBoolean(Constants.TOILET_RELOAD_EXTRA, true);
			if(toilet != null)
				mListener.doReview(toilet.getId());
		} else if(v.getId() == R.id.detail_description_tv){
			// Flips between the full text and three lines; the first tap expands, because the tag
			// starts at 0.
			int state = (Integer) descriptionTv.getTag();
			if(state == 0){
				descriptionTv.setMaxLines(Integer.MAX_VALUE);
				descriptionTv.setTag(1);
			} else {
				descriptionTv.setMaxLines(3);
				descriptionTv.setTag(0);
			}
		}else {
			loge("Clicked on unknown view!");
			return;
		}
		
		
	}

	/**
	 * Request codes used by sendPhotoIntent and matched in onActivityResult.
	 */
	private final int CAMERA_INTENT = 1;
	private final int PICTURE_INTENT = 2;
	public void sendPhotoIntent(int option){
		
		switch (option){
		
		// Option 0 opens the camera and option 1 the gallery picker; any other value only logs.
		case 0: // take foto
			logv("Take photo intent!");
			Intent i = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(i, CAMERA_INTENT);
			break;
			
		case 1: // pick photo
			logv("Seelct photo intent!");
			Intent j = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(j, PICTURE_INTENT);
			
			break;
		default:
			logw("unknown photo option selected! Doing nothing.");
		}
		
	}
	

	public void uploadImage(Uri imageUri){
		logv("uploading");
		// Upload goes in NODE mode for the current toilet's id; its result arrives in photoUpload,
		// which closes the dialog shown below.
		photoUploader = new PhotoUploader(this, PhotoUploader.Mode.NODE, toilet.getId());
		
		if(pd != null)
			pd.dismiss();
		
		pd = ProgressDialog.show(this.getActivity(), 
								 this.getResources().getString(R.string.loading_title), 
								 this.getResources().getString(R.string.loading_message));
		
		photoUploader.execute(imageUri);
		
	}
	/**
	 * get activity result manager
	 * use this to load images and set photos
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode){
		
		case CAMERA_INTENT:
			if(resultCode == Activity.RESULT_OK) {
			
				logi("received take picture callback");
				Uri selectedImage = data.getData();
	
				logi("received browse picture callback: "+selectedImage);
				
				// Limit is 499 * 1000 = 499000. The scaled bitmap is written as JPEG quality 90 to
				// a temp file in the cache, and the uploader reads that file. Started with no
				// output location, the camera hands its picture back as the "data" extra.
				Bitmap b = selectedImage == null ? (Bitmap) data.getExtras().get("data")
						: ImagesUtils.scaleBitmapToMaxSize(selectedImage, this.getContext().getContentResolver(), 499*1000);
				FileOutputStream out = null;
				try {
		            File scaled = new File(getActivity().getCacheDir(), "temp_pic.jpg");
		            out = new FileOutputStream(scaled);
		            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		            // If writing fails, selectedImage keeps the URI that came back from the
		            // camera, which may be null.
		            selectedImage = Uri.fromFile(scaled);
		        } catch (Exception e) {
		            e.printStackTrace();
		        } finally {
		            try{
		                out.close();
		            } catch(Throwable ignore) {}
		        }
				
				this.uploadImage(selectedImage);				
				
			} else {
				loge("Image capture error");
			}
			break;
		case PICTURE_INTENT:
			if(resultCode == Activity.RESULT_OK) {
				
				Uri selectedImage = data.getData();
				logi("received browse picture callback: "+selectedImage.toString());
				// Same scale, temp file and upload sequence as the camera case.
				Bitmap b = ImagesUtils.scaleBitmapToMaxSize(selectedImage, this.getContext().getContentResolver(), 499*1000);
				FileOutputStream out = null;
				try {
		            // Both cases write to the same cache file name, so each upload overwrites the
		            // previous temporary picture.
		            File scaled = new File(getActivity().getCacheDir(), "temp_pic.jpg");
		            out = new FileOutputStream(scaled);
		            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		            selectedImage = Uri.fromFile(scaled);
		        } catch (Exception e) {
		            e.printStackTrace();
		        } finally {
		            try{
		                out.close();
		            } catch(Throwable ignore) {}
		        }
				
				this.uploadImage(selectedImage);
			} else {
				loge("Image browse error");
			}
			
		}
	}

	/**
	 * show a dialog box with an error text
	 */
	public void showErrorDialog(String title, String message, boolean close){
			
		// The dialog is kept in err_dialog so that the button handlers can close it and then clear
		// the field.
		this.err_dialog = new AlertDialog.Builder(this.getActivity()).create();
		err_dialog.setTitle(title);
		err_dialog.setMessage(message);
		err_dialog.setIcon(android.R.drawable.ic_dialog_alert);
		// With close set, OK also calls the activity's onBackPressed to leave the screen;
		// otherwise it only closes the dialog.
		if(close){
			err_dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logw("Closing activity");
					err_dialog.dismiss();
					err_dialog = null;
					getActivity().onBackPressed();
				}
			});
		} else {
			err_dialog.setButton(DialogInterface.BUTTON_POSITIVE,  this.getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logw("Closing activity");
					err_dialog.dismiss();
					err_dialog = null;
				}
			});
		}
		
		err_dialog.show();
	}

	@Override
	public void photoUpload(int result) {
		
		logv("on photo upload end");
		
		if(pd != null)
		{
			logv("dismissing");
			pd.dismiss();
		}
		// -1 marks a failed upload and shows an error dialog that keeps the user on this screen;
		// any other value shows a success toast.
		if(result == -1){
			this.loge("Error uploading review photo");
			this.showErrorDialog(this.getActivity().getResources().getString(R.string.uploadError_title), 
								this.getActivity().getResources().getString(R.string.uploadError_message_photo) , 
								false);
		} else {
			Toast.makeText(this.getActivity(), R.string.photo_upload_success, Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public Context getContext() {
		// Together with getToken and getSession, answers the background tasks' callback
		// interfaces. The context is the host activity, and the credentials are forwarded from the
		// host listener.
		return this.getActivity();
	}


	@Override
	public String getToken() {
		return mListener.getToken();
	}


	@Override
	public String getSession() {
		return mListener.getSession();
	}


	@Override
	public void uriCallback(String uri) {
		// Each URI sent back by the loader is appended in arrival order, for the gallery opened
		// from a thumbnail.
		imagesUri.add(uri);
		
	}
}
