/*
 * Shows one toilet-around-the-world entry. onCreateView finds the views, reads the entry's nid
 * from the arguments and calls loadData. loadData opens a progress dialog and starts a
 * ToiletsInTheWorldDetailLoader with the host's session and token. The loader hands its result to
 * callbackCall, which fills the title, the continent line, the text and a row of thumbnails. A tap
 * on a thumbnail passes both image lists and that thumbnail's index to the host's openGallery, and
 * onDestroyView stops the loader and closes the dialog.
 */
package it.elveria.wepee.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.elveria.wepee.R;
import it.elveria.wepee.data.ToiletAroundTheWorld;
import it.elveria.wepee.listsUtils.GalleryAdapter;
import it.elveria.wepee.threading.ToiletsInTheWorldDetailLoader;
import it.elveria.wepee.utils.Constants;

import java.util.ArrayList;

public class WePeeToiletsInTheWorldDetail extends WePeeAbstractFragment implements
		ToiletsInTheWorldDetailLoader.Callback, GalleryAdapter.GalleryInterface {
	/**
	 * Contract the host activity must meet: it supplies the session and token for the loader and
	 * opens the full-screen gallery.
	 */
	public interface WePeeToiletsInTheWorldDetailListener {
		public String getSession();

		public String getToken();

		public void openGallery(ArrayList<Bitmap> images,
				ArrayList<String> uris, int position);
	}

	protected static final String TAG = "WePee-ToiletsInTheWorld";
	protected ProgressDialog pd;
	protected TextView title;
	protected TextView country;
	protected TextView corpus;
	protected LinearLayout gallery;
	protected AlertDialog err_dialog;
	/**
	 * Set in onAttach, which runs before onCreateView, so loadData and the thumbnail listener can
	 * rely on it.
	 */
	private WePeeToiletsInTheWorldDetailListener mListener;
	/**
	 * Null until callbackCall stores the loader's result; showValues and the gallery listener read
	 * it only after that.
	 */
	private ToiletAroundTheWorld toilet;

	private ToiletsInTheWorldDetailLoader loader;
	private View.OnClickListener galleryListener;

	private int nid;

	/**
	 * Casts the host to the listener interface and rethrows a failed cast with a message naming
	 * the interface the host must implement.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (WePeeToiletsInTheWorldDetailListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString()
							+ " must implement WePeeToiletsInTheWorldDetail.WePeeToiletsInTheWorldDetailListener");
		}
	}

	public String getLogTag() {
		return TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		logv("on create view");
		View my_layout = inflater.inflate(
				R.layout.toilet_in_the_world_detail, container, false);
		title = (TextView) my_layout
				.findViewById(R.id.toilet_world_detail_title);
		title.setTypeface(WePeeFont, Typeface.BOLD);

		country = (TextView) my_layout
				.findViewById(R.id.toilet_world_detail_subtitle);
		country.setTypeface(WePeeFont, Typeface.BOLD);
		corpus = (TextView) my_layout
				.findViewById(R.id.toilet_world_detail_corpus);
		corpus.setTypeface(WePeeFont, Typeface.NORMAL);

		gallery = (LinearLayout) my_layout
				.findViewById(R.id.toilet_world_detail_gallery);

		// Reads the Integer tag set in setupPhoto, so the tag must stay an Integer index into
		// toilet.images.
		galleryListener = new View.OnClickListener() {

			public void onClick(View v) {
				Integer position = (Integer) v.getTag();
				mListener.openGallery(toilet.images, toilet.imagesUri, position);
			}
		};

		// A missing arguments bundle throws here and is only logged. nid then keeps its current
		// value, 0 for a fresh fragment, and that value is still requested.
		try {
			nid = getArguments().getInt(Constants.TATW_NID_EXTRA);
		} catch (Exception e) {
			Log.e(TAG, "Cannot get searchmode!");
		}

		loadData(nid);

		return my_layout;
	}

	/**
	 * loader is always non-null here, because onCreateView always calls loadData, which creates
	 * it.
	 */
	public void onDestroyView() {
		loader.stop();
		// The stopped loader never calls back, so its progress dialog is closed here.
		if (pd != null)
			pd.dismiss();
		super.onDestroyView();
	}

	/**
	 * With close true the OK button also calls onBackPressed to leave the screen; with false it
	 * only dismisses. Both buttons clear err_dialog after dismissing it.
	 */
	public void showErrorDialog(String title, String message, boolean close) {
		err_dialog = new AlertDialog.Builder(getActivity()).create();
		err_dialog.setTitle(title);
		err_dialog.setMessage(message);

		err_dialog.setIcon(android.R.drawable.ic_dialog_alert);
		if (close) {
			err_dialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getActivity().getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							logw("Closing activity");
							err_dialog.dismiss();
							err_dialog = null;
							getActivity().onBackPressed();
						}
					});
		} else {
			err_dialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getActivity().getResources().getString(R.string.ok),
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

	/**
	 * The progress dialog opened here stays up until callbackCall or onDestroyView dismisses it.
	 */
	protected void loadData(int nid) {
		pd = ProgressDialog.show(
				getActivity(),
				getActivity().getResources().getString(
						R.string.loading_title),
				getActivity().getResources().getString(
						R.string.loading_message));

		// The thumbnail width and height from Constants.Img are handed to the loader together with
		// the host's credentials.
		loader = new ToiletsInTheWorldDetailLoader(this,
				mListener.getSession(), mListener.getToken(),
				Constants.Img.THUMB_W, Constants.Img.THUMB_H);
		loader.execute(nid);
	}

	/**
	 * Dismisses the progress dialog, then stores the result before drawing, because showValues and
	 * the thumbnail listener both read toilet.
	 */
	public void callbackCall(ToiletAroundTheWorld result) {
		if (pd != null)
			pd.dismiss();

		toilet = result;
		showValues();

	}

	/**
	 * Builds one gallery cell: a square THUMB_DIMENSION_BIG container that centres a
	 * THUMB_DIMENSION image, centre-cropped to fill its square.
	 */
	public View setupPhoto(Bitmap bm, int position) {
		int layout_dim = Constants.THUMB_DIMENSION_BIG;
		int thumb_dim = Constants.THUMB_DIMENSION;
		LinearLayout layout = new LinearLayout(getActivity()
				.getApplicationContext());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(layout_dim, layout_dim);
		layout.setLayoutParams(params);
		layout.setGravity(Gravity.CENTER);

		ImageView imageView = new ImageView(getActivity()
				.getApplicationContext());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(thumb_dim,
				thumb_dim));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(bm);
		// The boxed int tag is the value galleryListener casts back to Integer.
		imageView.setTag(position);
		imageView.setOnClickListener(galleryListener);

		layout.addView(imageView);
		return layout;
	}

	public void showValues() {
		title.setText(toilet.title);
		// The node carries no country: the line shows the continent of the row that opened it.
		country.setText(getArguments().getString(Constants.TATW_CONTINENT_EXTRA));
		corpus.setText(toilet.text);

		// Clearing first stops a repeated callback from doubling the thumbnails; toilet.images
		// must be non-null here.
		gallery.removeAllViews();
		// Loop index i is both the position in toilet.images and the tag, so the third thumbnail
		// (i = 2) opens the gallery at 2.
		for (int i = 0; i < toilet.images.size(); i++) {
			gallery.addView(setupPhoto(toilet.images.get(i), i));
		}
	}

	/**
	 * Returns the host activity as the Context.
	 */
	public Context getContext() {
		return getActivity();
	}

}
