/*
 * Lists Evernote notebooks, stacks and notes for browsing, and opens a note on click. Each
 * navigation calls reloadFiles, which cancels any running loader and starts a
 * DirectoryLoaderThread; that thread fills files and childMap through loadEntries, and
 * DirectoryUiUpdater then binds them on the UI thread. Clicking a note starts a NoteLoaderThread
 * instead. The loaders and UI updaters share state through package fields: files, childMap,
 * currentDir, hasError and errorResId. The list, child map, scroll state, directory and filter
 * survive recreation through the saved instance state.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.XFile;
import com.torrofen.printhand.ui.widget.FileListAdapter;
import com.google.android.collect.Lists;
import com.evernote.client.android.EvernoteSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FileListFragment extends ListFragment {
	
	HostActivity host;
	ListView listView;
	
	/**
	 * Holds the loader meant to be current; it is volatile because it is replaced on the UI thread
	 * while older loaders may still be running.
	 */
	public volatile CancellableThread loaderThread;
	
	int errorResId;
	
	ArrayList<XFile> files;
	/**
	 * Maps a stack name to its notebook entries (type 13), which enter the list only when the
	 * stack is expanded.
	 */
	private HashMap<String, ArrayList<XFile>> childMap;
	FileListAdapter adapter;
	
	Parcelable listState;
	
	/**
	 * A non-empty filter turns a load into a title search instead of a notebook listing.
	 */
	protected String textFilter = EvernoteFragment.textFilter;
	
	
	/**
	 * "root" marks the top level; any other value is a notebook guid used in the note query.
	 */
	protected String currentDir = "root";
	protected String currentDirName = "/";
	
	boolean hasError = false;
	
	
	public static FileListFragment newInstance(boolean tabletLayout) {
		FileListFragment fragment = new FileListFragment();

		Bundle args = new Bundle();
		args.putBoolean("is_tablet", tabletLayout);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built, and null is returned.
		ListView view = null;
		
		if (container != null) {
			listView = (ListView) inflater.inflate(R.layout.list_explorer, null);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			
			listView.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Back, on key release and below the root, returns to the root and consumes
					// the event. At the root the event is left to the activity.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (!isRoot()) {
								return goToRoot();
							}
						}
					}
					
					return false;
				}
			});
			
			view = listView;
		}
		
		return view;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    host = (HostActivity) getActivity();
	    
	    // A fresh start loads from the server. A recreated fragment restores its list and only
	    // rebuilds the UI, with reload false.
	    if (savedInstanceState == null) {
	    	reloadFiles(true);
	    } else {
	    	files = savedInstanceState.getParcelableArrayList("file_list");
	    	childMap = (HashMap<String, ArrayList<XFile>>) savedInstanceState.getSerializable("child_map");
	    	listState = savedInstanceState.getParcelable("list_state");
	    	currentDir = savedInstanceState.getString("current_dir");
	    	currentDirName = savedInstanceState.getString("current_dir_name");
	    	textFilter = savedInstanceState.getString("m_text_filter");
	    	
	    	reloadFiles(false);
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    outState.putParcelableArrayList("file_list", files);
	    outState.putSerializable("child_map", childMap);
	    outState.putParcelable("list_state", listView.onSaveInstanceState());
	    outState.putString("current_dir", currentDir);
	    outState.putString("current_dir_name", currentDirName);
	    outState.putString("m_text_filter", textFilter);
	}
	
	
	final boolean isLoggedIn() {
		return getEvernoteSession().f();
	}
	
	final EvernoteSession getEvernoteSession() {
		return ((EvernoteFragment) getTargetFragment()).evernoteSession;
	}
	
	public void cancelLoading() {
		if (loaderThread != null && loaderThread.isAlive()) {
			loaderThread.cancel();
		}
	}
	
	/**
	 * reload true discards the list, the child map and the adapter before loading. False keeps the
	 * restored data, so DirectoryUiUpdater can also reapply the saved list state.
	 */
	protected void reloadFiles(boolean reload) {
		EvernoteFragment evernoteFragment = ((EvernoteFragment) getTargetFragment());
		
		if (evernoteFragment != null) {
			evernoteFragment.setReloadEnabled(false);
		}
		
		if (reload) {
			files = Lists.newArrayList();
			childMap = new HashMap<String, ArrayList<XFile>>();
			setListAdapter(null);
		}
		
		setScanningVisible(true);
		
		// cancel only sets a flag. The old DirectoryLoaderThread notices it after its current page
		// request or once loadEntries returns, and then skips its UI update.
		if (loaderThread != null && loaderThread.isAlive()) {
			loaderThread.cancel();
			loaderThread = null;
		}
		
		loaderThread = new DirectoryLoaderThread(this, reload, evernoteFragment);
		loaderThread.start();
		
	}
	
	protected void setScanningVisible(boolean visible) {
		Activity activity = getActivity();
		
		// Nothing is shown on a detached or finishing activity.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		
		View view = activity.findViewById(R.id.scanning);
		
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	public boolean isRoot() {
		return "root".equals(currentDir);
	}
	
	public boolean goToRoot() {
		currentDir = "root";
		currentDirName = "/";
		reloadFiles(true);
		
		return true;
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		XFile file = files.get(position);
		
		// Type 9 is the '..' entry, 11 a stack header, and 12 and 13 notebooks; anything else is
		// opened as a note.
		if (file.type == 9) {
			goToRoot();
		} else if (file.type == 11) {
			// expanding or collapsing a stack moves the checked items below it
			shiftCheckedItems(position, adapter.toggleFiles(position + 1, childMap.get(file.title)) 
					? -childMap.get(file.title).size() : childMap.get(file.title).size());
		} else if (file.type == 12 || file.type == 13) {
			currentDir = file.url;
			// Names are appended to the parent's, so from the root "/" plus "Work" gives "/Work".
			currentDirName += file.title;
			reloadFiles(true);
		} else {
			openFile(file);
		}
	}
	
	/**
	 * Remaps checked positions after count rows are inserted (count positive) or removed (count
	 * negative) below position. For example, with a stack at position 2 collapsing three children,
	 * a check at 7 moves to 4, while a check at 4 maps to 1. Since 1 is not past the stack, that
	 * check is dropped, and a check at 1 stays where it is.
	 */
	private void shiftCheckedItems(int position, int count) {
		SparseBooleanArray oldCheckedItems = listView.getCheckedItemPositions();
		SparseBooleanArray newCheckedItems = new SparseBooleanArray();
		
		for (int i = 0; i < oldCheckedItems.size(); i++) {
			int key = oldCheckedItems.keyAt(i);
			
			if (key > position) {
				if (key + count > position) {
					newCheckedItems.put(key + count, oldCheckedItems.valueAt(i));
				}
		
			} else {
				newCheckedItems.put(key, oldCheckedItems.valueAt(i));
			}
		}
		
		// Old choices are cleared before the remapped ones are set, so no stale position stays
		// checked.
		listView.clearChoices();
		
		restoreCheckedItems(newCheckedItems);
	}
	
	
	private void restoreCheckedItems(SparseBooleanArray checkedItems) {
		for (int i = 0; i < checkedItems.size(); i++) {
			listView.setItemChecked(checkedItems.keyAt(i), checkedItems.valueAt(i));
		}
	}

	private void openFile(XFile file) {
		// NoteUiUpdater dismisses this progress display once the note thread ends.
		host.showProgress(getResources().getString(R.string.label_loading));
		
		if (loaderThread != null && loaderThread.isAlive()) {
			loaderThread.cancel();
			loaderThread = null;
		}
		
		loaderThread = new NoteLoaderThread(this, file);
		loaderThread.start();
	}
	
	
	/**
	 * Called from DirectoryLoaderThread after reloadFiles has reset files and childMap, and it
	 * appends to both. Any failure becomes one network-error entry at the end of the list instead
	 * of being thrown.
	 */
	protected void loadEntries(String guid) {
		try {
			
			
			int offset = 0;
			String authToken = getEvernoteSession().d();
			
			// The root without a filter lists notebooks; a filter or a notebook guid lists notes.
			if (guid.equals("root") && (textFilter == null || textFilter.length() == 0)) {
				List<com.evernote.edam.type.Notebook> notebooks = getEvernoteSession().c().createNoteStoreClient().getClient()
				        .listNotebooks(authToken);
								
				for (com.evernote.edam.type.Notebook notebook : notebooks) {
					// Unstacked notebooks go straight into the list as type 12. Stacked ones get
					// one header per stack name, deduplicated with contains, and are themselves
					// kept in childMap.
					if (!notebook.isSetStack()) {
						files.add(new XFile(notebook.getGuid(), notebook.getName(), 12));
						
					} else {
						String stackName = notebook.getStack();
						XFile stackItem = new XFile("", stackName, 11);
						
						if (!files.contains(stackItem)) {
							files.add(stackItem);
						}
						
						if (!childMap.containsKey(stackName)) {
							childMap.put(stackName, new ArrayList<XFile>
								(Arrays.asList(new XFile(notebook.getGuid(), notebook.getName(), 13))));
							
						} else {
							childMap.get(stackName).add(new XFile(notebook.getGuid(), notebook.getName(), 13));
						}
					}
				}
				
			} else {
				com.evernote.edam.notestore.NotesMetadataResultSpec findNotesSpec = new com.evernote.edam.notestore.NotesMetadataResultSpec();
				findNotesSpec.setIncludeTitle(true);
				
				com.evernote.edam.notestore.NoteFilter filter = new com.evernote.edam.notestore.NoteFilter();
				
				if (textFilter != null && textFilter.length() > 0) {
					// A filter searches note titles by prefix across all notebooks and ignores the
					// guid.
					filter.setWords("intitle:" + textFilter + "*");
					
				} else {
					filter.setNotebookGuid(guid);
				}
				
				com.evernote.edam.notestore.NotesMetadataList noteList;
				
				// notes are fetched in pages of 10
				do {
					// offset advances by the number of notes actually returned, until it reaches
					// the reported total. A total of 23 takes requests at offsets 0, 10 and 20.
					noteList = getEvernoteSession().c().createNoteStoreClient().getClient()
						.findNotesMetadata(authToken, filter, offset, 10, findNotesSpec);
					
					// Checked after each page, so a cancelled load stops with a partial list.
					if (Thread.currentThread() instanceof CancellableThread
							&& ((CancellableThread) Thread.currentThread()).cancelled) {
						return;
					}
					
					List<com.evernote.edam.notestore.NoteMetadata> notes = noteList.getNotes();
					
					for (com.evernote.edam.notestore.NoteMetadata note : notes) {
						files.add(new XFile(note.getGuid(), note.getTitle(), 10));
					}
					
					offset += noteList.getNotesSize();
					
				} while (noteList.getTotalNotes() > offset);
			}
			
			
		} catch (Exception e) {
			files.add(new XFile("", host.getResources().getString(R.string.error_network), ""));
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Cancellation is cooperative: cancel only sets the flag, and each loader polls it.
	 */
	protected class CancellableThread extends Thread {
		protected volatile boolean cancelled;
		
		public void cancel() {
			cancelled = true;
		}
	}

}
