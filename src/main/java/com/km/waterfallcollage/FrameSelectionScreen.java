/*
 * Activity that lets the user page through frame images in a ViewPager and pick one. The mode
 * flags from the launching intent choose the title and where a tapped frame goes. In cover mode
 * the index goes back to the caller as a result, in paste mode to the sticker screen, and
 * otherwise to one of two edit screens. Frame data and preview URIs come from FrameFactory's
 * static lists; uriList is filled in onCreate, indexed by pager position when a frame opens, and
 * cleared in onDestroy. A touch that ends without any scrolling becomes a click on the pager, and
 * the pager is rebuilt on resume after a pause.
 */
package com.km.waterfallcollage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.client.AdManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.km.waterfallcollage.cutpaste.util.utils.StickerActivity;
import com.km.waterfallcollage.flickr.FlickrActivity;
import com.km.waterfallcollage.frame.Frame;
import com.km.waterfallcollage.frame.FrameFactory;
import com.km.waterfallcollage.frame.FramePagerAdapter;

import java.util.Collections;
import java.util.List;

public class FrameSelectionScreen extends Activity {

	FramePagerAdapter adapter;
	/**
	 * Last scroll state seen by the listener. It is read before being overwritten, so the idle
	 * handler can tell what the previous state was.
	 */
	private int scrollState;
	private int currentPage;
	/**
	 * Set by every scroll callback and cleared on touch down; a touch that ends while it is still
	 * false counts as a tap.
	 */
	private boolean pageScrolled;
	private ImageView nextImage, prevImage;
	private ViewPager pager;
	private List<Frame> frames;
	private boolean pasteMode = false;
	private boolean collageMode = false;
	private boolean fbCoverMode = false;
	private ImageLoader imageLoader;
	/**
	 * Pager position of the frame last opened; onResume moves the pager back to it.
	 */
	int currentIndex;
	boolean paused;
	private boolean blendMode;
	private TextView titleView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame_selection);

		titleView = (TextView) findViewById(R.id.frame_title);
		imageLoader = ImageLoader.getInstance();
		Intent intent = getIntent();
		pasteMode = intent.getBooleanExtra("paste_photo", false);
		collageMode = intent.getBooleanExtra("isCollage", false);
		fbCoverMode = intent.getBooleanExtra("isFbCover", false);
		// by default embed
		blendMode = intent.getBooleanExtra("blend_photo", false);
		pager = (ViewPager) findViewById(R.id.pager);
		updateTitle();

		nextImage = (ImageView) findViewById(R.id.imgView_nextImage);
		prevImage = (ImageView) findViewById(R.id.imgView_prevImage);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// handleScrollState runs before scrollState is updated, so isSettling checks the
				// previous state, not the new idle one.
				handleScrollState(state);
				scrollState = state;
			}

			private void handleScrollState(int state) {
				// Reaching idle when the previous state was not settling wraps at the edges
				// without animation. With 5 pages, resting on page 0 jumps to page 4, and resting
				// on page 4 jumps to page 0.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					settleAtEdge();
				}
			}

			private void settleAtEdge() {
				if (!isSettling()) {
					wrapToEdgePage();
				}
			}

			private boolean isSettling() {
				return scrollState == ViewPager.SCROLL_STATE_SETTLING;
			}

			private void wrapToEdgePage() {
				int pageCount = pager.getAdapter().getCount();
				int firstPageIndex = 0;
				int lastPageIndex = pageCount - 1;
				if (currentPage == firstPageIndex) {
					pager.setCurrentItem(lastPageIndex, false);
					return;
				}
				if (currentPage == lastPageIndex) {
					pager.setCurrentItem(firstPageIndex, false);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Fires repeatedly during a swipe, so the side previews follow the page as it
				// moves.
				pageScrolled = true;
				refreshPreviewImages();
			}
		});

		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pageScrolled = false;
					break;
				case MotionEvent.ACTION_UP:
					if (!pageScrolled) {
						// performClick runs the pager's click listener, which opens the current
						// frame.
						v.performClick();
						pageScrolled = false;
					}

					break;
				}
				// Returning false leaves the event to the ViewPager, so swiping still works.
				return false;
			}
		});

		pager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSelectedFrame();
			}
		});

		// uriList must be filled before any frame opens, since openSelectedFrame looks up the URI
		// by pager index. Clearing it in onDestroy keeps a later instance from appending a second
		// copy.
		Collections.addAll(FrameFactory.uriList, FrameFactory.frameUris);
		frames = FrameFactory.loadFrames(this, 1);

		setupPager();

		if (AdManager.isInterstitialReady(getApplication())) {
			AdManager.showInterstitial();
		}
	}

	private void updateTitle() {
		// Checked in order, so paste mode wins over blend and blend wins over collage. With no
		// flag set, the plain embed title is shown.
		if (pasteMode) {
			titleView.setText(getResources().getString(
					R.string.frame_selection_CutPaste_title));
		} else if (blendMode) {
			titleView
					.setText((getResources().getString(R.string.frame_selection_Blend_Photos_screen_title)));
		} else if (collageMode) {
			String collageTitle = getResources().getString(
					R.string.frame_selection_Embed_Collage_title);
			titleView.setText(collageTitle);
		} else {
			titleView.setText(getResources().getString(
					R.string.frame_selection_embed_title));
		}
	}

	public void refreshPreviewImages() {
		String uri = null;
		// The previous preview wraps: at page 0 it shows the last URI in frameUris.
		if (pager.getCurrentItem() == 0) {
			uri = FrameFactory.frameUris[FrameFactory.frameUris.length - 1];
			imageLoader.displayImage(uri, prevImage);
		} else {
			uri = FrameFactory.frameUris[pager.getCurrentItem() - 1];
			imageLoader.displayImage(uri, prevImage);
		}
		// At or past the last page, the next view is cleared and then shows frameUris[0], and the
		// previous preview shows the second-to-last URI. With 6 URIs on page 5, previous is index
		// 4 and next is index 0.
		if (pager.getCurrentItem() >= FrameFactory.frameUris.length - 1) {
			nextImage.setImageResource(0);
			uri = FrameFactory.frameUris[FrameFactory.frameUris.length - 2];
			String uri_new = FrameFactory.frameUris[0];
			imageLoader.displayImage(uri, prevImage);
			imageLoader.displayImage(uri_new, nextImage);
		} else {
			uri = FrameFactory.frameUris[pager.getCurrentItem() + 1];
			imageLoader.displayImage(uri, nextImage);
		}
	}

	public void openSelectedFrame() {

		currentIndex = pager.getCurrentItem();

		if (!ImageLoader.getInstance().getDiskCache().get(FrameFactory.uriList.get(currentIndex)).exists() && !FrameFactory.uriList.get(currentIndex).contains("drawable://") && !(FrameFactory.uriList.get(currentIndex).startsWith("http") && isNetworkConnected())) {
			Toast.makeText(FrameSelectionScreen.this, R.string.msg_check_internet,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Cover mode hands the index back and finishes; the other modes start a new screen and
		// leave this one on the back stack.
		if (fbCoverMode) {
			setResult(RESULT_OK, new Intent().putExtra("frameindex", currentIndex));
			finish();
		} else if (pasteMode) {
			Intent i = new Intent(FrameSelectionScreen.this,
					StickerActivity.class);
			i.putExtra("paste_photo", true);
			i.putExtra("frameindex", currentIndex);
			startActivity(i);
		} else {
			Intent editScreenIntent = null;
			// Indices 10, 11 and 12 open EditScreen; every other index opens EditLandscapeScreen.
			if (currentIndex == 10 || currentIndex == 11 || currentIndex == 12) {
				editScreenIntent = new Intent(FrameSelectionScreen.this,
						EditScreen.class);
			} else {
				editScreenIntent = new Intent(FrameSelectionScreen.this,
						EditLandscapeScreen.class);
			}
			editScreenIntent.putExtra("frameindex", currentIndex);
			editScreenIntent.putExtra("isCollage", collageMode);
			startActivity(editScreenIntent);
		}

	}

	/**
	 * on backpressed to show Ad
	 */
	@Override
	public void onBackPressed() {
		if (AdManager.isInterstitialReady(getApplication())) {
			AdManager.showInterstitial();
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {

		// The pager is rebuilt and returned to the last opened frame only after a real pause. The
		// first resume after onCreate skips this because setupPager has already run.
		if (paused) {
			paused = false;
			setupPager();
			pager.setCurrentItem(currentIndex);
		}

		super.onResume();
	}

	private void setupPager() {
		// A fresh adapter is built each time; refresh runs before it is attached, and then the
		// previews are reloaded for the current item.
		adapter = new FramePagerAdapter(FrameSelectionScreen.this, frames);
		adapter.refresh();
		pager.setAdapter(adapter);
		refreshPreviewImages();
	}

	public void onNext(View v) {
		// Next from the last page wraps to page 0.
		if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1)
			pager.setCurrentItem(0);
		else
			pager.setCurrentItem(pager.getCurrentItem() + 1);
	}

	public void onPrevious(View v) {
		// From page 0 it asks for position getCount(), which ViewPager clamps to the last page.
		if (pager.getCurrentItem() == 0)
			pager.setCurrentItem(pager.getAdapter().getCount());
		else
			pager.setCurrentItem(pager.getCurrentItem() - 1);
	}

	@Override
	protected void onDestroy() {
		if (FrameFactory.uriList.size() > 0)
			FrameFactory.uriList.clear();
		super.onDestroy();
	}

	/**
	 * Checks if the internet is connected.
	 *
	 * @return true, if is network connected.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the info is null, which counts as not connected.
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		return (activeInfo != null && activeInfo.isConnected());
	}

	/**
	 * on click of Flickr Button
	 * @param view
     */
	public void onClickSearch(View view) {
		Intent flickr = new Intent(FrameSelectionScreen.this,
				FlickrActivity.class);
		// All three mode flags are passed on, with paste mode sent under the key isForPaste.
		flickr.putExtra("isCollage", collageMode);
		flickr.putExtra("isForPaste", pasteMode);
		flickr.putExtra("blend_photo", blendMode);
		startActivity(flickr);
	}
}
