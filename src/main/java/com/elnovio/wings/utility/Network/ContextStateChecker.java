/*
 * Wraps a context so a receiver can call isAvailable() as often as needed; each call asks
 * ConnectivityManager afresh and nothing is cached.
 */
package com.elnovio.wings.utility.Network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, for the network receivers.
 */
public final class ContextStateChecker {
	private final Context context;

	public ContextStateChecker(Context context) {
		this.context = context;
	}

	public boolean isAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no default network, which counts as unavailable; a network that is
		// only connecting also counts as unavailable.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
