/*
 * Checks that SignificantTimeChangeHandler shifts the saved stats of each kind when the clock
 * jumps by more than an hour, with every value keeping its JSON type. It also checks how
 * DeviceUtility picks the package and converts timestamps. Idling Robolectric's looper moves the
 * time since boot while the wall clock barely moves.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.fennex.modules.FileUtility;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignificantTimeChangeHandlerTest {

    private static JSONObject read(String path) throws Exception {
        return new JSONObject(FileUtility.getLockedFileContents(path));
    }

    @Test
    public void clockJumpOverAnHourShiftsStats() throws Exception {
        ActivityController<GalnetroActivity> main = Robolectric.buildActivity(GalnetroActivity.class).setup();
        String dataPoint = GalnetroActivity.getSavePath(true) + "Library/dataPoint/";
        // created is stored as a String and unix_time as a number, so the test can check later
        // that each keeps its type.
        FileUtility.writeLockedFile(dataPoint + "usage/1.json", "{\"unix_time\":100000, \"created\":\"100000\"}");
        FileUtility.writeLockedFile(dataPoint + "exercise/1.json", "{\"unix_time\":100000}");
        FileUtility.writeLockedFile(dataPoint + "tool/timer_stat/1.json", "{\"created\":100000}");
        SignificantTimeChangeHandler.overrideCurrentTime(main.get());

        // The time since boot moves on while the wall clock stays: the clock was set back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        // 59 minutes is under the hour, so nothing moves yet.
        SignificantTimeChangeHandler.checkSignificantTimeChange();
        assertEquals(100000, read(dataPoint + "exercise/1.json").getLong("unix_time"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        // The shift expected below is two hours, not the 2 h 59 min since the override, so each
        // check measures from the check before it.
        SignificantTimeChangeHandler.checkSignificantTimeChange();
        JSONObject usage = read(dataPoint + "usage/1.json");
        assertTrue(usage.get("created") instanceof String);
        long shifted = Long.parseLong(usage.getString("created"));
        // The wall clock may have passed one second meanwhile.
        assertTrue(String.valueOf(shifted), shifted == 100000 - 7200 || shifted == 100000 - 7199);
        assertTrue(usage.get("unix_time") instanceof Integer);
        // All three kinds of stat, in usage, exercise and tool/timer_stat, move by the same number
        // of seconds.
        assertEquals(shifted, usage.getLong("unix_time"));
        assertEquals(shifted, read(dataPoint + "exercise/1.json").getLong("unix_time"));
        assertEquals(shifted, read(dataPoint + "tool/timer_stat/1.json").getLong("created"));
        main.destroy();
    }

    @Test
    public void deviceUtility() {
        // Stands for an app whose own application context reports the autitablock package.
        Context mainApp = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public String getPackageName() {
                return "com.galnetro.autitablock";
            }
        };
        assertTrue(DeviceUtility.isAutitablock(mainApp));
        ActivityController<GalnetroActivity> main = Robolectric.buildActivity(GalnetroActivity.class).setup();
        // Once a GalnetroActivity of this app is set up, the same context no longer counts as
        // autitablock.
        assertFalse(DeviceUtility.isAutitablock(mainApp));
        main.destroy();
        // Milliseconds lose their last three digits, so 1765000000123 becomes 1765000000, while a
        // value already in seconds is kept.
        assertEquals(1765000000L, (long) DeviceUtility.safeTimestampToSecond(1765000000123L));
        assertEquals(1765000000L, (long) DeviceUtility.safeTimestampToSecond(1765000000L));
    }
}
