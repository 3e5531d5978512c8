package com.tormelor.omnilecture_player;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
