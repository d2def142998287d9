/*
 * Robolectric tests of the exercise, usage and tool stat providers, which serve JSON files under
 * Library/dataPoint in the save path as cursor rows. Each test writes files directly, then queries
 * with an optional limit and checks which rows come back and which unreadable files the query
 * removed. Delete with the same URI then removes exactly the files that query returned. The last
 * tests cover the app that owns a tool stat, which fills server ids from its own package list, and
 * the providers' check of the URI authority.
 */
package com.galnetro.commons.dataSharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fennex.modules.FileUtility;
import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.SuiteApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatProvidersTest {
    /**
     * Both objects are left open so a test can add resident_id or simply close them.
     */
    private static final String EXERCISE = "{\"unix_time\":1, \"duration\":2, \"app_package\":\"p\", \"is_carer\":false, \"success_rate\":0.5, \"level\":3, \"exercise_id\":4";
    private static final String USAGE = "{\"unix_time\":1, \"duration\":2, \"app_package\":\"p\", \"app_name\":\"n\", \"is_carer\":true";
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private String dataPoint;

    @Before
    public void setUp() {
        FileUtility.setLocalPath(app);
        // Every helper below resolves its relative path under this folder.
        dataPoint = GalnetroActivity.getSavePath(true) + "Library/dataPoint/";
    }

    private void write(String path, String content) {
        FileUtility.writeLockedFile(dataPoint + path, content);
    }

    private boolean exists(String path) {
        return new File(dataPoint + path).exists();
    }

    /**
     * Sorted because File.list gives no fixed order.
     */
    private List<String> left(String folder) {
        String[] names = new File(dataPoint + folder).list();
        Arrays.sort(names);
        return List.of(names);
    }

    /**
     * Reads from the cursor's current position to the end and closes it, so each cursor serves one
     * call.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        cursor.close();
        return values;
    }

    @Test
    public void exerciseStats() {
        Uri uri = Uri.parse("content://com.galnetro.commons.commons.app_stat/");
        // With no stat folder yet, the query returns no cursor at all.
        assertNull(resolver.query(uri, null, null, null, null));
        write("exercise/0.txt", "not a stat");
        // Of these, 1, 4 and 5 are complete; 2 lacks fields and 3 is empty.
        write("exercise/1.json", EXERCISE + ", \"resident_id\":8}");
        write("exercise/2.json", "{\"unix_time\":1}");
        write("exercise/3.json", "");
        write("exercise/4.json", EXERCISE + "}");
        write("exercise/5.json", EXERCISE + "}");

        Uri limited = uri.buildUpon().appendQueryParameter("limit", "2").build();
        // Rows follow file name order, and unreadable files do not use up the limit: 1.json gives
        // 8, and 4.json, with no resident_id, gives -2.
        assertEquals(List.of("8", "-2"), column(resolver.query(limited, null, null, null, null), "resident_id"));
        // The query itself deleted the unreadable stats.
        assertFalse(exists("exercise/2.json") || exists("exercise/3.json"));
        // Delete removes what query returned: the files that are not stats stay.
        assertEquals(2, resolver.delete(limited, null, null));
        // 0.txt is never read as a stat, and 5.json was beyond the limit.
        assertEquals(List.of("0.txt", "5.json"), left("exercise"));
    }

    @Test
    public void usageStats() {
        Uri uri = Uri.parse("content://com.galnetro.commons.commons.session_stat/");
        write("usage/0.txt", "not a stat");
        write("usage/1.json", USAGE + "}");
        write("usage/2.json", "{\"unix_time\":1}");
        write("usage/3.json", USAGE + ", \"resident_id\":8}");

        // 1.json has no resident_id, so it reads -2; 3.json gives 8.
        assertEquals(List.of("-2", "8"), column(resolver.query(uri, null, null, null, null), "resident_id"));
        assertFalse(exists("usage/2.json"));
        // Limit 1 removes only 1.json, the first row query would return.
        assertEquals(1, resolver.delete(uri.buildUpon().appendQueryParameter("limit", "1").build(), null, null));
        assertEquals(List.of("0.txt", "3.json"), left("usage"));
    }

    @Test
    public void toolStatsByType() {
        Uri uri = Uri.parse("content://com.galnetro.commons.commons.tool_stat/");
        write("tool/timer_stat/1.json", "{\"t\":1}");
        write("tool/timer_stat/2.json", "{\"t\":2}");
        write("tool/quiz_stat/1.json", "{\"q\":1}");
        write("ContentForStats/quiz_stat/ToAdd/1.json", "{\"add\":1}");
        write("ContentForStats/quiz_stat/ToDelete/1.json", "{\"delete\":1}");

        // The endpoint column holds the tool folder name, with folders taken in name order:
        // quiz_stat before timer_stat.
        assertEquals(List.of("quiz_stat", "timer_stat", "timer_stat"), column(resolver.query(uri, null, null, null, null), "endpoint"));
        // The limit counts rows across all tools; an unknown type falls back to tool stats.
        Uri unknownType = uri.buildUpon().appendQueryParameter("type", "other").appendQueryParameter("limit", "2").build();
        // An unknown type lists tool stats, and limit 2 takes quiz_stat/1.json and then
        // timer_stat/1.json.
        assertEquals(List.of("{\"q\":1}", "{\"t\":1}"), column(resolver.query(unknownType, null, null, null, null), "json"));
        // content_add and content_delete read from ContentForStats/<tool>/ToAdd and ToDelete
        // instead.
        assertEquals(List.of("{\"add\":1}"), column(resolver.query(uri.buildUpon().appendQueryParameter("type", "content_add").build(), null, null, null, null), "json"));
        assertEquals(List.of("{\"delete\":1}"), column(resolver.query(uri.buildUpon().appendQueryParameter("type", "content_delete").build(), null, null, null, null), "json"));

        // Delete removes what query returned, so its limit too counts across all tools.
        assertEquals(1, resolver.delete(uri.buildUpon().appendQueryParameter("limit", "1").build(), null, null));
        // Limit 1 removed only quiz_stat/1.json; the timer stats and the ContentForStats files
        // stay.
        assertFalse(exists("tool/quiz_stat/1.json"));
        assertEquals(List.of("1.json", "2.json"), left("tool/timer_stat"));
        assertTrue(exists("ContentForStats/quiz_stat/ToAdd/1.json"));
    }

    @Test
    public void ownerAppFillsServerIdsAndHoldsBackRecentStatsWithoutOne() throws Exception {
        // Queries to this authority run as the sequences app, the owner of sequence_stat.
        SuiteApp.attach(new ToolStatProvider(), "com.galnetro.sequences", ".commons.tool_stat");
        // Entry 501 maps device_content_id 5; entry 502 has none, so it matches no stat.
        FileUtility.writeLockedFile(GalnetroActivity.getSavePath(true) + "Library/com.galnetro.sequences/syncrow-packages.json",
                "[{\"id\":501, \"device_content_id\":5}, {\"id\":502}]");
        // In seconds, the unit of created, so 31 * 86400 below is 31 days.
        long now = System.currentTimeMillis() / 1000;
        write("tool/sequence_stat/1.json", "{\"created\":" + now + ", \"package\":{\"device_content_id\":5}}");
        write("tool/sequence_stat/2.json", "{\"created\":" + now + ", \"package\":{\"device_content_id\":6}}");
        // Stat 1 matches 501; stat 2 is recent with no match; stat 3 has no match but is 31 days
        // old.
        write("tool/sequence_stat/3.json", "{\"created\":" + (now - 31 * 86400) + ", \"package\":{\"device_content_id\":6}}");

        List<String> rows = column(resolver.query(Uri.parse("content://com.galnetro.sequences.commons.tool_stat/"), null, null, null, null), "json");
        assertEquals(2, rows.size());
        // Stat 1 is sent with id 501, stat 3 without an id, and stat 2 is held back.
        assertEquals(501, new JSONObject(rows.get(0)).getJSONObject("package").getInt("id"));
        assertFalse(new JSONObject(rows.get(1)).getJSONObject("package").has("id"));
        // The held-back file stays on disk.
        assertTrue(exists("tool/sequence_stat/2.json"));
        // In an app that does not own the stat, it is sent as it is.
        assertEquals(3, column(resolver.query(Uri.parse("content://com.galnetro.commons.commons.tool_stat/"), null, null, null, null), "json").size());
        // The stat held back stays until it is sent.
        assertEquals(2, resolver.delete(Uri.parse("content://com.galnetro.sequences.commons.tool_stat/?limit=2"), null, null));
        // Delete with limit 2 removed stats 1 and 3, the two rows the owner's query returned.
        assertEquals(List.of("2.json"), left("tool/sequence_stat"));
    }

    @Test
    public void safetyChecksRefuseAnotherAuthority() {
        // The provider is registered under the app_stat authority only.
        AppStatProvider provider = Robolectric.setupContentProvider(AppStatProvider.class, "com.galnetro.commons.commons.app_stat");
        // Another package's app_stat authority is refused.
        assertThrows(IllegalArgumentException.class, () -> provider.query(Uri.parse("content://com.galnetro.voice.commons.app_stat/"), null, null, null, null));
        // This package's data authority is refused too, so the check matches the whole authority.
        assertThrows(IllegalArgumentException.class, () -> provider.delete(Uri.parse("content://com.galnetro.commons.commons.data/"), null, null));
    }
}
