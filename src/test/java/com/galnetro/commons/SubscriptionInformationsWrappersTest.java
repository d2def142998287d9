/*
 * Tests that subscription informations are saved encrypted, read back, and replaced by "{}" when
 * they are unreadable. It also checks that the licence stays the default, even once the
 * autitablock app is installed with SuiteApp's provider.
 */
package com.galnetro.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fennex.modules.FileUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionInformationsWrappersTest {
    private static final String DEFAULT_LICENCE = "{\"licenceExpiration\":0, \"isB2B\":true}";
    private ActivityController<GalnetroActivity> main;

    @Before
    public void setUp() {
        // Each test starts with a set-up main activity, and tearDown destroys it.
        main = Robolectric.buildActivity(GalnetroActivity.class).setup();
    }

    @After
    public void tearDown() {
        main.destroy();
    }

    @Test
    public void savedInformationsLoadBackAndAreNotPlainText() {
        // The file sits at the shared save path itself, not under Library/.
        String path = GalnetroActivity.getSavePath(true) + "SubscriptionInformations.json";
        assertEquals("{}", SubscriptionInformationsWrappers.loadSubscriptionInformations());
        SubscriptionInformationsWrappers.saveSubscriptionInformations("{\"plan\":\"family\"}");
        assertEquals("{\"plan\":\"family\"}", SubscriptionInformationsWrappers.loadSubscriptionInformations());
        // The stored text must not show the saved plaintext.
        assertFalse(FileUtility.getLockedFileContents(path).contains("family"));

        // Loading text that saving did not produce gives "{}" again.
        FileUtility.writeLockedFile(path, "bm90IG91cnMsIGJ1dCBsb25nIGVub3VnaA==");
        assertEquals("{}", SubscriptionInformationsWrappers.loadSubscriptionInformations());
    }

    @Test
    public void licenceWithoutTheMainAppsLicensingIsTheDefault() {
        assertEquals(DEFAULT_LICENCE, SubscriptionInformationsWrappers.getLicenceInformation());
        SuiteApp.install("com.galnetro.autitablock", 100);
        assertEquals(DEFAULT_LICENCE, SubscriptionInformationsWrappers.getLicenceInformation());
    }
}
