package com.km.waterfallcollage.cutpaste.util.utils;

import android.app.Application;

import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.km.waterfallcollage.R;

/**
 * Keeps a static reference to the running application, set first in onCreate.
 */
public class ApplicationController extends Application {

	private static ApplicationController instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		com.c.a.c.e.a(
				getApplicationContext(), "UniversalImageLoader/Cache");
		// Default display options and configuration of the shared image loader
		c_2 defaultOptions = new c_2.a()
				.a(R.drawable.loader).a()
				.b().a(com.c.a.b.a.d.EXACTLY).c();
		// Thread.NORM_PRIORITY - 1 gives priority 4, one below normal; 10 * 1024 * 1024 is
		// 10,485,760 bytes.
		e_2 config = new e_2.a(
				getApplicationContext())
				.a(5)
				.b(Thread.NORM_PRIORITY - 1)
				.a()
				.a(new com.c.a.a.b.a.d())
				.a(new com.c.a.a.b.a.b(10 * 1024 * 1024))
				.a(new com.c.a.a.a.b.b())
				.a(defaultOptions).b();
		// Application.onCreate runs once per process before any activity starts, so activities
		// find the loader already configured.
		d_2.a().a(config);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

}
