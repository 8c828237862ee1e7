/*
 * Lists the device's contacts in a multi-choice list and sends the checked ones to
 * ActivityPreviewContacts for printing. Contacts are queried asynchronously through
 * ContactsQueryHandler whenever the fragment starts or the options change, and the cursor is
 * handed to ContactsAdapter when the query completes. The "with phones", sort and display choices
 * are read from the activity's preferences in onActivityCreated, changed through
 * SortOptionsDialog, and written back by updateSortOrder. The marked-count label and the
 * select/deselect-all button are recomputed from the list's checked positions after every change.
 */
package com.torrofen.printhand.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.dialog.SortOptionsDialog;
import com.torrofen.printhand.ui.widget.ContactsAdapter;
import com.torrofen.printhand.util.ContactsUtil;
import com.torrofen.printhand.util.DeviceUtils;
import com.dynamixsofthui.printhandhui.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

public class ContactsFragment extends BaseFragment {

	public static ExecutorService executor;

	private View rootView;

	private ListView listView;

	ImageButton markAllButton;

	TextView markedText;

	/**
	 * The default row filter, replaced with the phone-only selection when "with_phones" is set.
	 */
	private String selection = ContactsUtil.visibleSelection;

	private boolean withPhones;
	private int sortOrder;
	private int displayOrder;
	private boolean supportsSort;
	private boolean useAltProjection;

	/**
	 * Null leaves the content provider's default order; it is set only for sort order 0 or 1.
	 */
	private String sortOrderClause = null;

	private ContactsAdapter contactsAdapter;
	private ContactsQueryHandler queryHandler;

	/**
	 * The list state saved by onSaveInstanceState, held until the first query completes, because
	 * the list has no rows to restore into before then.
	 */
	private Parcelable savedListState = null;
	private boolean listFocused;
	boolean isTablet;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		// Only kept here; onQueryComplete restores it once data exists.
		if (savedInstanceState != null) {
			savedListState = savedInstanceState.getParcelable("liststate");
			listFocused = savedInstanceState.getBoolean("focused");
		}

