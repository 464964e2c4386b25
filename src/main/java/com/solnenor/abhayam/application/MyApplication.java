package com.solnenor.abhayam.application;

import android.app.Application;

/**
 * The app's Application. MAIN_URL is the REST server's base URL; the system property
 * abhayam.main_url points it at another server.
 */
public class MyApplication extends Application {

	/**
	 * Must end with a slash, because operation paths are appended directly.
	 */
	public static String MAIN_URL = System.getProperty("abhayam.main_url", "http://abhayam-server.example/");
}
