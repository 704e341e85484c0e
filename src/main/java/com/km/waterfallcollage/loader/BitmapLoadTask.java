/*
 * Loads one image URI through the shared ImageLoader on a background thread and hands the Bitmap
 * to a BrushListener on the UI thread. Unless silent, it shows a spinner that cannot be cancelled
 * while the load runs.
 */
package com.km.waterfallcollage.loader;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.km.waterfallcollage.R;
import com.km.waterfallcollage.listener.BrushListener;

public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

	Context context;
	String uri;
	boolean silent;
	BrushListener callback;
	ProgressDialog progressDialog;

	public BitmapLoadTask(Context context, String uri, BrushListener callback, boolean silent) {
		this.context=context;
		this.uri=uri;
		this.callback=callback;
		this.silent=silent;
	}

	@Override
	protected void onPreExecute() {
		if(!silent) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(context.getResources().getString(R.string.msg_loading));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return decodeBitmap(params);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		deliverBitmap(result);
	}

	/**
	 * Blocking load; any exception becomes null, which deliverBitmap treats as a failure.
	 */
	protected Bitmap decodeBitmap(Void... params) {
		try {
			return ImageLoader.getInstance().loadImageSync(uri);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected void deliverBitmap(Bitmap result) {
		// The dialog exists only when not silent, because onPreExecute created it.
		if(progressDialog!=null)
			progressDialog.dismiss();
		// On a null result in silent mode the callback is never called; otherwise a failure shows
		// a connection message and passes null.
		if (result != null) {
			callback.onBitmapLoaded(result);
		} else {
			if(!silent){
				 Toast.makeText(context, context.getResources().getString(R.string.msg_check_internet), Toast.LENGTH_LONG).show();
				callback.onBitmapLoaded(null);
			}
		}
	}

}
