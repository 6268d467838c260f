/*
 * Runs a dialog that records up to 60 seconds of microphone audio into a file and plays it back.
 * setFile must come before show or any record or playback call, since each reads the file's path,
 * and show must run once before the state setters, because it builds the dialog they search.
 * Button clicks route to the start and stop methods, which switch the dialog between recording,
 * playing and idle through setRecordingState and setPlaybackState. Those setters also drive a
 * chronometer shown as seconds out of 60. Closing hands the file to the listener.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldarix.bluelogg.R;

import java.io.File;
import java.io.IOException;

/**
 * Controls all behaviors of the Voice Annotation dialog
 *
 */
public class VoiceAnnotationController {

	private Activity activity;
	private Dialog dialog;
	private File file;
	private VoiceAnnotationListener listener;

	/**
	 * Non-null only between a successful prepare and stopRecording, which checks for null to
	 * ignore repeat calls.
	 */
	private MediaRecorder recorder = null;
	/**
	 * Shared by playback and getDuration; null when idle, which makes stopPlayback do nothing.
	 */
	private MediaPlayer player = null;

	/**
	 * Lets the anonymous listeners call this controller's methods.
	 */
	private VoiceAnnotationController self;

	/*-----------------------------------------------------------------------------------------------------------*/
	/*----------------------------------------------- Methods -------------------------------------------------*/


	/**
	 * VoiceAnnotationController Constructor
	 * @param activity
	 */
	public VoiceAnnotationController(Activity activity) {
		this.activity = activity;
		self = this;
	}

