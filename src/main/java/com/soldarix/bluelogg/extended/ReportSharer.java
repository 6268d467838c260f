package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Base of the report writers: the activity they work for, and sharing a finished report file
 * (ACTION_SEND with the file as stream, through the system chooser).
 */
public class ReportSharer {
	protected Activity activity;

	/**
	 * May be called from the report's background thread: the chooser is started on the UI thread.
	 */
	public void shareReport(File file) {
		String name = file.getName();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type != null ? type : "*/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, name);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(Intent.createChooser(intent, name));
			}
		});
	}

	public void share(File file) {
		shareReport(file);
	}
}
