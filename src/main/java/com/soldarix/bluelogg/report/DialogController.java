/*
 * Builds the app's modal dialogs: a four-tab manager for saved files, sites, operators and firm
 * data; editors for sites, operators, comments and objects; views of test and object details; and
 * a device's date, time and connection settings. Every dialog reads and writes through the
 * DataStore and reports actions such as loading, e-mailing or deleting a file, starting a test,
 * erasing memory or saving a device to the DialogListener. Dialogs chain by opening the next one
 * from a button handler, so returning from an editor means rebuilding the dialog it came from, for
 * example showManager(2, ...) after an operator edit. The manager is kept in the shared tabDialog
 * field, and three ObservableText selections drive update, which enables and swaps the manager's
 * buttons. The equipment dialog is likewise kept in equipmentDialog so the date and time pickers
 * can refresh its labels.
 */
package com.soldarix.bluelogg.report;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TimePicker;

import com.soldarix.device.model.Device;
import com.soldarix.device.model.Measurement;
import com.soldarix.device.model.SiteObject;
import com.soldarix.meter.UnitFormat;
import com.soldarix.bluelogg.R;
import com.soldarix.bluelogg.ViewHelper;
import com.soldarix.bluelogg.extended.ObservableFlag;
import com.soldarix.bluelogg.extended.ObservableText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes its own selection objects, so button state in the manager follows whatever selection a
 * list handler last wrote. One instance holds a single activity, store and listener for its whole
 * life.
 */
public class DialogController implements Observer {
	private final String tag = "Dialogs";
	private Activity activity;
	/**
	 * Both are rebuilt on every showManager or showEquipmentDetails call. Handlers read these
	 * fields when they run, so they always act on the most recently created dialog of that kind.
	 */
	private Dialog tabDialog, equipmentDialog;
	private DialogListener listener;
	private DataStore store;
	/**
	 * siteSelection holds the highlighted row of the files tab and also of the sites tab,
	 * fileSelection holds the name of the loaded file, and operatorSelection holds the highlighted
	 * operator.
	 */
	private ObservableText siteSelection, fileSelection, operatorSelection;
	/**
	 * update only handles ObservableText, so writes to this flag change no buttons here.
	 */
	private ObservableFlag editToggle;
	private ViewHelper viewStateHelper;

	/**
	 * Each selection starts as a single space, not as the empty string that handlers and update
	 * treat as no selection. The constructor registers this object with all four observables,
	 * which is what routes their changes into update.
	 */
	public DialogController(DialogListener listener, Activity activity, DataStore store) {
		this.listener = listener;
		this.activity = activity;
		this.store = store;
		siteSelection = new ObservableText(1, " ");
		fileSelection = new ObservableText(2, " ");
		operatorSelection = new ObservableText(3, " ");
		editToggle = new ObservableFlag(1, false);
		siteSelection.addObserver(this);
		fileSelection.addObserver(this);
		operatorSelection.addObserver(this);
		editToggle.addObserver(this);
		viewStateHelper = new ViewHelper(activity);
	}
	
	/**
	 * Full-screen dialog with the shared title and icon header; the transparent window background
	 * leaves the drawing to the layout. Unlike createDialogView it also fills the height. The
	 * caller wires the buttons and calls show.
	 */
	private Dialog createDialog(Activity activity, int layout, int title, int icon) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		dialog.getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(title);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(icon);		
		
