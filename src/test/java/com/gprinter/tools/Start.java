/*
 * Finds the launcher activity the manifest declares for this package, binds the print service,
 * builds that activity and prints its title, class name and every row of its printer list.
 */
package com.gprinter.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: the manifest's launcher under Robolectric, with GpPrintService bound as
 * Android would bind it, printing what its first screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first launcher match and throws if the manifest declares none.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        TestHost.bindPrinterService();
        // The class comes from the manifest's launcher entry, so whatever screen it names is the
        // one started.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        TestHost.idle();
        System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
        ListView rows = (ListView) activity.findViewById(R.id.lvSelectPrinter);
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view and read as a
            // TextView, since the list is never laid out here.
            TextView row = (TextView) rows.getAdapter().getView(i, null, rows);
            System.out.println("  " + i + ". " + row.getText());
        }
    }
}
