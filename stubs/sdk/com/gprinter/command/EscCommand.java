/*
 * Stand-in for the printer maker's SDK (served by no registry): an ESC/POS command builder with
 * the commands this app sends.
 */
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {
    public enum FONT {
        FONTA, FONTB
    }

    public enum ENABLE {
        OFF, ON
    }

    private final Vector<Byte> mCommand = new Vector<>();

    private void add(byte... bytes) {
        for (byte b : bytes) {
            mCommand.add(b);
        }
    }

    // ESC @
    public void addInitializePrinter() {
        add((byte) 0x1b, (byte) 0x40);
    }

    // ESC ! n: bit 0 font B, bit 3 emphasized, bit 4 double height, bit 5 double width, bit 7 underline
    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
        int n = font == FONT.FONTB ? 0x01 : 0;
        n |= emphasized == ENABLE.ON ? 0x08 : 0;
        n |= doubleHeight == ENABLE.ON ? 0x10 : 0;
        n |= doubleWidth == ENABLE.ON ? 0x20 : 0;
        n |= underline == ENABLE.ON ? 0x80 : 0;
        add((byte) 0x1b, (byte) 0x21, (byte) n);
    }

    // Chinese receipt printers read text as GB18030
    public void addText(String text) {
        add(text.getBytes(Charset.forName("GB18030")));
    }

    // ESC d n
    public void addPrintAndFeedLines(byte n) {
        add((byte) 0x1b, (byte) 0x64, n);
    }

    public Vector<Byte> getCommand() {
        return mCommand;
    }
}
