/*
 * Bundles three kits under one Kit so they can be handed over as a single group. The public
 * constructor builds a fresh Answers, Beta and CrashlyticsCore, keeps each in a public field, and
 * wraps them in one fixed collection that getKits() returns. The bundle itself does no background
 * work.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;
import io.fabric.sdk.android.KitGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.beta.Beta;
import com.crashlytics.android.core.CrashlyticsCore;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Groups the three kits answers, beta and core; getKits() exposes them as one collection in that order.
 */
public final class Crashlytics extends Kit implements KitGroup {
	public final Answers answers;
	public final Beta beta;
	public final CrashlyticsCore core;
	public final Collection<? extends Kit> kits;

	/**
	 * Each call builds new kit objects, so two Crashlytics instances never share a kit.
	 */
	public Crashlytics() {
		this(new Answers(), new Beta(), new CrashlyticsCore());
	}

	private Crashlytics(Answers answers, Beta beta, CrashlyticsCore core) {
		this.answers = answers;
		this.beta = beta;
		this.core = core;
		// Fixed at construction, so callers cannot add or remove kits.
		this.kits = Collections.unmodifiableCollection(Arrays.asList(new Kit[]{answers, beta, core}));
	}

	@Override
	public final String getVersion() {
		// getVersion() and getIdentifier() return fixed identifier strings.
		return "2.9.5.27";
	}

	@Override
	public final String getIdentifier() {
		return "com.crashlytics.sdk.android:crashlytics";
	}

	/**
	 * Has no work of its own and returns null.
	 */
	@Override
	protected final Object doInBackground() {
		return null;
	}

	@Override
	public final Collection<? extends Kit> getKits() {
		return this.kits;
	}
}
