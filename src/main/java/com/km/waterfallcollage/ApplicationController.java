package com.km.waterfallcollage;

import android.app.Application;

import com.c.a.a.a.b.b;
import com.c.a.b.DisplayImageOptions;
import com.c.a.b.ImageLoader;
import com.c.a.b.ImageLoaderConfiguration;
import com.c.a.b.a.ImageScaleType;
import com.c.a.c.StorageUtils;

/**
 * The Class <code>ApplicationController</code> extends from
 * android.app.Application. Class for configurations
 */
public class ApplicationController extends Application {

	/**
	 * Instance of {@link ApplicationController}
	 */
	private static ApplicationController instance;

	/**
	 * Application.onCreate runs once per process, before any activity's onCreate. The loader setup
	 * therefore runs before any screen calls ImageLoader.a().
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initImageLoader();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Init image loader
	 */
	private void initImageLoader() {

		StorageUtils.a(getApplicationContext(),
				"UniversalImageLoader/Cache");

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.a(R.drawable.loader).a().b()
				.a(ImageScaleType.EXACTLY).c();

		// The argument 10 * 1024 * 1024 passed below evaluates to 10485760.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.a(5).b(4).a().a(new com.c.a.a.b.a.d())
				.a(new com.c.a.a.b.a.b(10 * 1024 * 1024))
				.a(new b()).a(defaultOptions).b();

		ImageLoader.a().a(config);
	}

}
