/*
 * Shows help content in a WebView and picks where it comes from by the partner-campaign flags: the
 * second partner mode loads fixed vendor pages from a remote host, the partner mode loads
 * per-language remote pages with an English fallback, and otherwise bundled asset pages are
 * loaded, from a Russian folder when the locale is Russian. The page name comes from the
 * "help_page" intent extra. Only the partner modes attach a progress overlay. The WebViewClient
 * sends mailto links to the system, and sends http links to an external browser outside the
 * partner modes.
 */
package com.torrofen.printhand.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ActivityHelp extends HostActivity {
	
	/**
	 * Locale languages that have their own bundled asset folder, named by appending "-" and the
	 * code, so "ru" reads from "help-ru".
	 */
	private static final Set<String> russianLanguages = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("ru")));
	/**
	 * Language codes that the partner pages exist for; any other locale language is replaced by
	 * "en" before building the partner URL.
	 */
	private static final Set<String> helpLanguages = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("cz", "de", "en", "es", "fr", "hu", "it", "pl")));
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		useHomeButton = true;
		final WebView webViewHelp = (WebView) findViewById(R.id.help_view);
		webViewHelp.getSettings().setJavaScriptEnabled(true);
		webViewHelp.getSettings().setBlockNetworkImage(false);
		webViewHelp.getSettings().setLoadsImagesAutomatically(true);
		webViewHelp.getSettings().setSupportMultipleWindows(false);
		// With the wide viewport off and overview mode on, the page is laid out for the screen
		// width and opened fully zoomed out.
		webViewHelp.getSettings().setUseWideViewPort(false);
		webViewHelp.getSettings().setLoadWithOverviewMode(true);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		final TextView progressText = (TextView) findViewById(R.id.text_progress);
		final LinearLayout loadingProgress = (LinearLayout) findViewById(R.id.loading_progress);
		
		// A chrome client is installed only in the two partner modes, so only there does the
		// loading overlay follow page progress.
		if (PrintHand.isPartnerCampaign || PrintHand.isSecondPartnerCampaign) {
			webViewHelp.setWebChromeClient(new WebChromeClient() {
				
				@Override
				public void onProgressChanged(WebView view, int progress) {
					
					// The overlay is shown again when a later load starts, for example after a
					// link click, because it was hidden when the previous load reached 100.
					if ((progress < 100) && (loadingProgress.getVisibility() == View.GONE)) {
						loadingProgress.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(progress);
					progressText.setText(progress + "%");
					// Hiding at exactly 100 leaves the overlay GONE, which the check above relies
					// on to show it for the next load.
					if (progress == 100) {
						loadingProgress.setVisibility(View.GONE);
					}
					
				}
				
			});
		}
		
		webViewHelp.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Replaces the failed page with inline HTML. The description is HTML-escaped
				// before it is inserted, and a null description is printed as the text "null" by
				// string concatenation.
				webViewHelp.loadDataWithBaseURL(null, "<html><body><b>Error:</b> "+(description != null ? TextUtils.htmlEncode(description) : null)+"</body></html>", "text/html", "UTF-8", null);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Outside the partner modes, any URL starting with "http" (https included) opens
				// in an external browser and the WebView stays on the current page. In the partner
				// modes such links load inside the WebView.
				if (url.startsWith("http") && !PrintHand.isSecondPartnerCampaign && !PrintHand.isPartnerCampaign) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					i.setData(Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						// If no app can open the link, only a stack trace is printed; it still
						// returns true, so the WebView does not navigate.
						e.printStackTrace();
					}
					return true;
				} else if (url.startsWith("mailto:")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
				// Other schemes, such as links between bundled asset pages, get the default
				// handling.
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
		String page = getIntent().getStringExtra("help_page");
		// "splash" is shown as the "overview" page.
		if ("splash".equals(page)) {
			page = "overview";
		}
		
		String localeLang = getResources().getConfiguration().locale.getLanguage();

		// Each branch matches by substring, and the first match wins, so the order of the tests
		// matters: "help_bluetooth" loads bluetooth.html. A name containing both "faq" and "mac"
		// loads the faq page.
		if (PrintHand.isSecondPartnerCampaign) {
			if (page.contains("bluetooth")) {
				webViewHelp.loadUrl("http://help.example/help_vendor/bluetooth.html");
			} else if (page.contains("wifidirect")) {
				webViewHelp.loadUrl("http://help.example/help_vendor/wifidirect.html");
			} else if (page.contains("call_log")) {
				webViewHelp.loadUrl("http://help.example/help_vendor/call_log.html");
			} else if (page.contains("faq")) {
				webViewHelp.loadUrl("http://help.example/help_vendor/faq.html");
			} else if (page.contains("google_cloud")) {
				webViewHelp.loadUrl("http://help.example/help_vendor/google_cloud.html");
			} else if (page.contains("how_it_works")) {
				webViewHelp.loadUrl("http://help.example/help_vendor/how_it_works.html");
			} else if (page.contains("mac")) {
				webViewHelp.loadUrl("http://help.example/help_vendor/mac.html");
			} else {
				// Names that match no topic load the vendor index page.
				webViewHelp.loadUrl("http://help.example/help_vendor.php");
			}
		} else if (PrintHand.isPartnerCampaign) {
			// Example: locale language "ja" is not in the set and becomes "en", so a "faq" page
			// loads help_partner/en/faq.php.
			if (!helpLanguages.contains(localeLang)) {
				localeLang = "en";
			}
			if (page.contains("bluetooth")) {
				webViewHelp.loadUrl("http://help.example/help_partner/" + localeLang + "/bluetooth.php");
			} else if (page.contains("wifidirect")) {
				webViewHelp.loadUrl("http://help.example/help_partner/" + localeLang + "/wifidirect.php");
			} else if (page.contains("call_log")) {
				webViewHelp.loadUrl("http://help.example/help_partner/" + localeLang + "/call_log.php");
			} else if (page.contains("faq")) {
				webViewHelp.loadUrl("http://help.example/help_partner/" + localeLang + "/faq.php");
			} else if (page.contains("google_cloud")) {
				webViewHelp.loadUrl("http://help.example/help_partner/" + localeLang + "/google_cloud.php");
			} else if (page.contains("how_it_works")) {
				webViewHelp.loadUrl("http://help.example/help_partner/" + localeLang + "/how_it_works.php");
			} else if (page.contains("mac")) {
				webViewHelp.loadUrl("http://help.example/help_partner/" + localeLang + "/mac.php");
			} else {
				// Names that match no topic fall back to the how_it_works page in the chosen
				// language.
				webViewHelp.loadUrl("http://help.example/help_partner/" + localeLang + "/how_it_works.php");
			}
		} else {
			String path = "file:///android_asset/help" +
					(russianLanguages.contains(localeLang) ? ("-" + localeLang) : "")
					+ "/" + page + ".html";

			webViewHelp.loadUrl(path);
		}
		
		getMenuHelper().setupActionBar(getResources().getString(R.string.help));
	}
}
