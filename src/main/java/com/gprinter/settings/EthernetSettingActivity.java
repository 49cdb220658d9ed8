/*
 * Lets the user set a networked printer's IP address and MAC suffix through two dialogs, sending
 * each as an ESC byte command over a bound print service. onCreate binds the service through
 * connection() before wiring the click listeners, and PrinterServiceConnection stores or clears
 * mGpService as the binder connects and drops. Both confirm handlers treat a null mGpService as
 * state 0, and they send only when the printer reports state 3 and command type 0. onDestroy
 * releases the same binding through conn.
 */
package com.gprinter.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.tools.R;
import com.hf.a11.utils.Utils;

public class EthernetSettingActivity extends Activity {
    private TextView mChangeIpAddress;
    /**
     * Remote service proxy; it is null until onServiceConnected runs and again after
     * onServiceDisconnected, so every use checks it first.
     */
    private GpService mGpService;
    /**
     * Kept so onDestroy can unbind the same connection object that connection() bound.
     */
    private PrinterServiceConnection conn;
    private TextView mChangeMacAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_ethernet_setting);
        // Binding is asynchronous, so mGpService stays null until the callback; a click made
        // before then sees state 0 and sends nothing.
        connection();
        mChangeIpAddress = (TextView) findViewById(R.id.tvChangeIp);
        mChangeMacAddress = (TextView) findViewById(R.id.tvChangeMac);

        mChangeIpAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The layout is inflated once per click and captured as final so the button
                // handler can read its EditText after the user types.
                final View view = View.inflate(EthernetSettingActivity.this, R.layout.dialog_change_ip, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(EthernetSettingActivity.this);
                builder.setView(view);
                builder.setTitle(R.string.str_set_ethernet_ip_address);
                // The confirm action sits on the negative button, and the neutral button only
                // dismisses.
                builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editText = (EditText) view.findViewById(R.id.etIpAddress);
                        String ip = editText.getText().toString();
                        // When Utils.isIP returns false, nothing is sent and no message is shown.
                        if (Utils.isIP(ip)) {
                            try {
                                // An unbound service counts as no printer connected.
                                int state = mGpService == null ? 0 : mGpService.getPrinterConnectStatus(0);
                                // 3: connected
                                if (state == 3) {
                                    int type = mGpService.getPrinterCommandType(0);
                                    // 0: ESC command set
                                    if (type == 0) {
                                        // split takes a regex, so the dot is escaped; a bare "."
                                        // would match every character and leave no parts.
                                        String[] ips = ip.split("\\.");
                                        int num1 = Integer.valueOf(ips[0]);
                                        int num2 = Integer.valueOf(ips[1]);
                                        int num3 = Integer.valueOf(ips[2]);
                                        int num4 = Integer.valueOf(ips[3]);
                                        byte[] bytes = new byte[] { 0x1f, 0x1b, 0x1f, (byte) 0x91, 0x00, 0x49, 0x50, (byte) num1,
                                                (byte) num2, (byte) num3, (byte) num4, '\n' };
                                        // The raw bytes cross the AIDL call as Base64 text, with 0
                                        // as the first argument, as in the status queries.
                                        mGpService.sendEscCommand(0, Base64.encodeToString(bytes, Base64.DEFAULT));
                                    } else {
                                        // A connected printer with another command type gets only
                                        // this toast, and a printer not in state 3 gets nothing at
                                        // all.
                                        Toast.makeText(EthernetSettingActivity.this, R.string.str_only_support_esc, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        mChangeMacAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View view = View.inflate(EthernetSettingActivity.this, R.layout.dialog_change_mac_address, null);
                // The suffix fields are found before the dialog is built and kept final for the
                // confirm handler.
                final EditText etMacSuffix1 = (EditText) view.findViewById(R.id.etMacSuffix1);
                final EditText etMacSuffix2 = (EditText) view.findViewById(R.id.etMacSuffix2);
                final EditText etMacSuffix3 = (EditText) view.findViewById(R.id.etMacSuffix3);
                AlertDialog.Builder builder = new AlertDialog.Builder(EthernetSettingActivity.this);
                builder.setView(view);
                builder.setTitle(R.string.str_ethernet_mac_address_setting);
                builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each suffix field is parsed as a decimal integer. Text that is not one is
                        // dropped and the dialog closes with no message, as in the IP dialog.
                        int iSuffx1, iSuffx2, iSuffx3;
                        try {
                            iSuffx1 = Integer.valueOf(etMacSuffix1.getText().toString());
                            iSuffx2 = Integer.valueOf(etMacSuffix2.getText().toString());
                            iSuffx3 = Integer.valueOf(etMacSuffix3.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // The cast keeps the low 8 bits: 255 gives 0xFF, 256 gives 0x00 and -1
                        // gives 0xFF.
                        byte bSuffx1 = (byte) iSuffx1;
                        byte bSuffx2 = (byte) iSuffx2;
                        byte bSuffx3 = (byte) iSuffx3;
                        try {
                            int state = mGpService == null ? 0 : mGpService.getPrinterConnectStatus(0);
                            // 3: connected
                            if (state == 3) {
                                int printerCommandType = mGpService.getPrinterCommandType(0);
                                // 0: ESC command set
                                if (printerCommandType == 0) {
                                    // Fixed header bytes are followed by the three suffix bytes;
                                    // unlike the IP command, no line feed is appended.
                                    byte[] bytes = new byte[] { 0x1f, 0x1b, 0x1f, (byte) 0x91, 0x00, 0x49, 0x44, 0, 0x47, 0x50, bSuffx1,
                                            bSuffx2, bSuffx3 };
                                    mGpService.sendEscCommand(0, Base64.encodeToString(bytes, Base64.DEFAULT));
                                } else {
                                    Toast.makeText(EthernetSettingActivity.this, R.string.str_only_support_esc, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() closes the dialog like dismiss() but also fires any cancel
                        // listener, and none is set here.
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
    }

    private void connection() {
        conn = new PrinterServiceConnection();
        Intent intent = new Intent("com.gprinter.aidl.GpPrintService");
        // Naming this app's package makes the intent explicit, so only the app's own print service
        // can answer the bind.
        intent.setPackage(getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not running, and the binder arrives later
        // in onServiceConnected.
        bindService(intent, conn, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // conn is non-null here because onCreate always calls connection() before anything else
        // can finish the activity.
        unbindService(conn);
    }

    class PrinterServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("ServiceConnection", "onServiceDisconnected() called");
            // Clearing the proxy makes later clicks see state 0 and send nothing until the service
            // connects again.
            mGpService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy; calls on it are remote and may throw
            // RemoteException.
            mGpService = GpService.Stub.asInterface(service);
        }
    }
}
