/*
 * Phone-only host for gallery details. On a tablet it finishes at once. Otherwise, on first
 * creation, it adds an image grid for type "gallery" or a Facebook album fragment for type
 * "fb_albums", passing the intent extras as the fragment's arguments. The action bar is titled
 * with the "bucket" extra.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.printhand.ui.FacebookAlbumFragment;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.ImageGridFragment;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.ContextType;

public class ActivityGalleryDetails extends HostActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (DeviceUtils.isTablet(this)) {
			finish();
		} else {
			setContentView(R.layout.activity_gallery_details);
			helpPage = "gallery";
			useHomeButton = true;
			menuDisabled = true;
			String contentType = getIntent().getStringExtra("type");
			// Fragments are added only on first creation, since after a restore the fragment
			// manager brings back the earlier one. Any other type adds no fragment.
			if (savedInstanceState == null) {
				if ("gallery".equals(contentType)) {
					ImageGridFragment gridFragment = ImageGridFragment.newInstance(contentType, getIntent().getIntExtra("bucket_id", 0), false);
					gridFragment.setArguments(getIntent().getExtras());
					getSupportFragmentManager().beginTransaction().add(R.id.details_content, gridFragment).commit();
				} else if ("fb_albums".equals(contentType)) {
					FacebookAlbumFragment albumFragment = FacebookAlbumFragment.newInstance("gallery", getIntent().getLongExtra("albumId", 0), false, getIntent().getIntExtra("count", 0));
					albumFragment.setArguments(getIntent().getExtras());
					getSupportFragmentManager().beginTransaction().add(R.id.details_content, albumFragment).commit();
				}
			}
			contextType = ContextType.IMAGES;
			getMenuHelper().setupActionBar(getIntent().getStringExtra("bucket"));
		}
	}

}
