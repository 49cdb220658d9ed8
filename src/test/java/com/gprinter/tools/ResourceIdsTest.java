/*
 * Checks that every resource the packaged app resolves by name has the same id as the matching
 * constant in R, by walking each nested class of R and each of its fields through getIdentifier.
 * Names the package does not resolve give 0 and are skipped.
 */
package com.gprinter.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void packagedResourcesKeepTheIdsOfR() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                int id = resources.getIdentifier(field.getName(), type.getSimpleName(), "com.gprinter.tools");
                if (id != 0) {
                    assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), id);
                    found++;
                }
            }
        }
        // Requiring more than 100 matches keeps the test from passing when the lookups find almost
        // nothing.
        assertTrue(found > 100);
    }
}
