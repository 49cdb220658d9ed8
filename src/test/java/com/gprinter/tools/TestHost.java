/*
 * Helpers that let the Robolectric tests reach the printer service and drive Android's main
 * looper. bindPrinterService registers the service's binder with the shadow application and
 * returns that same binder as a GpService. waitUntil polls a condition while moving the main
 * looper's clock forward, and openEthernet uses it to wait until a port reports connected.
 */
package com.gprinter.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.service.GpPrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Does Android's part for the tests: binds GpPrintService and runs the main looper. */
public class TestHost {

    public static GpService bindPrinterService() {
        Application app = RuntimeEnvironment.getApplication();
        GpPrintService service = Robolectric.setupService(GpPrintService.class);
        // GpPrintService.onBind always returns the same binder field, so a bindService from the
        // app and the returned interface both reach this one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpPrintService.class),
                service.onBind(new Intent()));
        return GpService.Stub.asInterface(service.onBind(new Intent()));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            // the main looper's clock keeps pace with the wait, so that delayed messages come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        idle();
    }

    public static void openEthernet(final GpService service, final int printerId, int port) throws Exception {
        service.openPort(printerId, GpCom.PORT_ETHERNET, "127.0.0.1", port);
        // openPort returns before the connect happens, because the connect runs on the port's own
        // thread; 3 is the service's connected state, so this waits out both the connect and the
        // status probe.
        waitUntil(() -> service.getPrinterConnectStatus(printerId) == 3);
    }
}
