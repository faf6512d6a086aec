/*
 * Checks that clicking a TIOADProfileTableRow inside a Robolectric activity sends exactly one
 * broadcast with the row's view-clicked action and leaves its configMode field false.
 */
package com.selvavel.cloudsensor.ble.ti.profiles;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import unnamed.TestCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TIOADProfileTableRowTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test so that state left in TestCloud by earlier tests does not carry
        // over.
        TestCloud.reset();
    }

    @Test
    public void clickBroadcastsInsteadOfTogglingConfigMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TIOADProfileTableRow row = new TIOADProfileTableRow(activity);

        row.performClick();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.example.ti.ble.ti.profiles.TIOADProfileTableRow.ACTION_VIEW_CLICKED", sent.get(0).getAction());
        // The click must not switch the row into configuration mode.
        assertFalse(row.configMode);
    }
}
