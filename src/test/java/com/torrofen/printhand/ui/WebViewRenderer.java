package com.torrofen.printhand.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's page renderer, which Robolectric lacks: capturePicture records the
 * text of the HTML last loaded with loadDataWithBaseURL, laid out at the view's width (800 pixels
 * when it has none). Tests name it in their @Config shadows.
 */
@Implements(WebView.class)
public class WebViewRenderer extends ShadowWebView {

	@Implementation
	protected Picture capturePicture() {
		LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
		if (page == null) {
			return null;
		}
		TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(16);
		CharSequence text = Html.fromHtml(page.data, Html.FROM_HTML_MODE_LEGACY);
		int width = realView.getWidth() > 0 ? realView.getWidth() : 800;
		StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
		Picture picture = new Picture();
		Canvas canvas = picture.beginRecording(width, layout.getHeight());
		canvas.drawColor(Color.WHITE);
		layout.draw(canvas);
		picture.endRecording();
		return picture;
	}
}
