/*
 * Binds to GpPrintService and builds a three-row menu only after the binder arrives, then stores
 * the service interface both in this screen and in the App singleton. The first row collects
 * per-slot connection states and opens PrinterConnectDialog for a result. The printer id that
 * comes back is kept in mPrinterId and handed to MainActivity or AirPatchActivity by the other two
 * rows. Until a dialog has returned a result, that id stays 0. The binding lasts until onDestroy.
 */
package com.gprinter.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.app.App;
import com.gprinter.aidl.GpService;
import com.gprinter.common.PrinterConnectDialog;
import com.gprinter.service.GpPrintService;
import com.gprinter.settings.BluetoothService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述: 选择打印机
 */
public class SelectPrinterActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * The same key is used to fill each row map and as the adapter's only from-column, so both
	 * uses must stay identical.
	 */
	private static final String TITEL = "titel";

	/**
	 * These three values are compared against the tapped list position, not an item id.
	 */
	private static final int SELECT_PRINTER = 0;
	
	private static final int SET_PRINTER = 1;

	private static final int PRINTER_AIRPATCH = 2;

	/**
	 * Request code that onActivityResult checks before reading printer_id.
	 */
	private static final int REQUEST_PRINTER_CONNECT = 5;

	/**
	 * Extra key under which the boolean array from getConnectState is passed to the connect
	 * dialog.
	 */
	public static final String CONNECT_STATUS = "connect.status";
	
	/** 打印机连接管理 **/
	private GpService mGpService;

	/**
	 * Kept in a field so onDestroy can unbind the same connection object.
	 */
	private PrinterServiceConnection conn;
	
   /** 打印机Id **/
    private int mPrinterId;
	
	private ListView mListView;

	private List<String> mData;
	
	/**
	 * Created on the main thread and passed to BluetoothService.getInstance.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_select_printer);
		// connection printer
		connection();
	}

	/**
	 * 服务链接
	 */
	private void connection() {
		conn = new PrinterServiceConnection();
		Intent intent = new Intent(this, GpPrintService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. The list stays empty until
		// onServiceConnected calls initView.
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.lvSelectPrinter);
		// Each row's TITEL string is copied into tvOperationItem of main_screen_list_item.
		SimpleAdapter select_printer_adapter = new SimpleAdapter(this, getOperateItemData(), R.layout.main_screen_list_item
				, new String[]{ TITEL }, new int[]{ R.id.tvOperationItem });
		
		mListView.setAdapter(select_printer_adapter);
		mListView.setOnItemClickListener(this);	
		
	}

	private List<Map<String,Object>> getOperateItemData(){
		
		// Row order here sets the list positions that onItemClick switches on: 0 opens the connect
		// dialog, 1 matches SET_PRINTER, 2 matches PRINTER_AIRPATCH. Reordering these entries
		// changes which screen each row opens.
		final int [] MainScreenStringID ={
				R.string.open_connect_dialogue,
			    R.string.set_printer,
			    R.string.air_patch
		};
		
		List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
		
		for (int i = 0; i < MainScreenStringID.length; i++) {
			
			Map<String,Object> map = new HashMap<String,Object>();
			
			// For example, the first map holds TITEL mapped to the text of
			// R.string.open_connect_dialogue.
			map.put(TITEL,getString(MainScreenStringID[i]));
			data.add(map);
		}
		
		return data;
	}
	
	class PrinterServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("ServiceConnection", "onServiceDisconnected() called");
			mGpService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mGpService = GpService.Stub.asInterface(service);
			App.getInstance().setGpService(mGpService);
			// Runs on every connect, so a reconnection replaces the adapter with a fresh one.
			initView();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		case SELECT_PRINTER:
			// The array is a snapshot taken at tap time and does not change while the dialog is
			// open.
			boolean[] state = getConnectState();
            Intent selectPrinterIntent = new Intent(this,PrinterConnectDialog.class);
            selectPrinterIntent.putExtra(CONNECT_STATUS, state);
            startActivityForResult(selectPrinterIntent, REQUEST_PRINTER_CONNECT);
			break;

			
		case SET_PRINTER:
			 Intent noAirPatchIntent = new Intent(SelectPrinterActivity.this,MainActivity.class);
			 // MainActivity receives is_air_patch false and the current id, which is 0 if no
			 // connect result has arrived.
			 noAirPatchIntent.putExtra("is_air_patch", false);// 是否风脚垫
			noAirPatchIntent.putExtra("printer_id", mPrinterId);
             startActivity(noAirPatchIntent);
			break;
			
		case PRINTER_AIRPATCH:
			 Intent airPatchIntent = new Intent(SelectPrinterActivity.this,AirPatchActivity.class);
			 airPatchIntent.putExtra("is_air_patch", true);// 是否风脚垫
			 airPatchIntent.putExtra("printer_id", mPrinterId);
             startActivity(airPatchIntent);
			break;

		default:
			break;
		}
		
	}
	
    

    /*
     * 获得打印机连接状态
     * */
    public boolean[] getConnectState() {
        // Index i is the printer id queried. Slot 3 is filled from the Bluetooth state instead,
        // and every other slot is true only when the service reports status 3. For example, a
        // connected Bluetooth link plus status 3 for id 0 gives state[0] and state[3] true.
        boolean[] state = new boolean[21];
        for (int i = 0; i < 21; i++) {
            state[i] = false;
        }
        for (int i = 0; i < 21; i++) {
            try {
                if (i == 3) {
                    if (BluetoothService.getInstance(this,mHandler).getState() == BluetoothService.STATE_CONNECTED) {
                        state[3] = true;
                    }
                } else {
                    // This needs a bound service and is called once per slot; while it is
                    // disconnected the slot stays false.
                    if (mGpService != null && mGpService.getPrinterConnectStatus(i) == 3)
                        state[i] = true;
                }
            } catch (RemoteException e) {
                // Only the failing slot stays false, and the loop goes on with the next id.
                e.printStackTrace();
            }
        }

        return state;
    }
	
       @Override
       protected void onActivityResult(int requestCode, int resultCode, Intent data) {
           super.onActivityResult(requestCode, resultCode, data);
           // printer_id is updated only for RESULT_OK on REQUEST_PRINTER_CONNECT with non-null
           // data. A missing extra gives 0.
           if(resultCode == Activity.RESULT_OK){
               if (requestCode == REQUEST_PRINTER_CONNECT){
                   if(data!=null){

                       mPrinterId = data.getIntExtra("printer_id",0);
                   }
               }
           }

       }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the binding made in connection().
		unbindService(conn);
	}

}
