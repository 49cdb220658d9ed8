/*
 * Lets the user pick an image through ACTION_GET_CONTENT and decodes it into mBitmap. Buttons send
 * three ESC commands to printer 0: the image converted by getDownloadCommand, a print of image 1,
 * and a clear. Every send goes through sendEscCommand, which PrinterSettingsDlg also uses.
 * sendEscCommand reads the GpService from App, so that service must be set first.
 */
package com.gprinter.nvbitmap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.app.App;
import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.tools.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stores a chosen image in printer 0 as NV bit image 1 (FS q), prints it (FS p) and clears it.
 */
public class NvBitmapDlg extends Activity {
    private static final int REQUEST_CHOOSE_BITMAP = 1;
    /**
     * All sends from this screen and from PrinterSettingsDlg go to printer id 0.
     */
    private static final int PRINTER_ID = 0;
    /**
     * Null until an image decodes, and the download button checks it. A later pick that cannot be
     * decoded sets it back to null, because decodeStream returns null for unreadable data.
     */
    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_dowload_nvbitmap);
        findViewById(R.id.btChooseBitmap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_CHOOSE_BITMAP);
            }
        });
        findViewById(R.id.btDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBitmap == null) {
                    Toast.makeText(NvBitmapDlg.this, R.string.choose_bitmap, Toast.LENGTH_SHORT).show();
                } else {
                    sendEscCommand(NvBitmapDlg.this, getDownloadCommand(mBitmap));
                }
            }
        });
        findViewById(R.id.btPrintNvBitmap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FS p 1 0 prints NV image 1 in normal mode.
                sendEscCommand(NvBitmapDlg.this, new byte[] { 0x1c, 0x70, 0x01, 0x00 });
            }
        });
        findViewById(R.id.btClearNvBitmap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FS q with a count of 0 defines no images, which clears the ones stored.
                sendEscCommand(NvBitmapDlg.this, new byte[] { 0x1c, 0x71, 0x00 });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result intent and its Uri are both checked before openInputStream, which needs a
        // Uri.
        if (requestCode == REQUEST_CHOOSE_BITMAP && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // try-with-resources closes the stream even when decoding fails.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                mBitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * FS q 1 xL xH yL yH d1...dk: the size in units of 8 dots, then column by column, 8 dots a
     * byte from the top, a bit set where the pixel is dark.
     */
    static byte[] getDownloadCommand(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Sizes round up to whole 8-dot units. A 100 x 50 image gives x = 13 and y = 7, so 104 x
        // 56 dots are sent, and the command is 7 + 13 * 7 * 8 = 735 bytes.
        int x = (width + 7) / 8;
        int y = (height + 7) / 8;
        byte[] command = new byte[7 + x * y * 8];
        // Each size is split into its low byte and then its high byte; for x = 300 these are 44
        // and 1.
        byte[] header = { 0x1c, 0x71, 0x01, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8) };
        System.arraycopy(header, 0, command, 0, header.length);
        int index = header.length;
        // Columns run from left to right. Within a column, each 8-row band gives one byte, so a
        // column uses y bytes before the next column starts. Padding columns and rows beyond the
        // image give zero bits.
        for (int column = 0; column < x * 8; column++) {
            for (int row = 0; row < y * 8; row += 8) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    if (column < width && row + bit < height && isDark(bitmap.getPixel(column, row + bit))) {
                        // Bit 7 is the top dot of the band: row + 0 sets 0x80 and row + 7 sets
                        // 0x01.
                        b |= 0x80 >> bit;
                    }
                }
                command[index++] = (byte) b;
            }
        }
        return command;
    }

    private static boolean isDark(int pixel) {
        // Luma uses weights of 299, 587 and 114 out of 1000, so white gives 255 and black gives 0.
        // A pixel counts as dark when it is at least half opaque and its luma is below 128, so
        // transparent areas print blank.
        int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) >= 128 && gray < 128;
    }

    /**
     * Sends an ESC command to printer 0 as MainActivity's rows do: a printer that isn't connected
     * or isn't ESC gets its message, else the result follows GpCom.ERROR_CODE.
     */
    public static void sendEscCommand(Activity activity, byte[] command) {
        GpService service = App.getInstance().getGpService();
        try {
            // Any state other than 3, the connected value also used in PrinterConnectDialog, only
            // shows a toast.
            if (service.getPrinterConnectStatus(PRINTER_ID) != 3) {
                Toast.makeText(activity, R.string.str_port_no_open, Toast.LENGTH_SHORT).show();
                return;
            }
            // Command type 0 is treated as ESC; every other type gets the ESC-only message.
            if (service.getPrinterCommandType(PRINTER_ID) != 0) {
                Toast.makeText(activity, R.string.str_only_support_esc, Toast.LENGTH_SHORT).show();
                return;
            }
            // The bytes travel through the service as Base64 text.
            int state = service.sendEscCommand(PRINTER_ID, Base64.encodeToString(command, Base64.DEFAULT));
            int text = R.string.str_send_failure;
            // The returned int indexes GpCom.ERROR_CODE. SUCCESS and PORT_IS_NOT_OPEN each have
            // their own message, and every other code shows the send-failure text.
            if (GpCom.ERROR_CODE.values()[state] == GpCom.ERROR_CODE.SUCCESS) {
                text = R.string.str_send_success;
            } else if (GpCom.ERROR_CODE.values()[state] == GpCom.ERROR_CODE.PORT_IS_NOT_OPEN) {
                text = R.string.str_please_open_port_and_connect;
            }
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
