/*
 * Hosts a Google Drive file list and rebuilds the child GoogleDriveBrowserFragment in
 * R.id.files_cloud_storage_list whenever the category filter or search text changes.
 * onActivityCreated chooses between two sign-in paths. When the Play Services check passes, a
 * device account is picked and a token is fetched through GoogleAuthUtil on a worker thread.
 * Otherwise an OAuth dialog returns a code, which is exchanged for refresh and access tokens
 * stored in the "CLOUD" preferences. Both paths end in applyFilter, which hands the current
 * account, tokens and filter state to a new child; filterIndex and filterText are static, so every
 * instance shares them.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.OAuthDialog;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.GoogleOAuth;
import com.torrofen.printhand.util.ListFactory;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.ArrayList;

public class CloudStorageFragment2 extends BaseFragment {
	
	EditText searchText;
	View searchButton;
	
	Button reloadButton;
	Button accountButton;
	/**
	 * Set by updateLayoutForOrientation; it decides which toolbar's search field and button are
	 * bound.
	 */
	boolean isLandscape;
	/**
	 * Passed unchanged to every new GoogleDriveBrowserFragment.
	 */
	boolean isDualPane;
	
	HostActivity activity;
	
	private SharedPreferences prefs;
	
	private String googleAccount;
	
	/**
	 * True between showLoggedIn and showSignIn; onResume reads it on the OAuth path to notice
	 * stored tokens appearing or disappearing.
	 */
	private boolean signedIn;
	
	/**
	 * Selects the sign-in path; onResume re-checks Play Services and reruns the whole setup if the
	 * answer has changed.
	 */
	boolean useGoogleAccounts;
	
	private String refreshToken;
	public String accessToken;
	
	View rootView;
	
	/**
	 * Static, so the filter outlives this instance; it indexes filterNames, and index 0 with empty
	 * text counts as unfiltered in filterState.
	 */
	public static int filterIndex = 0;
	public static String filterText = "";
	
	private String[] filterNames;
	
	GoogleDriveBrowserFragment fileListFragment;
	
	/**
	 * One button per filter name, tagged with its index; applyFilter checks only the button whose
	 * tag equals filterIndex.
	 */
	ArrayList<DashboardButton> filterViews;
	
	/**
	 * onActivityResult ignores results carrying this code; it acts only on code 1, which
	 * requestAccessToken launches.
	 */
	private int authRequestCode = 11011;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if (container == null) {
			// We have a zero-sized frame to host us. Don't do anything.
			return null;
		}
		
		isDualPane = hasDualPane();

		rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		View toolbarV = rootView.findViewById(R.id.files_toolbar_v);
		View toolbarH = rootView.findViewById(R.id.files_toolbar_h);
		
		// Both toolbars start hidden; updateLayoutForOrientation shows one of them once the
		// activity exists.
		toolbarV.setVisibility(View.GONE);
		toolbarH.setVisibility(View.GONE);
		
		accountButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
		
		reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
		// Reload asks the current child to re-read its directory; before any child exists the
		// click does nothing.
		reloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (fileListFragment != null)
					fileListFragment.onDirectoryChanged(true);
			}
		});
				
		final View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		filterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});
		
		filterViews = ListFactory.createList();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 4, 10, 4);
		
		// One listener serves every filter button; the tag set in the loop below is the filter
		// index, and null keeps the current search text.
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFilter((Integer) v.getTag(), null);
			}
		};
		
		filterNames = getResources().getStringArray(R.array.file_filters);
		
		LinearLayout filtersholder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
		
		for (int i = 0; i < filterNames.length; i++) {
			DashboardButton btn = new DashboardButton(inflater.getContext(), 0, filterNames[i], "files_device");
			btn.setLayoutParams(params);
			filtersholder.addView(btn);
			filterViews.add(btn);
			
			btn.setTag(i);
			btn.setOnClickListener(listener);
		}
		
		// Restores the shared filter and marks the matching button; findViewWithTag compares tags
		// with equals, so the boxed Integer tag matches filterIndex.
		if (savedInstanceState != null) {
			filterIndex = savedInstanceState.getInt("cur_files_filter");
			filterText = savedInstanceState.getString("cur_files_text_filter");
			((DashboardButton) filtersholder.findViewWithTag(filterIndex)).setChecked(true);
			((TextView) filterButton.findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[filterIndex]);
		}
		
		// On release of Back, a LocalFileBrowser child that is not at its root is asked to go up,
		// and its answer decides whether the key is consumed; in every other case the key passes
		// on.
		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (fileListFragment instanceof LocalFileBrowser) {
						LocalFileBrowser browser = (LocalFileBrowser) fileListFragment;
						if (!browser.isAtRoot()) {
							return browser.shouldGoUp();
						}
					}
				}
					
				return false;
			}
		});

		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The hosting activity must be a HostActivity, otherwise this cast throws.
		activity = (HostActivity) getActivity();

		updateLayoutForOrientation(getResources().getConfiguration().orientation);
		
		prefs = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
		
		// Must run before the preference reads below, so tokens kept in the old location are found
		// by loadTokens.
		migrateTokens();
		
		googleAccount = prefs.getString("GoogleDocAccount", null);
		
		useGoogleAccounts = DeviceUtils.checkGooglePlayServices(activity, "google_docs", true);
		if (useGoogleAccounts) {
			accountButton.setText(R.string.label_accounts);
			accountButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					chooseAccount();
				}
			});

			// With no saved account or no device accounts, the picker opens. On a fresh start the
			// token is fetched; after a restore the saved tokens are reused without a network
			// call.
			if (googleAccount == null || PrintHand.getGoogleAccounts().size() == 0) {
				chooseAccount();
			} else {
				if (savedInstanceState == null) {
					fetchToken(googleAccount);
				} else {
					accountButton.setText(googleAccount);
					accessToken = savedInstanceState.getString("access_token");
					refreshToken = savedInstanceState.getString("refresh_token");
				}
			}
		} else {
			// On the OAuth path a stored access token means signed in; after a restore the list is
			// not rebuilt, because the fragment manager brings the old child back.
			if (loadTokens()) {
				showLoggedIn(savedInstanceState == null);
			} else
				showSignIn();
		}
		
		// Reattaches to the restored child so that Reload and Back reach it.
		if (savedInstanceState != null) {
			Fragment f = getFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (f != null && f instanceof GoogleDriveBrowserFragment) {
				fileListFragment = (GoogleDriveBrowserFragment) f;
			}
		}
	}
	
	private void chooseAccount() {
		pickAccount(new AccountPickListener() {
			
			@Override
			public void onAccountPicked(String account) {
				// A fetch happens only when no token is stored or the account changes. For
				// example, with "a" saved and a token present, picking "a" does nothing, while
				// picking "b" saves "b" and fetches its token.
				if (!loadTokens() || !account.equals(googleAccount)) {
					googleAccount = account;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("GoogleDocAccount", googleAccount);
					editor.commit();
					fetchToken(account);
				}
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved so a restored instance can reuse the tokens instead of fetching again.
		outState.putString("access_token", accessToken);
		outState.putString("refresh_token", refreshToken);
		outState.putInt("cur_files_filter", filterIndex);
		outState.putString("cur_files_text_filter", filterText);
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 comes from the recoverable auth error in requestAccessToken: RESULT_OK retries
		// the fetch for the same account, and a cancel reopens the account picker.
		if (requestCode != authRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				case 1:
					fetchToken(googleAccount);
					break;
				default:
					break;
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				chooseAccount();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// If Play Services availability has changed since setup, the setup runs again as a fresh
		// start with null state.
		if (useGoogleAccounts != DeviceUtils.checkGooglePlayServices(activity, "google_docs", false)) {
			onActivityCreated(null);
		} else if (!useGoogleAccounts && signedIn) {
			if (!loadTokens()) {
				showSignIn();
				applyFilter(-1, null);
			}
		} else if (!useGoogleAccounts) {
			if (loadTokens()) {
				showLoggedIn(true);
				applyFilter(-1, null);
			}
		}
	}
	
	// Moves tokens kept in the default preferences into the "CLOUD" preferences.
	private void migrateTokens() {
		SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String oldAccessToken = oldPrefs.getString("google_drive_access_token", null);
		String oldRefreshToken = oldPrefs.getString("google_drive_refresh_token", null);
		// Tokens move only when both old values exist; the new copy is committed before the old
		// keys are removed, so the tokens are never missing from both stores.
		if (oldAccessToken != null && oldRefreshToken != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("google_drive_access_token", oldAccessToken);
			editor.putString("google_drive_refresh_token", oldRefreshToken);
			editor.commit();
			editor = oldPrefs.edit();
			editor.remove("google_drive_refresh_token");
			editor.remove("google_drive_access_token");
			editor.commit();
		}
	}
	
	private boolean loadTokens() {
		// Both fields are refreshed from preferences on every call; signed-in status depends on
		// the access token alone.
		accessToken = prefs.getString("google_drive_access_token", null);
		refreshToken = prefs.getString("google_drive_refresh_token", null);
		
		return accessToken != null;
	}
	
	private void showSignIn() {
		signedIn = false;
		// Disables the whole tree and then re-enables the account button, which becomes the only
		// live control while signed out.
		setViewsEnabled(rootView, false);
		accountButton.setEnabled(true);
		accountButton.setText(R.string.label_sign_in);
		accountButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog delivers an authorization code. The exchange runs on a worker thread
				// behind a progress dialog, and its UI updates are posted back to the main thread.
				OAuthDialog dialog = new OAuthDialog(activity,
						"https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fdrive.readonly",
						new OAuthDialog.CodeCallback() {
							
							@Override
							public void onCodeReceived(final String code) {
								activity.showProgress(getResources().getString(R.string.label_processing));
								Thread thread = new Thread() {
									
									@Override
									public void run() {
										// first is stored as the refresh token and second as the
										// access token; a null result shows an error and leaves
										// the fragment signed out.
										Pair<String, String> tokens = GoogleOAuth.exchangeCode(code);
										if (tokens != null) {
											refreshToken = tokens.first;
											accessToken = tokens.second;
											SharedPreferences.Editor editor = prefs.edit();
											editor.putString("google_drive_refresh_token", refreshToken);
											editor.putString("google_drive_access_token", accessToken);
											editor.commit();
											
											activity.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													activity.dismissDialogs();
													showLoggedIn(true);
												}
											});
										} else {
											activity.runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													activity.dismissDialogs();
													activity.showErrorById(R.string.error_gdrive);
												}
											});
										}
									}
								};
								thread.start();
							}
						}, OAuthDialog.OAuthProvider.GOOGLE);
				dialog.show();
			}
		});
	}
	
	/**
	 * Passing false keeps the existing child list, as on restore; passing true rebuilds it.
	 */
	private void showLoggedIn(boolean update) {
		signedIn = true;
		setViewsEnabled(rootView, true);
		accountButton.setText(R.string.button_logout);
		accountButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logging out switches the UI to sign-in, clears both fields and stored keys, then
				// rebuilds the list with null tokens.
				showSignIn();
				refreshToken = null;
				accessToken = null;
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("google_drive_refresh_token");
				editor.remove("google_drive_access_token");
				editor.commit();
				applyFilter(-1, null);
			}
		});
		if (update)
			applyFilter(-1, null);
	}
	
	private void fetchToken(final String account) {
		accountButton.setText(account);
		
		// getResources needs an attached fragment, so the progress dialog is skipped when
		// detached.
		if (isAdded())
			activity.showProgress(getResources().getString(R.string.label_processing));
		
		Thread getter = new Thread() {
			
			@Override
			public void run() {
				requestAccessToken(account);
			}
		};
		getter.start();
	}
			
	private void requestAccessToken(final String account) {
		// Starts from the current token, so an ordinary failure keeps the old token and the list
		// is still rebuilt with it.
		String token = accessToken;
		try {
			token = GoogleAuthUtil.getToken(activity, account, "oauth2:https://www.googleapis.com/auth/drive.readonly");
		} catch (UserRecoverableAuthException e) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					reloadButton.setEnabled(false);
				}
			});
			activity.dismissDialogs();
			if (isAdded())
				startActivityForResult(e.getIntent(), 1);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The anonymous Runnable needs a final copy of the token.
		final String fetched = token;
		activity.dismissDialogs();
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// set here on the UI thread, once the fetch has finished
				accessToken = fetched;
				reloadButton.setEnabled(true);
				applyFilter(-1, null);
			}
		});
	}
	
	/**
	 * Walks the view tree depth-first and applies the same state to every view, groups included.
	 */
	private void setViewsEnabled(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setViewsEnabled(group.getChildAt(i), enabled);
		}
	}
	
	private void updateFilterLabels(int state) {
		TextView textFilterCaption = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		textFilterCaption.setText(filterText);
		TextView filterCaption = (TextView) rootView.findViewById(R.id.files_caption_filter);
		filterCaption.setText(filterNames[filterIndex]);
		// State 1 shows both captions with the current filter name and text; state 0 hides them.
		if (state == 1) {
			filterCaption.setVisibility(View.VISIBLE);
			textFilterCaption.setVisibility(View.VISIBLE);
		} else {
			filterCaption.setVisibility(View.GONE);
			textFilterCaption.setVisibility(View.GONE);
		}
	}
	
	// 0 when no filter is applied, 1 otherwise
	private int filterState() {
		// For example, index 0 with "" gives 0, while index 2 or text "abc" gives 1.
		return filterIndex == 0 && filterText.length() == 0
				? 0
				: 1;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		updateLayoutForOrientation(newConfig.orientation);
	}
	
	public void setReloadEnabled(boolean enabled) {
		// Guarded because it may be called while the views are missing or the fragment is
		// detached.
		if (reloadButton != null && isAdded()) {
			reloadButton.setEnabled(enabled);
		}
	}
	
	private void updateLayoutForOrientation(int orientation) {
		View toolbarV = rootView.findViewById(R.id.files_toolbar_v);
		View toolbarH = rootView.findViewById(R.id.files_toolbar_h);
		
		isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		if (isLandscape) {
			toolbarV.setVisibility(View.VISIBLE);
			toolbarH.setVisibility(View.GONE);
		} else {
			toolbarV.setVisibility(View.GONE);
			toolbarH.setVisibility(View.VISIBLE);
		}
		
		// Each toolbar has its own search views, so the listeners are rebound on every orientation
		// change and the visible field shows the shared filterText.
		searchButton = rootView.findViewById(isLandscape ? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);
		
		searchText = (EditText) rootView.findViewById(isLandscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		searchText.setText(filterText);
		searchText.setOnEditorActionListener(searchEditorListener);
		searchText.setOnKeyListener(searchKeyListener);
		// Focus moves to a placeholder view so the search field does not keep focus.
		searchText.clearFocus();
		rootView.findViewById(R.id.tmp_focus).requestFocus();
	}
	
	public void showFilterDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(R.string.label_choose_filter);
		dialog.setItems(filterNames, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tapped position becomes the filter index, and the search text is kept.
				applyFilter(which, null);
			}
		}).show();
	}
	
	public void applyFilter(int index, String text) {
		// A negative index keeps filterIndex and null text keeps filterText, so applyFilter(-1,
		// null) rebuilds the list with the current filter. For example, applyFilter(2, null) with
		// text "x" sets index 2 and keeps "x", giving state 1.
		if (activity != null && !activity.isFinishing() && isAdded()) {
			if (index >= 0)
				filterIndex = index;
			if (text != null)
				filterText = text;
			searchText.setText(filterText);
			((TextView) rootView.findViewById(R.id.files_toolbar_button_filter_cloud).findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[filterIndex]);
			for (DashboardButton btn : filterViews)
				btn.setChecked(((Integer) btn.getTag()) == filterIndex);
			
			int state = filterState();
			
			updateFilterLabels(state);
			
			// Cancels the outgoing child's download before it is replaced.
			Fragment f = getFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (f != null && f instanceof GoogleDriveBrowserFragment) {
				((GoogleDriveBrowserFragment) f).cancelDownload();
			}
			// A new child is built on every call; the target fragment lets it reach this fragment
			// through getTargetFragment.
			fileListFragment = GoogleDriveBrowserFragment.newInstance(state, googleAccount, accessToken, refreshToken, isDualPane);
			fileListFragment.setTargetFragment(this, 0);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.files_cloud_storage_list, fileListFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}
	
	
	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean ret = false;
			
			// Enter is consumed on both down and up, but the search runs only on up, so one press
			// searches once.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				ret = true;
			}
			
			return ret;
		}
	};
	
	private TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean ret = false;
			
			// The keyboard's search action runs the same path as the search button.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				ret = true;
			}
			
			return ret;
		}
	};
	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Hiding the keyboard is best-effort; any exception is printed and the search still
			// runs.
			try {
				View currentFocus = getView().findFocus();
				if (currentFocus != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Applies the typed text and keeps the current category.
			applyFilter(-1, searchText.getText().toString());
		}
	};
	
	@Override
	public void closeDetails() {
		// Cancels any download and removes the child list; a failing commit is reported to
		// CrashReporter instead of being thrown.
		Fragment f = getFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if (f != null) {
			if (f instanceof GoogleDriveBrowserFragment)
				((GoogleDriveBrowserFragment) f).cancelDownload();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.remove(f);
			try {
				ft.commit();
			} catch(Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}
	}

	public void setAccessToken(String token) {
		// Updates the field and the stored access token; the refresh token is left as it is.
		accessToken = token;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("google_drive_access_token", accessToken);
		editor.commit();
	}
	
	
}
