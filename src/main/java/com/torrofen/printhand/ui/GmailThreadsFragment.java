/*
 * Shows the Gmail conversations of one label in a list and opens a tapped one in
 * ActivityEmailConversation. Sign-in takes one of two paths. With Play Services enabled, a device
 * account is picked and GoogleAuthUtil supplies tokens. Otherwise an OAuth dialog yields a refresh
 * token, which is kept in the default shared preferences. Loading runs as a chain: fetchToken,
 * then loadLabels on a worker, then applyLabels and switchLabel on the UI thread, then loadThreads
 * on a worker. The fragment and the shared Gmail singleton hold the access token and the selected
 * label ids, and the loaderThread field marks the newest worker so a superseded thread load drops
 * its results.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.ui.dialog.OAuthDialog;
import com.torrofen.printhand.ui.widget.MailListAdapter2;
import com.torrofen.printhand.ui.widget.StringListAdapter;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.GoogleOAuth;
import com.torrofen.printhand.util.ListFactory;
import com.dynamixsofthui.printhandhui.R;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class GmailThreadsFragment extends BaseFragment {
	/**
	 * True when DeviceUtils reports Play Services usable for gmail; it picks the GoogleAuthUtil
	 * path over the refresh-token path in fetchToken and renewToken, and onResume compares against
	 * it to detect a change.
	 */
	boolean gmailEnabled;
	HostActivity host;
	private String accountName;
	private String accessToken;
	private String refreshToken;
	private SharedPreferences prefs;
	private Button accountButton;
	private Button labelButton;
	public ListView threadList;
	public TextView footerView;
	private MailListAdapter2 threadAdapter;
	/**
	 * Nonzero while the recovery activity from a UserRecoverableAuthException is out; fetchToken
	 * sets it to 1 once, onResume then retries the token a single time, and any later fetch resets
	 * it to 0.
	 */
	private int recoveryPending;
	/**
	 * Label ids in the order the label dialog shows them; the dialog's item index maps straight
	 * back into this list.
	 */
	private volatile Vector<String> labelKeys;
	public volatile String currentLabel;
	/**
	 * Label id to display name, localized for keys found in labelResIds; applyLabels replaces the
	 * whole map.
	 */
	public volatile Map<String, String> labelNames;
	/**
	 * Worker started most recently; loadThreads compares against it so only the newest one touches
	 * the list, and each worker clears it only while it still holds itself.
	 */
	public volatile Thread loaderThread;
	private Gmail gmail = Gmail.getInstance();

	/**
	 * Gmail system label ids, plus the label_all_mail pseudo-key, mapped to string resources that
	 * replace the server names in localizeLabelNames.
	 */
	private static Map<String, Integer> labelResIds = new HashMap<String, Integer>();
	static {
		labelResIds.put("INBOX", R.string.label_inbox);
		labelResIds.put("STARRED", R.string.label_starred);
		labelResIds.put("SENT", R.string.label_sent);
		labelResIds.put("DRAFT", R.string.label_drafts);
		labelResIds.put("label_all_mail", R.string.label_all);
		labelResIds.put("SPAM", R.string.label_spam);
		labelResIds.put("TRASH", R.string.label_trash);
		labelResIds.put("CATEGORY_PERSONAL", R.string.label_primary);
		labelResIds.put("CATEGORY_SOCIAL", R.string.label_social);
		labelResIds.put("CATEGORY_PROMOTIONS", R.string.label_promotions);
		labelResIds.put("CATEGORY_UPDATES", R.string.label_updates);
		labelResIds.put("CATEGORY_FORUMS", R.string.label_forums);
		labelResIds.put("IMPORTANT", R.string.label_important);
		labelResIds.put("UNREAD", R.string.label_unread);
	}
	/**
	 * Order in which known labels lead the label list. The second add of label_all_mail leaves the
	 * set unchanged, so it keeps sixth place. SPAM, TRASH and DRAFT are absent here, so they are
	 * listed among the user labels.
	 */
	private static LinkedHashSet<String> systemLabels = new LinkedHashSet<String>();
	static {
		systemLabels.add("INBOX");
		systemLabels.add("STARRED");
		systemLabels.add("UNREAD");
		systemLabels.add("SENT");
		systemLabels.add("IMPORTANT");
		systemLabels.add("label_all_mail");
		systemLabels.add("CATEGORY_PERSONAL");
		systemLabels.add("CATEGORY_SOCIAL");
		systemLabels.add("CATEGORY_PROMOTIONS");
		systemLabels.add("CATEGORY_UPDATES");
		systemLabels.add("CATEGORY_FORUMS");
		systemLabels.add("label_all_mail");
	}

	// Inflates the thread list layout; no view without a container.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		View view = null;

		// Created fresh each time the view is made, so labels from an earlier view do not carry
		// over.
		labelKeys = new Vector<String>();
		labelNames = new Hashtable<String, String>();

		view = inflater.inflate(R.layout.fragment_details_emails, container, false);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		threadList = (ListView) view.findViewById(android.R.id.list);
		accountButton = (Button) view.findViewById(R.id.button_account);
		labelButton = (Button) view.findViewById(R.id.button_label);

		return view;
	}

	// Sets up the list and starts account selection, sign-in or loading.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The hosting activity must be a HostActivity, or this cast throws.
		host = (HostActivity) getActivity();
		
		footerView = new TextView(host);
		footerView.setTextColor(PrintHand.isBlackTheme ? Color.WHITE : Color.BLACK);
		footerView.setTextSize(16);
		// Converts 5 dp to pixels and rounds: density 2.0 gives 10.5, truncated to 10; density 1.5
		// gives 8.
		int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
		footerView.setPadding(padding, padding, padding, padding);
		// The footer shows loading and error text below the threads; loadThreads removes it and
		// switchLabel adds it back.
		threadList.addFooterView(footerView);
		threadList.setFooterDividersEnabled(false);
		
		threadAdapter = new MailListAdapter2(this);
		threadList.setAdapter(threadAdapter);
		threadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer TextView is given no tag, so taps on it end here and never reach
				// getItem.
				if (view.getTag() == null) {
					return;
				}

				Gmail.ThreadSummary thread = (Gmail.ThreadSummary) threadAdapter.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("type", getType());
				intent.putExtra("thread_id", thread.id);
				intent.putExtra("title", thread.subject);
				intent.putExtra("from", thread.senders);
				intent.putExtra("date", thread.date.toString());
				// Label ids are turned into display names through labelNames; an id missing from
				// the map gives a null entry.
				String[] labels = new String[thread.labelIds.length];
				for (int i = 0; i < thread.labelIds.length; i++) {
					labels[i] = labelNames.get(thread.labelIds[i]);
				}
				intent.putExtra("labels", labels);
				intent.putExtra("is_unread", thread.unread);
				intent.putExtra("is_starred", thread.starred);
				
				intent.setClass(host, ActivityEmailConversation.class);
				GmailThreadsFragment.this.startActivity(intent);
			}
		});
		
		prefs = PreferenceManager.getDefaultSharedPreferences(host);
		accountName = prefs.getString("google_mail_account_name", null);
		refreshToken = prefs.getString("google_mail_refresh_token", null);
		gmailEnabled = DeviceUtils.checkGooglePlayServices(host, "gmail", refreshToken == null);
		// Three start states: the Play Services path reuses the saved account or asks for one, a
		// stored refresh token signs in directly, and with neither the button offers OAuth
		// sign-in.
		if (gmailEnabled) {
			// Reuse the saved account when Google accounts are available
			if (accountName != null && PrintHand.getGoogleAccounts().size() != 0) {
				startLoading(accountName);
			}
			else {
				pickAccount();
			}
			accountButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pickAccount();
				}
			});
		} else if (refreshToken != null) {
            showSignOut();
            startLoading(accountName);
        } else {
			showSignIn();
		}
		labelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLabelDialog();
			}
		});

		// Hands the Gmail singleton the token this fragment holds, which stays null until a fetch
		// has set it.
		gmail.setAccessToken(accessToken);
		// Publishes this instance through the static GmailFragmentHolder.fragment.
		GmailFragmentHolder.fragment = this;
	}

	// Re-initializes when Play Services availability changed, otherwise retries a pending auth recovery.
	@Override
	public void onResume() {
		super.onResume();

		// On a change, the footer is removed first because onActivityCreated adds it again, and
		// then the whole setup reruns.
		if (gmailEnabled != DeviceUtils.checkGooglePlayServices(host, "gmail", false)) {
			threadList.removeFooterView(footerView);
			onActivityCreated(null);
		}else if (recoveryPending != 0) {
			// The retry runs on a worker because GoogleAuthUtil.getToken blocks and must not run
			// on the main thread.
			loaderThread = new Thread() {	
				@Override
				public void run() {
					fetchToken(accountName);
				}
			};
			loaderThread.start();
		}
	}

	private void showLabelDialog() {
		final List<String> labels = ListFactory.newList();

		// Names are added in labelKeys order, so the picked index indexes labelKeys directly.
		for (int i = 0; i < labelKeys.size(); i++) {
			labels.add(labelNames.get(labelKeys.get(i)));
		}

		StringListAdapter adapter = new StringListAdapter(host, labels);

		new AlertDialog.Builder(host)
			.setTitle(getResources().getString(R.string.label_labels))
			.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newLabel = labelKeys.get(which);
				// Picking the label already shown does nothing; a different one reloads the list.
				if (!newLabel.equals(currentLabel)) {
					currentLabel = newLabel;
					switchLabel();
				}
				dialog.dismiss();
			}
		}).show();
	}
	
	private void pickAccount() {
		GmailThreadsFragment.this.pickAccount(new AccountPickListener() {

			@Override
			public void onAccountPicked(String selection) {
				// Picking the current account again does not reload; a new one is saved to
				// preferences before loading starts.
				if (!selection.equals(accountName)) {
					accountName = selection;
					android.content.SharedPreferences.Editor editor = prefs
							.edit();
					editor.putString("google_mail_account_name", accountName);
					editor.commit();
					startLoading(selection);
				}
			}
		});	
	}
	
	private void startLoading(final String account) {
		// getResources needs an attached fragment, so the progress dialog is skipped when not
		// added, but loading still starts.
		if (GmailThreadsFragment.this.isAdded()) {
			host.showProgress(getResources().getString(R.string.label_processing));
		}
		
		loaderThread = new Thread() {
			@Override
			public void run() {
				fetchToken(account);
			}
		};
		loaderThread.start();
	}

	private void showSignIn() {
		accountButton.setText(R.string.label_sign_in);
		accountButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog returns an authorization code, which a worker exchanges for a refresh
				// token (first) and an access token (second).
				new OAuthDialog(host, "https://www.googleapis.com/auth/gmail.readonly", new OAuthDialog.CodeCallback() {
					
					@Override
					public void onCodeReceived(final String code) {
						host.showProgress(getResources().getString(R.string.label_processing));
						new Thread() {
							public void run() {
								Pair<String, String> tokens = GoogleOAuth.exchangeCode(code);
								if (tokens != null) {
									refreshToken = tokens.first;
									accessToken = tokens.second;
									gmail.setAccessToken(accessToken);

									android.content.SharedPreferences.Editor editor = prefs.edit();
									// Only the refresh token is persisted; the access token lives
									// in memory and in the Gmail instance.
									editor.putString("google_mail_refresh_token", refreshToken);
									editor.commit();

									host.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											host.dismissDialogs();
											// Runs on the UI thread. Since accessToken is now set
											// and gmailEnabled is false, fetchToken skips the
											// refresh and goes straight to loadLabels, which
											// starts its own worker.
											fetchToken(accountName);
										}
									});
								} else {
									host.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											host.dismissDialogs();
											host.showErrorById(R.string.error_gmail);
										}
									});
								}
							};
						}.start();
							
					}
				}, OAuthDialog.OAuthProvider.GOOGLE).show();
			}
		});
		// Labels cannot be chosen until a sign-in has loaded them.
		labelButton.setEnabled(false);
	}
	
	private void showSignOut() {
		host.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				accountButton.setText(R.string.button_logout);
				labelButton.setEnabled(true);
			}
		});
		accountButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sign-out empties the list and both stored preferences; showSignIn swaps this
				// listener for the OAuth one and disables the label button.
				threadAdapter.clear();
				showSignIn();
				refreshToken = null;
				accountName = null;
				android.content.SharedPreferences.Editor editor = prefs.edit();
				editor.remove("google_mail_account_name");
				editor.remove("google_mail_refresh_token");
				editor.commit();

			}
		});
	}

	/**
	 * Runs on a worker, except after OAuth sign-in. On the Play Services path, the first
	 * UserRecoverableAuthException launches its recovery intent and stops here; onResume calls
	 * back in later. A second such exception, like any other failure, falls through with whatever
	 * token is held. In every case that gets past this point, the chain continues to loadLabels.
	 */
	private void fetchToken(String account) {
		if (gmailEnabled) {
			try {
				accessToken = GoogleAuthUtil.getToken(host, account, "oauth2:https://www.googleapis.com/auth/gmail.readonly");
		        gmail.setAccessToken(accessToken);
			} catch (UserRecoverableAuthException e){
				if (recoveryPending == 0) {
					recoveryPending = 1;
					startActivity(e.getIntent());
					loaderThread = null;
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} else if (accessToken == null) {
			accessToken = GoogleOAuth.refreshAccessToken(refreshToken);
			gmail.setAccessToken(accessToken);
			
		}
		recoveryPending = 0;
		loaderThread = null;

        onTokenFetched();
	}
	
	private void onTokenFetched() {
		loadLabels();
	}
	
	private void applyLabels(Map<String, String> labels) {
		if (labels.size() != 0) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			editor.putString("google_mail_account_name", accountName);
			if (!gmailEnabled) {
				showSignOut();
			}
			editor.commit();

			// Known labels come first in systemLabels order, with label_all_mail always kept, and
			// the remaining ids follow in the map's key order. Example: keys INBOX, SENT, Work and
			// label_all_mail give INBOX, SENT, label_all_mail, Work.
			labelKeys.clear();
			Set<String> keySet = labels.keySet();
			for (String key : systemLabels) {
				if (keySet.contains(key) || key.equals("label_all_mail")) {
					labelKeys.add(key);
				}
			}
			for (String key : keySet) {
				if (!systemLabels.contains(key)) {
					labelKeys.add(key);
				}
			}
			labelNames = labels;
			// The first key becomes the shown label, so INBOX wins when present; labelKeys cannot
			// be empty here because label_all_mail is always added.
			currentLabel = labelKeys.get(0);
			
			host.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (gmailEnabled) {
						accountButton.setText(accountName);
					}
					labelButton.setText(labelNames.get(currentLabel));
					labelButton.setEnabled(true);
					host.dismissDialogs();
					// Starts the thread load for the chosen label.
					switchLabel();
				}
			});
		} else {
			Log.d("gmail_error", "no labels loaded");
			accountName = null;
			loaderThread = null;
			host.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					host.dismissDialogs();
					host.showErrorById(R.string.error_gmail);
				}
			});
		}
	}
	
	private void loadLabels() {
		loaderThread = new Thread() {	
			@Override
			public void run() {
				boolean success = false;
				// Up to three attempts. An auth failure renews the token and retries at once; any
				// other Gmail failure waits one second first. After the third failure an error is
				// shown.
				for (int i = 0; i < 3; i++) {
					try {
						final Map<String, String> labels = gmail.getLabels();
						// Pseudo-label that lists mail of every label
						labels.put("label_all_mail", "");
						localizeLabelNames(labels);
						// applyLabels touches views and replaces the label state the UI reads, so
						// it is posted to the UI thread.
						host.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								applyLabels(labels);
							}
						});
						success = true;
						break;
					}catch (Gmail.GmailAuthException e) {
						try {
							renewToken();
						}catch (Exception authException) {
							authException.printStackTrace();
						}
					} catch (Gmail.GmailException e) {
						e.printStackTrace();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				if (!success) {
					host.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							host.dismissDialogs();
							host.showErrorById(R.string.error_gmail);
						}
					});
				}
				// Clears the marker only if no newer worker has replaced it.
				if (loaderThread == this) {
					loaderThread = null;
				}
			}
		};
		loaderThread.start();
	}

	private void localizeLabelNames(Map<String, String> labels) {
		Set<String> keySet = labels.keySet();
		for (String key : keySet) {
			if (labelResIds.containsKey(key)) {
				// Overwrites server names with localized strings for known ids, including the
				// empty name given to label_all_mail.
				labels.put(key, host.getResources().getString(labelResIds.get(key)));
			}
		}
	}
	
	/**
	 * Blocking; the loader workers call it after an auth failure. With Play Services, the held
	 * token is invalidated first so GoogleAuthUtil returns a new one instead of its cached copy.
	 * If the new fetch fails, accessToken keeps the invalidated value.
	 */
	public void renewToken() {
		if (gmailEnabled) {
			if (accessToken != null) {
				GoogleAuthUtil.invalidateToken(host, accessToken);
			}
			try {
				accessToken = GoogleAuthUtil.getToken(host, accountName, "oauth2:https://www.googleapis.com/auth/gmail.readonly");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			accessToken = GoogleOAuth.refreshAccessToken(refreshToken);
		}
        gmail.setAccessToken(accessToken);
	}

	/**
	 * Touches views, so it must run on the UI thread; it resets the list to a loading state before
	 * the worker starts.
	 */
	private void switchLabel() {
		labelButton.setText(labelNames.get(currentLabel));
		threadList.setVisibility(View.VISIBLE);
		footerView.setText(R.string.label_loading);
		if (threadList.getFooterViewsCount() == 0) {
			threadList.addFooterView(footerView);
		}
		threadList.setFooterDividersEnabled(false);
		threadAdapter.clear();
		// The pseudo-key is never sent; an empty label-id array is set for it instead.
		if (currentLabel.equals("label_all_mail")) {
			gmail.setLabelIds(new String[0]);
		} else {
			gmail.setLabelIds(new String[] {currentLabel});
		}
		loadThreads();
	}
	
	public void loadThreads() {
		// Loads thread ids with gmail.loadThreadIds(22) and then their summaries, with the same
		// three-attempt retry as loadLabels.
		loaderThread = new Thread() {
			@Override
			public void run() {
				boolean success = false;
				for (int i = 0; i < 3; i++) {
					try {
						String[] threadIds = gmail.loadThreadIds(22);
						final Gmail.ThreadSummary[] threads = gmail.getThreadSummaries(threadIds);
						// Only the most recently started loader updates the list
						if (loaderThread == this) {
							host.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// Removal errors are only reported to CrashReporter, so
										// the threads are still added.
										threadList.removeFooterView(footerView);
									} catch (Exception ex) {
										CrashReporter.logException(ex);
									}
									threadList.setFooterDividersEnabled(true);
									if (threads != null) {
										for (int i = 0; i < threads.length; i++) {
											threadAdapter.addMessage(threads[i]);
										}
									}
									// An empty result hides the list.
									if (threadAdapter.getCount() == 0) {
										threadList.setVisibility(View.GONE);
									}else{
										threadList.setVisibility(View.VISIBLE);
									}
								}
							});
						}
						success = true;
						break;
					} catch (Gmail.GmailAuthException e) {
						try {
							renewToken();
						}catch (Exception authException) {
							authException.printStackTrace();
						}
					} catch (Gmail.GmailException e) {
						e.printStackTrace();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
				// Only the current worker writes the error text, so a superseded label load cannot
				// overwrite a newer one's state.
				if (!success && loaderThread == this) {
					host.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							footerView.setText(host.getResources().getString(R.string.error_loading_conversation));
						}
					});
				}
				if (loaderThread == this) {
					loaderThread = null;
				}
			}
		};
		loaderThread.start();
	}
	
	/**
	 * Exposes the threadsPending flag of the shared Gmail instance.
	 */
	public boolean hasMoreThreads() {
		return gmail.threadsPending;
	}

}
