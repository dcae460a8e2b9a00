/*
 * Robolectric tests of the competition list screen against the stub server. They check the
 * grouping into coming, today and past with only today expanded, the splash popup while a load
 * hangs, opening a competition, switching servers through the settings screen, the menu items, and
 * the list surviving recreation. Expected dates are computed from LocalDate.now(), so they follow
 * the day the tests run. Each test waits for listAdapter to be set before reading the list, since
 * the load finishes off the main thread.
 */
package se.torreno.liveresultsorienteering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

public class MainActivityTest extends AppTestCase {

    /**
     * Builds and starts the activity, then waits until the list adapter is set, which happens once
     * a load has succeeded.
     */
    private static ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> controller.get().listAdapter != null);
        return controller;
    }

    private static String row(MainActivity activity, int group, int child) {
        // Asks the adapter for a fresh child view instead of finding it in the list, so rows of
        // collapsed groups can be read too.
        View row = activity.listAdapter.getChildView(group, child, false, null, activity.expListView);
        return text(row.findViewById(R.id.name)) + (row.findViewById(R.id.imageView1).getVisibility() == View.VISIBLE ? " [today]" : "");
    }

    @Test
    public void listsTheCompetitionsGroupedWithTodayOpen() throws Exception {
        MainActivity activity = start().get();
        // Group 0 is Coming, 1 Today and 2 Past; the row calls below use these indices.
        assertEquals(Arrays.asList("Coming", "Today", "Past"), activity.listDataHeader);
        String today = LocalDate.now().toString();
        assertEquals(today + " Forest OK Autumn Sprint [today]", row(activity, 1, 0));
        assertEquals(today + " Hill SK Three Days, stage 2 [today]", row(activity, 1, 1));
        assertEquals(LocalDate.now().plusDays(7) + " Lake IF Night Cup", row(activity, 0, 0));
        assertEquals(LocalDate.now().minusDays(30) + " Forest OK Spring Middle", row(activity, 2, 0));
        ExpandableListView list = activity.findViewById(R.id.lvExp);
        // Only today's group starts expanded.
        assertTrue(list.isGroupExpanded(1));
        assertFalse(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(2));
    }

    @Test
    public void theSplashShowsWhileLoading() throws Exception {
        PopupWindow splash;
        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket()) {
            // Port 0 lets the system choose a free port; the bound socket queues the connection
            // but never accepts or answers it.
            silent.bind(new InetSocketAddress("localhost", 0));
            // Points the local server setting at the silent socket instead of the stub server.
            prefs().edit().putString("local_server_address", "localhost:" + silent.getLocalPort()).commit();
            Robolectric.buildActivity(MainActivity.class).setup();
            // Lets 600 ms of main-looper time pass so the splash has been shown while the request
            // hangs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            splash = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(splash.isShowing());
            assertEquals("Loading competitions from the local server…", text(splash.getContentView().findViewById(R.id.textViewPBText)));
            assertEquals("Version 1.0", text(splash.getContentView().findViewById(R.id.textView1)));
        }
        // Closing the socket at the end of the try ends the hung request, so the load fails, the
        // error dialog appears and the splash is gone.
        assertEquals("The competitions could not be loaded.", dialogMessage());
        assertFalse(splash.isShowing());
    }

    @Test
    public void tappingACompetitionOpensIt() throws Exception {
        MainActivity activity = start().get();
        // flat positions: Coming, Today, its two competitions
        activity.expListView.performItemClick(null, 3, 0);
        // Flat position 3 is Today's second competition, id 1002, whose mult extra is true.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectClassActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1002, intent.getLongExtra("compid", 0));
        assertTrue(intent.getBooleanExtra("mult", false));
        // Starts the opened screen from the captured intent to check that it takes the
        // competition's name as its title.
        SelectClassActivity opened = Robolectric.buildActivity(SelectClassActivity.class, intent).setup().get();
        assertEquals("Hill SK Three Days, stage 2", opened.getTitle());
    }

    @Test
    public void theSettingSwitchesTheServer() throws Exception {
        // With the local server off the app asks PUBLIC_DOMAIN.
        prefs().edit().putBoolean("use_local_server", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // the public server can't be reached from here
        assertEquals("The competitions could not be loaded.", dialogMessage());
        // a load that failed at once leaves no splash behind
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        PopupWindow splash = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null means no popup was ever made, which passes too.
        assertTrue(splash == null || !splash.isShowing());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // SettingsActivity placed its fragment in android.R.id.content, so it is found by that id.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) fragment.findPreference("use_local_server")).setChecked(true);
        // The checked box is written to the default preferences; pausing and resuming makes the
        // screen load again, this time from the stub server.
        controller.pause().resume();
        waitUntil(() -> controller.get().listAdapter != null);
        // Today holds two competitions in the stub data, as the grouping test also shows.
        assertEquals(2, controller.get().listDataChild.get("Today").size());
    }

    @Test
    public void theMenuRefreshesAndOpensInfoAndSettings() throws Exception {
        MainActivity activity = start().get();
        // Renames the coming competition in the data file so the refresh can be seen to fetch
        // anew.
        editData("Night Cup", "Night Cup Final");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Waits on the new name as well, because the adapter is already set from the first load.
        waitUntil(() -> activity.listAdapter != null && activity.listDataChild.get("Coming").get(0).name.equals("Night Cup Final"));

        shadowOf(activity).clickMenuItem(R.id.action_info);
        // The info item starts a view intent for a web page.
        assertEquals("http://www.developer.example", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recreationRestoresTheCompetitions() throws Exception {
        ActivityController<MainActivity> controller = start();
        // with the server gone, only what was saved can show
        server.stop();
        // recreate saves the instance state, destroys the activity and builds a new one from that
        // state.
        controller.recreate();
        waitUntil(() -> controller.get().listAdapter != null);
        assertEquals(2, controller.get().listDataChild.get("Today").size());
        // Running all queued main-looper work shows that no late error dialog from a failed load
        // appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
