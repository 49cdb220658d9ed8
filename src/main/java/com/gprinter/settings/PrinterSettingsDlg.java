/*
 * Shows four setting groups in an expandable list, with titles from strings and options from
 * string arrays. A tapped option becomes an ESC/POS command sent to printer 0 through
 * NvBitmapDlg.sendEscCommand. The group constants must follow the order of Group and Child,
 * because the click listener switches on the group position. The option's position is used as the
 * command's parameter.
 */
package com.gprinter.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gprinter.nvbitmap.NvBitmapDlg;
import com.gprinter.tools.R;

/**
 * The printer's default settings that ESC/POS has a command for. Tapping a child sends its
 * command, n being the child's position, to printer 0.
 */
public class PrinterSettingsDlg extends Activity {
    /**
     * Group positions; they equal the indexes of Group and Child below, in the same order.
     */
    private static final int FONTB = 0;
    private static final int DEFAULT_CODEPAGE = 1;
    private static final int LANGUAGE = 2;
    private static final int TWOBYTE_CHARACTER = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_printer_settings);
        ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.elvBarcode);
        expandableListView.setAdapter(new SettingsExpandListAdapter());
        expandableListView.setOnChildClickListener(new DefaultSettingsChildOnClick());
    }

    class SettingsExpandListAdapter extends BaseExpandableListAdapter {
        /**
         * These field initializers call getString, so they run when onCreate creates the adapter,
         * after the activity has its resources.
         */
        private String[] Group = { getString(R.string.fontb_settings), getString(R.string.default_codepage_settings),
                getString(R.string.language_settings), getString(R.string.twobyte_character_settings) };

        /**
         * Each array's length sets its group's child count. Option i sends n = i, so each array's
         * order must match the values the printer accepts.
         */
        private String[][] Child = { getResources().getStringArray(R.array.fontb_array),
                getResources().getStringArray(R.array.default_codepage_array),
                getResources().getStringArray(R.array.language_array),
                getResources().getStringArray(R.array.twobyte_character_array) };

        public Object getChild(int groupPosition, int childPosition) {
            return Child[groupPosition][childPosition];
        }

        public long getChildId(int groupPosition, int childPosition) {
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

        /**
         * Ids are positions. This holds because the groups and options are never modified while
         * the screen is open.
         */
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Rows are plain TextViews, 100 pixels high, and each call builds a fresh one instead of
         * reusing convertView.
         */
        TextView getTextView(String text) {
            TextView textView = new TextView(PrinterSettingsDlg.this);
            textView.setLayoutParams(new ExpandableListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setTextSize(20);
            textView.setText(text);
            return textView;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView textView = getTextView(getGroup(groupPosition).toString());
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setBackgroundColor(getResources().getColor(R.color.lightslategray));
            return textView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            TextView textView = getTextView(getChild(groupPosition, childPosition).toString());
            textView.setPadding(20, 0, 0, 0);
            textView.setTextColor(getResources().getColor(R.color.black));
            return textView;
        }
    }

    class DefaultSettingsChildOnClick implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The option's position becomes the parameter, so the third font option sends ESC M 2.
            byte n = (byte) childPosition;
            byte[] command = null;
            switch (groupPosition) {
                case FONTB:
                    // ESC M n selects the character font.
                    command = new byte[] { 0x1b, 0x4d, n };
                    break;
                case DEFAULT_CODEPAGE:
                    // ESC t n selects the character code table.
                    command = new byte[] { 0x1b, 0x74, n };
                    break;
                case LANGUAGE:
                    // ESC R n selects the international character set.
                    command = new byte[] { 0x1b, 0x52, n };
                    break;
                case TWOBYTE_CHARACTER:
                    // 0 关闭（FS .），1 打开（FS &）
                    command = childPosition == 0 ? new byte[] { 0x1c, 0x2e } : new byte[] { 0x1c, 0x26 };
                    break;
                // An unknown group leaves command null, so nothing is sent.
                default:
                    break;
            }
            if (command != null) {
                NvBitmapDlg.sendEscCommand(PrinterSettingsDlg.this, command);
            }
            // Returning false lets the list carry on with its default child-click handling.
            return false;
        }
    }
}
