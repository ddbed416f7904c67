/*
 * Shows a banner ad and tells the host activity whether one arrived. onAttach keeps the host as
 * the listener, and it runs before onCreateView. So the AdView callbacks hooked up there always
 * have someone to forward to. The ad load starts as soon as the view is built.
 */
package it.elveria.wepee.activities.admob;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import it.elveria.wepee.R;

/**
 * Banner fragment: loads an ad into its AdView and tells the host activity whether one came.
 */
public class AdFragment extends Fragment {

	/**
	 * The hosting activity must implement this interface; otherwise onAttach throws
	 * ClassCastException.
	 */
	public interface AdFragmentListener {
		void onAdLoaded();
		void onAdFailedLoad();
	}

	protected AdFragmentListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (AdFragmentListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View my_layout = inflater.inflate(R.layout.ad_mob_banner, container, false);
		AdView adView = (AdView) my_layout.findViewById(R.id.adView);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mListener.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// The error code is dropped: the host only learns that loading failed.
				mListener.onAdFailedLoad();
			}
		});
		// A fresh request is made on every view creation, so a rebuilt view, as after a rotation,
		// loads again.
		adView.loadAd(new AdRequest.Builder().build());
		return my_layout;
	}
}
