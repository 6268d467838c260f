/*
 * Callbacks through which the record-keeping dialogs hand the user's choices back to the screen
 * that opened them, leaving the loading, deleting, erasing, playback and test start to that
 * screen.
 */
package com.soldarix.bluelogg.report;

import android.content.DialogInterface;

import com.soldarix.device.model.Device;

import java.io.File;

/** What the record-keeping dialogs ask of the screen that opened them. */
public interface DialogListener {
	void onLoadFile(String name);
	void onCloseFile();
	void onEmailFile(String name);
	void onFileDeleted(String name);
	void onNewObject(String name);
	void onEraseMemory();
	void onSaveDevice(Device device);
	void onReadyToMeasure();
	void onShowPhoto(File photo, DialogInterface.OnDismissListener listener);
	void onPlayTest(File audio, String name);
	void onStartTest(String site, String object, String operator);
}
