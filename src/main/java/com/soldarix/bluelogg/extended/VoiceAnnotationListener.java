package com.soldarix.bluelogg.extended;

import java.io.File;

/**
 * Told when the voice annotation dialog closes, with the file that was recorded or played (it may
 * not exist when nothing was recorded).
 */
public interface VoiceAnnotationListener {
	void onDialogClosed(File file);
}
