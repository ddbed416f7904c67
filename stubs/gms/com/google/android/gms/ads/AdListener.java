package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's AdListener: what an AdView tells about its ad.
 */
public abstract class AdListener {
	/**
	 * Only the load callbacks exist here; the library's AdListener also has onAdOpened and
	 * onAdClosed.
	 */
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
