package com.soldarix.bluelogg.report;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import com.soldarix.bluelogg.AudioStateListener;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.extended.PictureCapture;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialogs built here edit records through db and return to showManagerDialog, whose tab index
 * picks the section: 0 files, 1 clients (sites), 2 operators, 3 firm.
 */
public class del_TM25R extends Activity implements PictureCapture.PreviewStateListener, AudioStateListener {
	/**
	 * Kept as a field because inside anonymous listeners "this" is the listener, not the activity.
	 */
	private Context context = this;
	private String lastCommand;
	private String lastResponse;
	private Menu optionsMenu;
	private TextView statusView;
	private BluetoothSocket socket;
	private BluetoothReaderThread connection;
	private Handler handler;
	private Dialog adjustDialog, activeDialog;
	private TestRecordStore db;
	private Runnable clockTask, connectTask, timeoutTask;
	private int selectedIndex;
	private TextView label2;
	private String operatorExtension;
	private ImageView batteryIcon;
	private boolean highContrast;
	private boolean testRunning = false;
	private static int pollCount;

	private static short sequence;
	private static List<String> entries;

	// Appends incoming data to the response buffer of the activity, if it still exists
	private static class ResponseHandler extends Handler {
		/**
		 * Only a weak reference is held, so a queued message does not keep a finished activity
		 * alive; messages that arrive after the activity is collected are dropped.
		 */
		private final WeakReference<del_TM25R> activityRef;

		public ResponseHandler(del_TM25R activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			del_TM25R activity = activityRef.get();
			if (activity != null) {
				// onDataReceived runs before the chunk is appended, so it sees the buffer without
				// this message's text. A null message.obj appends the text "null".
				activity.onDataReceived();
				activity.responseBuffer = activity.responseBuffer + (String) message.obj;
			}
		}
	}

	// Shows incoming text as status of the active dialog, if the activity still exists
	private static class StatusHandler extends Handler {
		private final WeakReference<del_TM25R> activityRef;

		public StatusHandler(del_TM25R activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			del_TM25R activity = activityRef.get();
			if (activity != null) {
				// Relies on activeDialog being set; see setStatusText.
				activity.setStatusText((String) message.obj);
			}
		}
	}

	private void setSelectedSite(String selectedSite) {
		// The selected site name is kept in lastResponse, which the site list's Edit and Delete
		// buttons read and reset to "".
		this.lastResponse = selectedSite;
	}

	private void setSelectedOperator(String string) {
		this.operatorExtension = string;
	}

	private void setMenuEnabled(boolean enabled) {
		// The menu is null until it has been created; the manager button is toggled either way.
		if (this.optionsMenu != null) {
			for (int i = 0; i < this.optionsMenu.size(); i++) {
				this.optionsMenu.getItem(i).setEnabled(enabled);
			}
		}
		setImageButtonEnabled((ImageButton) findViewById(R.id.btn_manager),
				enabled);
	}

