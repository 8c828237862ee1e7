package com.torrofen.printhand.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.util.ActivityUtil;

/**
 * A print source (or printer type) shown in the details pane or in ActivityDetails. newInstance
 * picks the source's fragment by its dashboard type; the "type" argument tells it apart later.
 * "splash" and the sources without a fragment of their own get a plain, empty one.
 */
public class BaseFragment extends Fragment {

	public interface AccountPickListener {
		void onAccountPicked(String accountName);
	}

	public static BaseFragment newInstance(String type, boolean isTablet) {
		BaseFragment fragment;
		String service = null;
		if ("files".equals(type)) {
			fragment = new FilesFragment();
		} else if ("gallery".equals(type) || "fb_albums".equals(type)) {
			fragment = new GalleryFragment();
		} else if ("google_docs".equals(type)) {
			fragment = new CloudStorageFragment2();
		} else if ("gmail".equals(type)) {
			fragment = new GmailThreadsFragment();
		} else if ("emails".equals(type)) {
			fragment = new MailAccountsFragment();
		} else if ("messages".equals(type)) {
			fragment = new MessagesFragment();
		} else if ("contacts".equals(type)) {
			fragment = new ContactsFragment();
		} else if ("call_log".equals(type) || "calendar".equals(type)) {
			fragment = new DateRangeFragment();
		} else if ("evernote".equals(type)) {
			fragment = new EvernoteFragment();
		} else if ("sugarsync".equals(type)) {
			fragment = new SugarSyncSettingsFragment();
		} else if ("box".equals(type) || "dropbox".equals(type) || "adobe".equals(type) || "skydrive".equals(type)) {
			// the dashboard's OneDrive button keeps its old name
			service = "skydrive".equals(type) ? "onedrive" : type;
			fragment = new CloudStorageFragment();
		} else if ("web_pages".equals(type)) {
			fragment = new WebPagesFragment();
		} else {
			fragment = new BaseFragment();
		}
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putString("service", service);
		args.putBoolean("is_tablet", isTablet);
		fragment.setArguments(args);
		return fragment;
	}

	public HostActivity getHostActivity() {
		return (HostActivity) getActivity();
	}

	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}

	/**
	 * True while the screen shows the details pane beside the dashboard.
	 */
	protected boolean hasDualPane() {
		View details = getActivity().findViewById(R.id.details);
		return details != null && details.getVisibility() == View.VISIBLE;
	}

	/**
	 * True when there is more than one storage volume to choose from.
	 */
	protected boolean isMultiDevice() {
		return ActivityUtil.getStorageDevices(getActivity()).size() > 1;
	}

	public String getType() {
		return getArguments() != null ? getArguments().getString("type") : null;
	}

	/**
	 * Called before the fragment leaves the details pane: closes what it opened beside it.
	 */
	public void cleanup() {
		closeDetails();
	}

	public void closeDetails() {
	}

	/**
	 * The Google account to use: the only one directly, else the one the user picks from a list.
	 * With no Google account on the device nothing is picked.
	 */
	protected void pickAccount(final AccountPickListener listener) {
		final Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
		if (accounts.length == 1) {
			listener.onAccountPicked(accounts[0].name);
		} else if (accounts.length > 1) {
			String[] names = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++) {
				names[i] = accounts[i].name;
			}
			new AlertDialog.Builder(getActivity()).setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onAccountPicked(accounts[which].name);
				}
			}).show();
		}
	}
}
