/*
 * Shared keys and message codes: the string keys name values passed between components, and the
 * int codes tag Handler messages such as read, write and toast.
 */
package com.gprinter.settings;

public interface Constants {
    /**
     * 连接的蓝牙名称
     */
    String DEVICE_NAME = "device_name";

    String TOAST = "toast";
    int MESSAGE_STATE_CHANGE = 10;
    int MESSAGE_READ = 11;
    int MESSAGE_WRITE = 12;
    /**
     * 连接设备名称消息
     */
    int MESSAGE_DEVICE_NAME = 13;
    /**
     * 弹出消息
     */
    int MESSAGE_TOAST = 14;
    /**
     * 打印机 id
     */
    String PRINTER_ID = "printer_id";
    /**
     * 空中专打模式
     */
    String IS_AIR_PATCH = "is_air_patch";
}
