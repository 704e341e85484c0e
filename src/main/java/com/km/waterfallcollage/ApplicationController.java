/*
 * Application subclass that, when the process starts, stores itself in a static field and
 * configures the shared Universal Image Loader singleton. Screens that later call
 * ImageLoader.getInstance() get these default display options, thread settings and caches.
 */
package com.km.waterfallcollage;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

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
	 * therefore runs before any screen calls ImageLoader.getInstance().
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

		// The returned directory is not kept; only the call itself is made.
		StorageUtils.getOwnCacheDirectory(getApplicationContext(),
				"UniversalImageLoader/Cache");

		// Any displayImage call without its own options gets these defaults: it shows the loader
		// drawable while loading, caches in both memory and disk, and scales the image to the
		// exact target size.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.loader).cacheInMemory(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY).build();

		// memoryCache is set twice, so the builder keeps the later LRU cache, capped at 10 * 1024
		// * 1024 = 10,485,760 bytes. Disk cache files are named by the hash code of the image URI,
		// and five loader threads run at priority 4.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(5).threadPriority(4).denyCacheImageMultipleSizesInMemory().memoryCache(new WeakMemoryCache())
				.memoryCache(new LRULimitedMemoryCache(10 * 1024 * 1024))
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator()).defaultDisplayImageOptions(defaultOptions).build();

		ImageLoader.getInstance().init(config);
	}

}
