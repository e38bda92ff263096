/*
 * Tests the WifiHotspotHelp activity: a two-page pager with next and previous buttons and a row of
 * page dots. Page two's wording depends on the soft AP key and the hidden-SSID setting, and on the
 * default locale. A tablet build shows an extra line on page one, and Up finishes the activity.
 * Each open call sets the AP configuration and the setting before it builds a new activity into
 * mHelp. Every view read after that comes from that new instance.
 */
package com.lge.wifihotspotwidget;

import static com.lge.wifihotspotwidget.TestPhone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WifiHotspotHelpTest {

    private Activity mHelp;

    /**
     * The AP configuration and the mhs_hidden_ssid system setting are written before the activity
     * is built, so it sees them when it creates its pages.
     */
    private void open(String key, boolean hidden) {
        app().getSystemService(WifiManager.class).setWifiApConfiguration(TestPhone.apConfig(key));
        Settings.System.putInt(app().getContentResolver(), "mhs_hidden_ssid", hidden ? 1 : 0);
        mHelp = Robolectric.buildActivity(WifiHotspotHelp.class).setup().get();
    }

    private Button button(int id) {
        return (Button) mHelp.findViewById(id);
    }

    /** The pager's view of a page: page one shows page1_subtitle, page two page2_subtitle. */
    private View page(int subtitle) {
        ViewGroup pager = (ViewGroup) mHelp.findViewById(R.id.pager);
        // Scans the pager's children instead of indexing them, so the result does not depend on
        // the order the pager holds its pages in; if no child shows the subtitle, the test fails
        // with an AssertionError.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(subtitle).getVisibility() == View.VISIBLE) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no such page");
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private boolean shown(View page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the drawable resource that the dot's background was created from; the on tint marks
     * the current page and the off tint the other one.
     */
    private int dot(int index) {
        ViewGroup marks = (ViewGroup) mHelp.findViewById(R.id.page_mark);
        return shadowOf(marks.getChildAt(index).getBackground()).getCreatedFromResId();
    }

    @Test
    public void nextAndPreviousWalkTheTwoPagesWithTheirDots() {
        open("secret123", false);
        ViewPager pager = (ViewPager) mHelp.findViewById(R.id.pager);
        assertEquals(View.GONE, button(R.id.previous_button).getVisibility());
        assertEquals(R.drawable.ic_page_view_on_tint, dot(0));
        assertEquals(R.drawable.ic_page_view_off_tint, dot(1));

        // Moving to the last page shows the previous button, turns the next button's label into
        // the done string and swaps the two dots.
        button(R.id.next_button).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, button(R.id.previous_button).getVisibility());
        assertEquals(app().getString(R.string.sp_done_NORMAL), button(R.id.next_button).getText());
        assertEquals(R.drawable.ic_page_view_off_tint, dot(0));
        assertEquals(R.drawable.ic_page_view_on_tint, dot(1));

        button(R.id.previous_button).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, button(R.id.previous_button).getVisibility());

        // The first click goes back to page two; the second click, on the done button, finishes
        // the activity.
        button(R.id.next_button).performClick();
        button(R.id.next_button).performClick();
        assertTrue(mHelp.isFinishing());
    }

    @Test
    public void pageTwoShowsTheSsidAndKeyForEachHelpType() {
        open("secret123", false);
        View two = page(R.id.page2_subtitle);
        assertEquals("Choose the network Phone.", text(two, R.id.page2_desc2));
        assertEquals("Enter the password secret123.", text(two, R.id.page2_desc3));
        // Page one's view is checked for page two's first line, which must be hidden there.
        assertFalse(shown(page(R.id.page1_subtitle), R.id.page2_desc1));

        // With no key, the password line on page two is hidden.
        open(null, false);
        assertFalse(shown(page(R.id.page2_subtitle), R.id.page2_desc3));

        // A hidden network with no key: page two asks for the network to be added by hand, and
        // there is no password line.
        open(null, true);
        two = page(R.id.page2_subtitle);
        assertEquals("Add the hidden network Phone by hand.", text(two, R.id.page2_desc2));
        assertFalse(shown(two, R.id.page2_desc3));

        // A hidden network with a key: both notes are merged into one line without the key's
        // value, and the separate password line stays hidden.
        open("secret123", true);
        two = page(R.id.page2_subtitle);
        assertEquals("Add the hidden network Phone by hand and enter its password.",
                text(two, R.id.page2_desc2));
        assertFalse(shown(two, R.id.page2_desc3));

        // With German as the default locale, the merged line also holds the key itself; the
        // finally block restores the default so later tests keep it.
        Locale english = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMAN);
            open("secret123", true);
            assertEquals("Add the hidden network Phone by hand and enter the password secret123.",
                    text(page(R.id.page2_subtitle), R.id.page2_desc2));
        } finally {
            Locale.setDefault(english);
        }
    }

    @Test
    public void tabletShowsTheFourthLineAndUpFinishes() {
        // The property is overridden before open so the activity reads "tablet" when it builds
        // page one.
        ShadowSystemProperties.override("ro.build.characteristics", "tablet");
        open("secret123", false);
        View one = page(R.id.page1_subtitle);
        assertTrue(shown(one, R.id.page1_desc3));
        assertEquals(app().getString(R.string.sp_mobile_hotspot_help_4_NORMAL_L),
                text(one, R.id.page1_desc3));

        // Selecting the home menu item is enough to finish the activity.
        mHelp.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(mHelp.isFinishing());
    }
}
