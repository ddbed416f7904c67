/*
 * Fragment that downloads one image by URI and shows it in a zoomable view. The URI comes from the
 * constructor or, after a system rebuild, from saved state. onStart starts an ImageDetailLoader
 * under a progress dialog, and the loader's callbacks either show the bitmap at zoom 1 or show an
 * error dialog. onStop stops the loader, so a fragment that is stopped and restarted loads the
 * image again.
 */
package it.elveria.wepee.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.elveria.wepee.R;
import it.elveria.wepee.threading.ImageDetailLoader;
import it.elveria.wepee.widget.TouchImageView;

public class WePeeImageDetailFragment extends WePeeAbstractFragment 
										implements ImageDetailLoader.ImageDetailLoaderCallback {
	@Override
	public String getLogTag() {
		return "WePee-ImageDetail";
	}

	private TouchImageView mImage;
	private String mUri;
	private ImageDetailLoader idl;
	private ProgressDialog pd;
	protected AlertDialog err_dialog;

	public WePeeImageDetailFragment() {
		super();
		// An empty URI makes onStart skip loading until saved state supplies one.
		mUri = "";
	}
	
	public WePeeImageDetailFragment(String mUri) {
		super();
		this.mUri = mUri;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logv("on create");
		// Rebuilt by the system with the empty constructor, the fragment takes its uri back.
		if (savedInstanceState != null && savedInstanceState.containsKey("image_uri"))
			mUri = savedInstanceState.getString("image_uri");
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		state.putString("image_uri", mUri);
		super.onSaveInstanceState(state);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
                R.layout.image_detail, container, false);
		mImage = (TouchImageView) rootView.findViewById(R.id.imageDetail);
		return rootView;
	}
	
	@Override
	public void onStart() {
		logv("on start");
		super.onStart();
		// Null and empty URIs are both skipped, so an instance built with the empty constructor
		// and no saved state shows nothing.
		if (mUri != null && !mUri.equals("")) {
			loadImage();
		}
	}
	
	@Override
	public void onStop() {
		logv("on stop");
		if(idl != null) {
			idl.stop();
		}
		super.onStop();
	}
	
	

	@Override
	public void onPause() {
		if (pd!=null) {
			pd.dismiss();
		}
		super.onPause();
	}

	/**
	 * Replaces idl on each call, so onStop stops only the latest loader.
	 */
	private void loadImage() {
		pd = ProgressDialog.show(getActivity(), getActivity().getResources().getString(R.string.loading_title), 
				getActivity().getResources().getString(R.string.loading_message));
		logv("Uri to load: "+mUri);
		idl = new ImageDetailLoader(this);
		idl.execute(mUri);
	}

	@Override
	public void imageLoaded(Bitmap bm) {
		logv("[OK] image loaded");
		if (pd != null) {
			pd.dismiss();
		}
		// A null bitmap only closes the dialog, which leaves the view empty with no error shown.
		if (bm != null) {
			mImage.setImageBitmap(bm);
			// Zoom is reset to 1.0 so each new image starts at the base zoom level.
			mImage.setZoom(1.0F);
		}
	}

	@Override
	public void imageFailedToLoad() {
		logv("[ERR] image loaded");
		if (pd != null) {
			pd.dismiss();
		}
		// close is false, so after OK the fragment stays open rather than going back.
		this.showErrorDialog(getActivity().getResources().getString(R.string.connectionError_title), 
				getActivity().getResources().getString(R.string.connectionError_message), false);
	}
	
	/**
	 * Uses the same dialog logic as the aphorisms fragment: with close true, OK also triggers the
	 * activity's back action, and err_dialog is set to null after dismissal.
	 */
	public void showErrorDialog(String title, String message, boolean close) {
		err_dialog = new AlertDialog.Builder(getActivity()).create();
		
		err_dialog.setTitle(title);
		err_dialog.setMessage(message);
		err_dialog.setIcon(android.R.drawable.ic_dialog_alert);
		
		if (close) {
			err_dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logw("Closing activity");
					err_dialog.dismiss();
					err_dialog = null;
					getActivity().onBackPressed();
				}	
			});
		} else {
			err_dialog.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getResources().getString(R.string.ok), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logw("Closing activity");
					err_dialog.dismiss();
					err_dialog = null;
				}	
			});
		}
		err_dialog.show();
	}
}
