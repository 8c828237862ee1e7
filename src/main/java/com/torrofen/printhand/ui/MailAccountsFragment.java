/*
 * Keeps a list of mail accounts as a JSON object that maps each uuid to its label, stored in the
 * activity's preferences, and shows the messages of one folder of the chosen account in a list.
 * Choosing an account goes through showAccount, which saves the choice and calls loadFolders.
 * loadFolders lists the folders on a worker thread and then sends message 0 to uiHandler, whose
 * handler calls showFolder. showFolder clears the adapter and calls loadMessages from offset 0.
 * Each LoaderThread stores itself in the volatile loader field, and stopLoading joins it before a
 * new folder listing or before a conversation opens. Worker threads change no views themselves;
 * they post or send to uiHandler.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.mail.Account;
import com.torrofen.printhand.mail.BinaryTempFileBody;
import com.torrofen.printhand.mail.FetchProfile;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MailMessage;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.ui.dialog.AccountSetupDialog;
import com.torrofen.printhand.ui.widget.AccountListAdapter;
import com.torrofen.printhand.ui.widget.MailListAdapter;
import com.torrofen.printhand.ui.widget.StringListAdapter;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printservice.log.MemoryManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailAccountsFragment extends BaseFragment  {

	/**
	 * Carries the cancelled flag that stopLoading sets; the run body in loadMessages reads it only
	 * in its finally block, to decide whether to close the open folder.
	 */
	public class LoaderThread extends Thread {

		boolean cancelled;
		
		LoaderThread(boolean cancelled) {
			this.cancelled = cancelled;
		}
	}
	
	public TextView statusView;
	private Vector<String> folders;
	HostActivity activity;
	public ListView listView;
	MailListAdapter messageAdapter;
	Account account;
	public volatile LoaderThread loader;
	boolean openingConversation;
	boolean loadCancelled;
	public boolean upToDate = false;
	public String currentFolder = "INBOX";
	
	private Button accountButton;
	private Button labelButton;
	private String accountUuid;
	private String accountLabel;

	private View rootView;

	private JSONObject accountsJson;
	
	/**
	 * Created on the thread that constructs the fragment, so handleMessage and posted runnables
	 * run there. It handles codes 0, 2, 3 and 4 from this fragment, the setup dialog and the
	 * account list adapter, and also runs the runnables that loadMessages posts.
	 */
	final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {			
			case 0: // folders loaded
				activity.dismissDialogs();
				showFolder(currentFolder);
				break;
			// The Account in msg.obj is saved first, because showAccount with isNew true uses the
			// account field as it is and adds it to accountsJson under its uuid.
			case 2: // account configured
				account = (Account) msg.obj;
				account.save(activity);
				showAccount(null, true);
				activity.dismissDialogs();
				break;
			case 3: // error
				activity.dismissDialogs();
				// An arg1 of 0 means obj is plain error text; any other arg1 is passed on with obj
				// as its detail, and nothing is shown if obj is null.
				if (msg.arg1 == 0) {
					activity.showErrorText((String) msg.obj);
				} else {
					if (msg.obj != null) activity.showErrorWithDetail(msg.arg1, (String) msg.obj);
				}
				break;
			case 4: // account removed
				// arg1 is a row position in the account picker, so it maps to the key at the same
				// index of names(), the order that showAccountPicker listed. optString gives an
				// empty string if the index is out of range.
				String uuid = accountsJson.names().optString(msg.arg1);
				if (accountUuid != null && uuid != null && accountUuid.equals(uuid)) {
					account = null;
					showAccount(null, false);
				}
				// The entry is removed in memory, its stored account is deleted, and the shortened
				// list is written back so it stays removed after a restart.
				accountsJson.remove(uuid);
				Account.delete(activity, uuid);
				SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("mailAccountsList", accountsJson.toString());
				editor.commit();
				break;
			}
		};
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment shows nothing, and listView stays null until
		// onActivityCreated builds the views.
		if (container == null) {
			return null;
		}

		initViews(inflater);

		return rootView;
	}

	private void initViews(LayoutInflater inflater) {
		folders = new Vector<String>();

		// Inflated without a parent, so the layout params are set by hand to fill the container.
		rootView = inflater.inflate(R.layout.fragment_details_emails, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		listView = (ListView) rootView.findViewById(android.R.id.list);

		accountButton = (Button) rootView.findViewById(R.id.button_account);
		labelButton = (Button) rootView.findViewById(R.id.button_label);

		accountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAccountPicker();
			}
		});

		labelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLabelPicker();
			}
		});
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (HostActivity)getActivity();
		openingConversation = false;

		// Set before any message body is fetched, so attachment bodies have a temp directory to go
		// to.
		BinaryTempFileBody.setTempDirectory(MemoryManager.getTempDirectory());

		// Only true when onCreateView returned null; the views are then built from the activity's
		// inflater so the code below has a list and buttons.
		if (listView == null) {
			initViews(activity.getLayoutInflater());
		}

		statusView = new TextView(activity);
		statusView.setTextColor(PrintHand.isBlackTheme ? 0xffffffff : 0xff000000);
		statusView.setTextSize(16);
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels, rounded: at density 2.0 it gives 10.5, cast to 10.
        int padding = (int) (5 * scale + 0.5);
		statusView.setPadding(padding, padding, padding, padding);
		listView.addFooterView(statusView);
        listView.setFooterDividersEnabled(false);

		messageAdapter = new MailListAdapter(this);
		listView.setAdapter(messageAdapter);

		String currentUuid = "";
		String accountsList = "";
		// A fresh start reads the last account and the account list from preferences. A restore
		// reads them from the bundle and gives any recreated setup dialog this fragment's handler,
		// so its result still reaches case 2.
		if (savedInstanceState == null) {
			SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
			currentUuid = preferences.getString("currentMailAccountUuid", "");
			accountsList = preferences.getString("mailAccountsList", "");
		} else {
			currentUuid = savedInstanceState.getString("current_account_uuid");
			currentFolder = savedInstanceState.getString("current_folder");
			accountsList = savedInstanceState.getString("accounts_string");
			AccountSetupDialog dialog = (AccountSetupDialog) getFragmentManager().findFragmentByTag("DialogFragmentMailAuth");
			if (dialog != null) dialog.setResultHandler(uiHandler);
		}
        try {
        	if (accountsList.length() > 0 ) {
            	accountsJson = new JSONObject(accountsList);
        	} else {
        		accountsJson = new JSONObject();
        	}
        } catch (JSONException e) {
        	// Fallback for a list that is not JSON: NUL-separated uuid and label pairs in turn, so
        	// "a\0A\0b\0B" becomes {a: A, b: B}.
        	String[] pairs = accountsList.split("\000");
        	accountsJson = new JSONObject();
        	if (pairs.length > 1) {
        		for (int i=0; i<pairs.length; i=i+2)
            	{	try {accountsJson.put(pairs[i], pairs[i+1]);} catch (JSONException e1) {e1.printStackTrace();CrashReporter.logException(e);}}
        	}
        }
		// Passing isNew false makes showAccount build the Account from its stored uuid.
		if (currentUuid != null && currentUuid.length() > 0) showAccount(currentUuid, false);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The tag holds the row's title, sender and date; the footer status view has no
				// tag, so a click on it does nothing.
				final String[] data = (String[]) view.getTag();
				if (data != null) {
					openingConversation = true;

					MailAccountsFragment.this.activity.showProgress(getString(R.string.label_loading));
					
					// Runs off the UI thread because stopLoading may block in join until the
					// current loader finishes.
					new Thread(new Runnable() {
						@Override
						public void run() {
						try {
							// openingConversation is already true, so any loadMessages started
							// from now on returns at once.
							stopLoading(false);
							
							Intent intent = new Intent();
							intent.putExtra("account", account);
							intent.putExtra("folder", currentFolder);
							intent.putExtra("type", getType());
							intent.putExtra("mess_uid", messageAdapter.getMessage(position).getUid());
							intent.putExtra("title", data[0]);
							intent.putExtra("from", data[1]);
							intent.putExtra("date", data[2]);
							intent.setClass(activity, ActivityEmailConversation.class);
							
							MailAccountsFragment.this.startActivity(intent);
						} catch (Exception e) {
							// A failed start clears the flag so that onResume does not take it as
							// a return from a conversation.
							openingConversation = false;
						} finally {
							MailAccountsFragment.this.activity.dismissDialogs();
						}
						}
					}).start();
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle instanceState) {
		super.onSaveInstanceState(instanceState);

		instanceState.putString("current_folder", currentFolder);
		instanceState.putString("current_account_uuid", accountUuid);
		instanceState.putString("accounts_string", accountsJson.toString());
	}

	@Override
	public void onResume() {
		super.onResume();

		// After coming back from a conversation, loading goes on from the number of messages
		// already in the adapter, unless the folder was already fully loaded.
		if (openingConversation) {
			if (!upToDate && account != null && messageAdapter != null && currentFolder != null && currentFolder.length() > 0) {
				loadMessages(currentFolder, messageAdapter.getCount());
			}
		}
		openingConversation = false;
	}

	/**
	 * With isNew false and a non-empty uuid the account is loaded from storage; otherwise the
	 * current account field is used, and a null account shows the generic label, disables the
	 * folder button and stores an empty uuid.
	 */
	private void showAccount(String uuid, boolean isNew) {
		if (isNew == false && uuid != null && uuid.length() > 0) account = new Account(activity, uuid);

		accountUuid = account != null? account.getUuid() : "";
		accountLabel = account != null? account.getLabel() : getString(R.string.label_accounts);

		accountButton.setText(accountLabel);
		labelButton.setEnabled(account != null);
		SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("currentMailAccountUuid", accountUuid);
		if (isNew) {
			try {
				accountsJson.put(account.getUuid(), accountLabel);
				editor.putString("mailAccountsList", accountsJson.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		editor.commit();
		loadFolders();
	}

	/**
	 * Folder names are shown in the same order as folders, with INBOX shown under its localised
	 * label, so the picked index maps straight back into folders.
	 */
	private void showLabelPicker() {
		List<String> foldersList = ListFactory.create();
		for (int i=0; i<folders.size(); i++) {
			foldersList.add("INBOX".equals(folders.get(i))? getString(R.string.label_inbox) : folders.get(i));
		}
		StringListAdapter listAdapter = new StringListAdapter(activity, foldersList);
		new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.label_labels))
		.setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String folder = folders.get(which);
				if (!folder.equals(currentFolder)) showFolder(folder);
				dialog.dismiss();				
			}
		}).show();
	}
	
	/**
	 * Lists account labels in names() order so that row indexes match the uuid lookups here and in
	 * handler case 4; one extra row for adding an account goes last.
	 */
	final void showAccountPicker() {
		final List<String> accounts = new ArrayList<String>();
		try {
			JSONArray jsonArray = accountsJson.toJSONArray(accountsJson.names());
			if (jsonArray != null) {
				for (int i=0; i<jsonArray.length(); i++){
					accounts.add(jsonArray.getString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			CrashReporter.logException(e);
		}
		accounts.add(getString(R.string.button_add_account));
		AccountListAdapter listAdapter = new AccountListAdapter(activity, accounts, uiHandler, true);
		new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.label_accounts))
		.setSingleChoiceItems(listAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The last row is always the add-account entry appended above.
				if (which == accounts.size()-1) {
					showAddAccountDialog();
				} else {
					String uuid = accountsJson.names().optString(which);
					if (!uuid.equals(accountUuid)) showAccount(uuid, false);
				}
				dialog.dismiss();
			}
		}).show();
	}

	private void showAddAccountDialog() {
		AccountSetupDialog dialog = new AccountSetupDialog();
		dialog.setResultHandler(uiHandler);
		dialog.show(getFragmentManager(), "DialogFragmentMailAuth");
	}

	/**
	 * Each folder switch starts again from offset 0 with an empty adapter.
	 */
	private void showFolder(String folder) {
		upToDate = false;

		currentFolder = folder;
		String label = "INBOX".equals(folder) && isAdded()? getString(R.string.label_inbox) : folder;

		labelButton.setText(label);

		if (account != null) {
			listView.setVisibility(View.VISIBLE);
			statusView.setText(R.string.label_loading);
			
			// loadMessages removes the footer once the folder is fully loaded, so it is added
			// again here.
			if (listView.getFooterViewsCount() == 0) listView.addFooterView(statusView);
	        listView.setFooterDividersEnabled(false);

			messageAdapter.clearMessages();
			loadMessages(folder, 0);
		} else {
			listView.setVisibility(View.GONE);
		}
	}

	/**
	 * offset is the number of messages already shown; each call fetches up to five older ones,
	 * counted back from the newest message number.
	 */
	public void loadMessages(final String folderName, final int offset) {
		loader = new LoaderThread(false) {

			@Override
			public void run() {
				// loadCancelled is cleared as it is read, so a stopLoading(true) skips only one
				// load.
				if (openingConversation || loadCancelled) {
					loadCancelled = false;
					return;
				}
				final int batchSize = 5;
				Folder folder = null;
				try {
					folder = account.getStore().getFolder(folderName);
					folder.open(Folder.FolderMode.READ_WRITE);
					int totalNum = folder.getMessageCount();
					// The folder is fully loaded when the shown count equals the folder's message
					// count.
					upToDate = totalNum == offset;
					if (!upToDate) {
						totalNum -= offset;
						// The range is the last five of the messages not yet shown: with 23
						// messages and offset 0 it asks for 19 to 23, and with offset 20 for 1 to
						// 3.
						final MailMessage[] messages = folder.getMessages(totalNum - (totalNum < batchSize? totalNum : batchSize) + 1, totalNum, new Date(0), null);
						Arrays.sort(messages, new MessageComparator()); // newest first by UID
						FetchProfile profile = new FetchProfile();
						if (folder.supportsFlags()) {
							profile.add(FetchProfile.FetchItem.FLAGS);
						}
						profile.add(FetchProfile.FetchItem.BODY_SANE);
						folder.fetch(messages, profile, null);
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								messageAdapter.addMessages(messages, offset);
							}
						});
					} else {
						// The folder is closed here only when nothing was fetched; after a fetch
						// it stays open unless stopLoading marked this thread cancelled, as the
						// finally block shows.
						folder.close();
					}
					uiHandler.post(new Runnable() {
						public void run() {
							try {
								// Once everything is loaded the footer goes, and the list is
								// hidden when the adapter holds no messages.
								if (upToDate) {
									listView.removeFooterView(statusView);
								}
							} catch (Exception e) {
								CrashReporter.logException(e);
							}
							if (messageAdapter.isEmpty()) {
								listView.setVisibility(View.GONE);
							} else {
								listView.setVisibility(View.VISIBLE);
							}
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							statusView.setText(activity.getResources().getString(R.string.error_loading_conversation) + " " + e.getMessage());
						}
					});
				} finally {
					if (cancelled) {
						if (folder != null) folder.close();
					}
					// Clears the field only if no newer loader has replaced this one, so a running
					// loader is not lost.
					if (loader == this) loader = null;
				}
			}
		};
		loader.start();
	}

	/**
	 * Resets the folder to INBOX and falls back to INBOX alone when no folders are listed. Message
	 * 0 is sent even after an error, so showFolder still runs and shows the failure or an empty
	 * list.
	 */
	private void loadFolders() {
		 activity.showProgress(getResources().getString(R.string.label_processing));
        new Thread(new Runnable() {
            public void run() {
				stopLoading(false);
				folders.clear();
				currentFolder = "INBOX";
				try {
					try {
						if (account != null) {
							Folder[] subFolders = account.getStore().listFolders(true);
							for (Folder f : subFolders) {
								folders.add(f.getName());
							}
						}
					} catch (MessagingException e) {
						e.printStackTrace();
					}
					if (folders.isEmpty()) folders.add(currentFolder);					
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = uiHandler.obtainMessage(3, 0, 0, e.getMessage());
					uiHandler.sendMessage(msg);
				}
				uiHandler.sendEmptyMessage(0);
			}
        }).start();
	}

	/**
	 * Does not interrupt the loader; it marks it cancelled and waits for run to finish, so it must
	 * not be called on the UI thread. loadCancelled is set only when a loader existed.
	 */
	private void stopLoading(boolean cancelled)	{
		LoaderThread current = loader;
		if (current != null) {
			try {
				current.cancelled = true;
				current.join();
				loadCancelled = cancelled;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sorts by numeric UID, newest first: "12" comes before "9". Null messages, null UIDs and UIDs
	 * that are not numbers compare as equal.
	 */
	class MessageComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return compareMessages((MailMessage)o1, (MailMessage)o2);
		}

		public int compareMessages(MailMessage m1, MailMessage m2) {
			if (m1 == null || m2 == null || m1.getUid() == null || m2.getUid() == null) return 0;
			try {
				Long uid1 = Long.parseLong(m1.getUid());
				Long uid2 = Long.parseLong(m2.getUid());
				if (uid1 < uid2) return 1; else return uid1 > uid2? -1 : 0;
			} catch (NumberFormatException e) {}
			return 0;
		}
	}

	/**
	 * Phones show the message list alone, without the details pane beside it.
	 */
	public boolean isBriefListShown() {
		return !isTablet();
	}
}
