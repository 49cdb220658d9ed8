/*
 * Stand-in for the printer maker's SDK (served by no registry): the printer service interface,
 * with the members this app calls. Stub hands the service to callers in the same process.
 */
package com.gprinter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface GpService extends IInterface {

    int openPort(int printerId, int portType, String address, int portNumber) throws RemoteException;

    void closePort(int printerId) throws RemoteException;

    int getPrinterConnectStatus(int printerId) throws RemoteException;

    int getPrinterCommandType(int printerId) throws RemoteException;

    int sendEscCommand(int printerId, String b64) throws RemoteException;

    int sendLabelCommand(int printerId, String b64) throws RemoteException;

    abstract class Stub extends Binder implements GpService {

        /**
         * AIDL's generated asInterface proxies remote binders; this one returns null unless the
         * binder is a GpService.
         */
        public static GpService asInterface(IBinder obj) {
            return obj instanceof GpService ? (GpService) obj : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
