/*
 * Robolectric tests of the suite's shared data, in two directions. In one, another app reads and
 * writes this app's values through the data content provider. In the other, GenericDataClient
 * pulls values from the elected master app and pushes local changes to it. SuiteApp installs fake
 * suite packages whose providers answer queries from their answers map and record each update in
 * received, with the number of values stored in counts. Tests that need the engine's main activity
 * call startGame first, and tearDown destroys it. Version "3" is the one these tests treat as
 * matching, "2" as older and "4" as newer.
 */
package com.galnetro.commons.dataSharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.fennex.modules.FileUtility;
import com.galnetro.commons.CarerWrapper;
import com.galnetro.commons.GalnetroActivity;
import com.galnetro.commons.ResidentInfoWrapper;
import com.galnetro.commons.StorePurchase;
import com.galnetro.commons.SuiteApp;
import com.galnetro.commons.api.credentials.Credentials;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GenericDataSharingTest {
    /**
     * Authority of this app's own data provider, so queries and updates through resolver reach it
     * in the same process.
     */
    private static final Uri DATA = Uri.parse("content://com.galnetro.commons.commons.data/");
    private static final String MASTER = "com.galnetro.autitablock";
    private Context app;
    private ContentResolver resolver;
    /**
     * Stays null unless startGame ran, which is why tearDown checks it before destroying.
     */
    private ActivityController<GalnetroActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // As the engine does at its start, and each provider at each call.
        FileUtility.setLocalPath(app);
    }

    @After
    public void tearDown() {
        if (main != null) main.destroy();
    }

    private void startGame() {
        // setup() runs onCreate, so the engine activity stub registers itself as NativeUtility's
        // main activity and sets the local path.
        main = Robolectric.buildActivity(GalnetroActivity.class).setup();
    }

    /**
     * Eight values: version, the deviceID pair, four carer values and a column no group knows;
     * update counts 7 of them, written 1 + 2 + 4, and unknownColumn adds nothing.
     */
    private static ContentValues carerValues(String version) {
        ContentValues cv = new ContentValues();
        cv.put("version", version);
        cv.put("deviceID", "device-of-another-app");
        cv.put("deviceID_timestamp", "1000");
        cv.put("isCarer", "true");
        cv.put("selectedCarer", "5");
        cv.put("rememberedCarer", "6");
        cv.put("rememberedCarer_timestamp", "2000");
        cv.put("unknownColumn", "x");
        return cv;
    }

    @Test
    public void anotherAppReadsOneRowOfSupportedColumns() throws Exception {
        // The unknown column is dropped from the cursor while the other names keep their requested
        // order.
        String[] projection = {"version", "deviceID", "unknownColumn", "ResidentID"};
        try (Cursor cursor = resolver.query(DATA, projection, null, null, null)) {
            assertEquals(Arrays.asList("version", "deviceID", "ResidentID"), Arrays.asList(cursor.getColumnNames()));
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("3", cursor.getString(0));
            assertEquals(Credentials.getUniqueDeviceID(app), cursor.getString(1));
            // ResidentID reads "-1" when nothing has set it.
            assertEquals("-1", cursor.getString(2));
        }
        // A second query returns the same device ID as the first read, so reading it does not
        // replace it.
        try (Cursor cursor = resolver.query(DATA, projection, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(Credentials.getUniqueDeviceID(app), cursor.getString(1));
        }
    }

    @Test
    public void anotherAppWritesWholeGroups() throws Exception {
        assertEquals(1 + 2 + 4, resolver.update(DATA, carerValues("3"), null, null));
        // The update's values are applied locally: the device ID becomes the other app's and the
        // carer infos take their timestamp from rememberedCarer_timestamp.
        assertEquals("device-of-another-app", Credentials.getUniqueDeviceID(app));
        CarerWrapper.CarerInfos carerInfos = CarerWrapper.getCarerInfos(app);
        assertTrue(carerInfos.isCarer);
        assertEquals(5, carerInfos.carerId);
        assertEquals(6, carerInfos.rememberedCarerId);
        assertEquals(2000L, (long) carerInfos.timestamp);

        // The data provider accepts only query and update; insert and delete are refused with
        // SecurityException.
        assertThrows(SecurityException.class, () -> resolver.insert(DATA, new ContentValues()));
        assertThrows(SecurityException.class, () -> resolver.delete(DATA, null, null));
    }

    @Test
    public void updateVersionRules() {
        // An older client ("2") is refused whatever the master.
        IllegalArgumentException outdated = assertThrows(IllegalArgumentException.class, () -> resolver.update(DATA, carerValues("2"), null, null));
        assertTrue(outdated.getMessage().contains("client outdated"));
        // With no app of the suite installed, this app is the master: a newer client is refused.
        outdated = assertThrows(IllegalArgumentException.class, () -> resolver.update(DATA, carerValues("4"), null, null));
        assertTrue(outdated.getMessage().contains("provider outdated"));
        // Neither refused update applied anything, so the carer stays at -1.
        assertEquals(-1, CarerWrapper.getCarerInfos(app).carerId);
        // A provider that is not the master takes it.
        SuiteApp.install(MASTER, 100);
        // Once MASTER is installed this app is no longer master, so the same version-4 update is
        // accepted.
        assertEquals(1 + 2 + 4, resolver.update(DATA, carerValues("4"), null, null));
    }

    @Test
    public void pullAppliesTheMastersValuesAndPushesNothing() {
        startGame();
        // The second argument orders installs, as masterElectionOrder shows with 100 winning over
        // 200.
        SuiteApp master = SuiteApp.install(MASTER, 100);
        master.answers.put("ResidentID", "7");
        GenericDataClient.pullAll(app);
        assertEquals(7, ResidentInfoWrapper.getResidentID(app));
        // A pull only reads from the master; nothing is sent back to it.
        assertTrue(master.received.isEmpty());
    }

    @Test
    public void aMasterWithoutStoragePermissionIsOpenedAndLaterPullsRun() {
        startGame();
        SuiteApp master = SuiteApp.install(MASTER, 100);
        // The master's app lacks the storage permission: it is opened for the user to grant it.
        SuiteApp.attach(new GenericDataProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // A master that throws this message on query stands for one lacking the storage
                // permission.
                throw new IllegalStateException("Need Storage permission");
            }
        }, MASTER, ".commons.data");
        // The activity is passed as context because pullAll starts the master app, here through
        // its package name used as a URI scheme.
        GenericDataClient.pullAll(main.get());
        assertEquals(MASTER + "://", shadowOf(main.get()).getNextStartedActivity().getDataString());
        // Reattaching the working master shows a later pull still runs and applies its values.
        SuiteApp.attach(master, MASTER, ".commons.data");
        master.answers.put("ResidentID", "7");
        GenericDataClient.pullAll(main.get());
        assertEquals(7, ResidentInfoWrapper.getResidentID(app));
    }

    @Test
    public void versionMismatchAppliesNothingAndStopsPushes() {
        startGame();
        SuiteApp master = SuiteApp.install(MASTER, 100);
        // Each mismatching version, older or newer, is tried in turn with ResidentID set to the
        // version string.
        for (String version : new String[]{"2", "4"}) {
            master.answers.put("version", version);
            master.answers.put("ResidentID", version);
            GenericDataClient.pullAll(app);
            // The engine's outdated notice runs 100 ms later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Nothing from a mismatching pull is applied.
            assertEquals(-1, ResidentInfoWrapper.getResidentID(app));
            // Setting carer infos is the probe for pushes: after a mismatch nothing reaches the
            // master.
            CarerWrapper.setCarerInfos(app, new CarerWrapper.CarerInfos());
            assertTrue(master.received.isEmpty());
        }
        // A pull at the same version applies and turns pushes back on.
        master.answers.put("version", "3");
        master.answers.put("ResidentID", "3");
        GenericDataClient.pullAll(app);
        assertEquals(3, ResidentInfoWrapper.getResidentID(app));
        CarerWrapper.setCarerInfos(app, new CarerWrapper.CarerInfos());
        // One push after the matching pull shows pushes are back on.
        assertEquals(1, master.received.size());
    }

    @Test
    public void settersPushToTheMaster() {
        startGame();
        SuiteApp master = SuiteApp.install(MASTER, 100);
        // A pull at the same version lets pushes through, whatever an earlier mismatch left.
        GenericDataClient.pullAll(app);
        // Only carerId and timestamp are set; the push still carries four carer values, as counts
        // shows.
        CarerWrapper.CarerInfos carerInfos = new CarerWrapper.CarerInfos();
        carerInfos.carerId = 5;
        carerInfos.timestamp = 1234L;
        CarerWrapper.setCarerInfos(app, carerInfos);
        Credentials.setRefreshToken(app, "token", 99, "b2c");

        // Each setter pushes once, in call order: carer values first, then the refresh token with
        // its association type.
        assertEquals(2, master.received.size());
        assertEquals("5", master.received.get(0).getAsString("selectedCarer"));
        assertEquals("1234", master.received.get(0).getAsString("rememberedCarer_timestamp"));
        assertEquals("b2c", master.received.get(1).getAsString("association_type"));
        // The master stores every value it is sent, and the version.
        assertEquals(Arrays.asList(4 + 1, 3 + 1), master.counts);
        // The setter stores the token locally as well as pushing it.
        assertEquals("token", Credentials.getRefreshToken(app));
    }

    @Test
    public void updateNonMasterProvidersPullsThenPushesOldestFirst() throws Exception {
        startGame();
        SuiteApp master = SuiteApp.install(MASTER, 300);
        master.answers.put("ResidentID", "9");
        SuiteApp voice = SuiteApp.install("com.galnetro.voice", 200);
        SuiteApp puzzle = SuiteApp.install("com.galnetro.puzzle", 100);
        // Installs are cleared from the log so only updates made by updateNonMasterProviders
        // remain.
        SuiteApp.updated.clear();

        // The game calls it through the engine.
        java.lang.reflect.Method update = GenericDataClient.class.getDeclaredMethod("updateNonMasterProviders");
        // The method is private, so reflection opens it.
        update.setAccessible(true);
        update.invoke(null);
        // Idling one millisecond runs the work it posted to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        // Other packages the call may update, such as the master, are filtered out before checking
        // order.
        SuiteApp.updated.retainAll(Arrays.asList("com.galnetro.voice", "com.galnetro.puzzle"));
        // Puzzle (100) comes before voice (200): oldest install first.
        assertEquals(Arrays.asList("com.galnetro.puzzle", "com.galnetro.voice"), SuiteApp.updated);
        for (SuiteApp other : new SuiteApp[]{voice, puzzle}) {
            assertEquals("9", other.received.get(0).getAsString("ResidentID"));
            // Each provider stored every value it was sent, ResidentID 9 pulled from the master
            // among them.
            assertEquals((Integer) other.received.get(0).size(), other.counts.get(0));
        }
    }

    @Test
    public void masterElectionOrder() {
        // Alone, and not debuggable, the app is its own master.
        assertEquals(app.getPackageName(), GenericDataClient.getMasterPackage(app));
        SuiteApp.install("com.galnetro.voice", 200);
        SuiteApp.install("com.galnetro.puzzle", 100);
        SuiteApp.install("com.galnetro.agenda", 100);
        // Earliest install; on a tie, the earlier in the list.
        assertEquals("com.galnetro.puzzle", GenericDataClient.getMasterPackage(app));
        // A purchasing package that is not installed leaves the election unchanged.
        StorePurchase.setPurchasingPackage("com.galnetro.ifeel");
        assertEquals("com.galnetro.puzzle", GenericDataClient.getMasterPackage(app));
        // An installed purchasing package wins over an earlier install.
        StorePurchase.setPurchasingPackage("com.galnetro.voice");
        assertEquals("com.galnetro.voice", GenericDataClient.getMasterPackage(app));
        // MASTER wins over both the purchasing package and the earliest install.
        SuiteApp.install(MASTER, 300);
        assertEquals(MASTER, GenericDataClient.getMasterPackage(app));
    }

    @Test
    public void handleModificationsCountsOnlyWholeGroups() {
        // Holds three whole groups and two values with empty strings.
        Map<String, String> modifications = new HashMap<>();
        modifications.put("deviceID", "id");
        modifications.put("deviceID_timestamp", "1");
        modifications.put("purchasingPackage", "com.galnetro.voice");
        modifications.put("refreshToken", "token");
        modifications.put("refreshToken_timestamp", "2");
        modifications.put("licenceEndDate", "");
        modifications.put("isB2B", "");
        // 5 counted: deviceID with its timestamp 2, purchasingPackage 1, refreshToken with its
        // timestamp 2; licenceEndDate and isB2B add nothing.
        assertEquals(2 + 1 + 2, GenericDataClient.handleModifications(app, modifications));
        // The purchasing package goes to StorePurchase.
        assertEquals("com.galnetro.voice", StorePurchase.getPurchasingPackage());
        assertEquals("", Credentials.getRefreshToken(app));
    }
}
