package com.galnetro.commons;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.fennex.modules.FileUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the library as the suite's app does, writes one stat of each kind where the game writes
 * them, and prints what the four providers give to the suite's other apps, then the licence.
 * Run it alone: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Context app = Robolectric.buildActivity(GalnetroActivity.class).setup().get();
        String dataPoint = GalnetroActivity.getSavePath(true) + "Library/dataPoint/";
        FileUtility.writeLockedFile(dataPoint + "exercise/1.json", "{\"unix_time\":1765000000, \"duration\":42, "
                + "\"app_package\":\"com.galnetro.commons\", \"is_carer\":false, \"success_rate\":0.75, \"level\":2, \"exercise_id\":7}");
        FileUtility.writeLockedFile(dataPoint + "usage/1.json", "{\"unix_time\":1765000000, \"duration\":300, "
                + "\"app_package\":\"com.galnetro.commons\", \"app_name\":\"Commons\", \"is_carer\":true, \"resident_id\":3}");
        FileUtility.writeLockedFile(dataPoint + "tool/timer_stat/1.json", "{\"created\":1765000000, \"seconds\":90}");

        for (String authority : new String[]{"commons.data", "commons.app_stat", "commons.session_stat", "commons.tool_stat"}) {
            Uri uri = Uri.parse("content://" + app.getPackageName() + "." + authority + "/");
            try (Cursor cursor = app.getContentResolver().query(uri, new String[]{"version", "deviceID", "ResidentID", "isCarer"}, null, null, null)) {
                System.out.println(uri + "\n" + DatabaseUtils.dumpCursorToString(cursor));
            }
        }
        System.out.println("Licence: " + SubscriptionInformationsWrappers.getLicenceInformation());
    }
}