	private void setScreenAlwaysOn(boolean on) {
		if (on) {
			getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Each bucket's upper bound is inclusive and every int maps to an icon. For example, 100 gives
	 * bat_100, 85 gives bat_90, 80 gives bat_80, 6 gives bat_10, and 5, 0 or negative values give
	 * bat_0. highContrast selects the "_w" variants.
	 */
	private void updateBatteryIcon(int temp) {

		if (temp > 99) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_100_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_100);
			}
		} else if (temp > 80 && temp <= 99) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_90_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_90);
			}
		} else if (temp > 70 && temp <= 80) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_80_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_80);
			}
		} else if (temp > 60 && temp <= 70) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_70_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_70);
			}
		} else if (temp > 50 && temp <= 60) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_60_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_60);
			}
		} else if (temp > 40 && temp <= 50) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_50_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_50);
			}
		} else if (temp > 30 && temp <= 40) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_40_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_40);
			}
		} else if (temp > 20 && temp <= 30) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_30_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_30);
			}
		} else if (temp > 10 && temp <= 20) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_20_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_20);
			}
		} else if (temp > 5 && temp <= 10) {
			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_10_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_10);
			}
		} else if (temp <= 5) {

			if (highContrast) {
				batteryIcon.setImageResource(R.drawable.bat_0_w);
			} else {
				batteryIcon.setImageResource(R.drawable.bat_0);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showOperatorDialog(final String operator) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_operator_details);
		dialog.getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
		((TextView) dialog.findViewById(R.id.dlg_title))
				.setText(R.string.operator);
		((ImageView) dialog.findViewById(R.id.dlg_icon))
				.setImageResource(R.drawable.ic_operator);

		final TextView operatorText = ((TextView) dialog
				.findViewById(R.id.txt_operator));
		final TextView extensionText = ((TextView) dialog
				.findViewById(R.id.txt_extension));
		final TextView emailText = ((TextView) dialog
				.findViewById(R.id.txt_email));

		// details[0] is the extension and details[1] the e-mail.
		final String[] details = db.getOperatorDetails(operator);
		operatorText.setText(operator);
		extensionText.setText(details[0]);
		emailText.setText(details[1]);

		((Button) dialog.findViewById(R.id.btn_operator_cancel))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showManagerDialog(2);
						dialog.dismiss();
					}
				});

		((Button) dialog.findViewById(R.id.btn_operator_delete))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog confirmDialog = new Dialog(context);
						confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						confirmDialog.setCanceledOnTouchOutside(false);
						confirmDialog.setContentView(R.layout.dialog_yes_no);
						confirmDialog.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
						confirmDialog.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
						((TextView) confirmDialog.findViewById(R.id.dlg_title))
								.setText(R.string.operator_delete);
						((ImageView) confirmDialog.findViewById(R.id.dlg_icon))
								.setImageResource(R.drawable.ic_warning);
						((TextView) confirmDialog.findViewById(R.id.message))
								.setText(R.string.operator_delete_confirm);
						((Button) confirmDialog.findViewById(R.id.btn_no))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										confirmDialog.dismiss();
									}
								});

						((Button) confirmDialog.findViewById(R.id.btn_yes))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// The default is cleared before removal so it never names
										// an operator that no longer exists.
										if (db.getDefaultOperator().equals(operator)) {
											db.setDefaultOperator("");
										}
										db.removeOperator(operator);
										showManagerDialog(2);
										dialog.dismiss();
										confirmDialog.dismiss();
									}
								});
						confirmDialog.show();
					}
				});

		((Button) dialog.findViewById(R.id.btn_operator_default))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removing first and re-adding with the edited fields lets a rename
						// replace the old entry instead of adding a second one. The default is
						// then set to the edited name, not the old one.
						db.removeOperator(operator);
						db.addOperator(operatorText.getText().toString(),
								extensionText.getText().toString(), emailText
										.getText().toString());
						db.setDefaultOperator(operatorText.getText().toString());
						showManagerDialog(2);
						dialog.dismiss();
					}
				});

		((Button) dialog.findViewById(R.id.btn_operator_save))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// An empty name leaves the dialog open and the store unchanged.
						if (!operatorText.getText().toString().equals("")) {
							db.removeOperator(operator);
							db.addOperator(operatorText.getText().toString(),
									extensionText.getText().toString(),
									emailText.getText().toString());
							showManagerDialog(2);
							dialog.dismiss();
						}
					}
				});
		dialog.show();
	}

	@SuppressWarnings("deprecation")
	private void showYesNoDialog(int message) {
		final Dialog dialog = new Dialog(this.context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_yes_no);
		dialog.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
		((TextView) dialog.findViewById(R.id.dlg_title))
				.setText(R.string.warning);
		((ImageView) dialog.findViewById(R.id.dlg_icon))
				.setImageResource(R.drawable.ic_warning);
		((TextView) dialog.findViewById(R.id.message)).setText(message);
		// The yes/no layout is reused as a one-button notice: "no" becomes Close and "yes" is
		// hidden.
		Button btn_close = ((Button) dialog.findViewById(R.id.btn_no));
		btn_close.setText(R.string.close);
		btn_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		((Button) dialog.findViewById(R.id.btn_yes))
				.setVisibility(View.GONE);

		dialog.show();
	}

	@SuppressWarnings("deprecation")
	private void showSiteEditDialog(final String site) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_site);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
		dialog.getWindow().getAttributes().height = LayoutParams.FILL_PARENT;
		((TextView) dialog.findViewById(R.id.dlg_title))
				.setText(R.string.site_edit);
		((ImageView) dialog.findViewById(R.id.dlg_icon))
				.setImageResource(R.drawable.ic_edit);
		((TextView) dialog.findViewById(R.id.lbl_required)).setVisibility(View.GONE);
		final TextView siteText = (TextView) dialog.findViewById(R.id.txt_site);
		final TextView contactText = (TextView) dialog
				.findViewById(R.id.txt_site_contact);
		final TextView addressText = (TextView) dialog
				.findViewById(R.id.txt_site_address);
		final TextView cityText = (TextView) dialog
				.findViewById(R.id.txt_site_city);
		final TextView stateText = (TextView) dialog
				.findViewById(R.id.txt_site_state);
		final TextView zipText = (TextView) dialog
				.findViewById(R.id.txt_site_zip);
		final TextView phoneText = (TextView) dialog
				.findViewById(R.id.txt_site_phone);
		final TextView faxText = (TextView) dialog
				.findViewById(R.id.txt_site_fax);

		// The site name is the record key, so it is made read-only and dimmed with
		// semi-transparent white; saving then rewrites the same site.
		siteText.setKeyListener(null);
		siteText.setClickable(false);
		siteText.setEnabled(false);
		siteText.setTextColor(0x66ffffff);

		// Detail order: contact, address, city, state, zip, phone, fax.
		final String[] details = db.getSiteDetails(site);
		siteText.setText(site);
		contactText.setText(details[0]);
		addressText.setText(details[1]);
		cityText.setText(details[2]);
		stateText.setText(details[3]);
		zipText.setText(details[4]);
		phoneText.setText(details[5]);
		faxText.setText(details[6]);

		((Button) dialog.findViewById(R.id.btn_site_cancel))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showManagerDialog(1);
						dialog.dismiss();
					}
				});

		((Button) dialog.findViewById(R.id.btn_site_save))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!"".equals(siteText.getText().toString())) {
							// The old record is removed before the edited copy is added, so the
							// site is replaced rather than duplicated.
							db.removeTestSite(site);
							db.addTestSite(siteText.getText().toString(),
									contactText.getText().toString(),
									addressText.getText().toString(),
									cityText.getText().toString(), stateText
											.getText().toString(), zipText
											.getText().toString(), phoneText
											.getText().toString(), faxText
											.getText().toString());
							showManagerDialog(1);
							dialog.dismiss();
						}
					}
				});
		dialog.findViewById(R.id.dlg_firm).requestFocus();
		dialog.show();
	}

	@SuppressWarnings("deprecation")
	private void setupSiteListDialog(final Dialog dialog) {
		final ListView list = (ListView) dialog.findViewById(R.id.list_sites);
		final Button btn_New = (Button) dialog.findViewById(R.id.btn_sites_new);
		final Button btn_Delete = (Button) dialog
				.findViewById(R.id.btn_site_delete);
		final Button btn_Edit = (Button) dialog.findViewById(R.id.btn_sites_edit);


		// Edit and Delete stay disabled until a row is picked, which sets lastResponse and
		// selectedIndex.
		setButtonEnabled(btn_Edit, false);
		setButtonEnabled(btn_Delete, false);

		List<String> entries;

		if (db.getSites() != null) {
			entries = db.getSites();
			// Sorts the list returned by getSites in place; the same list backs the adapter, so
			// later removals from entriesF show after notifyDataSetChanged.
			Collections.sort(entries);
		} else {
			entries = new ArrayList<String>();
		}

		final List<String> entriesF = entries;
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, android.R.id.text1, entries);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final String selectedSite = ((TextView) view).getText()
						.toString();
				setSelectedSite(selectedSite);
				selectedIndex = position;

				setButtonEnabled(btn_Edit, true);
				setButtonEnabled(btn_Delete, true);
			}
		});

		btn_New.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNewSiteDialog(0);
				// Resets the index so a later Delete cannot act on a stale row.
				selectedIndex = -1;
				dialog.dismiss();
			}
		});

		btn_Edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!lastResponse.equals("")) {
					final String site = lastResponse;
					// Name and index are cleared before the edit dialog opens, so returning to
					// this tab starts with no selection.
					lastResponse = "";
					selectedIndex = -1;
					showSiteEditDialog(site);
					dialog.dismiss();
				}
			}
		});

		btn_Delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dismiss = new Dialog(context);
				dismiss.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dismiss.setCanceledOnTouchOutside(false);
				dismiss.setContentView(R.layout.dialog_yes_no);
				dismiss.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
				dismiss.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
				((TextView) dismiss.findViewById(R.id.dlg_title))
						.setText(R.string.site_delete);
				((ImageView) dismiss.findViewById(R.id.dlg_icon))
						.setImageResource(R.drawable.ic_warning);
				((TextView) dismiss.findViewById(R.id.message))
						.setText(R.string.site_delete_confirm);

				((Button) dismiss.findViewById(R.id.btn_no))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dismiss.dismiss();
							}
						});

				((Button) dismiss.findViewById(R.id.btn_yes))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Both a name and a row index are required. The index is copied
								// and reset before the row is removed from the backing list.
								if (!lastResponse.equals("")
										&& selectedIndex != -1) {
									final String site = lastResponse;
									lastResponse = "";
									db.removeTestSite(site);
									int remIndex = selectedIndex;
									selectedIndex = -1;
									entriesF.remove(remIndex);
									// Position -1 matches no row, so in single-choice mode no row
									// stays checked after the removal.
									list.setItemChecked(-1, true);

									adapter.notifyDataSetChanged();
									setButtonEnabled(btn_Edit, false);
									setButtonEnabled(btn_Delete, false);
								}
								dismiss.dismiss();
							}
						});
				dismiss.show();
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void showManagerDialog(int what) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_tab);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().getAttributes().width = LayoutParams.FILL_PARENT;
		dialog.getWindow().getAttributes().height = LayoutParams.FILL_PARENT;

		final TabHost tabs = (TabHost) dialog.findViewById(R.id.tabhost);

		tabs.setup();
		tabs.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

		addTab(createTabIndicator(getResources().getString(R.string.files_manager),
				R.drawable.ic_manager, tabs), R.id.dlg_savedfiles, tabs);

		// Tab 0 is current right after the tabs are added, and setCurrentTab(0) would not count as
		// a change. Its contents are therefore set up here, not by the listener.
		setupSavedFilesDialog(dialog);

		addTab(createTabIndicator(getResources().getString(R.string.clients),
				R.drawable.ic_sites, tabs), R.id.dlg_sites, tabs);

		addTab(createTabIndicator(getResources().getString(R.string.operators),
				R.drawable.ic_operator, tabs), R.id.dlg_operator, tabs);

		addTab(createTabIndicator(getResources().getString(R.string.firm),
				R.drawable.ic_company, tabs), R.id.dlg_comp, tabs);

		// The listener is attached after the tabs are added, so adding them does not trigger
		// setup. Cases must follow the order of the addTab calls above.
		tabs.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				switch (tabs.getCurrentTab()) {
				case 0:
					setupSavedFilesDialog(dialog);
					break;
				case 1:
					setupSiteListDialog(dialog);
					break;
				case 2:
					setupOperatorDialog(dialog);
					break;
				case 3:
					setupFirmDialog(dialog);
					break;
				}
			}
		});

		((Button) dialog.findViewById(R.id.btn_close_manager))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		// Any index other than 0 fires the listener, which fills that tab.
		tabs.setCurrentTab(what);
		dialog.show();
	}

	private void setupFirmDialog(final Dialog dialog) {
		final TextView name = (TextView) dialog.findViewById(R.id.txt_company);
		final TextView address = ((TextView) dialog.findViewById(R.id.txt_address));
		final TextView city = ((TextView) dialog.findViewById(R.id.txt_city));
		final TextView state = ((TextView) dialog.findViewById(R.id.txt_state));
		final TextView zip = ((TextView) dialog.findViewById(R.id.txt_zip));
		final TextView phone = ((TextView) dialog.findViewById(R.id.txt_phone));
		final TextView fax = ((TextView) dialog.findViewById(R.id.txt_fax));

		String[] details = db.getCompanyDetails();
		// With no stored company the fields keep whatever the layout holds.
		if (details != null) {
			name.setText(details[0]);
			address.setText(details[1]);
			city.setText(details[2]);
			state.setText(details[3]);
			zip.setText(details[4]);
			phone.setText(details[5]);
			fax.setText(details[6]);
		}

		((Button) dialog.findViewById(R.id.btn_firm_save))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						db.updateCompany(name.getText().toString(), address
								.getText().toString(), city.getText().toString(),
								state.getText().toString(), zip.getText()
								.toString(), phone.getText().toString(),
								fax.getText().toString());

						// Save writes all seven fields and closes the whole manager dialog, not
						// just this tab.
						dialog.dismiss();
					}
				});

		((Button) dialog.findViewById(R.id.btn_firm_clean))
				.setOnClickListener(new OnClickListener() {
					// Clearing only empties the fields; the store changes only on Save.
					@Override
					public void onClick(View v) {
						name.setText("");
						address.setText("");
						city.setText("");
						state.setText("");
						zip.setText("");
						phone.setText("");
						fax.setText("");
					}
				});
	}

	private void setSelectedFile(String str) {
		// The selected file name is kept in lastCommand.
		lastCommand = str;
	}

	private void setObjectsButtonEnabled(boolean enabled) {
		setImageButtonEnabled((ImageButton) findViewById(R.id.btn_objects), enabled);
	}

	/**
	 * activeDialog must be set and contain a view with id status, otherwise this throws.
	 */
	private void setStatusText(String text) {
		((TextView) activeDialog.findViewById(R.id.status)).setText(text);
	}

	private void setGpsButtonEnabled(boolean enabled) {
		setImageButtonEnabled((ImageButton) findViewById(R.id.btn_gps), enabled);
	}

}
