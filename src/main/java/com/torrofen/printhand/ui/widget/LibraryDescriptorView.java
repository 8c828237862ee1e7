/*
 * Shows one library as a list row. The row layout gets the library's title, a formatted size and a
 * manage button whose label follows the install state. The constructor fills the row from a
 * LibraryDescriptor, setInstalled relabels the button later, and click handling comes from outside
 * through setOnManageButtonClickListener.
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

public class LibraryDescriptorView extends LinearLayout {
	
	Context context;
	TextView nameView;
	TextView sizeView;
	Button manageButton;
	
	LibraryDescriptor descriptor;
	
	public LibraryDescriptorView(Context context, LibraryDescriptor descriptor, boolean installed) {
		super(context);
		this.context = context;
		this.descriptor = descriptor;
		
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_librarie, this);
    	
		setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
    	setMinimumHeight((int)getResources().getDimension(R.dimen.large_list_item_height));
		
        nameView = (TextView) findViewById(R.id.item_name);
        setName(descriptor.getTitle());
        
        sizeView = (TextView)findViewById(R.id.item_size);
        setSize(descriptor.getSizeMb(), descriptor.isSizeInMb());       
        
        manageButton = (Button)findViewById(R.id.button_manage);
        // An installed row offers deletion. Any other row offers install when the archive is
        // bundled in the assets and download when it is not. setInstalled repeats this choice, so
        // the two must stay in step.
        if (installed) {
        	manageButton.setText(R.string.settings_button_library_delete);
        } else {
        	if (this.descriptor.isAssetAvailable()) {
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
	 * The number always gets two decimals, so 1.5 becomes "1.50" (with the default locale's
	 * separator), and goes into the MB or KB string resource. Only the unit text changes, not the
	 * value.
	 */
	public void setSize(double sizeMb, boolean sizeInMb) {
		sizeView.setText(String.format(context.getString(sizeInMb ? R.string.settings_library_size_mb : R.string.settings_library_size_kb),
				String.format("%.2f", sizeMb)));
	}
	
	/**
	 * Called when the install state changes after construction; the label rules match the
	 * constructor's.
	 */
	public void setInstalled(boolean installed) {
        if (installed) {
        	manageButton.setText(R.string.settings_button_library_delete);
        } else {
        	if (descriptor.isAssetAvailable()) {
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
