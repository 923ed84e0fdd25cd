package org.torvevan.eBSR.utils;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

import org.torvevan.eBSR.MainActivity;

/**
 * Hands a mail to the device's mail app, as no mail server is configured.
 */
public class Mail {

	/**
	 * Opens the mail app with the body and the attachment
	 * @param body Email body
	 * @param attachmentPath Path of the file to attach
	 */
	public static void sendMail(String body, String attachmentPath) {
		MainActivity act = MainActivity.getManager().getAct();
		Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".provider", new File(attachmentPath));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		act.startActivity(intent);
	}
}
