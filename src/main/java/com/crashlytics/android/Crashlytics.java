package com.crashlytics.android;

import c.a.a.a.i;
import c.a.a.a.j;

import com.crashlytics.android.c.l;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Groups the three components a, b and c; c() exposes them as one collection in that order.
 */
public final class Crashlytics extends i implements j {
	public final com.crashlytics.android.a.b_2 a;
	public final com.crashlytics.android.b.a_2 b;
	public final l c;
	public final Collection<? extends i> d;

	public Crashlytics() {
		this(new com.crashlytics.android.a.b_2(), new com.crashlytics.android.b.a_2(), new l());
	}

	private Crashlytics(com.crashlytics.android.a.b_2 a, com.crashlytics.android.b.a_2 b, l c) {
		this.a = a;
		this.b = b;
		this.c = c;
		// Fixed at construction, so callers cannot add or remove components.
		this.d = Collections.unmodifiableCollection(Arrays.asList(new i[]{a, b, c}));
	}

	@Override
	public final String a() {
		// a() and b() return fixed identifier strings.
		return "2.9.5.27";
	}

	@Override
	public final String b() {
		return "com.crashlytics.sdk.android:crashlytics";
	}

	@Override
	protected final Object d() {
		return null;
	}

	@Override
	public final Collection<? extends i> c() {
		return this.d;
	}
}
