/*
 * Presents a list of printer maintenance actions and carries each one out against the printer
 * service for the printer index in mPrinterId. onCreate reads that index from the launching
 * intent, takes the shared GpService from App, and fills the list. A tap's position is matched
 * against the TitelName constants and either launches an activity or calls a command method. Each
 * command method checks the connection status, then reads the printer's command type (0 or 1) to
 * choose between sendEscCommand and sendLabelCommand. It Base64-encodes the bytes and maps the
 * returned int through GpCom.ERROR_CODE to a toast, while the two DIP dialogs first build one
 * settings byte from checkbox and radio states.
 */
package com.gprinter.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.app.App;
import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.command.GpUtils;
import com.gprinter.common.ListViewAdapter;
import com.gprinter.common.PrinterConnectDialog;
import com.gprinter.nvbitmap.NvBitmapDlg;
import com.gprinter.settings.EthernetSettingActivity;
import com.gprinter.settings.PrinterSettingsDlg;
import com.hf.a11.android.DeviceListActivity;
import com.hf.a11.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

	private static final String DEBUG_TAG = "MainActivity";

	/**
	 * Intent extra key under which openPortDialogueClicked passes the boolean connection array to
	 * PrinterConnectDialog; it is public, so other classes can refer to the same key.
	 */
	public static final String CONNECT_STATUS = "connect.status";

	/**
	 * Map key shared by getOperateItemData, which stores each title under it, and the
	 * SimpleAdapter in initView, which binds it to tvOperationItem.
	 */
	private static final String TITEL = "titel";

	/**
	 * Printer service obtained once in onCreate; every command method calls it without a null
	 * check, so it must be set before any list item is tapped.
	 */
	private GpService mGpService = null;

	private ListViewAdapter mListViewAdapter = null;

	private List<Map<String, Object>> mList = null;

	/**
	 * Index of the printer every command targets; set from the "printer_id" intent extra, which
	 * defaults to 0 when the extra is absent.
	 */
	public int mPrinterId = 0;

	/**
	 * Only logs the lifecycle event; nothing is refreshed on resume, so the list and service
	 * reference stay as onCreate set them.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(DEBUG_TAG, "onResume");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.i(DEBUG_TAG, "onCreate");
		mPrinterId = getIntent().getIntExtra("printer_id", 0);

		// Must run before initView, so the service is in place by the time the list can deliver
		// taps.
		mGpService = App.getInstance().getGpService();

		initView();
	}

	private void initView() {
		ListView list = (ListView) findViewById(R.id.lvOperateList);
		// SimpleAdapter takes the TITEL value from each map and shows it in tvOperationItem of
		// main_screen_list_item.
		SimpleAdapter adapter = new SimpleAdapter(this, getOperateItemData(),
				R.layout.main_screen_list_item, new String[] { TITEL },
				new int[] { R.id.tvOperationItem });
		list.setAdapter(adapter);
		// Item positions reach the listener unchanged, so dispatch depends on the list order built
		// by getOperateItemData.
		list.setOnItemClickListener(new TitelItemOnClickLisener());
		list.getCount();
	}

	private List<Map<String, Object>> getOperateItemData() {
		// The order here is the contract with TitelName: entry i is dispatched as position i, from
		// DOWNLOAD_NVBITMAP at 0 to DOUBLE_HEIGHT at 11. Inserting or reordering an ID requires
		// renumbering TitelName to match.
		int[] MainScreenStringID = { R.string.download_nv_bitmap,
				R.string.printer_default_settings, R.string.wifi_settings,
				R.string.str_ethernet_mac_address_setting,
				R.string.print_mode_setting, R.string.set_nopaper_voltage,
				R.string.print_myself, R.string.back_feed,
				R.string.go_feed, R.string.dip1, R.string.dip2,
				R.string.str_receipt_double_height};

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < MainScreenStringID.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(TITEL, getString(MainScreenStringID[i]));
			list.add(map);
		}
		return list;
	}

	/**
	 * Builds a connection flag per printer index for the port dialog: index i is true only when
	 * the service reports status 3 for printer i. The array has 21 slots but only 0..19 are
	 * queried, so slot 20 is always false. A RemoteException on one index leaves that slot false
	 * and the loop continues with the next.
	 */
	public boolean[] getConnectState() {
		boolean[] state = new boolean[21];
		for (int i = 0; i < 20; i++) {
			state[i] = false;
		}
		for (int i = 0; i < 20; i++) {
			try {
				if (mGpService.getPrinterConnectStatus(i) == 3) {
					state[i] = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return state;
	}

	/**
	 * Takes the connection flags at click time and hands them to PrinterConnectDialog under
	 * CONNECT_STATUS.
	 */
	public void openPortDialogueClicked() {
		Log.d(DEBUG_TAG, "openPortConfigurationDialog ");
		Intent intent = new Intent(this, PrinterConnectDialog.class);
		boolean state[] = getConnectState();
		intent.putExtra(CONNECT_STATUS, state);
		startActivity(intent);

	}

	/**
	 * Opens NvBitmapDlg directly; no connection check is made on this path.
	 */
	public void downloadNvBitmapClicked() {
		Log.d(DEBUG_TAG, "openDownloadNvBitmapDialog ");
		Intent intent = new Intent(this, NvBitmapDlg.class);
		startActivity(intent);
	}

	public void printerSettingsClicked() {
		Log.d(DEBUG_TAG, "printerSettings");
		Intent intent = new Intent(this, PrinterSettingsDlg.class);
		startActivity(intent);
	}

	/**
	 * Opens DeviceListActivity for the wifi settings entry, with no connection check.
	 */
	public void wifiSettingsClicked() {
		Log.d(DEBUG_TAG, "printerSettings");
		Intent intent = new Intent(this, DeviceListActivity.class);
		startActivity(intent);
	}

	private void ethernetSettingsClicked() {
		Intent intent = new Intent(this, EthernetSettingActivity.class);
		startActivity(intent);
	}

	/**
	 * Lets the user pick a print mode from print_mode_array and sends the switch command that
	 * matches the printer's current command type. The type is read once before the dialog is shown
	 * and captured as final, so the choice is judged against the type at opening time.
	 */
	private void changeMode() throws RemoteException {

		String errorMsg = getString(R.string.str_change_mode);
		if (isConnected(errorMsg)) {
			final int commandType = mGpService
					.getPrinterCommandType(mPrinterId);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.str_dialog_change_mode));

			builder.setItems(getResources().getStringArray(
					R.array.print_mode_array),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String toastContent = getString(R.string.str_switch_error);
							int printerStatus = 1;
							Log.e(DEBUG_TAG, "=>" + commandType);
							if (commandType == 0 && which == 0) {// esc->ESC
								Toast.makeText(
										MainActivity.this,
										getString(R.string.str_already_esc_mode),
										Toast.LENGTH_SHORT).show();
								return;
							} else {
								// This if and the if/else-if below are separate tests; with
								// commandType fixed, at most one of them matches.
								if (commandType == 0
										&& which == 1) {// esc->TSC
									byte[] changeToModeCommand = new byte[] {
											0x1f, 0x1b, 0x1f, (byte) 0xfc, 0x01,
											0x02, 0x03, 0x33 };
									try {
										printerStatus = mGpService
												.sendEscCommand(
														mPrinterId,
														Base64
																.encodeToString(
																		changeToModeCommand,
																		Base64.DEFAULT));
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
								if (commandType == 1
										&& which == 0) {// TSC->ESC
									String changeToESCCommand = "\r\n"
											+ "SET PRINTER_MODE ESC" + "\r\n";
									try {
										printerStatus = mGpService
												.sendLabelCommand(mPrinterId,
														Base64
																.encodeToString(
																		changeToESCCommand
																				.getBytes(),
																		Base64.DEFAULT));
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								} else if (commandType == 1
										&& which == 1) {
									Toast
											.makeText(
													MainActivity.this,
													getString(R.string.str_already_tsc_mode),
													Toast.LENGTH_SHORT).show();
									return;
								}
							}

							// printerStatus indexes ERROR_CODE.values(), so it must be a valid
							// ordinal. On success two toasts are queued: the wait notice, then
							// str_change_success at the bottom. Port-not-open swaps in
							// str_port_no_open, and any other code keeps str_switch_error.
							if (GpCom.ERROR_CODE.values()[printerStatus] == GpCom.ERROR_CODE.SUCCESS) {
								toastContent = getString(R.string.str_changing_and_wait);
								Toast.makeText(MainActivity.this,
										toastContent, Toast.LENGTH_SHORT)
										.show();
								toastContent = getString(R.string.str_change_success);
							} else if (GpCom.ERROR_CODE.values()[printerStatus] == GpCom.ERROR_CODE.PORT_IS_NOT_OPEN) {
								toastContent = getString(R.string.str_port_no_open);
							}

							Toast.makeText(MainActivity.this, toastContent,
									Toast.LENGTH_SHORT).show();
						}
					});
			builder.show();
		}
	}

	/**
	 * Sends the same fixed byte sequence on either channel: sendEscCommand for type 0 and
	 * sendLabelCommand for type 1. For any other type nothing is sent and the default state 1 is
	 * looked up as the result.
	 */
	private void setNopaperVoltage() throws RemoteException {
		String errorMsg = getString(R.string.str_port_no_open);
		if (isConnected(errorMsg)) {
			int state = 1;
			byte[] NOPaperCmd = new byte[] { 0x1f, 0x1b, 0x1e, 0x30, 0x03 };
			int type = mGpService.getPrinterCommandType(mPrinterId);
			if (type == 0) {
				state = mGpService.sendEscCommand(mPrinterId, Base64
						.encodeToString(NOPaperCmd, Base64.DEFAULT));
			} else if (type == 1) {
				state = mGpService.sendLabelCommand(mPrinterId, Base64
						.encodeToString(NOPaperCmd, Base64.DEFAULT));
			}
			String temp = getString(R.string.str_fail);
			if (GpCom.ERROR_CODE.values()[state] == GpCom.ERROR_CODE.SUCCESS) {
				// str_successfully is used as a format string, with the set_nopaper_voltage label
				// as its argument.
				temp = String.format(getResources().getString(
						R.string.str_successfully), getResources().getString(
						R.string.set_nopaper_voltage));
			} else if (GpCom.ERROR_CODE.values()[state] == GpCom.ERROR_CODE.PORT_IS_NOT_OPEN) {
				temp = getString(R.string.str_please_open_port_and_connect);
			}
			Toast.makeText(this, temp, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts a self-test: type 0 receives a fixed byte sequence through sendEscCommand, and type 1
	 * receives SELFTEST framed by CRLF through sendLabelCommand. The result code picks one of
	 * three toasts, falling back to the failure text for codes other than success and
	 * port-not-open.
	 */
	private void printMySelf() throws RemoteException {
		String errorMsg = getString(R.string.str_testself_tips);
		if (isConnected(errorMsg)) {
			int state = 1;
			int cmdType = mGpService.getPrinterCommandType(mPrinterId);
			Log.e("==>", String.valueOf(cmdType));
			if (cmdType == 0) {
				byte[] selfTestCommand = new byte[] { 0x1f, 0x1b, 0x1f, (byte) 0x93, 0x10,
						0x11, 0x12, 0x15, 0x16, 0x17, 0x10, 0x00 };
				state = mGpService.sendEscCommand(mPrinterId, Base64
						.encodeToString(selfTestCommand, Base64.DEFAULT));
			} else if (cmdType == 1) {
				String printSelfTestTscCommand = "\r\n" + "SELFTEST" + "\r\n";
				state = mGpService.sendLabelCommand(mPrinterId,
						Base64.encodeToString(printSelfTestTscCommand.getBytes(),
								Base64.DEFAULT));
			}
			String temp = getString(R.string.str_print_testself_failure);
			if (GpCom.ERROR_CODE.values()[state] == GpCom.ERROR_CODE.SUCCESS) {
				temp = getString(R.string.str_print_testself_success);
			} else if (GpCom.ERROR_CODE.values()[state] == GpCom.ERROR_CODE.PORT_IS_NOT_OPEN) {
				temp = getString(R.string.str_please_open_port_and_connect);
			}
			Toast.makeText(this, temp, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reverse feed is only sent for type 0. A type 1 printer gets an explanatory toast, and the
	 * method returns before any result toast. For other types nothing is sent and state keeps 1.
	 */
	private void backFeed() throws RemoteException {
		String errorMsg = getString(R.string.str_backfeed_need_openport);
		if (isConnected(errorMsg)) {
			byte[] backFeedEscCommand = { 0x1f, 0x1b, 0x1f, 0x05, 0x05 };
			int state = 1;
			int commandType = mGpService.getPrinterCommandType(mPrinterId);
			if (commandType == 0) {
				state = mGpService.sendEscCommand(mPrinterId, Base64
						.encodeToString(backFeedEscCommand, Base64.DEFAULT));
			} else if (commandType == 1) {
				Toast.makeText(this,
						getString(R.string.str_backfeed_only_support_esc),
						Toast.LENGTH_SHORT).show();
				return;
			}
			String temp = getString(R.string.str_print_backfeed_failure);
			if (GpCom.ERROR_CODE.values()[state] == GpCom.ERROR_CODE.SUCCESS) {
				temp = getString(R.string.str_backfeed_success);
			} else if (GpCom.ERROR_CODE.values()[state] == GpCom.ERROR_CODE.PORT_IS_NOT_OPEN) {
				temp = getString(R.string.str_please_open_port_and_connect);
			}
			Toast.makeText(this, temp, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same flow as backFeed, but the payload is the single byte 10 and the messages are the
	 * go-feed strings.
	 */
	private void goFeed() throws RemoteException {
		String errorMsg = getString(R.string.str_go_feed_need_openport);
		if (isConnected(errorMsg)) {
			byte[] goFeedEscCommand = { 10 };
			int state = 1;
			int commandType = mGpService.getPrinterCommandType(mPrinterId);
			if (commandType == 0) {
				state = mGpService.sendEscCommand(mPrinterId, Base64
						.encodeToString(goFeedEscCommand, Base64.DEFAULT));
			} else if (commandType == 1) {
				Toast.makeText(this,
						getString(R.string.str_go_feed_only_support_esc),
						Toast.LENGTH_SHORT).show();
				return;
			}
			String temp = getString(R.string.str_go_feed_failure);
			if (GpCom.ERROR_CODE.values()[state] == GpCom.ERROR_CODE.SUCCESS) {
				temp = getString(R.string.str_go_feed_success);
			} else if (GpCom.ERROR_CODE.values()[state] == GpCom.ERROR_CODE.PORT_IS_NOT_OPEN) {
				temp = getString(R.string.str_please_open_port_and_connect);
			}
			Toast.makeText(this, temp, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the DIP1 dialog. The connection status is checked inline and the command type is
	 * captured before the dialog opens. The settings byte is only assembled and sent when the ok
	 * button is pressed.
	 */
	private void dip1DialogSend() throws RemoteException {
		if (mGpService.getPrinterConnectStatus(mPrinterId) != 3) {
			Toast.makeText(this, R.string.str_dip1_need_openport,
					Toast.LENGTH_SHORT).show();
			return;
		}
		final int commandType = mGpService.getPrinterCommandType(mPrinterId);
		View view = View.inflate(this, R.layout.dialog_dip1, null);
		final CheckBox cutter = (CheckBox) view.findViewById(R.id.cutter);
		final CheckBox beep = (CheckBox) view.findViewById(R.id.beep);
		final CheckBox density = (CheckBox) view.findViewById(R.id.density);
		final CheckBox blackMark = (CheckBox) view
				.findViewById(R.id.blackMark);
		final RadioButton gb18030 = (RadioButton) view
				.findViewById(R.id.gb18030);
		final RadioButton korean = (RadioButton) view.findViewById(R.id.korean);
		final RadioButton big5 = (RadioButton) view.findViewById(R.id.big5);
		final RadioButton alpanum = (RadioButton) view
				.findViewById(R.id.alpahnum);
		final RadioButton b9600 = (RadioButton) view.findViewById(R.id.b9600);
		final RadioButton b19200 = (RadioButton) view.findViewById(R.id.b19200);
		final RadioButton b38400 = (RadioButton) view.findViewById(R.id.b38400);
		final RadioButton b115200 = (RadioButton) view
				.findViewById(R.id.b115200);

		// These listeners go to this activity's empty onCheckedChanged, so toggling has no
		// immediate effect; the ok handler reads isChecked on every control instead.
		cutter.setOnCheckedChangeListener(this);
		beep.setOnCheckedChangeListener(this);
		density.setOnCheckedChangeListener(this);
		blackMark.setOnCheckedChangeListener(this);
		gb18030.setOnCheckedChangeListener(this);
		korean.setOnCheckedChangeListener(this);
		big5.setOnCheckedChangeListener(this);
		alpanum.setOnCheckedChangeListener(this);
		b9600.setOnCheckedChangeListener(this);
		b19200.setOnCheckedChangeListener(this);
		b38400.setOnCheckedChangeListener(this);
		b115200.setOnCheckedChangeListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dip1);
		builder.setView(view);
		// The ok label is attached to the negative button and cancel to the positive one; only the
		// ok side sends anything.
		builder.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Each option sets or clears its bits in the DIP switch byte
						byte cmd = (byte) 0xff;

						if (cutter.isChecked()) {
						}

						// Bit 1 is set when beep is checked and cleared otherwise. density and
						// blackMark below use the opposite sense, clearing bits 2 and 3 when
						// checked and setting them when not.
						if (beep.isChecked()) {
							cmd = (byte) (cmd | 2);
						}else {
							cmd = (byte) (cmd & 0xfd);
						}

						if (density.isChecked()) {
							cmd = (byte) (cmd & 0xfb);
						}else {
							cmd = (byte) (cmd | 4);
						}

						if (blackMark.isChecked()) {
							cmd = (byte) (cmd & 0xf7);
						}else {
							cmd = (byte) (cmd | 8);
						}

						// Encoding occupies bits 4-5: & 0xcf clears them before | adds the choice,
						// since & binds tighter than |. If more than one of these radios were
						// checked, the later test wins.
						if (gb18030.isChecked()) {
							cmd = (byte) (cmd & 0xcf | 0x30);
						}
						if (korean.isChecked()) {
							cmd = (byte) (cmd & 0xcf | 0x10);
						}
						if (big5.isChecked()) {
							cmd = (byte) (cmd & 0xcf | 0x20);
						}
						if (alpanum.isChecked()) {
							cmd = (byte) (cmd & 0xcf);
						}

						// Baud choice occupies bits 6-7 with the same clear-then-set pattern.
						// Example: beep off, density on, blackMark off, korean, b19200 gives 0xff
						// -> 0xfd -> 0xf9 -> 0xf9 -> (0xf9 & 0xcf) | 0x10 = 0xd9 -> (0xd9 & 0x3f)
						// | 0x80 = 0x99.
						if (b9600.isChecked()) {
							cmd = (byte) (cmd & 0x3f | 0xC0);
						}
						if (b19200.isChecked()) {
							cmd = (byte) (cmd & 0x3f | 0x80);
						}
						if (b38400.isChecked()) {
							cmd = (byte) (cmd & 0x3f);
						}
						if (b115200.isChecked()) {
							cmd = (byte) (cmd & 0x3f | 0x40);
						}

						// The assembled byte sits second to last in an otherwise fixed sequence.
						byte[] b = { 0x1f, 0x1b, 0x1f, (byte) 0xA3, 0x10,0x11,0x12,0x13,0x14,0x15,cmd,0x0a};
						// r starts at FAILED's ordinal, so a RemoteException falls through to the
						// failure toast.
						int r = GpCom.ERROR_CODE.FAILED.ordinal();
						try {
							// Sending is limited to type 0; any other type toasts and returns
							// without a result toast.
							if (commandType == 0) {
								r = mGpService.sendEscCommand(mPrinterId,
										Base64.encodeToString(b, Base64.DEFAULT));
							} else {
								Toast
										.makeText(
												MainActivity.this,
												getString(R.string.str_dip1_only_support_esc),
												Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						// Any code other than SUCCESS, including the initial FAILED, shows the
						// failure literal.
						if (GpCom.ERROR_CODE.SUCCESS == GpCom.ERROR_CODE.values()[r]) {
							Toast.makeText(MainActivity.this,
									"发送成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(MainActivity.this,
									"发送失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
		builder.setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Opens the DIP2 dialog with the same connection check, captured command type and ok/cancel
	 * arrangement as dip1DialogSend, but without registering change listeners.
	 */
	private void dip2DialogSend() throws RemoteException {
		if (mGpService.getPrinterConnectStatus(mPrinterId) != 3) {
			Toast.makeText(this, R.string.str_dip2_need_openport,
					Toast.LENGTH_SHORT).show();
			return;
		}
		final int commandType = mGpService.getPrinterCommandType(mPrinterId);
		View view = View.inflate(this, R.layout.dialog_dip2, null);
		final CheckBox perforatePaper = (CheckBox) view
				.findViewById(R.id.perforatePaper);
		final RadioButton c32 = (RadioButton) view.findViewById(R.id.c32);
		final RadioButton c42 = (RadioButton) view.findViewById(R.id.c42);
		final RadioButton c48 = (RadioButton) view.findViewById(R.id.c48);
		final CheckBox cutterWithDrawer = (CheckBox) view
				.findViewById(R.id.cutterWithDrawer);
		final CheckBox paperEndCopyMode = (CheckBox) view
				.findViewById(R.id.paperEndAndCopyMode);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dip2);
		builder.setView(view);
		builder.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						byte cmd = (byte) 0xff;

						// perforatePaper sets the starting value outright: 0xf7 clears only bit 3,
						// and 0xff leaves every bit set.
						if (perforatePaper.isChecked()) {
							cmd = (byte) 0xf7;
						} else {
							cmd = (byte) 0xff;
						}

						// Bits 4-5 hold the column choice, cleared by & 0xcf before the option
						// value is ORed in; a later checked radio overrides an earlier one.
						if (c32.isChecked()) {
							cmd = (byte) (cmd & 0xcf | 0x20);
						}
						if (c42.isChecked()) {
							cmd = (byte) (cmd & 0xcf | 0x10);
						}
						if (c48.isChecked()) {
							cmd = (byte) (cmd & 0xcf | 0x30);
						}

						// A checked cutterWithDrawer clears bit 6 and a checked paperEndCopyMode
						// clears bit 7; unchecked sets them. Example: perforatePaper on, c42,
						// cutterWithDrawer off, paperEndCopyMode on gives 0xf7 -> (0xf7 & 0xcf) |
						// 0x10 = 0xd7 -> 0xd7 | 0x40 = 0xd7 -> 0xd7 & 0x7f = 0x57.
						if (cutterWithDrawer.isChecked()) {
							cmd = (byte) (cmd & 0xbf);
						}else {
							cmd = (byte) (cmd | 0x40);
						}

						if (paperEndCopyMode.isChecked()) {
							cmd = (byte) (cmd & 0x7f);
						}else {
							cmd = (byte) (cmd | 0x80);
						}

						// Differs from the DIP1 sequence only in its fourth byte and in the
						// settings byte.
						byte[] b = { 0x1f, 0x1b, 0x1f, (byte) 0xA4, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, cmd, 0x0a };

						// Starts at FAILED so that an exception while sending reports failure.
						int r = GpCom.ERROR_CODE.FAILED.ordinal();
						try {
							if (commandType == 0) {
								r = mGpService.sendEscCommand(mPrinterId,
										Base64.encodeToString(b, Base64.DEFAULT));
							} else {
								Toast
										.makeText(
												MainActivity.this,
												getString(R.string.str_dip2_only_support_esc),
												Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						if (GpCom.ERROR_CODE.SUCCESS == GpCom.ERROR_CODE.values()[r]) {
							Toast.makeText(
									MainActivity.this,
									getString(R.string.str_send_success),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									MainActivity.this,
									getString(R.string.str_send_failure),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		builder.setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Prints a sample line through an EscCommand builder instead of a raw byte array. It catches
	 * RemoteException itself, so the click handler calls it without a try block. For printers
	 * whose type is not 0, only a toast is shown and nothing is sent.
	 */
	private void printReceiptDoubleHeight() {

		try {
			if (mGpService.getPrinterConnectStatus(mPrinterId) != 3) {
				Utils.toast(MainActivity.this, R.string.str_port_no_open);
				return;
			}

			// 判断打印机是否是ESC指令
			if (mGpService.getPrinterCommandType(mPrinterId) == 0) {
				EscCommand esc = new EscCommand();
				esc.addInitializePrinter();
				// Selects FONTA with the second ENABLE flag on and the other three off for the
				// text that follows.
				esc.addSelectPrintModes(EscCommand.FONT.FONTA,
						EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON,
						EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
				esc.addText("现在是倍高打印1234567890");
				// Feeds five lines after the text, before the command list is collected.
				esc.addPrintAndFeedLines((byte) 5);
				Vector<Byte> datas = esc.getCommand();
				// 发送数据
				byte[] bytes = GpUtils.ByteTo_byte(datas);
				mGpService.sendEscCommand(mPrinterId,
						Base64.encodeToString(bytes, Base64.DEFAULT));
			} else {
				Utils.toast(this, R.string.str_only_support_esc);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shared gate for the command methods: shows the caller's message as a toast and returns false
	 * unless the service reports status 3 for mPrinterId. A RemoteException propagates to the
	 * caller.
	 */
	private boolean isConnected(String msg) throws RemoteException {
		if (mGpService.getPrinterConnectStatus(mPrinterId) != 3) {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Maps a tapped list position to its action. Settings entries just launch activities. The
	 * command entries are wrapped so a RemoteException is printed rather than thrown, and
	 * positions without a case do nothing.
	 */
	class TitelItemOnClickLisener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			switch (position) {
			case TitelName.DOWNLOAD_NVBITMAP:
				downloadNvBitmapClicked();
				break;
			case TitelName.DEFAULT_SETTINGS:
				printerSettingsClicked();
				break;
			case TitelName.WIFI_SETTINS:
				wifiSettingsClicked();
				break;
			case TitelName.ETHERNET_SETTINS:
				ethernetSettingsClicked();
				break;
			case TitelName.PRINT_MODE:
				try {
					changeMode();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case TitelName.SET_NOPAPER_VOLTAGE:
				try {
					setNopaperVoltage();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case TitelName.PRINT_MYSELF:
				try {
					printMySelf();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case TitelName.BACKFEED:
				try {
					backFeed();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case TitelName.GOFEED:
				try {
					goFeed();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case TitelName.DIP1:
				try {
					dip1DialogSend();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case TitelName.DIP2:
				try {
					dip2DialogSend();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case TitelName.DOUBLE_HEIGHT:
				
				printReceiptDoubleHeight();
				
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Position constants for TitelItemOnClickLisener; each value must equal the index of its title
	 * in getOperateItemData.
	 */
	public class TitelName {

		final static int DOWNLOAD_NVBITMAP = 0;
		final static int DEFAULT_SETTINGS = 1;
		final static int WIFI_SETTINS = 2;
		final static int ETHERNET_SETTINS = 3;
		final static int PRINT_MODE = 4;
		final static int SET_NOPAPER_VOLTAGE = 5;
		final static int PRINT_MYSELF = 6;
		final static int BACKFEED = 7;
		final static int GOFEED = 8;
		final static int DIP1 = 9;
		final static int DIP2 = 10;
		final static int DOUBLE_HEIGHT = 11;

	}
	@Override
	public void onDestroy() {
		Log.i(DEBUG_TAG, "onDestroy");
		super.onDestroy();
	}
	/**
	 * Required by CompoundButton.OnCheckedChangeListener. It receives the DIP1 dialog's toggles
	 * but does nothing, since that dialog's state is read when ok is pressed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

}
