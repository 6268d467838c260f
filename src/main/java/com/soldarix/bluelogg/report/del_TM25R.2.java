package com.soldarix.bluelogg.report;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.soldarix.bluelogg.AudioStateListener;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.PictureCapture;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class del_TM25R extends Activity implements PictureCapture.PreviewStateListener, AudioStateListener {

	private static int counter;
	private ImageView batteryIcon;
	private int displayMode;
	private Editor prefsEditor;
	private ProgressBar progressBar;
	private TextView siteNameText;
	private TextView objectNameText;
	/**
	 * -1 means no row is selected.
	 */
	private int selectedIndex;
	private String[] lastFix;
	private LocationManager locationManager;
	private LocationListener locationListener;
	private TestRecordStore db;
	private BluetoothSocket socket;
	private Menu appbarMenu;
	private BluetoothReaderThread thread;
	private Dialog activeDialog;
	private Dialog confirmDialog;
	private Dialog adjustDialog;
	private String mac;
	private TextView commentText;
	private Handler handler;
	private Runnable timeoutAction;
	private Runnable enableFormAction;
	private Context context = this;
	private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private boolean connected = false;
	private boolean canceled = false;
	private int timeout = 30;
	private String lastCommand;
	/**
	 * This is the file name picked in the saved-files list. It is empty after that file is
	 * deleted.
	 */
	private String lastResponse;
	private int checkedIndex;
	/**
	 * This is the name of the file loaded into db. It is empty after that file is deleted.
	 */
	private String lastFile;
	private String operatorExtension;
	private String operatorEmail;
	private boolean autoSaveEnabled;
	private String downloadResult;
	private final StatusHandler commandHandler;

	/**
	 * Holds the activity through a weak reference so that queued messages do not keep it alive.
	 */
	private static class LogHandler extends Handler {
		private final WeakReference<del_TM25R> activityRef;

		public LogHandler(del_TM25R a) {
			activityRef = new WeakReference<del_TM25R>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			del_TM25R a = activityRef.get();
			if (a != null) {
				a.schedulePoll();
				String data = (String) msg.obj;
				// Runs only while the activity is still reachable; a message that arrives after it
				// is collected is dropped. schedulePoll runs before the text is appended to
				// receivedBuffer.
				a.receivedBuffer = a.receivedBuffer + data;
			}
		}
	}

	/**
	 * Shows each message's text through setStatusText. It is handed to FileExporter, so status
	 * from the export thread reaches the views through this handler.
	 */
	private static class StatusHandler extends Handler {
		private final WeakReference<del_TM25R> activityRef;

		public StatusHandler(del_TM25R a) {
			activityRef = new WeakReference<del_TM25R>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			del_TM25R a = activityRef.get();
			if (a != null) {
				a.setStatusText((String) msg.obj);
			}
		}
	}

	/**
	 * lastResponse and selectedIndex hold the row picked in this list. lastFile and checkedIndex
	 * change only when Load commits that pick or when the loaded file is deleted.
	 */
	private void setupSavedFilesDialog(final Dialog dialog) {
		final ListView lv = (ListView) dialog.findViewById(R.id.list_savedfiles);
		final Button btnLoad = (Button) dialog.findViewById(R.id.btn_load);
		final Button btnDelete = (Button) dialog.findViewById(R.id.btn_delete);
		final Button btnNew = (Button) dialog.findViewById(R.id.btn_new);
		final Button btnEmail = (Button) dialog.findViewById(R.id.btn_email);

		setButtonEnabled(btnLoad, false);
		setButtonEnabled(btnDelete, false);
		setButtonEnabled(btnEmail, false);

		final ArrayList<FileItem> items = db.listTests();
		final FileAdapter adapter = new FileAdapter(this, items);

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				String fileName = ((FileItem)arg0.getItemAtPosition(arg2)).getName();
				lastResponse = fileName;
				setSelectedOperator(fileName);
				selectedIndex = arg2;
				adapter.setSummary(db.getTestSummary(fileName));
				adapter.setSelectedPosition(arg2);
				adapter.notifyDataSetChanged();
				setButtonEnabled(btnLoad, true);
				setButtonEnabled(btnDelete, true);
				setButtonEnabled(btnEmail, true);
			}
		});

		// Preselects the file that db reports as current. If no row has that name, checkedIndex
		// keeps whatever value it held before.
		if (db.getCurrentFile() != null) {
			lastFile = db.getCurrentFile().getName();
			for (int i=0;i<items.size();i++) {
				if (items.get(i).getName().equals(lastFile)) {
					checkedIndex = i;
				}
			}
			lastResponse = lastFile;
			selectedIndex = checkedIndex;
			adapter.setSummary(db.getTestSummary(lastResponse));
			adapter.setSelectedPosition(checkedIndex);
			lv.setItemChecked(checkedIndex, true);
			adapter.notifyDataSetChanged();
			setButtonEnabled(btnLoad, true);
			setButtonEnabled(btnDelete, true);
			setButtonEnabled(btnEmail, true);
		}

		btnLoad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Location updates stop and autosave turns off before another test replaces the
				// loaded one.
				if (locationManager != null) {
					locationManager.removeUpdates(locationListener);
					autoSaveEnabled = false;
				}
				// Makes the picked row the loaded file.
				lastFile = lastResponse;
				checkedIndex = selectedIndex;
				db.loadTest(lastFile);
				db.setCurrentObject("");
				siteNameText.setText(db.getSiteName());
				objectNameText.setText("");
				clearResults();
				setObjectsButtonEnabled(true);
				setSoundEnabled(false);
				refreshLocatedState();
				dialog.dismiss();
				showTestDetails();
			}
		});

		final FileExporter exporter = new FileExporter(this, db);
		exporter.setHandler(commandHandler);
		btnEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty lastResponse means no row is picked. The export runs off the UI thread
				// while adjustDialog is showing. downloadResult is written from that worker
				// thread.
				if (!lastResponse.equals("")) {
					final String fileName = lastResponse;
					adjustDialog.show();
					Runnable runnable = new Runnable() {
						public void run() {
							exporter.export(fileName);
							downloadResult = exporter.getResult();
							adjustDialog.dismiss();
						}
					};
					new Thread(runnable).start();
				}
			}
		});

		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This local dialog hides the field of the same name, which is left as it was.
				final Dialog confirmDialog = new Dialog(context);
				confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				confirmDialog.setCanceledOnTouchOutside(false);
				confirmDialog.setContentView(R.layout.dialog_yes_no);

				confirmDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
				confirmDialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;

				((TextView)confirmDialog.findViewById(R.id.dlg_title)).setText(R.string.file_delete);
				((ImageView)confirmDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);
				((TextView)confirmDialog.findViewById(R.id.message)).setText(R.string.file_delete_confirm);

				((Button)confirmDialog.findViewById(R.id.btn_no)).
					setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							confirmDialog.dismiss();
						}
					});

				((Button)confirmDialog.findViewById(R.id.btn_yes)).
					setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// lastResponse is cleared at once, so a second tap on Yes does
							// nothing.
							if (!lastResponse.equals("")) {
								String data = lastResponse;
								lastResponse = "";

								db.deleteTest(data);

								// the deleted file was the one currently loaded
								if (data.equals(lastFile)) {
									if (locationManager != null) {
										locationManager.removeUpdates(locationListener);
										autoSaveEnabled = false;
									}

									// Removes every trace of the loaded test. An index of -1 means
									// no row is selected.
									db.reset();
									lastFile = "";
									checkedIndex = -1;
									selectedIndex = -1;

									clearResults();
									clearReadouts(true, true, true, false);

									siteNameText.setText("");
									objectNameText.setText("");

									setObjectsButtonEnabled(false);
									setGpsButtonEnabled(false);
									setPictureEnabled(false);
									setSoundEnabled(false);
									setMapEnabled(false);
								}

								db.setCurrentObject("");
								operatorExtension = "";
								operatorEmail = "";

								// Removes the row at the adapter's selected position. That
								// position must still match the index in items.
								int index = adapter.getSelectedPosition();
								items.remove(index);
								// -1 clears the checked row in the list.
								lv.setItemChecked(-1, true);
								adapter.setSelectedPosition(-1);
								adapter.notifyDataSetChanged();

								setButtonEnabled(btnEmail, false);
								setButtonEnabled(btnLoad, false);
								setButtonEnabled(btnDelete, false);
							}

							confirmDialog.dismiss();
						}
					});

				confirmDialog.show();
			}
		});

		btnNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setSoundEnabled(false);
				// With more than one site, this goes to test setup. Otherwise a site is created
				// first, and mode 1 continues into test setup after it is saved.
				if (db.getSiteList().length > 1) {
					if (locationManager != null) {
						locationManager.removeUpdates(locationListener);
						autoSaveEnabled = false;
					}
					showTestSetup();
				} else {
					showNewSiteDialog(1);
				}
				dialog.dismiss();
			}
		});
	}

	private void setButtonEnabled(Button b, boolean e) {
		// Enabled buttons get opaque white text, disabled ones dark grey.
		int color = e ? 0xFFFFFFFF : 0xFF444444;
		b.setEnabled(e);
		b.setTextColor(color);
	}

	private void setImageButtonEnabled(ImageButton b, boolean e) {
		// Disabled image buttons are drawn at 20% opacity.
		float alpha = e ? (float)1.0 : (float)0.2;
		b.setEnabled(e);
		b.setAlpha(alpha);
	}

	private void setImageButtonState(ImageButton b, boolean e, boolean s) {
		float alpha = e ? (float)1.0 : (float)0.2;
		// s controls visibility. GONE also removes the button from the layout.
		b.setVisibility(s ? View.VISIBLE : View.GONE);
		b.setEnabled(e);
		b.setAlpha(alpha);
	}

	/**
	 * displayMode holds a drawable id for a custom icon, 0 for the default marker, or -1 for no
	 * markers. The dismiss listener saves it under "iconMap" and redraws the map, even when the
	 * dialog closes without a choice.
	 */
	private void showMarkerIconDialog(final GoogleMap map) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_markers);
		dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.WRAP_CONTENT;
		// The dialog does not dim, so the map stays visible behind it.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		final Button btnTower = (Button) dialog.findViewById(R.id.btn_tower_big);
		final Button btnTowerRed = (Button) dialog.findViewById(R.id.btn_tower_medium);
		final Button btnTowerBlue = (Button) dialog.findViewById(R.id.btn_tower_small);
		final Button btnMarkerBlue = (Button) dialog.findViewById(R.id.btn_marker);
		final Button btnMarkerNone = (Button) dialog.findViewById(R.id.btn_no_markers);

		btnTower.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = R.drawable.ic_tower;
				dialog.dismiss();
			}
		});
		btnTowerRed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = R.drawable.ic_tower_m;
				dialog.dismiss();
			}
		});
		btnTowerBlue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = R.drawable.ic_tower_s;
				dialog.dismiss();
			}
		});
		btnMarkerBlue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = 0;
				dialog.dismiss();
			}
		});
		btnMarkerNone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMode = -1;
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				prefsEditor.putInt("iconMap", displayMode);
				prefsEditor.commit();
				drawSitesOnMap(map, false);
			}
		});

		dialog.show();
	}

	private void showSaveGpsDialog(final GoogleMap map, final Marker marker) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_yes_no);

		dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

		((TextView)dialog.findViewById(R.id.dlg_title)).setText(R.string.save_new_gps);
		((ImageView)dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_marker);
		((TextView)dialog.findViewById(R.id.message)).setText(R.string.save_new_gps_msg);

		((Button)dialog.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				drawSitesOnMap(map, false);
				dialog.dismiss();
			}
		});

		((Button)dialog.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] gps = marker.c().split("\n");
				lastFix = new String[5];
				lastFix[0] = marker.b();
				lastFix[1] = marker.a().b + "";
				lastFix[2] = marker.a().a + "";
				lastFix[3] = gps[2];
				lastFix[4] = gps[3];
				db.saveGps(lastFix);
				drawSitesOnMap(map, false);
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void drawSitesOnMap(final GoogleMap map, boolean move) {
		// Nothing is drawn until a site is loaded.
		if (!db.getSiteName().equals("")) {
			map.a();
			LatLngBounds.Builder b = new LatLngBounds.Builder();

			String[] objects = db.getObjectIds();
			// c counts the objects that have coordinates. It decides whether the camera is fitted
			// to all of them.
			for (int i = 0, l = objects.length, c = 0; i < l; i++) {
				String[] data = db.readObjectDetails(objects[i]);

				// Objects without both coordinates are skipped. data[1] is passed as latitude and
				// data[0] as longitude. A value that is not a number throws NumberFormatException.
				if (!data[0].equals("") && !data[1].equals("")) {
					c++;

					LatLng latLng = new LatLng(Double.parseDouble(data[1]), Double.parseDouble(data[0]));

					// outlined text label drawn into a bitmap, shown as a second marker
					Paint text = new Paint();
					android.graphics.Paint.FontMetrics fm = new android.graphics.Paint.FontMetrics();
					text.getFontMetrics(fm);
					text.setTextSize(20);
					Float width = text.measureText(objects[i]);
					Float height = text.getTextSize();
					// The bitmap adds 10 px to the measured size, giving a 5 px margin on each
					// side. Text measured at 60.4 with size 20 gives a 70 x 30 bitmap, because
					// intValue truncates.
					Bitmap bitmap = Bitmap.createBitmap(width.intValue() + 10, height.intValue() + 10, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);

					text.setTextAlign(Paint.Align.CENTER);
					text.setAntiAlias(true);
					text.setFakeBoldText(true);
					// The wide white stroke is drawn first and the black text over it, which
					// outlines the label. With center alignment, x = width / 2 + 5 centers it in
					// the bitmap.
					text.setStyle(Paint.Style.STROKE);
					text.setStrokeWidth(5);
					text.setColor(Color.WHITE);
					canvas.drawText(objects[i], width / 2 + 5, height, text);
					text.setStrokeWidth(0);
					text.setColor(Color.BLACK);
					canvas.drawText(objects[i], width / 2 + 5, height, text);

					// These listeners are set again for each object with coordinates, and each
					// call replaces the previous one. If no object has coordinates, none are set.
					map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
						@Override
						public void a(Marker arg0) {
						}
					
						@Override
						public void b(Marker arg0) {
						}
						
						@Override
						public void c(Marker marker) {
							showSaveGpsDialog(map, marker);
						}
					});

					map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
						@Override
						public View a(Marker arg0) {
							return null;
						}

						@Override
						public View b(Marker arg0) {
							String[] gps = arg0.c().split("\n");
							View v = getLayoutInflater().inflate(R.layout.infoview, null);
							((TextView)v.findViewById(R.id.latitude)).setText(gps[0]);
							((TextView)v.findViewById(R.id.longitude)).setText(gps[1]);
							((TextView)v.findViewById(R.id.altitude)).setText(gps[2]);
							((TextView)v.findViewById(R.id.accuracy)).setText(gps[3]);
							return v;
						}
					});

					MarkerOptions n = new MarkerOptions();
					n.a(true);
					n.a(objects[i]);
					n.position(latLng);
					n.b(data[1] + "\n" + data[0] + "\n" + data[2] + "\n" + data[3]);
					// Only positive values are drawable ids. 0 keeps the default icon.
					if (displayMode > 0) {
						n.icon(BitmapDescriptorFactory.fromResource(displayMode));
					}

					// With -1 no markers are added, but the bounds and the camera still update.
					if (displayMode > -1) {
						map.addMarker(n);
						// This second marker carries the label bitmap at the same position and the
						// same four-line text.
						map.addMarker(new MarkerOptions()
							.position(latLng)
							.a(0.5f, 0f)
							.b(data[1] + "\n" + data[0] + "\n" + data[2] + "\n" + data[3])
							.icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
					}

					b.include(latLng);

					// With move set, each object zooms the camera to level 20. When more than one
					// object has coordinates, the bounds fit below replaces that zoom.
					if (move) {
						map.a(CameraUpdateFactory.newLatLngZoom(latLng, 20));
					}
				}

				// This runs inside the loop, so it refits after every positioned object past the
				// first. The last refit covers all of them, with 150 px padding.
				if (c > 1 && move) {
					map.a(CameraUpdateFactory.newLatLngBounds(b.build(), 150));
				}
			}
		}
	}

	private void refreshList(ArrayList<SiteInfo> items) {
	}

	/**
	 * Mode 0 returns to the manager dialog on both cancel and save. Any other mode goes on to test
	 * setup after a save.
	 */
	private void showNewSiteDialog(final int mode) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_site);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().getAttributes().height = WindowManager.LayoutParams.MATCH_PARENT;

		((TextView)dialog.findViewById(R.id.dlg_title)).setText(R.string.site_new);
		((ImageView)dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);

		final TextView name = (TextView) dialog.findViewById(R.id.txt_site);
		final TextView contact = (TextView) dialog.findViewById(R.id.txt_site_contact);
		final TextView address = (TextView) dialog.findViewById(R.id.txt_site_address);
		final TextView city = (TextView) dialog.findViewById(R.id.txt_site_city);
		final TextView state = (TextView) dialog.findViewById(R.id.txt_site_state);
		final TextView zip = (TextView) dialog.findViewById(R.id.txt_site_zip);
		final TextView phone = (TextView) dialog.findViewById(R.id.txt_site_phone);
		final TextView fax = (TextView) dialog.findViewById(R.id.txt_site_fax);

		((Button)dialog.findViewById(R.id.btn_site_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mode == 0) {
					showManagerDialog(1);
				}
				dialog.dismiss();
			}
		});

		((Button)dialog.findViewById(R.id.btn_site_save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String scriptName = name.getText().toString();
				// An empty name is ignored. A duplicate name shows a message and leaves this
				// dialog open.
				if (!"".equals(scriptName)) {
					if (db.siteExists(scriptName)) {
						showYesNoDialog(R.string.site_name_alredy_exists);
					} else {
						db.addSite(
							name.getText().toString(),
							contact.getText().toString(),
							address.getText().toString(),
							city.getText().toString(),
							state.getText().toString(),
							zip.getText().toString(),
							phone.getText().toString(),
							fax.getText().toString()
						);

						if (mode == 0) {
							showManagerDialog(1);
						} else {
							showTestSetup();
						}
						dialog.dismiss();
					}
				}
			}
		});

		name.requestFocus();

		dialog.show();
	}

	private void setupOperatorDialog(final Dialog dialog) {
		ListView lv = (ListView) dialog.findViewById(R.id.list_operator);
		String[] array;
		// Without operators the list shows one empty row. Otherwise the names are sorted before
		// display.
		if (db.getOperators() != null) {
			array = db.getOperators();
			Arrays.sort(array);
		} else {
			array = new String[] { "" };
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			android.R.layout.simple_list_item_activated_1, android.R.id.text1, array);

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				String data = ((TextView)arg1).getText().toString();
				// Removes the defaults marker that follows a name before the name is used.
				data = data.replace(" " + getResources().getString(R.string.defaults), "");
				setSelectedFile(data);
			}
		});

		((Button)dialog.findViewById(R.id.btn_operator_new)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showOperatorDialog();
				dialog.dismiss();
			}
		});

		((Button)dialog.findViewById(R.id.btn_operator_edit)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// An empty lastCommand means there is nothing to edit. It is cleared before the
				// editor opens.
				if (!lastCommand.equals("")) {
					String operator = lastCommand;
					lastCommand = "";
					showOperatorDialog(operator);
					dialog.dismiss();
				}
			}
		});
	}
}
