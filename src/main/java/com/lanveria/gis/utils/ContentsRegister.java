/*
 * Asks the media scanner to index one path, with no MIME type and no completion callback. The scan
 * runs asynchronously, so the call returns before it finishes.
 */
package com.lanveria.gis.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Makes a written file visible to other apps through the media store.
 */
public class ContentsRegister {
	
	public static void putFile(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
	}
}
