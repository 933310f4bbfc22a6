/*
 * Tests the main dashboard screen under Robolectric: its action bar title, one list row per
 * configured screen, tap handling, the share menu action and the app's image-loading setup. Each
 * test opens a fresh dashboard through open(), and the static ClickState.active flag is reset
 * after every test.
 */
package com.ralnofen.doalengkapharian;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * setup() runs the activity through create, start and resume. Idling the main looper then runs
     * posted work, such as RecyclerView layout, so the rows exist before any assertion reads them.
     */
    private Dashboard_000 open() {
        final Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return dashboard;
    }

    /**
     * ClickState.active is static, so a value set by one test would otherwise leak into the next
     * test run in the same JVM.
     */
    @After
    public void clearClickState() {
        ClickState.active = false;
    }

    @Test
    public void showsTitleAndOneRowPerListedScreen() {
        final Dashboard_000 dashboard = open();
        assertEquals("Doa Lengkap Harian", dashboard.getSupportActionBar().getTitle());
        final RecyclerView rows = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // The expected row texts come from the same string array the screen uses, compared in
        // array order against the on-screen rows.
        final String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(5, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
    }

    @Test
    public void tappingARowStartsItsScreenOnce() {
        final Dashboard_000 dashboard = open();
        final RecyclerView rows = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // Row 4 is the audio screen, so its tap must start the Audio378799 activity.
        rows.getChildAt(4).performClick();
        final Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("com.ralnofen.doalengkapharian.Audio378799", started.getComponent().getClassName());

        // While ClickState.active is true, a tap must start nothing, which is why the
        // started-activity queue stays empty.
        ClickState.active = true;
        rows.getChildAt(1).performClick();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void shareActionSendsTheAppsName() {
        final Dashboard_000 dashboard = open();
        // A bare MenuBuilder lets the test inflate and select the options menu without a real
        // toolbar.
        final MenuBuilder menu = new MenuBuilder(dashboard);
        dashboard.onCreateOptionsMenu(menu);
        assertTrue(dashboard.onOptionsItemSelected(menu.findItem(R.id.share)));
        final Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        // The chooser intent carries the actual share intent inside EXTRA_INTENT.
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Doa Lengkap Harian", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void glideAppliesTheAppsConfiguration() throws Exception {
        final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide has no getter for this setting, so the private field is read by reflection.
        final Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
