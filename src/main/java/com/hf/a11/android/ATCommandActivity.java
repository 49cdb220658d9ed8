/*
 * Drives a networked module at the IP passed in the "ip" extra over UDP, moving it between an AT
 * command mode run through ATCommand and a transparent mode run through TransparentTransmission.
 * Each switch sets mIsSwitching, shows the progress spinner and calls the device on a new thread;
 * the listener callbacks then record the outcome in resultCode, enable or disable the send buttons
 * and clear mIsSwitching. While command mode holds, a Timer sends "AT+\r" every 50 seconds, and
 * the send button turns the AP/STA form into a series of AT commands that one shared executor
 * sends in order. A Wi-Fi receiver posts a notification on each change and re-enters command mode
 * on reconnect, and closeActions tears down the socket, timer, transparent link and receiver.
 */
package com.hf.a11.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gprinter.tools.R;
import com.hf.a11.model.ATCommand;
import com.hf.a11.model.ATCommandListener;
import com.hf.a11.model.NetworkProtocol;
import com.hf.a11.model.TransparentTransmission;
import com.hf.a11.model.TransparentTransmissionListener;
import com.hf.a11.net.UdpUnicast;
import com.hf.a11.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ATCommandActivity extends Activity implements OnClickListener {
	private static final String TAG = "HF-A11 | ATCommandActivity";
	/**
	 * Looked up in setupViews and compared by identity in onClick to pick the action.
	 */
	private Button mDeviceListButton, mEnterCMDModeButton, mExitCMDModeButton, mSendCMDButton, mSendFileButton,
			mReloadButton, mResetButton;
	private TextView mIpTextView, mModeTextView;
	private EditText mResponseEditText;
	private String mIP, mCMDFilePath;
	private int mUdpPort;
	private UdpUnicast mUdpUnicast;
	private Timer mATTimer;
	private TimerTask mATTimerTask;
	private ATCommand mATCommand;
	private ATCommandListener mATCommandListener;
	private BroadcastReceiver mWifiBroadcastReceiver;
	private NotificationManager mNotificationManager;
	private int mNotificationId;
	/**
	 * mWiFiConnected starts true and flips on each change the receiver reports; mIsSwitching
	 * blocks new mode changes, reloads, resets and sends until the pending callback clears it.
	 */
	private boolean mWiFiConnected, mIsSwitching;
	private SimpleDateFormat mDateFormat;
	private TransparentTransmission mTTransmission;
	/**
	 * Timestamps in milliseconds of the last user command and the last keep-alive; onResponse
	 * compares them to decide whether a bare "+ok" is shown.
	 */
	private long mLastCMD, mLastTest;
	/**
	 * Static, so every instance of the activity shares the one thread, which runs queued sends
	 * strictly one after another.
	 */
	private static final ExecutorService sSender = Executors.newSingleThreadExecutor();
	private static final int MODE_NONE = 0;
	private static final int MODE_CMD = 1;
	private static final int MODE_TTS = 2;
	/**
	 * Values of resultCode, the last outcome reported by a callback; -1 means no switch has
	 * finished yet.
	 */
	private static final int RESULT_ENTER_CMD_OK = 1;
	private static final int RESULT_ENTER_CMD_NOK = 2;
	private static final int RESULT_EXIT_CMD_OK = 3;
	private static final int RESULT_EXIT_CMD_NOK = 4;
	private static final int RESULT_TTS_OK = 5;
	private static final int RESULT_TTS_NOK = 6;
	private int resultCode, mBattery;
	private RadioGroup rgNetMode = null;
	private RadioButton rbAp = null;
	private RadioButton rbSta = null;
	private RadioButton rbApSta = null;
	private LinearLayout llAp;
	private LinearLayout llSta;
	private EditText etApSsid;
	private EditText etApPassWord;
	private EditText etApIpAddr;
	private EditText etApMask;
	private EditText etStaSsid;
	private EditText etStaPassWord;
	private EditText etStaIpAddr;
	private EditText etStaMask;
	private EditText etStaNetGate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.at_cmd);

		// Without an IP there is no device to talk to, so the activity closes before anything is
		// opened or registered.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null || bundle.getString("ip") == null) {
			finish();
			return;
		}
		mIP = bundle.getString("ip");
		mUdpPort = Utils.getUdpPort(this);
		// The receiver acts only when the reported state differs from this flag, so a first
		// broadcast saying "connected" changes nothing.
		mWiFiConnected = true;
		resultCode = -1;
		mDateFormat = new SimpleDateFormat("HH:mm:ss");
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mWifiBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (null != parcelableExtra) {
					NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
					if (mWiFiConnected != networkInfo.isConnected()) {
						mWiFiConnected = !mWiFiConnected;
						String text = getString(R.string.wifi_connectivity, mWiFiConnected ? "connected"
								: "disconnected", mDateFormat.format(new Date()));
						PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(
								context, ATCommandActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
						Notification notification = new Notification();
						notification.icon = R.drawable.ic_launcher;
						notification.tickerText = text;
						notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), text,
								pendingIntent);
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						// The id grows with each notification, so a new one is added beside the
						// old ones and never replaces them.
						mNotificationManager.notify(mNotificationId++, notification);
						if (mWiFiConnected) {
							setProgressBarIndeterminateVisibility(false);
							// After reconnecting, a device that was in command or transparent mode
							// is put back in command mode. A command-mode resultCode is reset first
							// because enterCMDMode refuses RESULT_ENTER_CMD_OK; RESULT_TTS_OK stays
							// so that enterCMDMode closes the transparent connection.
							if (resultCode == RESULT_ENTER_CMD_OK || resultCode == RESULT_TTS_OK) {
								if (resultCode == RESULT_ENTER_CMD_OK)
									resultCode = -1;
								enterCMDMode();
							}
						} else {
							mModeTextView.setText(R.string.wifi_disconnected);
						}
					}
				}
			}
		};
		// The socket is opened before ATCommand wraps it, because every later command goes through
		// it.
		mUdpUnicast = new UdpUnicast(mIP, mUdpPort);
		mUdpUnicast.open();
		mATCommand = new ATCommand(mUdpUnicast);
		mATCommandListener = new ATCommandListener() {
			@Override
			public void onResponse(String response) {
				Log.d(TAG, "onResponse:" + response);
				// Example: keep-alive at 10 000 ms and command at 11 500 ms gives a gap of 1500,
				// which is at least 1200, so the "+ok" is echoed; a command at 10 800 ms gives 800
				// and the reply is hidden.
				if (response.equals("+ok\r\n\r\n")) {
					// Hide the reply to the keep-alive "AT+" unless a user command was sent after it
					if (mLastTest < mLastCMD
							&& (mLastCMD - mLastTest >= 1200 || mLastCMD - mLastTest <= 0)) {
						echo(response);
					}
				} else {
					echo(response);
				}
			}

			@Override
			public void onEnterCMDMode(boolean result) {
				Log.d(TAG, "onEnterCMDMode:" + result);
				resultCode = result ? RESULT_ENTER_CMD_OK : RESULT_ENTER_CMD_NOK;
				setProgressBarIndeterminateVisibility(false);
				mSendCMDButton.setEnabled(result);
				mSendFileButton.setEnabled(result);
				if (result) {
					// The old timer is cancelled first so that repeated entries never leave two
					// keep-alive timers running.
					cancelTimer();
					createTimer();
					showMode(MODE_CMD);
					mResponseEditText.setText(null);
				}
				mIsSwitching = false;
			}

			@Override
			public void onExitCMDMode(boolean result, NetworkProtocol protocol) {
				Log.d(TAG, "onExitCMDMode:" + result);
				setProgressBarIndeterminateVisibility(false);
				// A failed exit from a working command mode gives back the send buttons that
				// enterTransparentTransmissionMode disabled.
				if (!result && resultCode == RESULT_ENTER_CMD_OK) {
					mSendCMDButton.setEnabled(true);
					mSendFileButton.setEnabled(true);
				}
				resultCode = result ? RESULT_EXIT_CMD_OK : RESULT_EXIT_CMD_NOK;
				if (result) {
					Log.d(TAG, protocol.toString());
					cancelTimer();
					mSendFileButton.setEnabled(false);
					showMode(MODE_NONE);
					// For UDP, or when the reported server field is "Server", the link is aimed at
					// the device's own IP; in any other case the IP in the protocol is kept as
					// reported.
					if (protocol.getProtocol().equals("UDP")) {
						protocol.setIp(mIP);
					} else if (protocol.getServer().equals("Server")) {
						protocol.setIp(mIP);
					}
					mTTransmission.setProtocol(protocol);
					// If init succeeds, mIsSwitching stays set until onOpen reports the result; if
					// it fails, the switch ends here as a transparent-mode failure.
					if (mTTransmission.init()) {
						mTTransmission.open();
					} else {
						resultCode = RESULT_TTS_NOK;
						mSendCMDButton.setEnabled(false);
						mIsSwitching = false;
					}
				} else {
					mIsSwitching = false;
				}
			}

			@Override
			public void onReload(boolean result) {
				Log.d(TAG, "onReload:" + result);
				if (result) {
					Utils.toast(getApplicationContext(), R.string.reload_success);
				} else {
					setProgressBarIndeterminateVisibility(false);
					Utils.toast(getApplicationContext(), R.string.reload_failure);
				}
				mIsSwitching = false;
			}

			@Override
			public void onReset(boolean result) {
				Log.d(TAG, "onReset:" + result);
				if (!result) {
					setProgressBarIndeterminateVisibility(false);
					Utils.toast(getApplicationContext(), R.string.reset_failure);
				} else {
					Utils.toast(getApplicationContext(), R.string.device_rebooting);
				}
				mIsSwitching = false;
			}

			@Override
			public void onSendFile(boolean result) {
				setProgressBarIndeterminateVisibility(false);
				if (result) {
					Utils.toast(getApplicationContext(), R.string.send_file_success);
				} else {
					Utils.toast(getApplicationContext(), R.string.send_file_failure);
				}
				// Restarts the keep-alive that onActivityResult stopped before the file was sent.
				createTimer();
				mIsSwitching = false;
			}

			@Override
			public void onResponseOfSendFile(String Response) {
				echo(Response);
			}
		};
		mATCommand.setListener(mATCommandListener);
		mTTransmission = new TransparentTransmission();
		mTTransmission.setListener(new TransparentTransmissionListener() {
			@Override
			public void onReceive(byte[] bytes, int count) {
				// The bytes are decoded with the platform default charset and only the first count
				// of them are used.
				echo(Utils.gernerateEchoText(Utils.RESPONSE_TTS, new String(bytes, 0, count)));
			}

			@Override
			public void onOpen(boolean result) {
				if (result) {
					resultCode = RESULT_TTS_OK;
					showMode(MODE_TTS);
					mSendCMDButton.setEnabled(true);
					mResponseEditText.setText(null);
				} else {
					resultCode = RESULT_TTS_NOK;
					mSendCMDButton.setEnabled(false);
				}
				mIsSwitching = false;
			}
		});
		registerBroadcastReceiver();
		setupViews();
		// resultCode is still -1 here, which enterCMDMode accepts, so the device is put in command
		// mode as soon as the screen opens.
		enterCMDMode();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Only the response box gets a menu; its single item, id 0, clears the log in
		// onContextItemSelected.
		if (v == mResponseEditText) {
			menu.clear();
			menu.add(0, 0, 0, R.string.clear);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == 0) {
			mResponseEditText.setText(null);
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	private void setupViews() {
		mDeviceListButton = (Button) findViewById(R.id.button1);
		mEnterCMDModeButton = (Button) findViewById(R.id.button2);
		mExitCMDModeButton = (Button) findViewById(R.id.button3);
		mSendCMDButton = (Button) findViewById(R.id.button4);
		mSendFileButton = (Button) findViewById(R.id.button5);
		mReloadButton = (Button) findViewById(R.id.button6);
		mResetButton = (Button) findViewById(R.id.button7);
		mIpTextView = (TextView) findViewById(R.id.textView1);
		mModeTextView = (TextView) findViewById(R.id.textView2);
		mResponseEditText = (EditText) findViewById(R.id.editText2);

		mIpTextView.setText(mIP);
		// Underlines the mode label and smooths its text.
		mModeTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mModeTextView.getPaint().setAntiAlias(true);
		mDeviceListButton.setOnClickListener(this);
		mEnterCMDModeButton.setOnClickListener(this);
		mExitCMDModeButton.setOnClickListener(this);
		mSendCMDButton.setOnClickListener(this);
		mSendFileButton.setOnClickListener(this);
		mReloadButton.setOnClickListener(this);
		mResetButton.setOnClickListener(this);

		rgNetMode = (RadioGroup) findViewById(R.id.rgNetMode);
		rbAp = (RadioButton) findViewById(R.id.rbAp);
		rbSta = (RadioButton) findViewById(R.id.rbSta);
		rbApSta = (RadioButton) findViewById(R.id.rbApSta);
		etApSsid = (EditText) findViewById(R.id.etApSSID);
		etApPassWord = (EditText) findViewById(R.id.etApPassword);
		etApIpAddr = (EditText) findViewById(R.id.etApIpAddr);
		etApMask = (EditText) findViewById(R.id.etApMask);
		etStaSsid = (EditText) findViewById(R.id.etStaSSID);
		etStaPassWord = (EditText) findViewById(R.id.etStaPassword);
		etStaIpAddr = (EditText) findViewById(R.id.etStaIpAddr);
		etStaMask = (EditText) findViewById(R.id.etStaMask);
		etStaNetGate = (EditText) findViewById(R.id.etStaGate);
		// Each radio button shows the form panels that match its mode.
		rbAp.setOnClickListener(new ApRaidoOnClickListener());
		rbSta.setOnClickListener(new StaRaidoOnClickListener());
		rbApSta.setOnClickListener(new ApStaRaidoOnClickListener());

		llAp = (LinearLayout) findViewById(R.id.llApMode);
		llSta = (LinearLayout) findViewById(R.id.llStaMode);
		registerForContextMenu(mResponseEditText);

	}

	/**
	 * An empty mode gives an empty string, which sendCmd skips; "AP" gives "AT+WMODE=AP\r".
	 */
	public String getAT_WMODE(String Mode) {
		String str = "";
		if (!Mode.equals("")) {
			str = "AT+WMODE=";
			str += Mode;
			str += "\r";
		}
		return str;
	}

	public String getAT_WSSSID(String Ssid) {
		String str = "";
		if (!Ssid.equals("")) {
			str = "AT+WSSSID=";
			str += Ssid;
			str += "\r";
		}
		return str;
	}

	// AT+WAP=11BGN,"MySsid",CH1
	public String getAT_WAP(String Ssid) {
		String str = "";
		if (!Ssid.equals("")) {
			str = "AT+WAP=11BGN,";
			str += Ssid;
			str += ",";
			str += "CH1";
			str += "\r";
		}

		return str;
	}

	// AT+WSKEY=WPA2PSK,AES,12345678
	public String getAT_WSKEY(String Password) {
		String str = "";

		if (!Password.equals("")) {
			str = "AT+WSKEY=WPA2PSK,AES,";
			str += Password;
			str += "\r";
		}
		return str;
	}

	// AT+WANN=static,192.168.1.110,255.255.255.0,192.168.1.1
	public String getAT_WANN(String StaIpAddress, String StaMask, String StaGateWay) {
		String str = "";

		if (!StaIpAddress.equals("")) {
			str = "AT+WANN=static,";
			str += StaIpAddress;
			str += ",";
			str += StaMask;
			str += ",";
			str += StaGateWay;

			str += "\r";
		} else {
			str = "AT+WANN=DHCP,192.168.123.100,255.255.255.0,192.168.123.1\r";
		}
		return str;
	}

	/**
	 * Never returns an empty string: an empty password selects an open network, so this command is
	 * always sent.
	 */
	public String getAT_WAKEY(String Password) {
		String str = "";
		if (Password.equals("")) {
			str = "AT+WAKEY=OPEN,NONE,00000";
			str += "\r";
		} else {
			str = "AT+WAKEY=WPA2PSK,AES,";
			str += Password;
			str += "\r";
		}
		return str;
	}

	// If the AP mode is selected AT+LANN=＜IP＞,＜Mask＞
	public String getAT_LANN(String ApLanIp, String ApLanMask) {
		String str = "";
		if (!ApLanIp.equals("")) {
			str = "AT+LANN=";
			str += ApLanIp;
			str += ",";
			str += ApLanMask;
			str += "\r";
		}
		return str;
	}

	/**
	 * Runs on the caller's thread, which in onClick is a background thread; the mode in resultCode
	 * picks where the text goes, and in any other mode it is dropped.
	 */
	void sendCmd(final String cmd) {
		if (cmd.length() == 0) {
		} else if (resultCode == RESULT_ENTER_CMD_OK) {
			Log.d(TAG, "resultCode == RESULT_ENTER_CMD_OK ");
			// Read by onResponse to decide whether the next "+ok" belongs to this command.
			mLastCMD = System.currentTimeMillis();
			// One sender thread keeps the commands in the order they were given.
			sSender.execute(new Runnable() {
				@Override
				public void run() {
					mATCommand.send(Utils.gernerateCMD(cmd));
					// The echo is posted to the main looper because echo touches the response
					// view; it runs after the send has returned.
					new Handler(getMainLooper()).post(new Runnable() {
						public void run() {
							echo(Utils.gernerateEchoText(Utils.COMMAND, cmd));
						}
					});
				}
			});
		} else if (resultCode == RESULT_TTS_OK) {
			Log.d(TAG, "resultCode == RESULT_TTS_OK");
			sSender.execute(new Runnable() {
				public void run() {
					mTTransmission.send(cmd);
				}
			});
			// As in command mode, the echo goes through the main looper.
			new Handler(getMainLooper()).post(new Runnable() {
				public void run() {
					// A newline is added when the log does not already end with one, so each sent
					// text starts on a fresh line.
					if (mResponseEditText.getText().length() == 0) {
						echo(Utils.gernerateEchoText(Utils.TTS, cmd));
					} else {
						if (!mResponseEditText.getText().toString().endsWith("\n")) {
							echo("\n" + Utils.gernerateEchoText(Utils.TTS, cmd));
						} else {
							echo(Utils.gernerateEchoText(Utils.TTS, cmd));
						}

					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mDeviceListButton) {
			// Sockets, timer and receiver are released before the activity closes.
			closeActions();
			finish();
		} else if (v == mEnterCMDModeButton) {
			enterCMDMode();
		} else if (v == mExitCMDModeButton) {
			enterTransparentTransmissionMode();
		} else if (v == mSendCMDButton) {
			// Ignored while a mode switch, reload, reset or file send is pending.
			if (!mIsSwitching) {

				// AP sends mode, AP SSID, AP key and LAN address; STA sends mode, STA SSID, key
				// and WAN settings; any other choice sends all seven; empty results are skipped by
				// sendCmd.
				if (rgNetMode.getCheckedRadioButtonId() == rbAp.getId()) {
					new Thread(new Runnable() {
						public void run() {
							sendCmd(getAT_WMODE("AP"));
							sendCmd(getAT_WAP(etApSsid.getText().toString()));
							sendCmd(getAT_WAKEY(etApPassWord.getText().toString()));
							sendCmd(getAT_LANN(etApIpAddr.getText().toString(), etApMask.getText().toString()));
						}
					}).start();
				} else if (rgNetMode.getCheckedRadioButtonId() == rbSta.getId()) {
					new Thread(new Runnable() {
						public void run() {
							sendCmd(getAT_WMODE("STA"));
							sendCmd(getAT_WSSSID(etStaSsid.getText().toString()));
							sendCmd(getAT_WSKEY(etStaPassWord.getText().toString()));
							sendCmd(getAT_WANN(etStaIpAddr.getText().toString(), etStaMask.getText().toString(),
									etStaNetGate.getText().toString()));
						}
					}).start();
				} else {
					new Thread(new Runnable() {
						public void run() {
							sendCmd(getAT_WMODE("APSTA"));
							sendCmd(getAT_WAP(etApSsid.getText().toString()));
							sendCmd(getAT_WAKEY(etApPassWord.getText().toString()));
							sendCmd(getAT_LANN(etApIpAddr.getText().toString(), etApMask.getText().toString()));
							sendCmd(getAT_WSSSID(etStaSsid.getText().toString()));
							sendCmd(getAT_WSKEY(etStaPassWord.getText().toString()));
							sendCmd(getAT_WANN(etStaIpAddr.getText().toString(), etStaMask.getText().toString(),
									etStaNetGate.getText().toString()));
						}
					}).start();
				}
			}
		} else if (v == mSendFileButton) {
			if (!mIsSwitching) {
				startActivityForResult(new Intent(this, FileListActivity.class), 1);
			}
		} else if (v == mReloadButton) {
			reload();
		} else if (v == mResetButton) {
			reset();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			// The resultCode parameter hides the field here; a value of 1 means FileListActivity
			// returned a path in the "FilePath" extra.
			if (resultCode == 1) {
				mCMDFilePath = data.getExtras().getString("FilePath");
				Log.d(TAG, "The selected file's path is: " + mCMDFilePath);
				if (!mIsSwitching) {
					mIsSwitching = true;
					setProgressBarIndeterminateVisibility(true);
					// The keep-alive is stopped during the file send and restarted by onSendFile.
					cancelTimer();
					mATCommand.resetTimes();
					new Thread(new Runnable() {
						@Override
						public void run() {
							mATCommand.sendFile(new File(mCMDFilePath));
						}
					}).start();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Cleanup runs here and the default handling goes on, so onDestroy may call closeActions a
		// second time.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActions();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeActions();
	}

	private void enterCMDMode() {
		// Allowed from every state except a working command mode and a failed exit; from
		// transparent mode the link is closed first.
		if (!mIsSwitching
				&& (resultCode == -1 || resultCode == RESULT_EXIT_CMD_OK || resultCode == RESULT_TTS_NOK
						|| resultCode == RESULT_ENTER_CMD_NOK || resultCode == RESULT_TTS_OK)) {
			Log.d(TAG, "enterCMDMode");
			mIsSwitching = true;
			setProgressBarIndeterminateVisibility(true);
			if (resultCode == RESULT_TTS_OK) {
				mTTransmission.close();
				mSendCMDButton.setEnabled(false);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					mATCommand.enterCMDMode();
				}
			}).start();
		}
	}

	private void enterTransparentTransmissionMode() {
		// Refused only while transparent mode is working or a switch is pending; the send buttons
		// stay disabled until a callback decides.
		if (!mIsSwitching
				&& (resultCode == -1 || resultCode == RESULT_ENTER_CMD_OK || resultCode == RESULT_ENTER_CMD_NOK
						|| resultCode == RESULT_EXIT_CMD_OK || resultCode == RESULT_EXIT_CMD_NOK || resultCode == RESULT_TTS_NOK)) {
			Log.d(TAG, "enterTransparentTransmissionMode");
			mIsSwitching = true;
			setProgressBarIndeterminateVisibility(true);
			mSendCMDButton.setEnabled(false);
			mSendFileButton.setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					mATCommand.exitCMDMode();
				}
			}).start();

		}
	}

	/**
	 * The battery check comes first, so at most one warning is shown; true is returned only when
	 * no message was built.
	 */
	private boolean verifyBatteryWifi() {
		boolean isOk = false;
		int wifiSignalLevel = getWifiSignalLevel();
		Log.d(TAG, "Battery: " + mBattery);
		Log.d(TAG, "WiFi: " + wifiSignalLevel);
		String msg = "";
		if (mBattery < 30) {
			msg = getString(R.string.battery_level_low, mBattery + "%");
		} else if (wifiSignalLevel < 150) {
			msg = getString(R.string.wifi_sigal_level_low, wifiSignalLevel + "%");
		}
		if (msg.length() > 0) {
			new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(msg).setPositiveButton(R.string.ok, null)
					.create().show();
		} else {
			isOk = true;
		}
		return isOk;
	}

	private void reload() {
		// mIsSwitching is set before the dialog, so other actions stay blocked while it is open;
		// "no" clears it and "yes" leaves onReload to clear it.
		if (!mIsSwitching) {
			mIsSwitching = true;
			new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.comfirm_reload)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setProgressBarIndeterminateVisibility(true);
							mATCommand.resetTimes();
							new Thread(new Runnable() {
								public void run() {
									mATCommand.reload();
								}
							}).start();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mIsSwitching = false;
						}
					}).create().show();
		}
	}

	private void reset() {
		// Same pattern as reload: the flag is held through the dialog and cleared by "no" or by
		// onReset.
		if (!mIsSwitching) {
			mIsSwitching = true;
			new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.comfirm_reset)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setProgressBarIndeterminateVisibility(true);
							mATCommand.resetTimes();
							new Thread(new Runnable() {
								public void run() {
									mATCommand.reset();
								}
							}).start();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mIsSwitching = false;
						}
					}).create().show();
		}
	}

	/**
	 * Appends the text and moves the cursor to the end, so the newest output stays in view.
	 */
	private synchronized void echo(String content) {
		mResponseEditText.append(content);
		mResponseEditText.setSelection(mResponseEditText.getText().length(), mResponseEditText.getText().length());
	}

	private void registerBroadcastReceiver() {
		// Only network state changes are received, and their extra carries the NetworkInfo that
		// onReceive reads.
		registerReceiver(mWifiBroadcastReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	private void unregisterBroadcastReceiver() {
		// unregisterReceiver throws if the receiver is not registered; that exception is ignored.
		try {
			unregisterReceiver(mWifiBroadcastReceiver);
		} catch (Exception e) {
		}
	}

	private int getWifiSignalLevel() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// calculateSignalLevel with 46 levels gives 0 to 45, scaled to a percentage: level 27
		// gives 27 * 100 / 45 = 60; no connection info gives 0.
		return wifiInfo == null ? 0 : WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 46) * 100 / 45;
	}

	private void createTimer() {
		mATTimerTask = new TimerTask() {
			@Override
			public void run() {
				mLastTest = System.currentTimeMillis();
				mATCommand.send("AT+\r");
			}
		};
		mATTimer = new Timer();
		// The first keep-alive goes out at once, then one every 50 000 ms, and each run stamps
		// mLastTest.
		mATTimer.schedule(mATTimerTask, 0, 50000);
	}

	private void cancelTimer() {
		// A cancelled Timer cannot be scheduled again, so createTimer always builds a new one.
		if (mATTimer != null) {
			try {
				mATTimer.cancel();
			} catch (Exception e) {
			}
		}
	}

	private void closeActions() {
		if (mUdpUnicast != null) {
			Log.d(TAG, "Close udp socket");
			// "AT+Q" is sent only while command mode is active, before the socket is closed.
			if (resultCode == RESULT_ENTER_CMD_OK) {
				mUdpUnicast.send("AT+Q\r");
			}
			mUdpUnicast.close();
		}
		// The keep-alive also outlives a failed exit or re-entry; only transparent mode has none.
		if (resultCode != RESULT_TTS_OK) {
			cancelTimer();
		} else {
			Log.d(TAG, "Close tcp socket");
			mTTransmission.close();
		}
		// When onCreate finished early, mIP is null, the receiver was never registered and
		// resultCode is still 0.
		if (mIP != null) {
			unregisterBroadcastReceiver();
		}
	}

	private void showMode(int mode) {
		// Any value other than the three modes clears the label.
		if (mode == MODE_NONE) {
			mModeTextView.setText(null);
		} else if (mode == MODE_CMD) {
			mModeTextView.setText(R.string.mode_cmd);
		} else if (mode == MODE_TTS) {
			mModeTextView.setText(R.string.mode_tts);
		} else {
			mModeTextView.setText(null);
		}
	}

	/**
	 * AP mode shows only the AP panel.
	 */
	class ApRaidoOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			llAp.setVisibility(View.VISIBLE);
			llSta.setVisibility(View.GONE);
		}

	}

	/**
	 * STA mode shows only the STA panel.
	 */
	class StaRaidoOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			llAp.setVisibility(View.GONE);
			llSta.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * AP+STA shows both panels, matching the seven commands sent for that mode.
	 */
	class ApStaRaidoOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			llAp.setVisibility(View.VISIBLE);
			llSta.setVisibility(View.VISIBLE);
		}

	}

}