		return dialog;
	}

	/**
	 * Reuses the yes/no layout as a one-button notice: yes is hidden and no is relabelled Close.
	 * It opens on top of the calling dialog, which stays open so the user can correct the input.
	 */
	private void showWarning(int message) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_yes_no);

		dialog.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.warning);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);		
		((TextView) dialog.findViewById(R.id.message)).setText(message);

		Button no = (Button) dialog.findViewById(R.id.btn_no);
		no.setText(R.string.close);
		no.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button yes = (Button) dialog.findViewById(R.id.btn_yes);
		yes.setVisibility(View.GONE);
		dialog.show();
	}
	
	/**
	 * Inflates a custom indicator with the upper-cased title and icon and attaches it to tabHost.
	 * Tabs get indices in call order, and those indices are what showManager and its change
	 * listener switch on.
	 */
	private void addTab(Activity activity, int tabID, int id, int icon, final TabHost tabHost) {
		String title = activity.getResources().getString(id);
		View tab = LayoutInflater.from(activity).inflate(R.layout.tab_indicator, 
				tabHost.getTabWidget(), false);
		((TextView) tab.findViewById(R.id.tab_title)).setText(title.toUpperCase(Locale.getDefault()));
		((ImageView) tab.findViewById(R.id.tab_icon)).setImageResource(icon);
				
		// The tag is only made unique per content view; the code picks tabs by index, not by tag.
		TabSpec spec = tabHost.newTabSpec("tab_" + tabID);
		spec.setIndicator(tab);
		// The content is an existing view id inside the dialog_tab layout, so every tab's buttons
		// exist in tabDialog even while another tab is showing.
		spec.setContent(tabID);
		tabHost.addTab(spec);
	}

	/**
	 * Edits an existing operator. Every exit path rebuilds the manager on the operators tab (index
	 * 2) before closing this dialog, so the list shows the change. Renaming is done by deleting
	 * the old entry and saving the fields as a new one.
	 */
	private void showOperatorDetails(final String operator, final SiteObject site) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_operator_details);

		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.operator);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_operator);		
		
		final TextView tOperator = (TextView) dialog.findViewById(R.id.txt_operator);
		final TextView tExtension = (TextView) dialog.findViewById(R.id.txt_extension);
		final TextView tEmail = (TextView) dialog.findViewById(R.id.txt_email);

		// Index 0 is the extension and index 1 the e-mail; the same order is used when saving and
		// in showSiteEditForm.
		String[] operatorData = store.getOperatorData(operator);
		tOperator.setText(operator);
		tExtension.setText(operatorData[0]);
		tEmail.setText(operatorData[1]);

		Button cancel = (Button) dialog.findViewById(R.id.btn_operator_cancel);
		cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showManager(2, site);
				dialog.dismiss();
			}
		});

		Button delete = (Button) dialog.findViewById(R.id.btn_operator_delete);
		delete.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog deleteDialog = new Dialog(activity);
				deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				deleteDialog.setCanceledOnTouchOutside(false);
				deleteDialog.setContentView(R.layout.dialog_yes_no);

				deleteDialog.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
				deleteDialog.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
				((TextView) deleteDialog.findViewById(R.id.dlg_title)).setText(R.string.operator_delete);
				((ImageView) deleteDialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_warning);		
				((TextView) deleteDialog.findViewById(R.id.message)).setText(R.string.operator_delete_confirm);

				Button no = (Button) deleteDialog.findViewById(R.id.btn_no);
				no.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteDialog.dismiss();
					}
				});

				Button yes = (Button) deleteDialog.findViewById(R.id.btn_yes);
				yes.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The default is cleared before the delete, so no default name is left
						// pointing at a removed operator. Both this dialog and the confirmation
						// are dismissed after the manager has been reopened.
						if (store.getDefaultOperator().equals(operator))
							store.setDefaultOperator("");
						store.deleteOperator(operator);
						showManager(2, site);
						dialog.dismiss();
						deleteDialog.dismiss();
					}
				});
				deleteDialog.show();
			}
		});

		Button saveAsDefault = (Button) dialog.findViewById(R.id.btn_operator_default);
		saveAsDefault.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the edited fields under the possibly new name and makes that name the
				// default. Example: editing operator "A" into "B" removes "A", stores "B" and sets
				// "B" as default. Unlike Save, this path has no check for an empty name.
				store.deleteOperator(operator);
				store.saveOperator(tOperator.getText().toString(), tExtension.getText().toString(), tEmail.getText().toString());
				store.setDefaultOperator(tOperator.getText().toString());
				showManager(2, site);
				dialog.dismiss();
			}
		});

		Button save = (Button) dialog.findViewById(R.id.btn_operator_save);
		save.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty name leaves the dialog open and changes nothing; otherwise the old
				// entry is replaced as in the default path but the default is left as it was.
				if (!tOperator.getText().toString().equals("")) {
					store.deleteOperator(operator);
					store.saveOperator(tOperator.getText().toString(), tExtension.getText().toString(), tEmail.getText().toString());
					showManager(2, site);
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Same as createDialog but the height is left to the layout, so shorter forms are not
	 * stretched to the screen.
	 */
	private Dialog createDialogView(Activity activity, int layout, int title, int icon) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(layout);
		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(title);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(icon);		
		
		return dialog;
	}

	/**
	 * Fills the firm tab of the current tabDialog and wires its buttons; it is called each time
	 * that tab is selected.
	 */
	private void fillFirmForm() {
		String[] o = store.getFirmData();
		final TextView company = (TextView) tabDialog.findViewById(R.id.txt_company);
		final TextView address = (TextView) tabDialog.findViewById(R.id.txt_address);
		final TextView city = (TextView) tabDialog.findViewById(R.id.txt_city);
		final TextView state = (TextView) tabDialog.findViewById(R.id.txt_state);
		final TextView zipcode = (TextView) tabDialog.findViewById(R.id.txt_zip);
		final TextView phone = (TextView) tabDialog.findViewById(R.id.txt_phone);
		final TextView fax = (TextView) tabDialog.findViewById(R.id.txt_fax);
		Button btnSave = (Button) tabDialog.findViewById(R.id.btn_firm_save);
		Button btnClean = (Button) tabDialog.findViewById(R.id.btn_firm_clean);
		// With no stored data the fields keep whatever the layout or an earlier fill put there.
		// The seven fields map to indices 0 to 6, in the order saveFirmData takes them.
		if (o != null) {
			company.setText(o[0]);
			address.setText(o[1]);
			city.setText(o[2]);
			state.setText(o[3]);
			zipcode.setText(o[4]);
			phone.setText(o[5]);
			fax.setText(o[6]);
		}
		btnSave.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				store.saveFirmData(company.getText().toString(), address.getText().toString(), city.getText().toString(), 
						state.getText().toString(), zipcode.getText().toString(), phone.getText().toString(), fax.getText().toString());
				tabDialog.dismiss();
			}
		});
		// Only clears the form; nothing is written to the store until Save is pressed.
		btnClean.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				company.setText("");
				address.setText("");
				city.setText("");
				state.setText("");
				zipcode.setText("");
				phone.setText("");
				fax.setText("");
			}
		});
	}

	/**
	 * Edits a stored site from the sites tab; o is passed through only so the manager can be
	 * rebuilt with it on tab 1.
	 */
	private void showSiteEditor(final String site, final SiteObject o) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_site);
		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		dialog.getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.site_edit);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_edit);		

		final TextView lblRequired = (TextView) dialog.findViewById(R.id.lbl_required); 
		final TextView siteName = (TextView) dialog.findViewById(R.id.txt_site);
		final TextView siteContact = (TextView) dialog.findViewById(R.id.txt_site_contact);
		final TextView siteAddress = (TextView) dialog.findViewById(R.id.txt_site_address);
		final TextView siteCity = (TextView) dialog.findViewById(R.id.txt_site_city);
		final TextView siteState = (TextView) dialog.findViewById(R.id.txt_site_state);
		final TextView siteZip = (TextView) dialog.findViewById(R.id.txt_site_zip);
		final TextView sitePhone = (TextView) dialog.findViewById(R.id.txt_site_phone);
		final TextView siteFax = (TextView) dialog.findViewById(R.id.txt_site_fax);

		lblRequired.setVisibility(View.GONE);
		// The site name is the key for deleteSite and saveSite, so it is shown but locked: no key
		// listener, not clickable, disabled and drawn in translucent white.
		siteName.setKeyListener(null);
		siteName.setClickable(false);
		siteName.setEnabled(false);
		siteName.setTextColor(0x66FFFFFF);

		// Indices 0 to 6 are contact, address, city, state, zip, phone and fax, matching the order
		// saveSite takes after the name.
		String[] siteData = store.getSiteData(site);
		siteName.setText(site);
		siteContact.setText(siteData[0]);
		siteAddress.setText(siteData[1]);
		siteCity.setText(siteData[2]);
		siteState.setText(siteData[3]);
		siteZip.setText(siteData[4]);
		sitePhone.setText(siteData[5]);
		siteFax.setText(siteData[6]);

		Button cancel = (Button) dialog.findViewById(R.id.btn_site_cancel);
		cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showManager(1, o);
				dialog.dismiss();
			}
		});
		
		Button save = (Button) dialog.findViewById(R.id.btn_site_save);
		save.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!"".equals(siteName.getText().toString())) {
					// Replace-by-key: the old record is removed and the form is saved under the
					// same, locked name.
					store.deleteSite(site);
					store.saveSite(siteName.getText().toString(), siteContact.getText().toString(), siteAddress.getText().toString(), 
							siteCity.getText().toString(), siteState.getText().toString(), siteZip.getText().toString(), 
							sitePhone.getText().toString(), siteFax.getText().toString());
					showManager(1, o);
					dialog.dismiss();
				}
			}
		});
		
		// Gives initial focus to the dlg_firm view instead of the first text field.
		View dummy = dialog.findViewById(R.id.dlg_firm);
		dummy.requestFocus();
		dialog.show();
	}

	/**
	 * Compact confirmation dialog sized to its content. The caller must attach handlers to btn_no
	 * and btn_yes and call show.
	 */
	private Dialog createYesNoDialog(Activity activity, int title, int icon, int message) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_yes_no);

		dialog.getWindow().getAttributes().width = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().getAttributes().height = LayoutParams.WRAP_CONTENT;
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(title);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(icon);		
		((TextView) dialog.findViewById(R.id.message)).setText(message);
		
		return dialog;
	}

	/**
	 * Builds the saved-files tab. Clicking a row stores its name in siteSelection, and the buttons
	 * act on that name or on the adapter's selected item. fileSelection tracks the currently
	 * loaded file so update can offer Close for it and Load for any other row.
	 */
	private void showSavedFiles(final SiteObject o) {
		final ListView fileList = (ListView) tabDialog.findViewById(R.id.list_savedfiles);
		final Button load = (Button) tabDialog.findViewById(R.id.btn_load);
		final Button close = (Button) tabDialog.findViewById(R.id.btn_close);
		final Button delete = (Button) tabDialog.findViewById(R.id.btn_delete);
		final Button newButton = (Button) tabDialog.findViewById(R.id.btn_new);
		final Button email = (Button) tabDialog.findViewById(R.id.btn_email);

		// siteSelection is shared with the sites tab, so it is cleared whenever this tab is
		// rebuilt to avoid acting on a site name picked there.
		siteSelection.setTextAndNotify("");
		editToggle.setValueAndNotify(false);				

		final FileAdapter adapter = new FileAdapter(activity, store.getSavedFiles());
		fileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		fileList.setAdapter(adapter);		
		// Besides marking the row, the click loads that file's info from the store into the
		// adapter, so the list can show details of the picked file.
		fileList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				String fileName = ((FileItem) parent.getItemAtPosition(position)).getName();
				adapter.setFileInfo(store.getFileInfo(fileName));
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
				siteSelection.setText(((FileItem) parent.getItemAtPosition(position)).getName());
			}
		});
		// When o already refers to a file, that row is found by name and preselected, and both
		// selections are set to it, the case in which update shows Close instead of Load.
		if (o.getFile() != null) {
			String file_name = o.getFile().getName();
			int position = -1;
			for (int j = 0; j < adapter.getCount(); j++)
				if (adapter.getFileItem(j).getName().equals(file_name)) { 
					position = j;
					break;
				}
			adapter.setFileInfo(store.getFileInfo(file_name));
			adapter.setSelectedPosition(position);
			fileList.setItemChecked(position, true);		
			fileList.smoothScrollToPosition(position);
			adapter.notifyDataSetChanged();
			siteSelection.setText(((FileItem) fileList.getItemAtPosition(position)).getName());
			fileSelection.setText(siteSelection.getText());
		}
		
		load.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens until a row is picked. The loaded name is recorded in
				// fileSelection after the listener call, then the whole manager closes.
				if (!siteSelection.getText().equals("")) {
					listener.onLoadFile(adapter.getSelectedItem().getName());
					fileSelection.setText(adapter.getSelectedItem().getName());
					tabDialog.dismiss();
				}
			}
		});

		// Unloads the current file and clears the row highlight, the selected position and both
		// selections, so no file is loaded or picked afterwards.
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCloseFile();
				fileList.setItemChecked(-1, true);
				adapter.setSelectedPosition(-1);
				adapter.notifyDataSetChanged();
				siteSelection.setText("");
				editToggle.setValue(false);
				fileSelection.setText("");
			}
		});

		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!siteSelection.getText().equals("")) {
					listener.onEmailFile(siteSelection.getText());
				}
			}
		});

		// Asks for confirmation first; the file is removed only in the yes handler below.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = createYesNoDialog(activity, R.string.file_delete, R.drawable.ic_warning, R.string.file_delete_confirm);

				Button no = (Button) dialog.findViewById(R.id.btn_no);
				Button yes = (Button) dialog.findViewById(R.id.btn_yes);
				no.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				yes.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The name and position are read before the selection is cleared, because
						// clearing sets the adapter's selected position to -1. The row is then
						// removed from the adapter after the file is removed from the store.
						String deletedID = adapter.getSelectedItem().getName();
						store.deleteFile(deletedID);
						int position = adapter.getSelectedPosition();
						fileList.setItemChecked(-1, true);
						adapter.setSelectedPosition(-1);
						adapter.removeItem(position);
						adapter.notifyDataSetChanged();
						listener.onFileDeleted(deletedID);
						// If another file is loaded, its row is searched again because removal
						// shifts positions. Example: rows a, b, c with c loaded; deleting a moves
						// c from index 2 to 1, and the search reselects index 1.
						if (!fileSelection.getText().equals(deletedID)) {
							position = -1;
							for (int j = 0; j < adapter.getCount(); j++)
								if (adapter.getFileItem(j).getName().equals(fileSelection.getText())) {
									position = j; 
									break;
								}
							adapter.setFileInfo(store.getFileInfo(fileSelection.getText()));
							adapter.setSelectedPosition(position);
							fileList.setItemChecked(position, true);
							fileList.smoothScrollToPosition(position);
							adapter.notifyDataSetChanged();
							siteSelection.setText(fileSelection.getText());
						} else {
							// The deleted file was the loaded one, so nothing remains loaded or
							// picked.
							fileSelection.setText("");
							siteSelection.setText("");
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		// Starts a new test: o is reset, then test setup opens if any site exists, otherwise a new
		// site is created first, with option 1 so that saving it continues into test setup.
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				o.reset();
				int siteCount = store.getSites().size();
				if (siteCount > 0)
					showTestSetup(true, o);
				else
					showSiteNew(1, o);
				tabDialog.dismiss();
			}
		});
	}

	/**
	 * Builds the sites tab as an alphabetical list. siteSelection holds the row text, which the
	 * edit and delete buttons act on.
	 */
	private void showSites(final SiteObject o) {
		final ListView siteList = (ListView) tabDialog.findViewById(R.id.list_sites);
		final Button newButton = (Button) tabDialog.findViewById(R.id.btn_sites_new); 
		final Button deleteButton = (Button) tabDialog.findViewById(R.id.btn_site_delete);
		final Button editButton = (Button) tabDialog.findViewById(R.id.btn_sites_edit);
		siteSelection.setTextAndNotify("");

		List<String> values;
		// A null list from the store gives an empty list. Sorting happens in place on the list the
		// adapter then shows.
		if (store.getSites() != null) {
			values = store.getSites();
			Collections.sort(values);
		} else
			values = new ArrayList<String>();
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.simple_list_item, R.id.text1, values);
		siteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		siteList.setAdapter(adapter);
		siteList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				String site = ((TextView) view).getText().toString();
				siteSelection.setText(site);
			}
		});

		// The manager is closed before the new-site form opens; option 0 makes that form return to
		// this tab on cancel and save.
		newButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				siteSelection.setText("");
				tabDialog.dismiss();
				showSiteNew(0, o);
			}
		});

		// update disables this button while siteSelection is empty, so the editor normally
		// receives a picked name.
		editButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSiteEditor(siteSelection.getText(), o);
				tabDialog.dismiss();
			}
		});

		// Same list the adapter shows, so removing from it and calling notifyDataSetChanged
		// updates the rows without rebuilding the tab.
		final List<String> sitesCopy = values;
		deleteButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no site picked the button does nothing and no confirmation appears.
				if (siteSelection.getText().equals(""))
					return;
				
				final Dialog dialog = createYesNoDialog(activity, R.string.site_delete, R.drawable.ic_warning, R.string.site_delete_confirm);

				Button no = (Button) dialog.findViewById(R.id.btn_no);
				Button yes = (Button) dialog.findViewById(R.id.btn_yes);
				no.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				yes.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The store record goes first, then the row at the checked position, then
						// the check and selection are cleared, which makes update disable the edit
						// and delete buttons.
						store.deleteSite(siteSelection.getText());
						sitesCopy.remove(siteList.getCheckedItemPosition());
						siteList.setItemChecked(-1, true);
						adapter.notifyDataSetChanged();
						siteSelection.setText("");
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Builds the operators tab from the store's sorted operator list; a row pick fills
	 * operatorSelection, which update uses to enable Edit.
	 */
	private void showOperators(final SiteObject o) {
		final ListView operatorList = (ListView) tabDialog.findViewById(R.id.list_operator);
		final Button newButton = (Button) tabDialog.findViewById(R.id.btn_operator_new); 
		final Button editButton = (Button) tabDialog.findViewById(R.id.btn_operator_edit);
		operatorSelection.setTextAndNotify("");

		// A null list shows one blank row instead of an empty list.
		String [] values;
		if (store.getOperators() != null) {
			values = store.getOperators();
			Arrays.sort(values);
		} else
			values = new String[] { "" };
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.simple_list_item, R.id.text1, values);
		operatorList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		operatorList.setAdapter(adapter);
		operatorList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Row text can carry a suffix made of a space and the defaults string; it is
				// stripped so the bare operator name is stored. Example: "A" followed by that
				// suffix becomes "A".
				String operator = ((TextView) view).getText().toString().replace(" " + activity.getResources().getString(R.string.defaults), "");
				operatorSelection.setText(operator);
			}
		});

		newButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOperatorEditor(o);
				tabDialog.dismiss();
			}
		});
		// Opens the details for the picked name, then clears the selection, which update uses to
		// disable Edit again.
		editButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOperatorDetails(operatorSelection.getText(), o);
				operatorSelection.setText("");
				tabDialog.dismiss();
			}
		});
	}

	/**
	 * Edits the site fields and operator of the current test in o, not the stored site record.
	 * Cancel and Save both return to showTestDetails.
	 */
	private void showSiteEditForm(final SiteObject o) {
		final Dialog dialog = createDialog(activity, R.layout.dialog_site, R.string.site_edit, R.drawable.ic_edit);
		
		final TextView lblOperator = (TextView) dialog.findViewById(R.id.lbl_operator_sel);
		final TextView lblRequired = (TextView) dialog.findViewById(R.id.lbl_required); 
		final TextView siteName = (TextView) dialog.findViewById(R.id.txt_site);
		final TextView siteContact = (TextView) dialog.findViewById(R.id.txt_site_contact);
		final TextView siteAddress = (TextView) dialog.findViewById(R.id.txt_site_address);
		final TextView siteCity = (TextView) dialog.findViewById(R.id.txt_site_city);
		final TextView siteState = (TextView) dialog.findViewById(R.id.txt_site_state);
		final TextView siteZip = (TextView) dialog.findViewById(R.id.txt_site_zip);
		final TextView sitePhone = (TextView) dialog.findViewById(R.id.txt_site_phone);
		final TextView siteFax = (TextView) dialog.findViewById(R.id.txt_site_fax);
		final Spinner operatorSpinner = (Spinner) dialog.findViewById(R.id.spinner_operator);

		// The spinner list is the stored operators shifted by one, with an empty entry at index 0
		// for no operator. For example, {"A", "B"} gives {"", "A", "B"}. The default operator's
		// suffix is stripped, so the stored name is what gets picked.
		String[] operators = store.getOperators();
		int l = operators.length + 1;
		String[] _operators;
		// With no stored operators but an operator already set on o, the list becomes {"", that
		// operator}, so the current operator can still be shown and kept.
		if (operators.length == 0 && !o.getOperator().equals("")) {
			_operators = new String[2];
			_operators[1] = o.getOperator();
		} else {
			_operators = new String[l];
			for (int i = 0; i < operators.length; i++) 
				_operators[i + 1] = operators[i].replace(" " + activity.getResources().getString(R.string.defaults), "");
		}
		_operators[0] = "";
		
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> operatorAdapter;
		operatorAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, _operators);
		operatorAdapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);					
		operatorSpinner.setAdapter(operatorAdapter);
		// Starts on the empty entry and moves to any entry equal to o's operator; an empty
		// operator matches index 0.
		operatorSpinner.setSelection(0);						
		for (int i = 0; i < _operators.length; i++)
			if (o.getOperator().equals(_operators[i]))
				operatorSpinner.setSelection(i);
		
		lblOperator.setVisibility(View.VISIBLE);
		operatorSpinner.setVisibility(View.VISIBLE);
		lblRequired.setVisibility(View.GONE);
		// The site name is locked as in showSiteEditor; only the other fields and the operator can
		// change here.
		siteName.setKeyListener(null);
		siteName.setClickable(false);
		siteName.setEnabled(false);
		siteName.setTextColor(0x66FFFFFF);

		siteName.setText(o.getSiteName());
		siteContact.setText(o.getContact());
		siteAddress.setText(o.getAddress());
		siteCity.setText(o.getCity());
		siteState.setText(o.getState());
		siteZip.setText(o.getZip());
		sitePhone.setText(o.getPhone());
		siteFax.setText(o.getFax());
		
		Button cancel = (Button) dialog.findViewById(R.id.btn_site_cancel);
		cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTestDetails(o);
				dialog.dismiss();
			}
		});
		
		Button save = (Button) dialog.findViewById(R.id.btn_site_save);
		save.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mobile and e-mail are looked up again only when the operator changed, so the
				// values already on o survive when the same operator is kept.
				String operator = String.valueOf(operatorSpinner.getSelectedItem());
				if (!operator.equals(o.getOperator())) {
					String[] operatorData = store.getOperatorData(operator);
					o.setOperator(operator);
					o.setMobile(operatorData[0]);
					o.setEmail(operatorData[1]);
				}
				o.setContact(siteContact.getText().toString());
				o.setAddress(siteAddress.getText().toString());
				o.setCity(siteCity.getText().toString());
				o.setState(siteState.getText().toString());
				o.setZip(siteZip.getText().toString());
				o.setPhone(sitePhone.getText().toString());
				o.setFax(siteFax.getText().toString());
				// Every field is copied into o before saveTestDetails, so the store gets the
				// complete edited state.
				store.saveTestDetails(o);
				showTestDetails(o);
				dialog.dismiss();
			}
		});
		
		View dummy = dialog.findViewById(R.id.dlg_firm);
		dummy.requestFocus();
		dialog.show();
	}

	/**
	 * Edits the free-text comments stored under o's test id. Both buttons reopen the test details;
	 * only Save writes to the store.
	 */
	private void showComments(final SiteObject o) {
		final Dialog dialog = createDialog(activity, R.layout.dialog_comments, R.string.comments, R.drawable.ic_edit);
		
		final EditText txtComments = (EditText)dialog.findViewById(R.id.txt_comments);
		txtComments.setText(store.getComments(o.getTestId()));
		final Button cancel = (Button)dialog.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTestDetails(o);
				dialog.dismiss();
			}
		});
		final Button save = (Button)dialog.findViewById(R.id.btn_save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				store.saveComments(o.getTestId(), txtComments.getText().toString());
				showTestDetails(o);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Creates a new operator in the operator layout. The delete and default buttons are hidden
	 * because there is no stored entry yet.
	 */
	private void showOperatorEditor(final SiteObject o) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_operator_details);

		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.operator);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_operator);		
		
		final TextView operator = (TextView) dialog.findViewById(R.id.txt_operator);
		final TextView extension = (TextView) dialog.findViewById(R.id.txt_extension);
		final TextView email = (TextView) dialog.findViewById(R.id.txt_email);

		Button cancel = (Button) dialog.findViewById(R.id.btn_operator_cancel);
		cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showManager(2, o);
				dialog.dismiss();
			}
		});

		// The same variable is reused to hide the save-as-default button as well.
		Button deleteButton = (Button) dialog.findViewById(R.id.btn_operator_delete);
		deleteButton.setVisibility(View.GONE);
		deleteButton = (Button) dialog.findViewById(R.id.btn_operator_default);
		deleteButton.setVisibility(View.GONE);

		Button save = (Button) dialog.findViewById(R.id.btn_operator_save);
		save.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s_operator = operator.getText().toString();
				if (!"".equals(s_operator)) {
					// A duplicate name shows a warning and keeps this dialog open, so the typed
					// values are not lost. An empty name does nothing.
					if (store.operatorExists(s_operator))
						showWarning(R.string.operator_name_alredy_exists);
					else {
						store.addOperator(s_operator, extension.getText().toString(), email.getText().toString());
						showManager(2, o);
						dialog.dismiss();
					}
				}
			}
		});
		dialog.show();
	}

