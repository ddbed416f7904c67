package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's AdRequest: the stand-in ad service asks for nothing.
 */
public final class AdRequest {
	/**
	 * This Builder takes no settings; the library's Builder also offers addKeyword and
	 * addTestDevice.
	 */
	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
