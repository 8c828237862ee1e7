/*
 * Builds a checkable, sortable dashboard button whose layout and backgrounds come from static maps
 * keyed by a style key. The constructor looks up the key for the current theme, inflates the
 * matching layout into itself, and fills the item_icon and item_text children. setChecked then
 * swaps between the normal and checked background and text colour. The order value lets lists of
 * buttons be sorted through compareTo.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.MapFactory;

import java.util.Map;

public class DashboardButton extends LinearLayout implements Checkable, Comparable {

	/**
	 * Maps a key to a layout, with null as the default dashboard style. The constructor unboxes
	 * lookups from this map and the background maps, so a key must be null or one of the three
	 * named keys, or construction fails.
	 */
	public static final Map<String, Integer> layouts = MapFactory.newHashMap();
	static {
		layouts.put(null, R.layout.dashboard_button);
		layouts.put("printer_dashboard", R.layout.printer_dashboard_button);
		layouts.put("files_device", R.layout.files_toolbar_button);
		layouts.put("settings", R.layout.settings_dashboard_button);
	}

	public static final Map<String, Integer> backgrounds = MapFactory.newHashMap();
	static {
		backgrounds.put(null, R.drawable.dashboard_button_bg);
		backgrounds.put("printer_dashboard", R.drawable.dashboard_button_bg);
		backgrounds.put("files_device", R.drawable.files_toolbar_device_button_bg);
		backgrounds.put("settings", R.drawable.dashboard_button_bg);
	}
	/**
	 * Dark-theme variants, chosen when PrintHand.isBlackTheme is set at construction; an existing
	 * button keeps the drawables it resolved then.
	 */
	public static final Map<String, Integer> darkBackgrounds = MapFactory.newHashMap();
	static {
		darkBackgrounds.put(null, R.drawable.dashboard_button_bg_dark);
		darkBackgrounds.put("printer_dashboard", R.drawable.dashboard_button_bg_dark);
		darkBackgrounds.put("files_device", R.drawable.files_toolbar_device_button_bg_dark);
		darkBackgrounds.put("settings", R.drawable.dashboard_button_bg_dark);
	}

	public static final Map<String, Integer> checkedBackgrounds = MapFactory.newHashMap();
	static {
		checkedBackgrounds.put(null, R.drawable.dashboard_button_checked_bg);
		checkedBackgrounds.put("printer_dashboard", R.drawable.dashboard_button_checked_bg);
		checkedBackgrounds.put("files_device", R.drawable.files_toolbar_device_button_checked_bg);
		checkedBackgrounds.put("settings", R.drawable.dashboard_button_checked_bg);
	}
	public static final Map<String, Integer> darkCheckedBackgrounds = MapFactory.newHashMap();
	static {
		darkCheckedBackgrounds.put(null, R.drawable.dashboard_button_checked_bg_dark);
		darkCheckedBackgrounds.put("printer_dashboard", R.drawable.dashboard_button_checked_bg_dark);
		darkCheckedBackgrounds.put("files_device", R.drawable.files_toolbar_device_button_checked_bg_dark);
		darkCheckedBackgrounds.put("settings", R.drawable.dashboard_button_checked_bg_dark);
	}

	/**
	 * Sort position; it stays 0 unless the five-argument constructor sets it.
	 */
	private int order;

	private ColorStateList textColor;
	private ColorStateList checkedTextColor;

	private Drawable icon;
	private Drawable background;
	private Drawable checkedBackground;

	private String text;
	private String key;
	protected boolean checked;

	@Override
	public int compareTo(Object another) {
		// The cast means only DashboardButtons can be compared; sorting is ascending by order.
		return compareOrder((DashboardButton) another);
	}

	public DashboardButton(Context context, int iconResource, String text, String key) {
		super(context);

		Resources resources = getResources();

		setFocusable(true);
		setGravity(Gravity.CENTER_VERTICAL);

		textColor = resources.getColorStateList(PrintHand.isBlackTheme ? R.color.button_color_dark : R.color.button_color);
		// Checked buttons use solid white text whatever the theme.
		checkedTextColor = resources.getColorStateList(R.color.solid_white);

		this.key = key;
		// A resource of 0 means no icon, and item_icon keeps whatever its layout gives it.
		if (iconResource != 0) {
			this.icon = resources.getDrawable(iconResource);
		}
		this.text = text;
		this.background = resources.getDrawable((PrintHand.isBlackTheme ? darkBackgrounds.get(this.key) : backgrounds.get(this.key)));
		this.checkedBackground = resources.getDrawable((PrintHand.isBlackTheme ? darkCheckedBackgrounds.get(this.key) : checkedBackgrounds.get(this.key)));

		// The unchecked background shows until setChecked(true) swaps in checkedBackground.
		this.setBackgroundDrawable(background);

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(layouts.get(this.key), this);

		if (this.icon != null) {
			((ImageView) findViewById(R.id.item_icon)).setImageDrawable(this.icon);
		}
		if (this.text != null) {
			((TextView) findViewById(R.id.item_text)).setText(this.text);
		}
		((TextView) findViewById(R.id.item_text)).setTextColor(textColor);

		// The item_arrow child is shown only for the default null-key style, only in debug builds
		// or the second partner campaign, and only if the inflated layout has one.
		if (PrintHand.debugBuild || PrintHand.isSecondPartnerCampaign) {
			if (this.key == null) {
				View arrow = findViewById(R.id.item_arrow);
				if (arrow != null) {
					arrow.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public DashboardButton(Context context, int iconResource, String text, String key, int order) {
		this(context, iconResource, text, key);
		// The order is assigned after the delegated constructor, which leaves it at 0.
		this.order = order;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// Background and text colour change together with the flag, and both come from the
		// drawables and colours resolved in the constructor.
		setBackgroundDrawable(checked ? checkedBackground : background);
		((TextView) findViewById(R.id.item_text)).setTextColor(checked ? checkedTextColor : textColor);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	public void setBitmapIcon(Bitmap icon) {
		((ImageView) findViewById(R.id.item_icon)).setImageBitmap(icon);
	}

	public ImageView getImageView() {
		return (ImageView) findViewById(R.id.item_icon);
	}
	public void setText(String text) {
		// Also updates the stored text that getText returns.
		this.text = text;
		((TextView) findViewById(R.id.item_text)).setText(this.text);
		findViewById(R.id.item_text).invalidate();
	}
	public String getText() {
		return text;
	}

	public int compareOrder(DashboardButton another) {
		// Negative when this button sorts first; for example, orders 2 and 5 give -3.
		return (this.order-another.order);
	}

}
