/*
 * Stand-in for the printer maker's SDK (served by no registry): result codes, port types and the
 * connect-state broadcast of GpPrintService.
 */
package com.gprinter.command;

public class GpCom {
    public static final String ACTION_CONNECT_STATUS = "action.connect.status";
    public static final String EXTRA_PRINTER_ID = "printer.id";
    public static final String EXTRA_CONNECT_STATUS = "connect.status";

    public static final int PORT_BLUETOOTH = 4;
    public static final int PORT_ETHERNET = 3;

    // Callers index values() with the service's answers, so the order is fixed.
    public enum ERROR_CODE {
        SUCCESS, FAILED, PORT_IS_NOT_OPEN
    }
}
