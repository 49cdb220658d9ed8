/*
 * Switches a Bluetooth printer between two speed modes from an expandable list and reports the
 * printer's reply. The adapter shows one group built from string resources. Clicking its first or
 * second child writes EnterHSM0 or EnterHSM1 through the BluetoothService obtained with this
 * activity's mHandler. In mHandler, a MESSAGE_WRITE clears mIsReceived and starts a two-second
 * check, and a MESSAGE_READ sets the flag and toasts whether the reply matched a known mode.
 * mPrinterId, read from the launching intent, only decides whether a warning toast appears.
 */
package com.gprinter.tools;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.settings.BluetoothService;
import com.gprinter.settings.Constants;

public class AirPatchDeprecatedActivity extends Activity {
    /**
     * Position of the speed-mode group.
     */
    private static final int BT_SPEED_MODE = 0;
    private ExpandableListView mExpandableListView;
    /**
     * Taken from the Constants.PRINTER_ID extra, or 0 when the extra is absent; only the value 3
     * suppresses the warning in the click handler.
     */
    private int mPrinterId;
    /**
     * Shared by the two handler branches: a reply that arrives before the two-second check sets it
     * and so suppresses the unsupported-mode toast.
     */
    private boolean mIsReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deprecated_air_patch);
        initView();
        // Reading this after initView is fine because the value is used only once a child is
        // clicked.
        mPrinterId = getIntent().getIntExtra(Constants.PRINTER_ID, 0);
    }

    void initView() {
        mExpandableListView = (ExpandableListView) findViewById(R.id.elvAirPatch);
        AirPatchExpandListAdapter airPatchAdapter = new AirPatchExpandListAdapter();
        mExpandableListView.setAdapter(airPatchAdapter);
        mExpandableListView.setOnChildClickListener(new SpeedModeChildOnClick());
    }


    class AirPatchExpandListAdapter extends BaseExpandableListAdapter {


        /**
         * There is a single group, so BT_SPEED_MODE (0) is the only group position that can reach
         * the click switch.
         */
        private String[] Group = {AirPatchDeprecatedActivity.this.getString(R.string.str_bt_spp_settings)};

        /**
         * Row 0 holds the speed-mode labels, and getChildrenCount returns its length, so the
         * number of items follows the string array.
         */
        private String[][] Child = {
                AirPatchDeprecatedActivity.this.getResources().getStringArray(R.array.arr_bt_speed_mode)
        };

        public Object getChild(int groupPosition, int childPosition) {
            return Child[groupPosition][childPosition];
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Ids are unique only within a group, which is enough with one group and stable ids.
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return Child[groupPosition].length;
        }

        public Object getGroup(int groupPosition) {
            return Group[groupPosition];
        }

        public int getGroupCount() {
            return Group.length;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        TextView getGroupTextView() {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100);
            TextView textView = new TextView(AirPatchDeprecatedActivity.this);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(20);
            textView.setTextColor(AirPatchDeprecatedActivity.this.getResources().getColor(R.color.black));
            return textView;
        }

        TextView getChildTextView() {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100);
            TextView textView = new TextView(AirPatchDeprecatedActivity.this);
            textView.setLayoutParams(lp);
            textView.setPadding(20, 0, 0, 0);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setTextSize(20);
            textView.setTextColor(AirPatchDeprecatedActivity.this.getResources().getColor(R.color.black));
            return textView;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {

            // convertView is ignored, so each call builds a fresh row.
            LinearLayout ll = new LinearLayout(AirPatchDeprecatedActivity.this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            TextView textView = getGroupTextView();
            // Overrides the black set in getGroupTextView so the title shows white on the gray
            // background.
            textView.setTextColor(AirPatchDeprecatedActivity.this.getResources().getColor(R.color.white));
            textView.setText(getGroup(groupPosition).toString());
            ll.addView(textView);
            ll.setBackgroundColor(AirPatchDeprecatedActivity.this.getResources().getColor(R.color.lightslategray));
            return ll;
        }

        public boolean hasStableIds() {
            return true;
        }

        /*只要设置为true才会响应每一个item的点击事件*/
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getChildView(int groupPosition,
                                 int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            LinearLayout ll = new LinearLayout(AirPatchDeprecatedActivity.this);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            TextView textView = getChildTextView();
            textView.setText(getChild(groupPosition, childPosition).toString());
            ll.addView(textView);
            return ll;
        }
    }

    class SpeedModeChildOnClick implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                    long id) {
            switch (groupPosition) {
                case BT_SPEED_MODE:
                    // The service is given mHandler, whose branches below handle the MESSAGE_READ
                    // and MESSAGE_WRITE codes.
                    BluetoothService bluetoothService = BluetoothService.getInstance(AirPatchDeprecatedActivity.this, mHandler);
                    // This warning does not stop the click: a connected printer whose id is not 3
                    // still gets the command after the toast.
                    if (!(mPrinterId == 3 && (bluetoothService.getState() == BluetoothService.STATE_CONNECTED))) {
                        Toast.makeText(AirPatchDeprecatedActivity.this, AirPatchDeprecatedActivity.this.getString(R.string.str_please_connect_air_patch_printer), Toast.LENGTH_SHORT).show();
                    }
                    // A port that is not connected shows both toasts and sends nothing.
                    if (bluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
                        Toast.makeText(AirPatchDeprecatedActivity.this, R.string.str_port_no_open, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Children past index 1 send nothing.
                    if (childPosition == 0) {
                        bluetoothService.write("EnterHSM0".getBytes());
                    } else if (childPosition == 1) {
                        bluetoothService.write("EnterHSM1".getBytes());
                    }
            }
            // Returning false leaves the click unconsumed, so the list's default child-click
            // handling still runs.
            return false;
        }
    }

    /**
     * Built during construction with the no-Looper Handler constructor, so it binds to the thread
     * that creates the activity and its callbacks run there; being a field, it exists before any
     * click.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MESSAGE_READ:
                    mIsReceived = true;
                    byte[] buffer = (byte[]) msg.obj;
                    int msgLen = msg.arg1;
                    // Only the first arg1 bytes are valid. They are decoded with the default
                    // charset and must equal the reply exactly, so "OK,HSM1" gives the success
                    // toast, while "OK,HSM2" or "OK,HSM1" with a trailing carriage return gives
                    // the failure toast.
                    String s = new String(buffer, 0, msgLen);
                    String str = null;
                    if (s.equals("OK,HSM0"))
                        str = "多通道低速模式";
                    if (s.equals("OK,HSM1"))
                        str = "单通道高速模式";
                    if (!TextUtils.isEmpty(str))
                        s = str + "成功";
                    else
                        s = "失败";
                    Toast.makeText(AirPatchDeprecatedActivity.this, "设置 " + s + ",重启打印机生效", Toast.LENGTH_SHORT).show();
                    break;
                case Constants.MESSAGE_WRITE:
                    // Reset before scheduling, so a read left over from an earlier write cannot
                    // hide a missing reply.
                    mIsReceived = false;
                    // no reply within 2 seconds means the printer does not support switching
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is checked, not the reply text, so any MESSAGE_READ in the
                            // window, even a failure reply, suppresses this toast.
                            if (!mIsReceived) {
                                Toast.makeText(AirPatchDeprecatedActivity.this, "不支持模式切换", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 2000);
                    // Shown at once; the delayed check above may follow it two seconds later.
                    Toast.makeText(AirPatchDeprecatedActivity.this, "正在设置,请稍后", Toast.LENGTH_SHORT).show();
                    break;
            }
            // Returning false lets Handler.handleMessage run too, which does nothing for a plain
            // Handler.
            return false;
        }
    });

}
