// Stand-in for the ads SDK's AdListener: there is no ad server here, see README.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}
}
