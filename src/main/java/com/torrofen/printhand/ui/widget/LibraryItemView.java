/*
 * Renders one library as a list row with its title, its size and a manage button. The constructor
 * reads everything from a LibraryInfo. setInstalled later switches the button label between delete
 * and install or download, and the click listener is attached from outside.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.PrintHand;

public class LibraryItemView extends LinearLayout {
	
	Context context;
	TextView nameView;
	TextView sizeView;
	Button manageButton;
	
	LibraryInfo library;
	
	public LibraryItemView(Context context, LibraryInfo library, boolean installed) {
		super(context);
		this.context = context;
		this.library = library;
		
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_librarie, this);
    	
		setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
    	setMinimumHeight((int)getResources().getDimension(R.dimen.large_list_item_height));
		
        nameView = (TextView) findViewById(R.id.item_name);
        setName(library.getTitle());
        
        sizeView = (TextView)findViewById(R.id.item_size);
        setSize(library.getSizeMb(), library.isSizeInMb());       
        
        manageButton = (Button)findViewById(R.id.button_manage);
        // Installed libraries get a delete label. Others get install when their archive is in the
        // assets and download when it is not. setInstalled makes the same choice, so keep both in
        // step.
        if (installed) {
        	manageButton.setText(R.string.settings_button_library_delete);
        } else {
        	if (this.library.isAssetAvailable()) {
        		manageButton.setText(R.string.button_install);
        	} else {
        		manageButton.setText(R.string.settings_button_library_download);
        	}
        }
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}

	/**
	 * Always prints two decimals, e.g. 0.25 as "0.25" (separator per the default locale), inside
	 * the MB or KB string; only the unit text differs.
	 */
	public void setSize(double sizeMb, boolean sizeInMb) {
		sizeView.setText(String.format(context.getString(sizeInMb ? R.string.settings_library_size_mb : R.string.settings_library_size_kb),
				String.format("%.2f", sizeMb)));
	}
	
	public void setInstalled(boolean installed) {
        if (installed) {
        	manageButton.setText(R.string.settings_button_library_delete);
        } else {
        	if (library.isAssetAvailable()) {
        		manageButton.setText(R.string.button_install);
        	} else {
        		manageButton.setText(R.string.settings_button_library_download);
        	}
        }
		
	}

	public void setOnManageButtonClickListener(View.OnClickListener listener) {
		manageButton.setOnClickListener(listener);
	}
}
