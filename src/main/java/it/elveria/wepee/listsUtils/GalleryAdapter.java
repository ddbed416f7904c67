/*
 * Feeds a ViewPager from a list of bitmaps, creating one ImageView per page at the thumbnail size
 * from Constants. Each page takes half the pager width, so two thumbnails show side by side. The
 * owner only supplies the Context that new views need.
 */
package it.elveria.wepee.listsUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.elveria.wepee.utils.Constants;

import java.util.ArrayList;

public class GalleryAdapter extends PagerAdapter{
	
	private ArrayList<Bitmap> mImages;
	private GalleryInterface owner;
	
	private static final String TAG="WePee-GalleryAdapter";
	
	/**
	 * The list is stored as given, so items added or removed later reach the pager only through
	 * the adapter's change notifications.
	 */
	public GalleryAdapter(ArrayList<Bitmap> images, GalleryInterface owner){
		super();
		mImages=images;
		this.owner=owner;
	}


	@Override
	public int getCount() {
		return this.mImages.size();
	}


	@Override
	public float getPageWidth(int position) {
		// Half the pager width per page, so two pages are visible at once.
		return 0.5f;
	}
	



	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so an identity check is
		// enough here.
		return (view==object);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object obj){
		// Removes the same ImageView that instantiateItem added to the container.
		container.removeView((View)obj);
	}
	
	@Override
	public View instantiateItem(ViewGroup container, int position){
		Log.v(TAG,":"+position);
		// A null bitmap is allowed: only the size log is skipped, and the page shows an empty
		// ImageView.
		if(mImages.get(position)!=null){
			Log.v(TAG,mImages.get(position).getWidth()+","+mImages.get(position).getHeight());
		}
		ImageView mIv=new ImageView(owner.getContext());
		mIv.setBackgroundColor(100);
		mIv.setImageBitmap(mImages.get(position));
		ViewPager.LayoutParams params=new ViewPager.LayoutParams();
		params.gravity = Gravity.CENTER;
		params.height=Constants.Img.THUMB_H;
		params.width=Constants.Img.THUMB_W;
		mIv.setLayoutParams(params);
		container.addView(mIv);
		return mIv;
	}

	public interface GalleryInterface{
		public Context getContext();
	}




	
}