	/**
	 * Create the dialog to be displayed
	 * @return
	 */
	private Dialog createDialog() {
		final Dialog d = new Dialog(activity);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Outside taps do not dismiss the dialog; the close button is the path that notifies the
		// listener.
		d.setCanceledOnTouchOutside(false);
		d.setContentView(R.layout.dialog_audio);
		d.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		((TextView)d.findViewById(R.id.dlg_title)).setText(R.string.voice_annotation);
		((ImageView)d.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_audio);

		ImageButton btnRecord = (ImageButton) d.findViewById(R.id.btn_record);
		ImageButton btnStopRecording =  (ImageButton) d.findViewById(R.id.btn_stop_recording);
		ImageButton btnPlay = (ImageButton) d.findViewById(R.id.btn_play);
		ImageButton btnStopPlaying = (ImageButton) d.findViewById(R.id.btn_stop);
		Button btnClose = (Button) d.findViewById(R.id.btn_close);
		final Chronometer chrono = (Chronometer) d.findViewById(R.id.chrono);
		d.findViewById(R.id.line_text_number).setVisibility(View.GONE);

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The file is passed whether or not a recording was made into it.
				d.dismiss();
				if(listener != null)
					listener.onDialogClosed(self.file);
			}
		});

		btnRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chrono.setVisibility(View.VISIBLE);
				self.startRecording();
			}
		});

		btnStopRecording.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				self.stopRecording();
			}
		});

		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				self.startPlayback();
			}
		});

		btnStopPlaying.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				self.stopPlayback();
			}
		});

		d.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// Shows the counter in the tick listener's format before any tick has run.
				chrono.setText("00/60s");
			}
		});
		
		return d;
	}

	/**
	 * Creates the Chronometer OnTickListener
	 * @return
	 */
	private OnChronometerTickListener createTickListener() {
		return new OnChronometerTickListener() {
			
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				// Chronometer text defaults to "MM:SS", so characters 0-2 are minutes and 3-5 are
				// seconds; "00:42" becomes "42/60s", and "01:00" becomes "60/60s", the one value
				// past 59 that the 60 s limit lets through.
				CharSequence minutes = chronometer.getText().subSequence(0, 2);
				CharSequence seconds = chronometer.getText().subSequence(3, 5);
				String formatedTime = (minutes.equals("01") && seconds.equals("00")) ? "60/60s" : seconds + "/60s";
				chronometer.setText(formatedTime);
			}
		};
	}

	/**
	 * Start recording from the mic. 
	 * Set recording time limit
	 */
	public void startRecording() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setOutputFile(file.getAbsolutePath());
		// 60000 ms caps the recording at 60 s, and reaching the cap fires the info listener below.
		recorder.setMaxDuration(60000);
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {

			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// Any info event, including the max-duration one, stops and releases the recorder
				// and returns the dialog to idle.
				stopRecording();
			}
		});
		// The encoder is set after the output format, as MediaRecorder requires, and before
		// prepare.
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			recorder.prepare();
		} catch (IOException e) {
			Log.e("Audio", "prepare() failed");
			// A recorder that failed to prepare cannot start; the dialog stays as it was.
			recorder.release();
			recorder = null;
			return;
		}
		// The dialog switches to recording mode just before start(), so the chronometer base is
		// taken right before capture begins.
		setRecordingState(true);
		recorder.start();
	}

	/**
	 * Sets the listener that will be called after dismiss dialog.
	 * @param listener
	 */
	public void setListener(VoiceAnnotationListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the file that will be played or stored the audio.
	 * @param f
	 */
	public void setFile(File f) {
		file = f;
	}

	/**
	 * Render and show da dialog
	 */
	public void show(String objectName) {
		// The dialog is built once and reused, so each show reapplies the per-call state below.
		if(dialog == null)
			dialog = createDialog();
		Chronometer chrono = (Chronometer) dialog.findViewById(R.id.chrono);
		TextView txtDuration = (TextView) dialog.findViewById(R.id.txt_duration);
		ImageButton btnPlay = (ImageButton) dialog.findViewById(R.id.btn_play);
		TextView txtObjectName = (TextView) dialog.findViewById(R.id.txt_object_name);
		boolean enablePlayButton = false;

		txtObjectName.setText(objectName);

		// An existing file means a prior recording: its duration is shown truncated to whole
		// seconds (4700 ms shows "4 s") and play is enabled; otherwise the duration is blank and
		// play stays disabled.
		if(file.exists()){
			txtDuration.setText(self.getDuration() / 1000 + " s");
			enablePlayButton = true;
		}else{
			txtDuration.setText("");
			chrono.setBase(SystemClock.elapsedRealtime());
		}

		ButtonStyler.setImageButtonEnabled(btnPlay, enablePlayButton);
		dialog.show();
	}

	/**
	 * Sets the Dialog to the given mode
	 * @param isRecording Parameter to set 
	 * 					 TRUE - to recordingMode
	 * 					 FALSE - to notRecordingMode
	 */
	public void setRecordingState(boolean isRecording) {
		// Requires show to have run, since dialog is null until then.
		TextView txtDuration = (TextView) dialog.findViewById(R.id.txt_duration);
		final Chronometer chrono = (Chronometer) dialog.findViewById(R.id.chrono);
		final Button btnClose = (Button) dialog.findViewById(R.id.btn_close);
		final ImageButton btnRecord = (ImageButton) dialog.findViewById(R.id.btn_record);
		final ImageButton btnStopRecording = (ImageButton) dialog.findViewById(R.id.btn_stop_recording);
		final ImageButton btnPlay = (ImageButton) dialog.findViewById(R.id.btn_play);

		if(isRecording) {
			ButtonStyler.setButtonEnabled(btnClose, false);
			ButtonStyler.setImageButtonEnabled(btnPlay, false);
			ButtonStyler.setImageButtonState(btnRecord, false, false);
			ButtonStyler.setImageButtonState(btnStopRecording, true, true);
			chrono.setBase(SystemClock.elapsedRealtime());
			chrono.setOnChronometerTickListener(createTickListener());
			chrono.start();
		}else{
			ButtonStyler.setButtonEnabled(btnClose, true);
			ButtonStyler.setImageButtonEnabled(btnPlay, true);
			ButtonStyler.setImageButtonState(btnRecord, true, true);
			ButtonStyler.setImageButtonState(btnStopRecording, false, false);
			chrono.stop();
			chrono.setText("00/60s");
			// Reads the length of the file just written back through getDuration; a file that
			// cannot be prepared shows "0 s".
			txtDuration.setText(self.getDuration() / 1000 + " s");
		}
	}

	/**
	 * Stop da recording
	 */
	public void stopRecording(){
		if(recorder != null) {
			try {
				// stop() throws RuntimeException when no valid audio was captured, for example
				// when stopping right after start; the recorder is still released and the dialog
				// reset.
				recorder.stop();
			} catch (RuntimeException e) {
				Log.e("Audio", "stop() failed");
			}
			recorder.release();
			recorder = null;
			setRecordingState(false);
		}
	}

	/**
	 * Sets the Dialog to the given mode
	 * @param isPlaying Parameter to set 
	 * 					 TRUE - to playingMode
	 * 					 FALSE - to notPlayingMode
	 */
	public void setPlaybackState(boolean isPlaying) {
		final Chronometer chrono = (Chronometer) dialog.findViewById(R.id.chrono);
		final Button btnClose = (Button) dialog.findViewById(R.id.btn_close);
		final ImageButton btnRecord = (ImageButton) dialog.findViewById(R.id.btn_record);
		final ImageButton btnPlay = (ImageButton) dialog.findViewById(R.id.btn_play);
		final ImageButton btnStopPlayBack = (ImageButton) dialog.findViewById(R.id.btn_stop);

		if(isPlaying) {
			ButtonStyler.setButtonEnabled(btnClose, false);
			ButtonStyler.setImageButtonEnabled(btnRecord, false);
			ButtonStyler.setImageButtonState(btnPlay, false, false);
			ButtonStyler.setImageButtonState(btnStopPlayBack, true, true);
			chrono.setBase(SystemClock.elapsedRealtime());
			chrono.setOnChronometerTickListener(createTickListener());
			chrono.start();
		}else{
			ButtonStyler.setButtonEnabled(btnClose, true);
			ButtonStyler.setImageButtonEnabled(btnRecord, true);
			ButtonStyler.setImageButtonState(btnPlay, true, true);
			ButtonStyler.setImageButtonState(btnStopPlayBack, false, false);
			chrono.stop();
			chrono.setText("00/60s");
		}
	}

	/**
	 * Start da playback
	 */
	public void startPlayback() {
		player = new MediaPlayer();
		try{
			// If the source cannot be set or prepared, the player is released and nulled and the
			// dialog stays idle.
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// The end of playback resets the dialog the same way the stop button does.
					stopPlayback();
				}
			});
			setPlaybackState(true);
			player.start();
		}catch(IOException e){
			Log.e("Audio", "prepare() failed");
			player.release();
			player = null;
		}
	}

	/**
	 * Find and return the duration of a given file
	 * @return File duration in milliseconds
	 */
	public int getDuration(){
		int duration = 0;
		try{
			// Puts a throwaway player in the shared field and releases it before returning; the
			// result is in milliseconds, or 0 when the file cannot be prepared.
			player = new MediaPlayer();
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			duration = player.getDuration();
			player.release();
			player = null;
		}catch(IOException e){
			Log.e("Audio", "prepare() failed");
			player.release();
			player = null;
		}
		return duration;
	}

	/**
	 * Stop da playback
	 */
	public void stopPlayback() {
		if(player != null) {
			// release() ends playback and frees the player; nulling the field turns repeat calls
			// into no-ops.
			player.release();
			player = null;
			setPlaybackState(false);
		}
	}

}
