package com.soldarix.bluelogg.report;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.soldarix.bluelogg.AudioStateListener;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.bluetooth.EnableBluetooth;
import com.soldarix.bluelogg.extended.PictureCapture;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class del_TM25R extends Activity implements
PictureCapture.PreviewStateListener,
AudioStateListener 
{
	/**
	 * Static, so it is shared by every instance and outlives a recreated activity.
	 */
	private static List<String> entries;

	/**
	 * Kept so anonymous listeners, where this is the listener, can still build dialogs on the
	 * activity.
	 */
	private Context context = this;
	private Menu optionsMenu;
	private Handler handler;
	private Runnable hideTask;
	private Runnable timeoutTask;
	private ToneGenerator toneGenerator;
	private int displayMode;
	private boolean highContrast;
	/**
	 * Static, so it is shared by every instance and outlives a recreated activity.
	 */
	private static int connectionState;
	private boolean testRunning = false;
	private int timeoutSeconds = 30;
	private int pendingCode;
	private ProgressBar progressBar;
	private TextView label2;
	private TextView checkingView;
	private TextView connectingView;
	private TextView deviceView;
	private TextView reading5;
	private TextView batteryView;
	private TextView memoryText;
	private TextView capacitanceText;
	private TextView inductanceText;
	private TextView detailText;
	private TextView dateText;
	private TextView objectNameText;
	private TextView siteNameText;
	private TextView deviceText;
	private SharedPreferences.Editor prefsEditor;
	private TestRecordStore db;
	// Serial Port Profile UUID
	private final UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private boolean busy = false;
	private BluetoothReaderThread connection;
	private BluetoothSocket socket;
	private Dialog confirmDialog;
	private Dialog adjustDialog;
	private Dialog activeDialog;
	private String operatorExtension;
	private boolean autoSaveEnabled;
	private boolean connected = false;
	private String deviceName; 
	private final LogHandler messageHandler;

	private void showTestDetails() 
	{
		// -1 means no row is selected. It stays -1 unless the current object id is found in the
		// list.
		pendingCode = -1;
		
		Dialog details = new Dialog(this);
		details.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Neither back nor an outside touch closes it, so only its buttons do.
		details.setCanceledOnTouchOutside(false);
		details.setCancelable(false);
		details.setContentView(R.layout.dialog_test_details);
		details.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		details.getWindow().getAttributes().width = WindowManager.LayoutParams.FILL_PARENT;
		details.getWindow().getAttributes().height = WindowManager.LayoutParams.FILL_PARENT;
		
		((TextView) details.findViewById(R.id.dlg_title))
		.setText(R.string.tests_details);
		
		((ImageView) details.findViewById(R.id.dlg_icon))
		.setImageResource(R.drawable.ic_details);
		
		TextView site = (TextView) details.findViewById(R.id.txt_testsite);
		TextView contact = (TextView) details.findViewById(R.id.txt_contact);
		TextView address = (TextView) details.findViewById(R.id.txt_address);
		TextView city = (TextView) details.findViewById(R.id.txt_city);
		TextView state = (TextView) details.findViewById(R.id.txt_state);
		TextView zipcode = (TextView) details.findViewById(R.id.txt_zipcode);
		TextView phone = (TextView) details.findViewById(R.id.txt_phone);
		TextView fax = (TextView) details.findViewById(R.id.txt_fax);
		TextView operator = (TextView) details.findViewById(R.id.txt_operator);
		TextView mobile = (TextView) details.findViewById(R.id.txt_mobile);
		TextView email = (TextView) details.findViewById(R.id.txt_email);
		
		final String siteName = db.getSiteName();
		final String[] site_details = db.readSiteDetails();
		final String[] oper_details = db.readCurrentOperator();
		
		site.setText(siteName);
		// readSiteDetails must return at least seven entries and readCurrentOperator at least
		// three, or these lookups throw.
		contact.setText(site_details[0]);
		address.setText(site_details[1]);
		city.setText(site_details[2]);
		state.setText(site_details[3]);
		zipcode.setText(site_details[4]);
		phone.setText(site_details[5]);
		fax.setText(site_details[6]);
		operator.setText(oper_details[0]);
		mobile.setText(oper_details[1]);
		email.setText(oper_details[2]);

		Button btn_edit = (Button) details.findViewById(R.id.btn_edit);
		Button btn_delete = (Button) details.findViewById(R.id.btn_object_delete);
		Button btn_new = (Button) details.findViewById(R.id.btn_object_new);
		Button btn_use = (Button) details.findViewById(R.id.btn_object_edit);
		Button btn_ok = (Button) details.findViewById(R.id.btn_object_cancel);
		Button btn_comments = (Button) details.findViewById(R.id.btn_comments);
		btn_ok.setText(R.string.close);

		setButtonEnabled(btn_use, false);
		setButtonEnabled(btn_delete, false);

		final ListView list = (ListView) details.findViewById(R.id.list_object);

		final List<String> objects = db.getObjectIdList();

		final ArrayAdapter<String> objectsArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item, R.id.text1, objects);

		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(objectsArrayAdapter);

		((TextView) details.findViewById(R.id.lbl_obj_list))
		.append(" (" + objects.size() + ")");

		final TextView observationLabel = (TextView) details.findViewById(R.id.lbl_obs);

		// An empty id means no current object. In that case no row is preselected and the close
		// label is kept.
		if(!db.getObjectId().equals("")) 
		{
			setSelectedOperator(db.getObjectId());

			// The loop does not break, so if the list has duplicate keys the last matching row
			// wins.
			for (int i = 0; i < objects.size(); i++) 
			{
				if (db.getObjectId().equals(objects.get(i))) 
				{
					pendingCode = i;
					observationLabel.setVisibility(View.GONE);
					btn_ok.setText(R.string.ready_measure);
					setButtonEnabled(btn_use, true);
					setButtonEnabled(btn_delete, true);
				}
			}
		}
		
		// The row is checked and scrolled to only when the current object was found.
		if (pendingCode > -1) 
		{
			list.setItemChecked(pendingCode, true);
			list.smoothScrollToPosition(pendingCode);
		}

		list.setOnItemClickListener(new OnItemClickListener() 
		{
  			public void onItemClick(AdapterView<?> adapter, View view, int index, long arg3) {

  				// The clicked row view is cast directly, so the root of simple_list_item must be
  				// the TextView.
  				String objKey = ((TextView) view).getText().toString();
  				
  				pendingCode = index;
  				list.setItemChecked(pendingCode, true);

  				setSelectedOperator(objKey);

  				db.setObjectId(objKey);
  				objectNameText.setText(objKey);
  				refreshList(db.listReadingsForObject(objKey));

  				// With auto save on, the GPS button is not enabled here.
  				if (!autoSaveEnabled) {
  					setGpsButtonEnabled(true);
  				}

  				observationLabel.setVisibility(View.GONE);
  				setPictureEnabled(true);

  				btn_ok.setText(R.string.ready_measure);

  				setButtonEnabled(btn_use, true);
  				setButtonEnabled(btn_delete, true);
  			}
  		});

		btn_delete.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {

				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setContentView(R.layout.dialog_yes_no);

				dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
				dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;

				((TextView) dialog.findViewById(R.id.dlg_title))
				.setText(R.string.object_delete);

				((ImageView) dialog.findViewById(R.id.dlg_icon))
				.setImageResource(R.drawable.ic_warning);

				((TextView) dialog.findViewById(R.id.message))
				.setText(R.string.object_delete_confirm);

				((Button) dialog.findViewById(R.id.btn_no)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				((Button) dialog.findViewById(R.id.btn_yes)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						// operatorExtension holds the key to delete. When it is empty the dialog
						// only closes and nothing is removed.
						if (!operatorExtension.equals("")){
							
							String object = operatorExtension;
							// Cleared before the delete, so the key cannot be used again unless a
							// row is selected again.
							operatorExtension = "";

							// If the current object is the one being deleted, the current id and
							// results are cleared first, so the screen never shows readings for an
							// object that no longer exists.
							if (db.getObjectId().equals(object)) {

								db.setObjectId("");
								objectNameText.setText("");
								clearResults();
							}

							db.deleteObject(object);

							// Removes by position, not by value, so pendingCode must still be the
							// row of the object being deleted. Because objects is the adapter's
							// own list, notifyDataSetChanged below is what updates the visible
							// list.
							objects.remove(pendingCode);
							pendingCode = -1;
							// The selection is reset to -1 together with the label and buttons, so
							// nothing stays marked as deletable.
							list.setItemChecked(pendingCode, true);
							objectsArrayAdapter.notifyDataSetChanged();
							observationLabel.setVisibility(View.VISIBLE);
							btn_ok.setText(R.string.close);

							setButtonEnabled(btn_use, false);
							setButtonEnabled(btn_delete, false);
							refreshLocatedState();
						}
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});

		btn_edit.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {
				showSiteEditDialog2(siteName);
				details.dismiss();
			}
		});

		btn_new.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {
				setSelectedOperator("");
				showNewObjectDialog();
				details.dismiss();
			}
		});

		btn_use.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (!operatorExtension.equals("") ) 
					reserved();
			}
		});

		btn_ok.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {
				setSelectedOperator("");
				details.dismiss();
			}
		});
		
		btn_comments.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {
				showComments();
				details.dismiss();				
			}
		});

		details.show();
	}

	private void showComments() 
	{
		final Dialog comment = new Dialog(this);
		comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
		comment.setCanceledOnTouchOutside(false);
		comment.setContentView(R.layout.dialog_comments);
		
		comment.getWindow().getAttributes().width = WindowManager.LayoutParams.FILL_PARENT;
		// A fixed height of 600 pixels, while the width fills the screen.
		comment.getWindow().getAttributes().height = 600;
		
		((TextView) comment.findViewById(R.id.dlg_title))
		.setText(R.string.comments);
		
		((ImageView) comment.findViewById(R.id.dlg_icon))
		.setImageResource(R.drawable.ic_edit);
		
		final EditText text = (EditText) comment.findViewById(R.id.txt_comments);
		text.setText(db.getComments());
		
		Button btn_cancel = (Button) comment.findViewById(R.id.btn_cancel);
		
		btn_cancel.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Cancel and save both reopen the details dialog before closing this one, so the
				// user returns to it.
				showTestDetails();
				comment.dismiss();
			}
		});
		
		Button btn_save = (Button) comment.findViewById(R.id.btn_save);
		
		btn_save.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				db.setComments(text.getText().toString());
				showTestDetails();
				comment.dismiss();
			}
		});
		comment.show();
	}	

	public void showTestSetup() {

		Dialog await = new Dialog(this);
		await.requestWindowFeature(Window.FEATURE_NO_TITLE);
		await.setCanceledOnTouchOutside(false);
		await.setContentView(R.layout.dialog_test_setup);
		//
		await.getWindow().getAttributes().width = WindowManager.LayoutParams.FILL_PARENT;
		//
		((TextView) await.findViewById(R.id.dlg_title))
		.setText(R.string.test_setup);
		((ImageView) await.findViewById(R.id.dlg_icon))
		.setImageResource(R.drawable.ic_new);
		//
		final Spinner spinner_operator = (Spinner) await
				.findViewById(R.id.spinner_operator);
		final Spinner spinner_sites = (Spinner) await
				.findViewById(R.id.spinner_sites);
		final TextView txt_object_name = (TextView) await
				.findViewById(R.id.txt_object_name);
		//

		String[] operators = db.listOperatorsByDefault();

		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, operators);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_operator.setAdapter(adapter1);
		//

		String[] testsites = db.listTestSitesWithBlank();
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, testsites);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_sites.setAdapter(adapter2);
		//

		((Button) await.findViewById(R.id.btn_cancel))
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				await.dismiss();
				showManagerDialog(0);
			}
		});
		//
		((Button) await.findViewById(R.id.btn_save))
		.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				String site = String
						.valueOf(spinner_sites.getSelectedItem());
				String operator = String.valueOf(spinner_operator
						.getSelectedItem());
				String object = txt_object_name.getText().toString();

				// A blank site or object name leaves the dialog open and writes nothing. The
				// operator is not checked.
				if (!site.equals("") && !object.equals("")) {

					// The test is opened before its file is written, and the object is added only
					// after that.
					db.openTest(site, operator);
					db.writeNewTestFile();
					siteNameText.setText(site);

					if (!object.equals("")) {
						db.addObject(object);
						db.setObjectId(object);
						objectNameText.setText(object);
						setGpsButtonEnabled(true);
						setPictureEnabled(true);
					}

					setObjectsButtonEnabled(true);
					clearReadouts(true, true, true, true);
					clearResults();

					await.dismiss();
				}
			}
		});

		await.findViewById(R.id.dlg_newtest).requestFocus();
		await.show();
	}

	/**
	 * Returns the text "true" or "false", not a boolean. Any failure gives "false", including a
	 * missing adapter or a malformed address. socket.connect() blocks, so callers must not run
	 * this on the UI thread.
	 */
	public String connect(String connectionString) {
		try {
			// The previous reader thread is closed and a connected socket is released before a new
			// one is opened, so only one link is live at a time.
			if (connection != null) 
				connection.close();
						
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			// Discovery is cancelled first because an active discovery slows or breaks the RFCOMM
			// connect.
			btAdapter.cancelDiscovery();
			BluetoothDevice device = btAdapter.getRemoteDevice(connectionString);

			if (socket != null)
				if (socket.isConnected())
					socket.close();

			socket = device.createRfcommSocketToServiceRecord(sppUuid);
			socket.connect();
			
			// The reader thread starts only after connect() succeeds, and it delivers data through
			// messageHandler.
			connection = new BluetoothReaderThread();
			connection.init(socket, messageHandler);
			connection.start();
			return "true";

		} catch (Exception e) {
			return "false";
		}
	}

	public void enableBluetooth() {
		startActivity(new Intent(this, EnableBluetooth.class));
		// This activity closes once the enable screen is launched.
		closeApp();
	}

	public void setButtonImage(int id, int src, boolean isEnabled) {
		((ImageButton) findViewById(id)).setImageResource(src);
		setButtonEnabledById(id, isEnabled);
	}

	/**
	 * Builds a plain-text report (day/month/two-digit year with milliseconds, then brand, version,
	 * class, method, cause and stack), then saves and sends it. Any failure here is only logged,
	 * so error reporting never throws into the caller.
	 */
	public void logError(String method, Exception error) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS", Locale.getDefault());
			String brand = getResources().getString(R.string.company);
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			String date = format.format(new Date());
			StackTraceElement[] stackTrace = error.getStackTrace();

			String report = "DATE\t: \t" + date + "\r\n";
			report += "BRAND\t: \t" + brand + "\r\n";
			report += "VERSION\t: \t" + versionName + "\r\n";
			report += "CLASS\t: \t" + getClass().getName() + "\r\n";
			report += "METHOD\t: \t" + method + "\r\n";
			report += "CAUSE\t: \t" + error.toString() + "\r\n";
			report += "STACK: \r\n";

			for (int i = 0; i < stackTrace.length; i++) {
				report += stackTrace[i].toString() + "\r\n";
			}

			report += "\r\n";

			saveErrorLog(report);
			reportErrorLog(report);

		} catch (Exception e) {
			Log.e("error log", e.toString());
		}
	}

	// Appends received data to the receive buffer
	private static class LogHandler extends Handler {
		/**
		 * Only a weak reference is held, so queued messages do not keep a finished activity alive.
		 * Messages that arrive after it is collected are dropped.
		 */
		private final WeakReference<del_TM25R> activityRef;

		public LogHandler(del_TM25R activity) {
			// Handler() binds to the looper of the constructing thread, so the buffer is changed
			// only on that thread.
			super();
			this.activityRef = new WeakReference<del_TM25R>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			del_TM25R activity = activityRef.get();
			if (activity != null) {
				activity.schedulePoll();
				// msg.obj must be a String, or the cast throws.
				activity.receivedBuffer += (String) msg.obj;
			}
		}
	}

	private static class StatusHandler extends Handler {

		private final WeakReference<del_TM25R> activityRef;

		public StatusHandler(del_TM25R activity) {
			super();
			this.activityRef = new WeakReference<del_TM25R>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			del_TM25R activity = activityRef.get();
			if (activity != null) {
				// msg.obj must be a String, or the cast throws.
				activity.setStatusText((String) msg.obj);
			}
		}
	}

	protected void setControlsEnabled(boolean isEnabled) {

		// While a test runs, the Test button keeps its enabled state and shows Stop. It is enabled
		// or disabled only when idle.
		if (testRunning == false) {
			findViewById(R.id.btnTest).setEnabled(isEnabled);
			setTestButtonIdle();
		}

		if (testRunning == true) 
			setTestButtonStop();

		findViewById(R.id.btnPrint).setEnabled(isEnabled);
		findViewById(R.id.btnR).setEnabled(isEnabled);
		findViewById(R.id.btnRc).setEnabled(isEnabled);

		// The progress bar is shown exactly while the controls are disabled.
		progressBar.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
		
	}

	/**
	 * Each flag clears one group of readouts, so callers can keep the groups they still need.
	 */
	public void clearReadouts(boolean checking, boolean connecting,
			boolean memories, boolean datetime) {
				
		if (checking) {
			this.checkingView.setText("");
			this.connectingView.setText("");
			this.detailText.setText("");
		}

		if (connecting) {
			this.deviceView.setText("");
			this.reading5.setText("");
			this.batteryView.setText("");
		}

		if (memories) {
			this.memoryText.setText("");
			this.capacitanceText.setText("");
			this.inductanceText.setText("");
		}

		if (datetime) 
			this.dateText.setText("");		
	}

	protected void applyTheme() {

		int txtColor;

		if (highContrast) {
			findViewById(R.id.tm25m_main).setBackgroundColor(Color.BLACK);
			findViewById(R.id.tm25m_bg).setBackgroundColor(Color.BLACK);
			findViewById(R.id.tm25m_display).setBackgroundResource(R.drawable.display_black_bg);
			((TextView) findViewById(R.id.txtStatus)).setTextColor(Color.WHITE);

			findViewById(R.id.btnR).setBackgroundResource(R.drawable.tm25m_button_black);
			findViewById(R.id.btnRc).setBackgroundResource(R.drawable.tm25m_button_black);
			findViewById(R.id.btnPrint).setBackgroundResource(R.drawable.tm25m_button_black);

			txtColor = Color.WHITE;

		} else {

			findViewById(R.id.tm25m_main).setBackgroundResource(R.drawable.launcher_bg);
			findViewById(R.id.tm25m_bg).setBackgroundResource(R.drawable.tm25m_bg);
			findViewById(R.id.tm25m_display).setBackgroundResource(R.drawable.display_bg);			
			((TextView) findViewById(R.id.txtStatus)).setTextColor(connected ? 0xFF33D900 : 0xFFFF0000);

			findViewById(R.id.btnR).setBackgroundResource(R.drawable.tm25m_button_blue);
			findViewById(R.id.btnRc).setBackgroundResource(R.drawable.tm25m_button_blue);
			findViewById(R.id.btnPrint).setBackgroundResource(R.drawable.tm25m_button_blue);

			txtColor = Color.BLACK;
		}

		//READOUTS
		this.checkingView.setTextColor(txtColor);
		this.connectingView.setTextColor(txtColor);
		this.detailText.setTextColor(txtColor);

		this.deviceView.setTextColor(txtColor);
		this.reading5.setTextColor(txtColor);
		this.batteryView.setTextColor(txtColor);

		this.memoryText.setTextColor(txtColor);
		this.capacitanceText.setTextColor(txtColor);
		this.inductanceText.setTextColor(txtColor);

		this.dateText.setTextColor(txtColor);
		
		//TEST BUTTON STATE
		if (testRunning) {
			setTestButtonStop();

		} else {
			setTestButtonIdle();
		}

		//LED STATE
		String state = findViewById(R.id.ledR).getTag().toString();

		// ON maps to 0 and OFF to 1.
		if (state.equals("ON")) setLedState((byte) 0);
		if (state.equals("OFF")) setLedState((byte) 1);
	}
}
