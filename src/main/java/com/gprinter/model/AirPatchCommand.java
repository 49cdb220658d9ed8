/*
 * Builds the AT command lists that a Bluetooth module accepts, based on its reported model string
 * and dotted firmware version. The reported model is matched by prefix against the constants in
 * BluetoothModel. The version is turned into an integer by deleting its dots, then compared with
 * per-model thresholds. isSupportAirpatch gives a yes/no answer from that comparison.
 * getVisiableView picks one or more inclusive ranges of the integer command codes, and autoAdd
 * turns each code into a map. The map pairs the code with its command template, and the maps are
 * queued in ascending code order within each range.
 */
package com.gprinter.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class AirPatchCommand {
    /**
     * Templates containing %s are format strings with one value placeholder, and every query and
     * set command ends with carriage return plus line feed; autoAdd stores these templates
     * unfilled, so substituting the value is left to whoever reads the queue.
     */
    public static final String QUERY_DEVICE_NAME = "AT+NAME\r\n";
    public static final String SET_DEVICE_NAME = "AT+NAME=%s\r\n";
    public static final String SET_DEVICE_NAME_WITH_SUFFIX = "AT+NAME=%s,1\r\n";
    public static final String QUERY_DEVICE_TYPE = "AT+COD\r\n";
    public static final String SET_DEVICE_TYPE = "AT+COD=%s\r\n";
    public static final String QUERY_SOFTWARE_VERSION = "AT+VER\r\n";
    public static final String QUERY_WORK_MODE = "AT+MODE\r\n";
    public static final String SET_WORK_MODE = "AT+MODE=%s\r\n";
    public static final String QUERY_MULTI_CONNECT_MODE = "AT+CONNMODE\r\n";
    public static final String SET_MULTI_CONNECT_MODE = "AT+CONNMODE=%s\r\n";
    public static final String QUERY_SPEED_MODE = "AT+HSM\r\n";
    public static final String SET_SPEED_MODE = "AT+HSM=%s\r\n";
    public static final String QUERY_CONNECT_METHOD = "AT+SECURITY\r\n";
    public static final String SET_SECURITY_CONNECT_METHOD = "AT+SECURITY=%s\r\n";
    public static final String QUERY_PAIR_CODE = "AT+PIN\r\n";
    public static final String SET_PAIR_CODE = "AT+PIN=%s\r\n";
    public static final String QUERY_SHORT_CONNECTION = "AT+SCM\r\n";
    public static final String SET_SHORT_CONNECTION = "AT+SCM=%s\r\n";
    public static final String QUERY_WECHAT = "AT+WECHAT\r\n";
    public static final String SET_WECHAT = "AT+WECHAT=%s\r\n";
    public static final String QUERY_AUTO_CON = "AT+SPPMODE\r\n";
    public static final String SET_AUTO_CON = "AT+SPPMODE=%s\r\n";

    public static final String REBOOT = "AT+REBOOT";

    public static final String OPEN_FSC_ENGINE = "$OpenFscAtEngine$";
    public static final String RESPONSE_OPEN_ENGINE_RESULT = "$OK,Opened$";

    /**
     * Each code's value equals the number after the 3_ in its name, and autoAdd walks these values
     * as an inclusive range, so renumbering a code moves it into or out of every range in
     * getVisiableView and changes queue order; 15 has no case in autoAdd.
     */
    public static final int $3_2_QUERY_DEVICE_NAME = 2;
    public static final int $3_3_SET_DEVICE_NAME = 3;
    public static final int $3_4_QUERY_DEVICE_TYPE = 4;
    public static final int $3_5_SET_DEVICE_TYPE = 5;
    public static final int $3_6_QUERY_SOFTWARE_VERSION = 6;
    public static final int $3_7_QUERY_WORK_MODE = 7;
    public static final int $3_8_SET_WORK_MODE = 8;
    public static final int $3_9_QUERY_MULTI_CONNECT_MODE = 9;
    public static final int $3_10_SET_MULTI_CONNECT_MODE = 10;
    public static final int $3_11_QUERY_SPEED_MODE = 11;
    public static final int $3_12_SET_SPEED_MODE = 12;
    public static final int $3_13_QUERY_CONNECT_METHOD = 13;
    public static final int $3_14_SET_CONNECT_METHOD = 14;
    public static final int $3_15_SET_NAME_WITH_SUFFIX = 15;
    public static final int $3_16_QUERY_PAIR_CODE = 16;
    public static final int $3_17_SET_PAIR_CODE = 17;
    public static final int $3_18_QUERY_SHORT_CONNECTION = 18;
    public static final int $3_19_SET_SHORT_CONNECTION = 19;
    public static final int $3_20_QUERY_WECHAT = 20;
    public static final int $3_21_SET_WECHAT = 21;
    public static final int $3_22_QUERY_AC = 22;
    public static final int $3_23_SET_AC = 23;

    /**
     * 蓝牙型号
     */
    public class BluetoothModel {
        /**
         * Both static methods match these with startsWith against the reported model, so trailing
         * text after the prefix is accepted; no prefix here starts with another, so at most one
         * branch matches.
         */
        public static final String FSC_816 = "FSC-BT816";
        public static final String FSC_836 = "FSC-BT836";
        public static final String FSC_826 = "FSC-BT826";
        public static final String FSC_522 = "FSC-BT522";
        public static final String FSC_825 = "FSC-BT825";
    }

    /**
     * 根据系列，型号，版本判断是否支持
     */
    public static boolean isSupportAirpatch(String version, String model) {
        if (model.startsWith(BluetoothModel.FSC_816)) {
            // Dots are deleted before parsing, e.g. "8.2.8" becomes 828, which meets this
            // threshold; a version containing any other non-digit makes Integer.valueOf throw
            // NumberFormatException, and a null model or version throws NullPointerException.
            int ver = Integer.valueOf(version.replaceAll("\\.", ""));
            return ver >= 828;

        } else if (model.startsWith(BluetoothModel.FSC_836)) {
            int ver = Integer.valueOf(version.replaceAll("\\.", ""));
            return ver >= 817;

        } else if (model.startsWith(BluetoothModel.FSC_826)) {
            int ver = Integer.valueOf(version.replaceAll("\\.", ""));
            return ver >= 535;

        } else if (model.startsWith(BluetoothModel.FSC_522) || model.startsWith(BluetoothModel.FSC_825)) {
            // Both model prefixes share the same threshold and, in getVisiableView, the same
            // tiers.
            int ver = Integer.valueOf(version.replaceAll("\\.", ""));
            return ver >= 638;
        }

        // Reached for unrecognised models without parsing the version. Each threshold above equals
        // the lowest tier in getVisiableView, so a true result here always comes with a non-empty
        // queue there.
        return false;
    }

    /**
     * 根据机器查询
     */
    public static Queue<Map<String, String>> getVisiableView(String version, String model) {
        // Stays empty for an unrecognised model or a version below that model's lowest tier;
        // callers receive maps in the order autoAdd offered them.
        Queue<Map<String, String>> queue = new LinkedList<>();

        if (model.startsWith(BluetoothModel.FSC_816)) {

            int ver = Integer.valueOf(version.replaceAll("\\.", ""));

            // Tiers run from newest down, so only the first matching one fills the queue; e.g. 829
            // yields code 2 then codes 4 through 17, leaving out 3, while 828 yields 2 through 14
            // then 16 and 17, leaving out 15.
            if (ver >= 829) {
                autoAdd(queue, $3_2_QUERY_DEVICE_NAME, $3_2_QUERY_DEVICE_NAME);
                autoAdd(queue, $3_4_QUERY_DEVICE_TYPE, $3_17_SET_PAIR_CODE);

            } else if (ver >= 828) {
                autoAdd(queue, $3_2_QUERY_DEVICE_NAME, $3_14_SET_CONNECT_METHOD);
                autoAdd(queue, $3_16_QUERY_PAIR_CODE, $3_17_SET_PAIR_CODE);
            }

        } else if (model.startsWith(BluetoothModel.FSC_836)) {

            int ver = Integer.valueOf(version.replaceAll("\\.", ""));

            // From 834 a single range 2 through 21 adds every code, including 15 and the 20/21
            // pair; 831 to 833 stops at 19; 818 to 830 drops code 3; 817 matches the lowest tier
            // of the first model.
            if (ver >= 834) {
                autoAdd(queue, $3_2_QUERY_DEVICE_NAME, $3_21_SET_WECHAT);

            } else if (ver >= 831){
                autoAdd(queue, $3_2_QUERY_DEVICE_NAME, $3_19_SET_SHORT_CONNECTION);

            } else if (ver >= 818) {
                autoAdd(queue, $3_2_QUERY_DEVICE_NAME, $3_2_QUERY_DEVICE_NAME);
                autoAdd(queue, $3_4_QUERY_DEVICE_TYPE, $3_19_SET_SHORT_CONNECTION);

            } else if (ver >= 817){
                autoAdd(queue, $3_2_QUERY_DEVICE_NAME, $3_14_SET_CONNECT_METHOD);
                autoAdd(queue, $3_16_QUERY_PAIR_CODE, $3_17_SET_PAIR_CODE);
            }

        } else if (model.startsWith(BluetoothModel.FSC_826)) {

            int ver = Integer.valueOf(version.replaceAll("\\.", ""));

            // From 573 the range ends at the work-mode code, resumes at the pair-code pair, and
            // appends codes 22 and 23, which only this tier includes; 539 to 572 and 535 to 538
            // instead continue from 11 up to 19 and 17.
            if (ver >= 573) {
                autoAdd(queue, $3_2_QUERY_DEVICE_NAME, $3_8_SET_WORK_MODE);
                autoAdd(queue, $3_16_QUERY_PAIR_CODE, $3_17_SET_PAIR_CODE);
                autoAdd(queue, $3_22_QUERY_AC, $3_23_SET_AC);

            } else if (ver >= 539) {
                autoAdd(queue, $3_2_QUERY_DEVICE_NAME, $3_8_SET_WORK_MODE);
                autoAdd(queue, $3_11_QUERY_SPEED_MODE, $3_19_SET_SHORT_CONNECTION);

            } else if (ver >= 535) {
                autoAdd(queue, $3_2_QUERY_DEVICE_NAME, $3_8_SET_WORK_MODE);
                autoAdd(queue, $3_11_QUERY_SPEED_MODE, $3_17_SET_PAIR_CODE);
            }

        } else if (model.startsWith(BluetoothModel.FSC_522) || model.startsWith(BluetoothModel.FSC_825)) {

            int ver = Integer.valueOf(version.replaceAll("\\.", ""));

            // At 639 or above one range 2 through 17 is used, which passes through 15; 638 skips
            // 11 and 12 by splitting at 10 and resuming at 13.
            if (ver >= 639)
                autoAdd(queue, $3_2_QUERY_DEVICE_NAME, $3_17_SET_PAIR_CODE);
            else if (ver >= 638) {
                autoAdd(queue, $3_2_QUERY_DEVICE_NAME, $3_10_SET_MULTI_CONNECT_MODE);
                autoAdd(queue, $3_13_QUERY_CONNECT_METHOD, $3_17_SET_PAIR_CODE);
            }

        }

        return queue;
    }

    /**
     * Adds one map per code from start to end inclusive, so equal bounds add exactly one map and
     * start greater than end adds none; command_type holds the code as a decimal string, e.g. 17
     * becomes "17".
     */
    private static void autoAdd(Queue<Map<String, String>> queue, int start, int end){
        for (int i = start; i <= end; i++) {
            Map<String, String> map = new HashMap<>();
            map.put("command_type", ""+i);
            // A code without a case, such as 15 when a range like 2 through 17 passes over it,
            // leaves the map holding only command_type, so readers of the queue must handle a
            // missing command key.
            switch (i) {
                case $3_2_QUERY_DEVICE_NAME:
                    map.put("command", QUERY_DEVICE_NAME);
                    break;
                case $3_3_SET_DEVICE_NAME:
                    map.put("command", SET_DEVICE_NAME);
                    break;
                case $3_4_QUERY_DEVICE_TYPE:
                    map.put("command", QUERY_DEVICE_TYPE);
                    break;
                case $3_5_SET_DEVICE_TYPE:
                    map.put("command", SET_DEVICE_TYPE);
                    break;
                case $3_6_QUERY_SOFTWARE_VERSION:
                    map.put("command", QUERY_SOFTWARE_VERSION);
                    break;
                case $3_7_QUERY_WORK_MODE:
                    map.put("command", QUERY_WORK_MODE);
                    break;
                case $3_8_SET_WORK_MODE:
                    map.put("command", SET_WORK_MODE);
                    break;
                case $3_9_QUERY_MULTI_CONNECT_MODE:
                    map.put("command", QUERY_MULTI_CONNECT_MODE);
                    break;
                case $3_10_SET_MULTI_CONNECT_MODE:
                    map.put("command", SET_MULTI_CONNECT_MODE);
                    break;
                case $3_11_QUERY_SPEED_MODE:
                    map.put("command", QUERY_SPEED_MODE);
                    break;
                case $3_12_SET_SPEED_MODE:
                    map.put("command", SET_SPEED_MODE);
                    break;
                case $3_13_QUERY_CONNECT_METHOD:
                    map.put("command", QUERY_CONNECT_METHOD);
                    break;
                case $3_14_SET_CONNECT_METHOD:
                    map.put("command", SET_SECURITY_CONNECT_METHOD);
                    break;
                case $3_16_QUERY_PAIR_CODE:
                    map.put("command", QUERY_PAIR_CODE);
                    break;
                case $3_17_SET_PAIR_CODE:
                    map.put("command", SET_PAIR_CODE);
                    break;
                case $3_18_QUERY_SHORT_CONNECTION:
                    map.put("command", QUERY_SHORT_CONNECTION);
                    break;
                case $3_19_SET_SHORT_CONNECTION:
                    map.put("command", SET_SHORT_CONNECTION);
                    break;
                case $3_20_QUERY_WECHAT:
                    map.put("command", QUERY_WECHAT);
                    break;
                case $3_21_SET_WECHAT:
                    map.put("command", SET_WECHAT);
                    break;
                case $3_22_QUERY_AC:
                    map.put("command", QUERY_AUTO_CON);
                    break;
                case $3_23_SET_AC:
                    map.put("command", SET_AUTO_CON);
                    break;
            }
            // The map is queued whether or not a template was found, keeping one entry per code in
            // ascending order.
            queue.offer(map);
        }
    }
}
