/*
 * Tracks one downloaded file kept under its name in a private app directory and records whether it
 * is available as a boolean preference. The preference key is the folder, an underscore and
 * hash(). save sets that flag and also stores a reference id under the plain name. delete removes
 * the file and the flag.
 */
package com.pelrivo.android.saw.library.podcast.download.fileHandler;

import android.content.Context;

import com.pelrivo.android.saw.library.podcast.ZPreferences;
import com.pelrivo.android.saw.library.util.HashingHelper;

import java.io.File;

public class FileHandlerMethods {

	private Context context;
	private String inFolder;
	private String name;
	private String extension;

	protected FileHandlerMethods(Context context, String folder, String name, String extension) {
		this.context = context;
		this.inFolder = folder;
		this.name = name;
		this.extension = extension;
	}

	public boolean delete() {
		File imageFile = new File(context.getDir(inFolder, Context.MODE_PRIVATE), name);

		boolean result = false;
		if (imageFile.exists()) {
			result = imageFile.delete();
		}
		ZPreferences.with(context).remove(inFolder + '_' + hash());
		return result;
	}

	/**
	 * Returns an empty string rather than a path when the file is missing.
	 */
	public String fullPath() {
		File downloadDir = new File(context.getDir(inFolder, Context.MODE_PRIVATE), name);
		if (downloadDir.exists()) {
			return downloadDir.getAbsolutePath();
		} else {
			return "";
		}
	}

	/**
	 * For example, name ep1 with extension mp3 gives the StringToMD5 result for ep1 followed by
	 * .mp3.
	 */
	public String hash() {
		return HashingHelper.StringToMD5(name) + "." + extension;
	}

	public boolean isAvailable() {
		return ZPreferences.with(context).getBoolean(inFolder + '_' + hash(), false);
	}

	public void save(long referenceId) {
		ZPreferences.with(context).putBoolean(inFolder + '_' + hash(), true);
		ZPreferences.with(context).putLong(name, referenceId);
	}
}