//  ALL THE SHOW METHODS	
	
	public void showNewObjectDialog() {
		// Asks for a name and passes it to listener.onNewObject; unlike showObjectNew, nothing is
		// checked against or written to the store here.
		final Dialog dialog = createDialogView(activity, R.layout.dialog_object_new, R.string.object_new, R.drawable.ic_new);
		
		final TextView txtObjectName = (TextView) dialog.findViewById(R.id.txt_object_name);		
		Button cancel = (Button) dialog.findViewById(R.id.btn_object_cancel);
		cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Button save = (Button) dialog.findViewById(R.id.btn_object_save);
		save.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = txtObjectName.getText().toString();
				if (!s.equals("")) {
					listener.onNewObject(s);
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Opens the four-tab manager on the given tab, 0 files, 1 sites, 2 operators or 3 firm,
	 * following the addTab order. Each tab's content is built when it is selected, so switching
	 * tabs reloads it from the store.
	 */
	public void showManager(int tab, final SiteObject o) {
		// The field is replaced, so handlers of an earlier manager that call tabDialog.dismiss()
		// now close this one. A handler that reopens the manager must therefore not dismiss
		// tabDialog afterwards.
		tabDialog = new Dialog(activity);
		tabDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		tabDialog.setCanceledOnTouchOutside(false);
		tabDialog.setContentView(R.layout.dialog_tab);

		tabDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		tabDialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		tabDialog.getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
		
		final TabHost tabHost = (TabHost) tabDialog.findViewById(R.id.tabhost);
		// setup must run before addTab, since this TabHost comes from findViewById rather than a
		// tab activity.
		tabHost.setup();
		addTab(activity, R.id.dlg_savedfiles, R.string.files_manager, R.drawable.ic_manager, tabHost);
		addTab(activity, R.id.dlg_sites, R.string.clients, R.drawable.ic_sites, tabHost);
		addTab(activity, R.id.dlg_operator, R.string.operators, R.drawable.ic_operator, tabHost);
		addTab(activity, R.id.dlg_comp, R.string.firm, R.drawable.ic_company, tabHost);
		// Each switch rebuilds the tab it lands on, which also clears the selection the tab owns.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				switch (tabHost.getCurrentTab()) {
				case 0:
					showSavedFiles(o);
					break;
				case 1:
					showSites(o);
					break;
				case 2:
					showOperators(o);
					break;
				case 3:
					fillFirmForm();
					break;
				}
			}
		});
		((Button) tabDialog.findViewById(R.id.btn_close_manager)).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabDialog.dismiss();
			}
		}); 
		// After the tabs are added the host is already on tab 0, so setCurrentTab(0) reports no
		// change and the listener would not build the files tab. Tab 0 is filled directly; other
		// values reach their builders through the listener.
		switch (tab) {
		case 0: showSavedFiles(o);
				break;
		}
		// Must come after the listener is set, or tabs 1 to 3 would open without their content.
		tabHost.setCurrentTab(tab);
		tabDialog.show();
	}

	/**
	 * Shows memory use, date, time and connection state of device. The pickers write the new date
	 * and time into device right away, so Cancel restores the saved date and time and Save hands
	 * the device to the listener.
	 */
	public void showEquipmentDetails(final Device device) {
		equipmentDialog = createDialogView(activity, R.layout.dialog_equipment_details2, R.string.equipment_details, R.drawable.ic_device);

		final TextView date = (TextView) equipmentDialog.findViewById(R.id.tv_date);
		final TextView memory = (TextView) equipmentDialog.findViewById(R.id.tv_memory);
		final TextView time = (TextView) equipmentDialog.findViewById(R.id.tv_time);
		final Button cancel = (Button) equipmentDialog.findViewById(R.id.bt_cancel);
		final Button save = (Button) equipmentDialog.findViewById(R.id.bt_save);
		final ImageButton setDate = (ImageButton) equipmentDialog.findViewById(R.id.bt_date);
		final ImageButton setTime = (ImageButton) equipmentDialog.findViewById(R.id.bt_time);
		final ImageButton eraseButton = (ImageButton) equipmentDialog.findViewById(R.id.bt_memory);
		final Spinner sp_connection = (Spinner) equipmentDialog.findViewById(R.id.sp_connection);

		// Position 0 of the enable_disable array means enabled and position 1 disabled; both the
		// initial selection and Save rely on this order.
		ArrayAdapter<CharSequence> connectionAdapter = ArrayAdapter.createFromResource(activity, 
				R.array.enable_disable, android.R.layout.simple_list_item_activated_1);
		connectionAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		sp_connection.setAdapter(connectionAdapter);

		// Taken before any picker runs, since the pickers change device directly.
		final Date oldTime = device.getDateTime();

		memory.setText(device.getMemoryUsage() + " %");		
		date.setText(UnitFormat.formatDateStyle(device.getDateFormat(), device.getDateTime()));
		time.setText(UnitFormat.formatTimeOfDay(device.getTimeFormat(), device.getDateTime()));
		
		if (device.isConnectionEnabled()) 
			sp_connection.setSelection(0);
		else 
			sp_connection.setSelection(1);
		
		setDate.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(device);
			}
		});
		
		setTime.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker(device);
			}
		});
		
		eraseButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirmed erasing goes to the listener and then closes both the confirmation and
				// the equipment dialog.
				final Dialog dialog = createYesNoDialog(activity, R.string.erase_memory, R.drawable.ic_warning, R.string.erase_memory_confirm);

				Button no = (Button) dialog.findViewById(R.id.btn_no);
				Button yes = (Button) dialog.findViewById(R.id.btn_yes);
				no.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				yes.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onEraseMemory();
						equipmentDialog.dismiss();
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		
		cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the date and time are restored; the connection setting is changed only by
				// Save.
				device.setDateTime(oldTime);
				equipmentDialog.dismiss();
			}
		});
		
		save.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maps the spinner position back to the flag, 0 to enabled and 1 to disabled,
				// before the listener receives the device.
				switch (sp_connection.getSelectedItemPosition()) {
				case 0: 
					device.setConnectionEnabled(true);
					break;
				case 1:
					device.setConnectionEnabled(false);
					break;
				}
				listener.onSaveDevice(device);
				equipmentDialog.dismiss();
			}
		});
		equipmentDialog.show();
	}

	/**
	 * Shows the site and operator data of test o and the list of its objects. A picked object name
	 * is written into o, and when o has a measurement the close button becomes Ready to measure,
	 * which reloads that object's measurement and calls listener.onReadyToMeasure.
	 */
	public void showTestDetails(final SiteObject o) {
		final Dialog dialog = createDialog(activity, R.layout.dialog_test_details, R.string.tests_details, R.drawable.ic_details);

		final TextView txtSiteName = (TextView) dialog.findViewById(R.id.txt_testsite);
		final TextView txtContact = (TextView) dialog.findViewById(R.id.txt_contact);
		final TextView txtAddress = (TextView) dialog.findViewById(R.id.txt_address);
		final TextView txtCity = (TextView) dialog.findViewById(R.id.txt_city);
		final TextView txtState = (TextView) dialog.findViewById(R.id.txt_state);
		final TextView txtZipcode = (TextView) dialog.findViewById(R.id.txt_zipcode);
		final TextView txtPhone = (TextView) dialog.findViewById(R.id.txt_phone);
		final TextView txtFax = (TextView) dialog.findViewById(R.id.txt_fax);
		final TextView txtOperator = (TextView) dialog.findViewById(R.id.txt_operator);
		final TextView txtMobile = (TextView) dialog.findViewById(R.id.txt_mobile);
		final TextView txtEmail = (TextView) dialog.findViewById(R.id.txt_email);
		
		final Button buttonSiteEdit = (Button) dialog.findViewById(R.id.btn_edit);
		final Button deleteButton = (Button) dialog.findViewById(R.id.btn_object_delete);
		final Button newButton = (Button) dialog.findViewById(R.id.btn_object_new);
		final Button editButton = (Button) dialog.findViewById(R.id.btn_object_edit);
		final Button cancel = (Button) dialog.findViewById(R.id.btn_object_cancel);
		final Button setComments = (Button) dialog.findViewById(R.id.btn_comments);

		txtSiteName.setText(o.getSiteName());
		txtContact.setText(o.getContact());
		txtAddress.setText(o.getAddress());
		txtCity.setText(o.getCity());
		txtState.setText(o.getState());
		txtZipcode.setText(o.getZip());
		txtPhone.setText(o.getPhone());
		txtFax.setText(o.getFax());
		txtOperator.setText(o.getOperator());
		txtMobile.setText(o.getMobile());
		txtEmail.setText(o.getEmail());
		cancel.setText(R.string.close);
		
		final ListView tests = (ListView) dialog.findViewById(R.id.list_object);
		// The adapter is backed by this list, so removing an entry and calling
		// notifyDataSetChanged updates the rows.
		final List<String> list = store.getObjects(o.getTestId());
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.simple_list_item, R.id.text1, list);

		tests.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		tests.setAdapter(adapter);

		TextView txtListTest = (TextView) dialog.findViewById(R.id.lbl_obj_list);
		// Appends the object count to the label text from the layout; with 3 objects the label
		// ends in " (3)".
		txtListTest.append(" (" + list.size() + ")");
		final TextView obs = (TextView) dialog.findViewById(R.id.lbl_obs);

		// With a measurement, the row matching o's object name is checked and the hint is hidden.
		// Without one, delete and edit start disabled until a row is picked.
		if (o.getMeasurement() != null) {
			for (int i = 0; i < list.size(); i++)
				if (o.getObjectName().equals(list.get(i))) {
					obs.setVisibility(View.GONE);
					cancel.setText(R.string.ready_measure);
					tests.setItemChecked(i, true);
					tests.smoothScrollToPosition(i);
					break;
				}
		} else {
			deleteButton.setEnabled(false);
			editButton.setEnabled(false);
		}
				
		// Picking a row only sets the object name on o; no measurement is loaded here.
		tests.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				String text = ((TextView) view).getText().toString();
				o.setObjectName(text);
				obs.setVisibility(View.GONE);
				cancel.setText(R.string.ready_measure);
				deleteButton.setEnabled(true);
				editButton.setEnabled(true);
			}
		}); 
		
		deleteButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dial = createYesNoDialog(activity, R.string.object_delete, R.drawable.ic_warning, R.string.object_delete_confirm);

				Button no = (Button) dial.findViewById(R.id.btn_no);
				Button yes = (Button) dial.findViewById(R.id.btn_yes);
				no.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						dial.dismiss();
					}
				});
				yes.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Runs only when a row is checked; the dialog still closes when none is.
						if (tests.getCheckedItemPosition() > -1) {
							// The object is removed from the store, from o and from the visible
							// list, then the dialog returns to its no-pick state with the hint
							// shown and delete and edit disabled.
							String new_o = o.getObjectName();
							store.deleteObject(o.getTestId(), new_o);
							o.removeObject(new_o);
							list.remove(tests.getCheckedItemPosition());
							tests.setItemChecked(-1, true);
							adapter.notifyDataSetChanged();
							obs.setVisibility(View.VISIBLE);
							cancel.setText(R.string.close);
							deleteButton.setEnabled(false);
							editButton.setEnabled(false);
						}
						dial.dismiss();
					}
				});
				dial.show();
			}
		});
		
		buttonSiteEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSiteEditForm(o);
				dialog.dismiss();
			}
		});
		
		newButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showObjectNew(o);
				dialog.dismiss();
			}
		});
		
		editButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the measurement of the picked object into o before opening its details,
				// which read it without a check. This dialog stays open underneath.
				if (o.getMeasurement() != null || tests.getCheckedItemPosition() > -1) {
					o.setMeasurement(store.loadMeasurement(o, o.getObjectName()));
					showObjectDetails(o, null);
				}
			}
		});
				
		// Picking a row alone leaves o's measurement as it was, so when o started without one and
		// Edit was not used this only closes the dialog.
		cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (o.getMeasurement() != null) {
					Measurement m = store.loadMeasurement(o, o.getObjectName());
					o.setMeasurement(m);
					listener.onReadyToMeasure();
				}
				dialog.dismiss();
			}
		});
		
		// The comments dialog returns here through showTestDetails, so this one is closed instead
		// of being kept underneath.
		setComments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showComments(o);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Lists the tests recorded for o's current object with its location data and photo. A test row
	 * must be picked before Play or Delete can act. stateFile, when given, is the audio file whose
	 * row is preselected, which lets callers reopen the dialog on the same row.
	 */
	public void showObjectDetails(final SiteObject o, final File stateFile) {
		final Dialog dialog = createDialog(activity, R.layout.dialog_object_details, R.string.tests_list, R.drawable.ic_details);

		final TextView objectID = (TextView) dialog.findViewById(R.id.lbl_object_name);
		final TextView numTests = (TextView) dialog.findViewById(R.id.lbl_num_tests);
		final TextView longitude = (TextView) dialog.findViewById(R.id.txt_longitude);
		final TextView latitude = (TextView) dialog.findViewById(R.id.txt_latitude);
		final TextView altitude = (TextView) dialog.findViewById(R.id.txt_altitude);
		final TextView accuracy = (TextView) dialog.findViewById(R.id.txt_accuracy);
		final Button playButton = (Button) dialog.findViewById(R.id.btn_object_play);
		final Button deleteButton = (Button) dialog.findViewById(R.id.btn_delete);
		final Button deleteAudioButton = (Button) dialog.findViewById(R.id.btn_del_audio);
		// Photo file for the object inside o's file; the thumbnail is shown only when it exists.
		final File photo = store.getPhotoFile(o.getFile(), o.getObjectName());
		// Play, delete and delete-audio start disabled; a row pick or a matching stateFile enables
		// them.
		viewStateHelper.setViewEnabled(playButton, false);
		viewStateHelper.setViewEnabled(deleteButton, false);
		viewStateHelper.setViewEnabled(deleteAudioButton, false);
				
		if (photo.exists()) {
			final ImageView thumb = (ImageView)dialog.findViewById(R.id.img_thumb);
			Bitmap image = BitmapFactory.decodeFile(photo.getAbsolutePath());
			// Scales and crops the decoded photo to 200 by 200 pixels for the preview.
			image = ThumbnailUtils.extractThumbnail(image, 200, 200);
			thumb.setImageBitmap(image);
			thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the photo viewer is dismissed, this dialog is rebuilt with the same
					// stateFile, since it is closed while the photo shows.
					DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							showObjectDetails(o, stateFile);
						}
					};
					listener.onShowPhoto(photo, dismissListener);
					dialog.dismiss();
				}
			});
		}
		
		objectID.setText(o.getObjectName());
		// Reads o's measurement without a null check, so o must carry one when this is called; the
		// Edit button in showTestDetails loads it first.
		longitude.setText(o.getMeasurement().getLongitude());
		latitude.setText(o.getMeasurement().getLatitude());
		altitude.setText(o.getMeasurement().getAltitude());
		accuracy.setText(o.getMeasurement().getAccuracy());
		
		final ListView tests = (ListView)dialog.findViewById(R.id.list_object_details);
		final TestAdapter adapter = new TestAdapter(activity, o.getMeasurement().getTests());
		tests.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		tests.setAdapter(adapter);
		// Delete-audio is enabled only if the picked test's audio file exists on disk.
		tests.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				if (adapter.getTest(position).getAudioFile().exists())
					viewStateHelper.setViewEnabled(deleteAudioButton, true);
				else
					viewStateHelper.setViewEnabled(deleteAudioButton, false);
				viewStateHelper.setViewEnabled(playButton, true);
				viewStateHelper.setViewEnabled(deleteButton, true);
			}
		});
		
		// Matches the same File instance, not an equal path; the first match is checked and all
		// three buttons are enabled.
		if (stateFile != null) {
			for (int i = 0; i < adapter.getCount(); i++)
				if (adapter.getTest(i).getAudioFile() == stateFile) {
					tests.setItemChecked(i, true);
					viewStateHelper.setViewEnabled(deleteAudioButton, true);
					viewStateHelper.setViewEnabled(playButton, true);
					viewStateHelper.setViewEnabled(deleteButton, true);
					break;
				}
		}
		
		// Set once when the dialog opens.
		numTests.setText("" + adapter.getCount());
		
		playButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The audio file and test name go to the listener, then this dialog closes.
				int position = tests.getCheckedItemPosition();
				if (position > -1) { 
					listener.onPlayTest(adapter.getTest(position).getAudioFile(), adapter.getTest(position).getName());
					dialog.dismiss();
				}
			}
		});
		
		final Button objectCancel = (Button) dialog.findViewById(R.id.btn_object_cancel);
		objectCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		deleteButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog delDialog = createYesNoDialog(activity, R.string.test_delete, R.drawable.ic_warning, R.string.test_delete_confirm);

				Button no = (Button) delDialog.findViewById(R.id.btn_no);
				Button yes = (Button) delDialog.findViewById(R.id.btn_yes);
				no.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						delDialog.dismiss();
					}
				});
				yes.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The position is read when Yes is pressed, not when Delete was pressed.
						int position = tests.getCheckedItemPosition();
						if (position > -1) {
							String name = adapter.getTest(position).getName();
							// The row is removed from the measurement only when the store reports
							// the deletion succeeded; otherwise the list is left as it was.
							if (store.deleteTest(o.getTestId(), o.getObjectName(), name)) {
								o.getMeasurement().removeTest(name);
								tests.setItemChecked(-1, true);
								adapter.notifyDataSetChanged();
							}
						}
						delDialog.dismiss();
					}
				});
				delDialog.show();
			}
		});
		
		deleteAudioButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog delDialog = createYesNoDialog(activity, R.string.audio_delete, R.drawable.ic_warning, R.string.audio_delete_confirm);

				Button no = (Button) delDialog.findViewById(R.id.btn_no);
				Button yes = (Button) delDialog.findViewById(R.id.btn_yes);
				no.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						delDialog.dismiss();
					}
				});
				yes.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the audio file is removed; the test stays, so Play and Delete stay
						// enabled and Delete-audio is turned off.
						if (tests.getCheckedItemPosition() > -1) {
							adapter.getTest(tests.getCheckedItemPosition()).getAudioFile().delete();
							adapter.notifyDataSetChanged();
							viewStateHelper.setViewEnabled(deleteAudioButton, false);
							viewStateHelper.setViewEnabled(playButton, true);
							viewStateHelper.setViewEnabled(deleteButton, true);
						}
						delDialog.dismiss();
					}
				});
				delDialog.show();
			}
		});
		dialog.show();
	}

	/**
	 * Collects site, operator and object name for a new test and hands them to
	 * listener.onStartTest. fromSavedFiles tells Cancel whether to reopen the manager on the files
	 * tab.
	 */
	public void showTestSetup(final boolean fromSavedFiles, final SiteObject site) {
		final Dialog dialog = createDialogView(activity, R.layout.dialog_test_setup, R.string.test_setup, R.drawable.ic_new);
		
		final Spinner operator = (Spinner)dialog.findViewById(R.id.spinner_operator);
		final Spinner sites = (Spinner)dialog.findViewById(R.id.spinner_sites);
		final TextView objectName = (TextView) dialog.findViewById(R.id.txt_object_name);

		// The operator spinner uses getOperatorOptions, a different store call from the operator
		// list of the manager.
		String[] operators = store.getOperatorOptions(); 
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> operatorAdapter;
		operatorAdapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, operators);
		operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);					
		operator.setAdapter(operatorAdapter);
		
		List<String> sitesValue = store.getSites();
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> adapterSites = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, sitesValue);
		adapterSites.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sites.setAdapter(adapterSites);
		
		final Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);		
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (fromSavedFiles)
					showManager(0, site);
			}
		});
		
		final Button saveButton = (Button) dialog.findViewById(R.id.btn_save);
		saveButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selectedSite, selectedOperator;
                selectedSite = String.valueOf(sites.getSelectedItem());
                selectedOperator = String.valueOf(operator.getSelectedItem());
				String objName = objectName.getText().toString();
				// Site and object name must be non-empty before the test starts; the operator is
				// passed through as selected.
				if (!selectedSite.equals("") && !objName.equals("")) {
					listener.onStartTest(selectedSite, objName, selectedOperator);
					dialog.dismiss();
				}
			}
		});
		
		// Gives initial focus to the dlg_newtest view instead of the object name field.
		View dummy = dialog.findViewById(R.id.dlg_newtest);
		dummy.requestFocus();
		dialog.show();
	}
	
	/**
	 * Creates a site record. option 0 means it was opened from the sites tab, so Cancel and Save
	 * return there; any other value sends Save on to test setup and makes Cancel just close.
	 */
	public void showSiteNew(final int option, final SiteObject o) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_site);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().getAttributes().width = LayoutParams.MATCH_PARENT;
		dialog.getWindow().getAttributes().height = LayoutParams.MATCH_PARENT;
		((TextView) dialog.findViewById(R.id.dlg_title)).setText(R.string.site_new);
		((ImageView) dialog.findViewById(R.id.dlg_icon)).setImageResource(R.drawable.ic_new);		

		final TextView siteName = (TextView) dialog.findViewById(R.id.txt_site);
		final TextView siteContact = (TextView) dialog.findViewById(R.id.txt_site_contact);
		final TextView siteAddress = (TextView) dialog.findViewById(R.id.txt_site_address);
		final TextView siteCity = (TextView) dialog.findViewById(R.id.txt_site_city);
		final TextView siteState = (TextView) dialog.findViewById(R.id.txt_site_state);
		final TextView siteZip = (TextView) dialog.findViewById(R.id.txt_site_zip);
		final TextView sitePhone = (TextView) dialog.findViewById(R.id.txt_site_phone);
		final TextView siteFax = (TextView) dialog.findViewById(R.id.txt_site_fax);

		Button cancel = (Button) dialog.findViewById(R.id.btn_site_cancel);
		cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (option == 0)
					showManager(1, o);
				dialog.dismiss();
			}
		});

		Button save = (Button) dialog.findViewById(R.id.btn_site_save);
		save.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String siteID = siteName.getText().toString();
				if (!"".equals(siteID)) {
					// A name already in the store shows a warning and keeps the form open; an
					// empty name does nothing.
					if (store.siteExists(siteID))
						showWarning(R.string.site_name_alredy_exists);
					else {
						store.saveSite(siteName.getText().toString(), siteContact.getText().toString(), siteAddress.getText().toString(), 
								siteCity.getText().toString(), siteState.getText().toString(), siteZip.getText().toString(), 
								sitePhone.getText().toString(), siteFax.getText().toString());
						if (option == 0)
							showManager(1, o);
						else
							showTestSetup(true, o);
						dialog.dismiss();
					}
				}
			}
		});
		// Focus starts on the name, the only field Save requires.
		siteName.requestFocus();
		dialog.show();
	}

	/**
	 * Opens a date picker set to device's current date. The chosen date is written straight into
	 * device and shown in the equipment dialog, so Cancel there restores the date.
	 */
	public void showDatePicker(final Device device) {
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker picker, int year, int month, int day) {
				// The picked date is used only while an equipment dialog exists, because its label
				// is updated along with device.
				if (equipmentDialog != null) {
					TextView date = (TextView) equipmentDialog.findViewById(R.id.tv_date);
					// The time is kept from the device's date, which also holds the afternoon
					// hours a 12-hour label does not show.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(device.getDateTime());
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int min = calendar.get(Calendar.MINUTE);
					// Month is zero-based in both DatePicker and Calendar, so it passes through
					// unchanged. Seconds and milliseconds keep those of the device's date.
					calendar.set(year, month, day, hour, min);						
					device.setDateTime(calendar.getTime());
					date.setText(UnitFormat.formatDateStyle(device.getDateFormat(), device.getDateTime()));
				}
			}			
		};
		// The picker opens on device's date. Example: a device date of 5 March gives year
		// unchanged, month 2 and day 5, since both Calendar and DatePicker count months from 0.
		Calendar calendar = new GregorianCalendar();		
		calendar.setTime(device.getDateTime());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePickerDialog = new DatePickerDialog(activity, dateListener, year, month, day);
		datePickerDialog.show();
	}
	
	/**
	 * Adds a named object to test o. The name must be non-empty and not yet used within o's test
	 * id; on success it is set on o, stored, and the test details are reopened.
	 */
	public void showObjectNew(final SiteObject o) {
		final Dialog dialog = createDialogView(activity, R.layout.dialog_object_new, R.string.object_new, R.drawable.ic_new);
		
		final TextView txtObjectName = (TextView) dialog.findViewById(R.id.txt_object_name);		
		Button cancel = (Button) dialog.findViewById(R.id.btn_object_cancel);
		cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTestDetails(o);
				dialog.dismiss();
			}
		});
		Button save = (Button) dialog.findViewById(R.id.btn_object_save);
		save.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = txtObjectName.getText().toString();
				if (!s.equals("")) {
					// Uniqueness is checked only within o's test id; a duplicate shows a warning
					// and keeps this form open.
					if (store.objectExists(o.getTestId(), s))
						showWarning(R.string.object_name_alredy_exists);
					else { 
						// The name is set on o before addObject, so the store saves the new object
						// name.
						o.setObjectName(s);
						store.addObject(o);
						showTestDetails(o);
						dialog.dismiss();
					}
				}
			}
		});
		dialog.show();
	}
	
	/**
	 * Opens a time picker on device's current time; the chosen time is written straight into
	 * device and shown in the equipment dialog.
	 */
	public void showTimePicker(final Device device) {
		OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
				// As with the date, the time is applied only while an equipment dialog exists.
				if (equipmentDialog != null) {
					TextView time = (TextView) equipmentDialog.findViewById(R.id.tv_time);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(device.getDateTime());
					calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					// Seconds are reset while the date and milliseconds are kept. Example: a
					// device time of 14:05:37 with 9:30 picked becomes 09:30:00 on the same day.
					calendar.set(Calendar.SECOND, 0);
					device.setDateTime(calendar.getTime());
					time.setText(UnitFormat.formatTimeOfDay(device.getTimeFormat(), device.getDateTime()));
				}
			}			
		};
		Calendar calendar = new GregorianCalendar();		
		calendar.setTime(device.getDateTime());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
        // The picker runs in 24-hour mode only when getTimeFormat returns 4; any other value opens
        // it in 12-hour mode.
        boolean is24HFmt = false;
        if (device.getTimeFormat() == 4)
            is24HFmt = true;
		TimePickerDialog timePickerDialog = new TimePickerDialog(activity, timeListener, hour, minute, is24HFmt);
		timePickerDialog.show();
	}
	
	// reacts to selection changes by updating the manager's buttons
	@Override
	public void update(Observable observable, Object data) {
		// Only ObservableText changes are handled; the edit flag passes through untouched.
		if (observable instanceof ObservableText) {
			// Before the first showManager there are no buttons to update.
			if (tabDialog == null)
				return;
			ObservableText item = (ObservableText) observable;
			// Keys 1, 2 and 3 tell the three selections apart. editToggle also uses key 1 but is
			// excluded by the instanceof check above. A siteSelection change updates buttons of
			// both the files and sites tabs because that selection serves both.
			if (item.key == siteSelection.key) {
				if (item.getText().equals("")) {
					tabDialog.findViewById(R.id.btn_delete).setEnabled(false);
					tabDialog.findViewById(R.id.btn_load).setEnabled(false);
					tabDialog.findViewById(R.id.btn_email).setEnabled(false);
					tabDialog.findViewById(R.id.btn_new).setEnabled(true);
					tabDialog.findViewById(R.id.btn_site_delete).setEnabled(false);
					tabDialog.findViewById(R.id.btn_sites_edit).setEnabled(false);
				} else {
					tabDialog.findViewById(R.id.btn_delete).setEnabled(true);
					tabDialog.findViewById(R.id.btn_load).setEnabled(true);
					tabDialog.findViewById(R.id.btn_email).setEnabled(true);
					tabDialog.findViewById(R.id.btn_new).setEnabled(true);
					// Picking the loaded file swaps Load for Close. Example: with "a" loaded,
					// picking "a" shows Close and picking "b" shows Load.
					if (item.getText().equals(fileSelection.getText())) {
						tabDialog.findViewById(R.id.btn_load).setVisibility(View.GONE);
						tabDialog.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
					} else {
						tabDialog.findViewById(R.id.btn_load).setVisibility(View.VISIBLE);
						tabDialog.findViewById(R.id.btn_close).setVisibility(View.GONE);
					}
					tabDialog.findViewById(R.id.btn_site_delete).setEnabled(true);
					tabDialog.findViewById(R.id.btn_sites_edit).setEnabled(true);
				}
			} else if (item.key == fileSelection.key) {
				// An empty loaded-file name means nothing is loaded, so Load is offered; otherwise
				// Close replaces it.
				if (item.getText().equals("")) {
					tabDialog.findViewById(R.id.btn_load).setVisibility(View.VISIBLE);
					tabDialog.findViewById(R.id.btn_close).setVisibility(View.GONE);
				} else {
					tabDialog.findViewById(R.id.btn_load).setVisibility(View.GONE);
					tabDialog.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
				}
			} else if (item.key == operatorSelection.key) {
				// Edit on the operators tab is enabled only while an operator is picked.
				if (item.getText().equals("")) {
					if (tabDialog == null)
						return;
					tabDialog.findViewById(R.id.btn_operator_edit).setEnabled(false);
				} else {
					if (tabDialog == null)
						return;
					tabDialog.findViewById(R.id.btn_operator_edit).setEnabled(true);
				}
			} 
		}
	}

}
