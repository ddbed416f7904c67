/*
 * Fragment that pages through bitmaps in a ViewPager and, when an image is tapped, asks the host
 * activity to open the detail view for the matching URI. Images and URIs are two parallel lists
 * indexed by pager position. The fragment saves both lists with the current position, so a
 * system-rebuilt instance restores them in onCreate before onCreateView builds the adapter. The
 * host activity must implement GalleryListener.
 */
package it.elveria.wepee.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.elveria.wepee.R;

import java.util.ArrayList;

public class WePeeGalleryFragment extends WePeeAbstractFragment implements View.OnClickListener {

	@Override
	public String getLogTag() {
		return "WePee-Gallery";
	}
	
	public interface GalleryListener {
		void openImageDetail(String uri);
	}

	private ArrayList<Bitmap> mImages;
	private ArrayList<String> mImagesUris;
	private GalleryAdapter mAdapter;
	private ViewPager mGallery;
	private GalleryListener mListener;
	/**
	 * Page to show first; -1 means none, which leaves the pager at its first page.
	 */
	private int position;

	public WePeeGalleryFragment() {
		mImages = new ArrayList<Bitmap>();
		mImagesUris = new ArrayList<String>();
		position = -1;
	}
	
	/**
	 * images and imagesUri must line up by index, since a tap on page i opens imagesUri.get(i);
	 * the lists are stored as given, not copied.
	 */
	public WePeeGalleryFragment(ArrayList<Bitmap> images, ArrayList<String> imagesUri, int position) {
		this.mImages = images;
		this.mImagesUris = imagesUri;
		this.position = position;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		/* Activity must implements GalleryListener */
		try {
			mListener = (GalleryListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement WePeeGalleryFragment.GalleryListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt by the system with the empty constructor, the gallery takes its pictures back.
		if (savedInstanceState != null && savedInstanceState.containsKey("gallery_uris")) {
			mImages = savedInstanceState.getParcelableArrayList("gallery_images");
			mImagesUris = savedInstanceState.getStringArrayList("gallery_uris");
			position = savedInstanceState.getInt("gallery_position");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		state.putParcelableArrayList("gallery_images", mImages);
		state.putStringArrayList("gallery_uris", mImagesUris);
		// Saves the page currently shown, for example 3 after swiping, and falls back to the
		// constructor position before the view exists.
		state.putInt("gallery_position", mGallery != null ? mGallery.getCurrentItem() : position);
		super.onSaveInstanceState(state);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.gallery, container, false);
        logv("on create view");
        mGallery = (ViewPager) rootView.findViewById(R.id.gallery_pager);
        mAdapter = new GalleryAdapter(mImages);
        mGallery.setAdapter(mAdapter);
        // The jump is skipped for -1 or an empty list, where there is no page to select.
        if (position != -1 && mImages.size() != 0) {
        	mGallery.setCurrentItem(position);
        }
        return rootView;
    }
	
	/**
	 * Each page is a fresh ImageView that is itself the page key, which is why isViewFromObject
	 * compares by identity and destroyItem removes the object as a view.
	 */
	public class GalleryAdapter extends PagerAdapter {

		private ArrayList<Bitmap> mImages;

		public GalleryAdapter(ArrayList<Bitmap> mImages) {
			this.mImages = mImages;
		}

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			ImageView mIv = new ImageView(WePeeGalleryFragment.this.getActivity());
			mIv.setScaleType(ImageView.ScaleType.CENTER);
			mIv.setImageBitmap(mImages.get(position));
			// The tag carries the page index back to onClick.
			mIv.setTag(position);
			container.addView(mIv);
			mIv.setOnClickListener(WePeeGalleryFragment.this);
			return mIv;
		}
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
		mListener.openImageDetail(mImagesUris.get(position));
	}

}
