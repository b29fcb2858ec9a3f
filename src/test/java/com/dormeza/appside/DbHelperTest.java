/*
 * Checks DbHelper end to end on the AppSideActionData table. The application's helper must be the
 * singleton, and a second add with an existing key must replace that row. Reads must return the
 * stored JSON unchanged, and deleteAll must empty the table.
 */
package com.dormeza.appside;

import com.dormeza.appside.application.AppSideApplication;
import com.dormeza.appside.db.DbHelper;
import com.dormeza.appside.entities.AppSideActionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test
    public void keepsOneRowPerPrimaryKeyAndReadsBackWhatWasWritten() {
        DbHelper db = AppSideApplication.dbHelper;
        assertSame(DbHelper.getInstance(RuntimeEnvironment.getApplication()), db);
        // Empties the table first so only this test's rows are counted.
        db.deleteAll(AppSideActionData.class);
        db.add(Arrays.asList(AppSideActionData.fromAction("a", "{\"old\":1}"),
                AppSideActionData.fromAction("b", "{\"b\":1}")));
        // Key a is written again with new data, so REPLACE leaves two rows, not three.
        db.add(Arrays.asList(AppSideActionData.fromAction("a", "{\"new\":1}")));

        List<AppSideActionData> rows = db.getAll(AppSideActionData.class);
        // Compared as a set because getAll returns rows in no fixed order.
        Set<String> data = new HashSet<>();
        for (AppSideActionData row : rows) {
            data.add(row.getData());
        }
        assertEquals(new HashSet<>(Arrays.asList("{\"new\":1}", "{\"b\":1}")), data);

        db.deleteAll(AppSideActionData.class);
        assertEquals(0, db.getAll(AppSideActionData.class).size());
    }
}
