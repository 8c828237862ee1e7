/*
 * Describes one entry in a file list, such as a folder, a local file or a cloud file, together
 * with a numeric type code, and can be passed between Android components as a Parcelable. The type
 * code comes from the file extension (getFileType), from a CloudFile's folder flag, or from a JSON
 * object's mimeType. writeToParcel and the Parcel constructor must use the same field order.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;

import com.dynamixsofthui.printhandhui.R;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.printhand.util.ActivityUtil;
import com.torrofen.printhand.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class XFile implements Parcelable {
	
	/**
	 * In the constructors that derive it, 1 marks a file and 0 a folder.
	 */
	public int isFile;
	public int type;
	public String title;
	public String subtitle;
	public String info;
	public String url;
	public CloudFile cloudFile;
	public int extra;
	
	/**
	 * Entries 0 to 8 follow the type codes produced here: folder, unknown, image, pdf, word,
	 * excel, text, presentation, hwp.
	 */
	public static final int[] iconResIds = {
		R.drawable.icon_folder,
		R.drawable.icon_file_unknown,
		R.drawable.icon_file_image,
		R.drawable.icon_file_pdf,
		R.drawable.icon_file_word,
		R.drawable.icon_file_excel,
		R.drawable.icon_file_txt,
		R.drawable.icon_file_ppt,
		R.drawable.icon_file_hwp,
		R.drawable.icon_up,
		R.drawable.icon_notes,
		R.drawable.icon_notepads,
		R.drawable.icon_notepad,
		R.drawable.icon_notepad
	};
	
	protected XFile() {}
	public XFile(String url, String title, int isFile) {
		this.isFile = isFile;
		this.title = title;
		this.url = url;
		// type mirrors isFile, so an isFile of 0 gives type 0, the folder code.
		this.type = isFile;
	}
	public XFile(String url, String title, int isFile, int extra) {
		this.isFile = isFile;
		this.title = title;
		this.url = url;
		this.type = isFile;
		this.extra = extra;
	}
	
	public XFile(String url, String title, String subtitle) {
		this.isFile = 1;
		this.title = title;
		this.url = url;
		this.type = getFileType(title);
		this.subtitle = subtitle;
	}
	public XFile(String url, String title, int isFile, long size, String timestamp) {
		this.isFile = isFile;
		this.title = title;
		this.url = url;
		this.type = getFileType(title);
		// Size and timestamp are joined by a bullet character into one display line.
		info = ActivityUtil.formatSize(size) + " \u2022 " + timestamp;
	}
	
	public XFile(CloudFile cloudFile) {
		this.isFile = cloudFile.isFile() ? 1 : 0;
		this.title = cloudFile.getName();
		this.url = cloudFile.getPath();
		if (cloudFile.isFolder()) this.type = 0;
		else {
			this.type = getFileType(title);
		}
		this.cloudFile = cloudFile;
	}
	
	/**
	 * A folder MIME type gives type 0 and uses the id as url. Other MIME types are tested in order
	 * and the first match wins, for example one containing "presentation" gives 7. A missing
	 * mimeType gives type 1. Any exception is only printed, leaving the fields set so far.
	 */
	public XFile(JSONObject object) {
		try {
			
			title = object.getString("title"); 
			String mimeType = object.optString("mimeType");
			if (mimeType != null && mimeType.length() > 0) {
				if ("application/vnd.google-apps.folder".equals(mimeType)) {
					type = 0;
					isFile = 0;
					url = object.getString("id");
				} else {
					isFile = 1;
					if ("application/pdf".equals(mimeType)) type = 3;
					else if ("application/msword".equals(mimeType) || mimeType.indexOf(".document") >= 0) type = 4;
					else if ("application/vnd.ms-excel".equals(mimeType) || "application/vnd.google-apps.form".equals(mimeType) || mimeType.indexOf("sheet") >= 0) type = 5;
					else if ("text/plain".equals(mimeType)) type = 6;
					else if ("application/vnd.ms-powerpoint".equals(mimeType) || mimeType.indexOf("presentation") >= 0) type = 7;
					else if ("application/vnd.google-apps.drawing".equals(mimeType) || "application/vnd.google-apps.photo".equals(mimeType) || mimeType.indexOf("image") >= 0) type = 2;
					else type = 1;
				}
			} else {
				type = 1;
				isFile = 1;
			}
			
			// For typed files the url is downloadUrl when present. Otherwise it is the export
			// link, JPEG for images and PDF for the rest, or null when neither exists.
			if (type > 1) {
				try {
					url = object.getString("downloadUrl");
				} catch (JSONException e) {
					try {
					    String exportFormat;
					    if (type == 2) {
						exportFormat = "image/jpeg";
					    } else {
						exportFormat = "application/pdf";
					    }
					    JSONObject links = object.getJSONObject("exportLinks");
					    url = links.getString(exportFormat);
					} catch(JSONException e2) {
					    url = null;
					}
				}
			}
			
			// Before Froyo only folders and images keep their type; others become unknown with no
			// url, consistent with getFileType.
			if (!DeviceUtils.isFroyoOrLater() && type != 0 && type != 2) { 
				type = 1;
				isFile = 1;
				url = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the lowercased text after the last dot. For example "Report.DOCX" gives "docx", then 4,
	 * and "photo.jpeg" gives 2. A name with no dot, or null, gives 1. Document types are
	 * recognized only on Froyo or later, while image types are recognized on any version.
	 */
	public static int getFileType(String filename){
		int fileType = 1;
		if (filename != null) {
			int index = filename.lastIndexOf('.');
			if (index >= 0) {
				String ext = filename.substring(index + 1).toLowerCase();
				if (DeviceUtils.isFroyoOrLater()) {
					if ("pdf".equals(ext)) fileType = 3;
					else if ("doc".equals(ext) || "docx".equals(ext)) fileType = 4;
					else if ("xls".equals(ext) || "xlsx".equals(ext)) fileType = 5;
					else if ("txt".equals(ext)) fileType = 6;
					else if ("ppt".equals(ext) || "pptx".equals(ext)) fileType = 7;
					else if ("hwp".equals(ext)) fileType = 8;
				}
				if ("jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext)) {
					fileType = 2;
				}
			}
		}
		return fileType;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality compares only type, title and url; isFile, info, subtitle, extra and cloudFile
		// are ignored.
		if (!(o instanceof XFile)) return false;
		XFile xfile = (XFile) o;	
		return type == xfile.type && java.util.Objects.equals(title, xfile.title) && java.util.Objects.equals(url, xfile.url);
	}

	/**
	 * Parcelable
	 */

	public XFile(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them; reordering either side
		// would shift every later value.
		isFile = in.readInt();
		type = in.readInt();
		title = in.readString();
		url = in.readString();
		info = in.readString();
		subtitle = in.readString();
		extra = in.readInt();
		cloudFile = in.readParcelable(CloudFile.class.getClassLoader());
	}
	
	public static final Parcelable.Creator<XFile> CREATOR = new Parcelable.Creator<XFile>() {
		public XFile createFromParcel(Parcel in) {
			return new XFile(in);
		}

		public XFile[] newArray(int size) {
			return new XFile[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isFile);
		dest.writeInt(type);
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(info);
		dest.writeString(subtitle);
		dest.writeInt(extra);
		dest.writeParcelable(cloudFile, flags);
	}
}
