package com.garlabex.dashboard;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
