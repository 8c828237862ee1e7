/*
 * Shows an Evernote cloud-storage panel: a sign-in/sign-out button, a reload button, a search box
 * and a child FileListFragment in the files_cloud_storage_list container. onActivityCreated builds
 * the EvernoteSession, binds the search views and syncs the enabled state of the whole view tree
 * with the login state. showFiles then swaps in a fresh list fragment. The search text lives in
 * the static textFilter, so every instance shares it and the search views re-read it whenever they
 * are set up. Login changes come back through onActivityResult after OAuth or are detected in
 * onResume, and both refresh the state and reload the list.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.dynamixsofthui.printhandhui.R;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;

public class EvernoteFragment extends BaseFragment {
	/**
	 * Each of the key and secret fields picks one of three resource-name strings by campaign flag;
	 * the second partner campaign is checked first, so it wins when both flags are set.
	 */
	public static final String evernoteKey = PrintHand.isSecondPartnerCampaign ? "EVERNOTE_CONSUMER_KEY_OEM" : (PrintHand.isPartnerCampaign ? "EVERNOTE_CONSUMER_KEY_PARTNER" : "EVERNOTE_CONSUMER_KEY");
	public static final String evernoteSecret = PrintHand.isSecondPartnerCampaign ? "EVERNOTE_CONSUMER_SECRET_OEM" : (PrintHand.isPartnerCampaign ? "EVERNOTE_CONSUMER_SECRET_PARTNER" : "EVERNOTE_CONSUMER_SECRET");
	public static final EvernoteSession.EvernoteService evernoteService = EvernoteSession.EvernoteService.PRODUCTION;

	/**
	 * Static, so one filter value is shared across instances; showFiles(null) keeps whatever value
	 * is already stored here.
	 */
	public static String textFilter = "";
	View contentView;
	EditText searchText;
	View searchButton;
	protected EvernoteSession evernoteSession;
	HostActivity activity;
	Button reloadButton;
	Button logoutButton;
	/**
	 * Cached by updateLoginState; onResume compares it with the session's current f() result, the
	 * same call isLoggedIn uses, to decide whether anything changed while paused.
	 */
	private boolean loggedIn;
	FileListFragment filesFragment;

	boolean tablet;

	private OnKeyListener enterKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, final KeyEvent event) {
			boolean result = false;
			// Both the down and up events of Enter are consumed so the field does not handle them
			// itself, but the search fires only on key-up, so one press searches once.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				result = true;
			}
			return result;
		}
	};

	private OnEditorActionListener editorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean result = false;
			// Routes the keyboard's search action through the same click path as the search
			// button.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				result = true;
				searchButton.performClick();
			}
			return result;
		}
	};

	private OnClickListener searchClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hiding the soft keyboard is best effort; any failure is printed and the search still
			// runs.
			try {
				View focus = getView().findFocus();
				if (focus != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			String filter = searchText.getText().toString();
			showFiles(filter);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container the fragment is not being placed in a layout, so no view is built.
		if (container == null) {
			return null;
		}

		this.tablet = isTablet();

		contentView = inflater.inflate(R.layout.fragment_details_evernote, null);
		contentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		logoutButton = (Button) contentView.findViewById(R.id.button_cloud_storage_logout);
		logoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button signs out when logged in and starts sign-in otherwise; sign-out
				// refreshes state and list at once, while sign-in completes later in
				// onActivityResult.
				if (isLoggedIn()) {
					try {
						evernoteSession.a(activity);
						updateLoginState();
						showFiles(null);
					} catch (InvalidAuthenticationException e) {
						e.printStackTrace();
						CrashReporter.logException(e);
					}

				} else {
					evernoteSession.a(activity, EvernoteFragment.this);
				}
			}
		});
		reloadButton = (Button) contentView.findViewById(R.id.button_cloud_storage_reload);
		reloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (filesFragment != null) {
					filesFragment.reloadFiles(true);
				}
			}
		});
		contentView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// On key-up, Back first returns the list to its root; returning false lets the
				// host handle Back once the list is already at the root.
				if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP) {
					if(!filesFragment.isRoot())
						return filesFragment.goToRoot();
				}
				return false;
			}
		});

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (HostActivity) getActivity();
		// The session needs the host activity, which is only available from here on, so search
		// setup and updateLoginState must follow this call.
		evernoteSession = EvernoteSession.a(activity, evernoteKey, evernoteSecret, evernoteService);

		setupSearchViews(getResources().getConfiguration().orientation);

		updateLoginState();

		// On a fresh start a list fragment is created; after recreation the framework has already
		// restored the child, so only the reference is picked up again.
		if (savedInstanceState == null) {
			showFiles(null);
		} else {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (fragment != null && fragment instanceof FileListFragment) {
				filesFragment = (FileListFragment) fragment;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cur_files_text_filter", textFilter);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful OAuth result counts; the list reload is posted to this thread's looper
		// so it runs after this callback has returned.
		if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH && resultCode == Activity.RESULT_OK) {
			updateLoginState();
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					showFiles(null);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt only when the session's answer differs from the cached state, so a
		// resume with no login change keeps the current list fragment.
		if(loggedIn) {
			if(!evernoteSession.f()) {
				updateLoginState();
				showFiles(null);
			}
		} else {
			if(evernoteSession.f()) {
				updateLoginState();
				showFiles(null);
			}
		}
	}

	private boolean isLoggedIn() {
		return evernoteSession.f();
	}

	private void showFilterCaption() {
		TextView caption = (TextView) contentView.findViewById(R.id.files_caption_textfilter);
		caption.setText(textFilter);
		caption.setVisibility(View.VISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupSearchViews(newConfig.orientation);
	}

	public void setReloadEnabled(boolean enabled) {
		// Ignored before the view exists, while signed out, or when detached, so reload stays
		// disabled while signed out.
		if(reloadButton != null) {
			if(isLoggedIn() && isAdded()) {
				reloadButton.setEnabled(enabled);
			}
		}
	}

	/**
	 * Walks the view tree depth-first, so every descendant control takes the same enabled state.
	 */
	private void setEnabledRecursive(View view, boolean enabled) {
		view.setEnabled(enabled);
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setEnabledRecursive(((ViewGroup) view).getChildAt(i), enabled);
			}
		}
	}

	private void updateLoginState() {
		loggedIn = isLoggedIn();
		if(loggedIn) {
			setEnabledRecursive(contentView, true);
			logoutButton.setText(R.string.button_logout);
		} else {
			// Everything is disabled first and then the logout button alone is re-enabled and
			// relabelled as sign-in, leaving it the only active control.
			setEnabledRecursive(contentView, false);
			logoutButton.setEnabled(true);
			logoutButton.setText(R.string.label_sign_in);
		}
	}

	private void setupSearchViews(int orientation) {
		searchButton = contentView.findViewById(R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);

		searchText = (EditText)contentView.findViewById(R.id.item_search_text_h);
		searchText.setText(textFilter);
		searchText.setOnEditorActionListener(editorActionListener);
		searchText.setOnKeyListener(enterKeyListener);

		// Focus moves to the tmp_focus view so the search field does not keep focus after setup.
		searchText.clearFocus();
		contentView.findViewById(R.id.tmp_focus).requestFocus();
	}

	public void showFiles(String filter) {
		// Returns while no activity is attached or it is finishing, and does nothing when not
		// added, since the fragment manager and views would not be usable.
		if(activity == null || activity.isFinishing()) {
			return;
		}

		if(isAdded()) {

			// null keeps the existing filter, as after login or logout; any string, even an empty
			// one, replaces it.
			if(filter != null) {
				EvernoteFragment.textFilter = filter;
			}

			searchText.setText(textFilter);
			showFilterCaption();

			Fragment fragment = getFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			// The old list is told to cancel loading before it is replaced in the container.
			if(fragment != null && fragment instanceof FileListFragment) {
				((FileListFragment) fragment).cancelLoading();
			}
			filesFragment = FileListFragment.newInstance(tablet);
			// A new list fragment is built on every call and linked back to this fragment as its
			// target.
			filesFragment.setTargetFragment(this, 0);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.files_cloud_storage_list, filesFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// commitAllowingStateLoss lets the swap go through even after state was saved, at the
			// cost of the change being lost if the activity is later restored.
			ft.commitAllowingStateLoss();

		}
	}

	@Override
	public void closeDetails() {
		// Removes the list child, if any, after cancelling its loading; a failed commit is logged
		// rather than thrown.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if(fragment != null) {
			if(fragment instanceof FileListFragment) {
				((FileListFragment) fragment).cancelLoading();
			}
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.remove(fragment);
			try {
				ft.commitAllowingStateLoss();
			} catch (Exception e) {
				CrashReporter.logException(e);
				e.printStackTrace();
			}
		}
	}

}
