/*
 * Activity that shows the privacy policy string resource as HTML in a TextView, with tappable
 * links, under a toolbar with an up arrow. Both the up arrow and back go through onBackPressed,
 * which first shows an interstitial ad if one is ready.
 */
package com.km.waterfallcollage;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.ads.client.AdManager;

public class DexatiPrivacyPolicy extends AppCompatActivity {

	private TextView privacyView;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dexati_policy);

        Toolbar toolbar = ((Toolbar) findViewById(R.id.actionbar));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    	privacyView = (TextView) findViewById(R.id.txt_privacy);
    	Spanned spanString = null;
    	String policyString = getString(R.string.privacy_html);
    	// On API 24 and later, "&middot;" entities are first turned into spaces and the
    	// two-argument fromHtml is used. Older versions parse the string unchanged.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		spanString = Html.fromHtml(replaceMiddot(policyString), Html.FROM_HTML_MODE_LEGACY);
	    	privacyView.setText(spanString);
		} else {
			spanString = Html.fromHtml(policyString);
	    	privacyView.setText(spanString);
		}
    	// LinkMovementMethod makes the link spans produced from the HTML respond to taps.
    	privacyView.setMovementMethod(LinkMovementMethod.getInstance());
    }

	public static String replaceMiddot(String text) {
		// A null input gives an empty string instead of an exception.
		if (text == null)
			return "";
		return text.replace("&middot;", " ");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The up arrow is routed through onBackPressed, so the interstitial check runs for it as
		// well.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (AdManager.isInterstitialReady(getApplication())) {
			AdManager.showInterstitial();
		}
		super.onBackPressed();
	}
}