		isTablet = isTablet();
		rootView = inflater.inflate(R.layout.fragment_details_contacts, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		rootView.findViewById(R.id.contacts_toolbar_button_display_options).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDisplayOptions();        
			}
		});

		markedText = (TextView) rootView.findViewById(R.id.text_marked);
		markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all);

		listView = (ListView) rootView.findViewById(android.R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		contactsAdapter = new ContactsAdapter(this, listView);
		listView.setAdapter(contactsAdapter);
		listView.setOnScrollListener(contactsAdapter);
		listView.setOnItemClickListener(new ContactItemClickListener());
		// Automatic saving is off because the list state is saved and restored by hand around the
		// asynchronous load.
		listView.setSaveEnabled(false);
		queryHandler = new ContactsQueryHandler(this);

		updatePrintButton(getResources().getConfiguration().orientation);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Sorting and the alternative display name are offered only when the contacts provider
		// supports those columns.
		supportsSort  = ContactsUtil.hasContact(getActivity(), ContactsUtil.sortKey);
		useAltProjection = ContactsUtil.hasContact(getActivity(), ContactsUtil.displayNameAlt);
		SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

		withPhones = prefs.getBoolean("with_phones", false);
		// Defaults to 0 when sort keys are available and -1 otherwise; -1 leaves sortOrderClause
		// null.
		sortOrder = prefs.getInt("sort_order", supportsSort? 0 : -1);
		displayOrder = prefs.getInt("display_order", useAltProjection ? 0 : -1);

		if (withPhones) {
			selection = ContactsUtil.phoneSelection;
		}
		if (sortOrder == 0) {
			sortOrderClause = ContactsUtil.sortKey;
		} else if (sortOrder == 1) {
			sortOrderClause = ContactsUtil.sortKeyAlt;
		}
	}
	
	public void showDisplayOptions() {
		SortOptionsDialog dialog = SortOptionsDialog.newInstance(getId(), withPhones, sortOrder, displayOrder);
		dialog.show(getActivity().getSupportFragmentManager(), "dialog");
	}
	
	public void updateSortOrder(boolean newWithPhones, int newSortOrder, int newDisplayOrder) {
		// Nothing is saved or reloaded when all three options are unchanged.
		if (withPhones == newWithPhones && sortOrder == newSortOrder && displayOrder == newDisplayOrder) {
			return;
		}
		
		withPhones = newWithPhones;
		sortOrder = newSortOrder;
		displayOrder = newDisplayOrder;
		
		SharedPreferences.Editor editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
		editor.putBoolean("with_phones", newWithPhones);
		editor.putInt("sort_order", newSortOrder);
		editor.putInt("display_order", newDisplayOrder);		
		editor.commit();
		
		if (newWithPhones) {
			selection = ContactsUtil.phoneSelection;
		} else {
			selection = ContactsUtil.visibleSelection;
		}
		// Any value other than 0 or 1 keeps the previous clause.
		if (newSortOrder == 0) {
			sortOrderClause = ContactsUtil.sortKey;
		} else if (newSortOrder == 1) {
			sortOrderClause = ContactsUtil.sortKeyAlt;
		}
		
		// Checks are cleared because, once rows are refiltered or reordered, the checked positions
		// would point at different contacts.
		if (listView != null) {
			for (int i = 0; i < listView.getCount(); i++) {
				listView.setItemChecked(i, false);
			}
		}
		
		reloadContacts();
		updateMarkedCount();
		
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
	
	public int getDisplayOrder() {
		return displayOrder;
	}
	
	private void updateMarkedCount() {
		try {
			if (markedText != null) {	    	
				// Unchecking an item can leave a false entry in the array, so only true values are
				// counted rather than using size().
				SparseBooleanArray positions = listView.getCheckedItemPositions();
				int markedItemsCount = 0;
				for (int i = 0; i < positions.size(); i++) {
					if (positions.valueAt(i)) markedItemsCount++;
				}
				int numOfItems = listView.getCount();
				markedText.setText(String.format(getResources().getString(R.string.label_marked), markedItemsCount, numOfItems));
				// When every row is marked the button deselects all, otherwise it selects all;
				// with zero rows 0 == 0 picks deselect, while the icon shows not-ok because
				// numOfItems is 0.
				markAllButton.setOnClickListener(markedItemsCount == numOfItems ? deselectAllListener : selectAllListener);
				markAllButton.setImageResource(numOfItems != 0 && markedItemsCount == numOfItems ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
			}
		} catch (Exception ex) {
			CrashReporter.logException(ex);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Cached contact images are dropped and the adapter is put back in the idle scroll state
		// before the list is reloaded.
		if (contactsAdapter.bitmapCache != null) {
			contactsAdapter.bitmapCache.clear();
		}
		contactsAdapter.scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

		reloadContacts();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("liststate", listView.onSaveInstanceState());
		outState.putBoolean("focused", listView.hasFocus());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The adapter is marked as loading, drops its cursor and cancels pending image loads, so
		// nothing keeps writing into views that are gone.
		contactsAdapter.setLoading(true);
		contactsAdapter.changeCursor(null);
		contactsAdapter.cancelPendingLoads();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On a tablet the print button layout does not depend on orientation, so only phones
		// rebuild it.
		if (!isTablet) {
			updatePrintButton(newConfig.orientation);
		}
	}

	private void updatePrintButton(int orientation) {
		View printButton = null;

		boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Tablets and landscape phones use button_print and hide the print toolbar; portrait
		// phones show the toolbar and use button_print_2 inside it.
		if (isTablet || isLandscape) {
			printButton = rootView.findViewById(R.id.button_print);
			rootView.findViewById(R.id.toolbar_print).setVisibility(View.GONE);
		} else {
			printButton = rootView.findViewById(R.id.button_print_2);
			rootView.findViewById(R.id.toolbar_print).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.button_print).setVisibility(View.GONE);
		}

		printButton.setVisibility(View.VISIBLE);
		printButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HostActivity host = (HostActivity) getActivity();
				host.showProgress(getResources().getString(R.string.label_processing));
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				// The array is sized for every entry in the sparse array and later trimmed to the
				// n checked ones; for example entries {2:true, 5:false, 7:true} fill two ids and
				// copyOf cuts the length from 3 to 2.
				int[] ids = new int[checked.size()];
				int n = 0;
				Cursor cursor;
				String id;
				for (int i = 0; i < checked.size(); i++) {
					if (checked.valueAt(i)) {
						cursor = contactsAdapter.getCursor();
						cursor.moveToPosition(checked.keyAt(i));
						// Column 0 of the projection is read as the contact id and parsed as an
						// int.
						id = cursor.getString(0);
						ids[n++] = Integer.valueOf(id);
					}
				}
				host.dismissDialogs();
				ids = Arrays.copyOf(ids, n);
				// With nothing checked a toast is shown instead of opening the preview.
				if (ids.length > 0) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ActivityPreviewContacts.class);
					intent.putExtra("type", getType());
					intent.putExtra("data", ids);
					intent.putExtra("display_order", displayOrder);
					startActivity(intent);
				} else {
					Toast.makeText(getActivity(), R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
				}
			}
		});	

	}

	public void reloadContacts() {

		contactsAdapter.setLoading(true);
		// The same token is cancelled before starting, so only the newest query's result reaches
		// onQueryComplete.
		queryHandler.cancelOperation(42);
		final int token = 42;
		final String[] projection = useAltProjection ? ContactsUtil.altProjection : ContactsUtil.projection;
		final Uri contentUri = ContactsUtil.contentUri;
		queryHandler.startQuery(token, null, contentUri, projection, selection, null, sortOrderClause);

	}

	/**
	 * Holds the fragment weakly so a pending query does not keep it alive. The cursor is closed
	 * instead of shown when the fragment is gone or isRemoving() is true.
	 */
	private static class ContactsQueryHandler extends AsyncQueryHandler {
		protected final WeakReference<ContactsFragment> fragmentRef;

		public ContactsQueryHandler(ContactsFragment fragment) {
			super(fragment.getActivity().getContentResolver());
			fragmentRef = new WeakReference<ContactsFragment>(fragment);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			final ContactsFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.isRemoving()) {
				cursor.close();
			} else {
				fragment.contactsAdapter.setLoading(false);
				fragment.contactsAdapter.changeCursor(cursor);
				// The saved scroll state and focus are applied only once, to the first loaded
				// cursor, and then cleared.
				if (fragment.savedListState != null) {
					fragment.listView.onRestoreInstanceState(fragment.savedListState);
					if (fragment.listFocused) {
						fragment.listView.requestFocus();					
					}
					fragment.listFocused = false;
					fragment.savedListState = null;
				}
				fragment.updateMarkedCount();
			}

			// Runs even while the fragment is being removed; an empty adapter hides the list.
			if (fragment != null) {
				fragment.listView.setVisibility(fragment.contactsAdapter.isEmpty() ? View.GONE : View.VISIBLE);
			}
		}
	}

	private View.OnClickListener selectAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listView != null) {
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, true);
				}
				updateMarkedCount();
			}
		}        
	};

	private View.OnClickListener deselectAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listView != null) {
				for (int i = 0; i < listView.getCount(); i++) {
					listView.setItemChecked(i, false);
				}
				updateMarkedCount();
			}
		}        
	};
	
	private class ContactItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (listView != null) {
				// The count is refreshed right after the list toggles the tapped row's check.
				updateMarkedCount();			
				// From Jelly Bean on, the row's current check state is set again explicitly.
				if (DeviceUtils.isJellyBeanOrLater()) {
					listView.setItemChecked(position, listView.isItemChecked(position));
				}
				// From Nougat on, the adapter is told to redraw its rows after the tap.
				if (DeviceUtils.isNougatOrLater()) {
					contactsAdapter.notifyDataSetChanged();
				}
			}
		}
		
	}

}
