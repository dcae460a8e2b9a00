/*
 * Drives SelectClassActivity under Robolectric against the server field inherited from
 * AppTestCase, checking the class list, the result table and its sorting, the passings line, the
 * documents list, the club menu, timed refresh with sound, the options menu and recreation. Every
 * test opens the activity through open with the compid, compname and mult extras, and most then
 * pick the first class through pickClass. Loading runs off the main thread, so assertions go
 * through waitUntil, or a sleep followed by idling the main looper, and never right after a tap.
 * Some tests change the served data with editData, or the server settings through prefs, between
 * loads so that later loads see other replies.
 */
package se.torreno.liveresultsorienteering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SelectClassActivityTest extends AppTestCase {

    /** Opens a competition with the extras MainActivity puts. */
    private static ActivityController<SelectClassActivity> open(long id, String name, boolean mult) {
        // setup takes the activity through its Robolectric lifecycle up to resumed and visible
        // before open returns it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectClassActivity.class)
                .putExtra("compid", id).putExtra("compname", name).putExtra("mult", mult);
        return Robolectric.buildActivity(SelectClassActivity.class, intent).setup();
    }

    private static ExpandableListView classList(SelectClassActivity activity) throws InterruptedException {
        ExpandableListView list = activity.findViewById(R.id.expandableListView1);
        // Waits until the adapter is set and group 0 has a child, so callers can index into the
        // loaded class list.
        waitUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(0) > 0);
        return list;
    }

    /** Taps a class in the class list and waits for its table. */
    private static void pickClass(SelectClassActivity activity, int child) throws InterruptedException {
        // Flat position 0 is the group header, so child n sits at flat position n + 1; this holds
        // only while group 0 is expanded, as the first test checks it is on load.
        classList(activity).performItemClick(null, child + 1, 0);
        // More than one row means a result row beyond the header; the "Loading results…"
        // placeholder is a single row, so it never satisfies this.
        waitUntil(() -> table(activity).size() > 1);
    }

    private static SelectClassActivity openClass(long id, boolean mult) throws InterruptedException {
        SelectClassActivity activity = open(id, "", mult).get();
        pickClass(activity, 0);
        return activity;
    }

    /** The sort button in the header cell headed text. */
    private static ImageButton sortButton(SelectClassActivity activity, String text) {
        // Row 0 of the main table is the header, and each header cell is a group whose text is the
        // column title and whose second child is the sort button.
        ViewGroup header = (ViewGroup) ((TableLayout) activity.findViewById(R.id.maintable)).getChildAt(0);
        for (int c = 0; c < header.getChildCount(); c++) {
            if (text(header.getChildAt(c)).equals(text)) {
                return (ImageButton) ((ViewGroup) header.getChildAt(c)).getChildAt(1);
            }
        }
        // Failing here names the missing column, where returning null would fail later without
        // that name.
        throw new AssertionError("no column " + text);
    }

    private static int icon(ImageButton button) {
        // The sort states differ only in their drawable, so the resource id the shadow records
        // tells sort, sort_asc and sort_des apart.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static String passings(SelectClassActivity activity) {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }

    /**
     * A loopback address that counts each connection down on connected, and passes it on to the
     * server only once release is counted down.
     */
    private String holdingProxy(CountDownLatch connected, CountDownLatch release) throws IOException {
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // domain() is host:port, so the part after the colon is the real server's port.
        int port = Integer.parseInt(server.domain().split(":")[1]);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    // Counting down before anything is forwarded lets the test know the app has
                    // reached the network while its request is still held.
                    connected.countDown();
                    Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port);
                    // The request direction waits on release, so the server sees nothing until the
                    // test counts release down; the reply direction starts at once through a latch
                    // of zero.
                    copy(client.getInputStream(), upstream.getOutputStream(), release);
                    copy(upstream.getInputStream(), client.getOutputStream(), new CountDownLatch(0));
                }
            } catch (IOException closed) {
            }
        });
        // The loop ends only when accept throws, so as a daemon the thread does not keep the JVM
        // alive.
        accept.setDaemon(true);
        accept.start();
        // The same host:port form as server.domain(), so it can go straight into the
        // local_server_address setting.
        return "localhost:" + proxy.getLocalPort();
    }

    /**
     * Runs on its own daemon thread: it waits for start to reach zero, then transferTo copies
     * until end of stream, and any failure, such as a closed socket, ends the copy quietly.
     */
    private static void copy(InputStream in, OutputStream out, CountDownLatch start) {
        Thread copy = new Thread(() -> {
            try {
                start.await();
                in.transferTo(out);
            } catch (Exception closed) {
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    @Test
    public void listsTheClassesAndLoadsThePickedOne() throws Exception {
        SelectClassActivity activity = open(1001, "Forest OK Autumn Sprint", false).get();
        ExpandableListView list = classList(activity);
        // Before a pick the group header reads Select class; D21 is its second child.
        assertEquals("Select class", list.getExpandableListAdapter().getGroup(0));
        assertEquals("D21", list.getExpandableListAdapter().getChild(0, 1));
        assertTrue(list.isGroupExpanded(0));

        // Flat position 1 is child 0: the table drops to the single loading row at once and the
        // group header takes the picked name, H21.
        list.performItemClick(null, 1, 0);
        assertEquals(Arrays.asList(Arrays.asList("Loading results…")), table(activity));
        assertEquals("H21", list.getExpandableListAdapter().getGroup(0));
        // Six rows are the header and the five H21 runners that the sort test lists by name.
        waitUntil(() -> table(activity).size() == 6);

        // another class picked while the first one still loads shows its own results alone
        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // commit writes synchronously, so the next load already goes through the holding proxy.
        prefs().edit().putString("local_server_address", holdingProxy(connected, release)).commit();
        // Child rows have flat positions only while the group is open, so it is expanded again
        // before each click.
        list.expandGroup(0);
        list.performItemClick(null, 1, 0);
        // Proceeds once the app has connected through the proxy, so the next pick comes while that
        // request is still held.
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        list.expandGroup(0);
        // Flat position 2 is child 1, D21.
        list.performItemClick(null, 2, 0);
        // Releasing only after D21 was picked lets the older H21 reply arrive late.
        release.countDown();
        waitUntil(() -> table(activity).size() > 1);
        // The sleep and idle give the late H21 reply time to arrive and be posted; the table must
        // still hold D21's three runners.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Sara Ek", "Karin Berg", "Eva Lind"), names(activity));
    }

    @Test
    public void drawsTheResultTable() throws Exception {
        SelectClassActivity activity = openClass(1001, false);
        // The last header column is the diff; split and finish cells read time(place), and Lars
        // Ek's +0:35 is his 14:40 minus the winner's 14:05.
        assertEquals(Arrays.asList(
                Arrays.asList("#", "Name", "Club", "Start", "Radio 1", "Radio 2", "Finish", ""),
                Arrays.asList("1", "Erik Berg", "Forest OK", "10:00:00", "4:10(3)", "9:30(1)", "14:05(1)", "+0:00"),
                Arrays.asList("2", "Lars Ek", "Lake IF", "10:02:00", "4:02(2)", "9:45(2)", "14:40(2)", "+0:35")),
                table(activity).subList(0, 3));
        // Without an OK result a row gets no place and no diff, yet Nils Holm's first split still
        // shows with its place, 3:55(1), while MP fills the finish cell.
        assertEquals(Arrays.asList("", "Nils Holm", "Forest OK", "10:04:00", "3:55(1)", "", "MP", ""), texts(row(activity, "Nils Holm")));
        assertEquals(Arrays.asList("", "Per Lund", "Hill SK", "10:06:00", "", "", "DNS", ""), texts(row(activity, "Per Lund")));
        // Olof Sand's 4:30 is fourth among the Radio 1 times 3:55, 4:02, 4:10 and 4:30; with no
        // result yet his finish cell is empty.
        assertEquals(Arrays.asList("", "Olof Sand", "Lake IF", "10:08:00", "4:30(4)", "", "", ""), texts(row(activity, "Olof Sand")));

        View first = row(activity, "Erik Berg");
        // Rows alternate light grey and white starting with grey; a tap marks a row yellow and a
        // second tap restores its stripe colour.
        assertEquals(Color.LTGRAY, color(first));
        assertEquals(Color.WHITE, color(row(activity, "Lars Ek")));
        first.performClick();
        assertEquals(Color.YELLOW, color(first));
        first.performClick();
        assertEquals(Color.LTGRAY, color(first));
    }

    @Test
    public void aSortButtonSortsAndASecondTapFlips() throws Exception {
        SelectClassActivity activity = openClass(1001, false);
        // On load # is the active ascending sort and the other columns show the neutral icon.
        assertEquals(R.drawable.sort_asc, icon(sortButton(activity, "#")));
        assertEquals(R.drawable.sort, icon(sortButton(activity, "Radio 1")));

        sortButton(activity, "Radio 1").performClick();
        // The icon change is what the test waits on before it reads the order.
        waitUntil(() -> icon(sortButton(activity, "Radio 1")) == R.drawable.sort_asc);
        // Ascending by Radio 1: 3:55, 4:02, 4:10, 4:30, then Per Lund, who has no split.
        assertEquals(Arrays.asList("Nils Holm", "Lars Ek", "Erik Berg", "Olof Sand", "Per Lund"), names(activity));
        // Only one column shows a direction at a time, so # falls back to neutral.
        assertEquals(R.drawable.sort, icon(sortButton(activity, "#")));

        sortButton(activity, "Radio 1").performClick();
        waitUntil(() -> icon(sortButton(activity, "Radio 1")) == R.drawable.sort_des);
        // A second tap flips the order, putting Per Lund, without a split, first.
        assertEquals(Arrays.asList("Per Lund", "Olof Sand", "Erik Berg", "Lars Ek", "Nils Holm"), names(activity));
    }

    @Test
    public void aMultiDayClassShowsTotalsAndSortsByThem() throws Exception {
        SelectClassActivity activity = openClass(1002, true);
        // With mult set this class shows no split columns and gains Total; data rows carry one
        // cell more than the header, the total's diff after its time.
        assertEquals(Arrays.asList("#", "Name", "Club", "Start", "Finish", "", "Total"), table(activity).get(0));
        // Erik Berg wins the stage but is second overall: 58:10 against Lars Ek's 57:20 gives
        // +0:50, while Lars's stage diff is 30:20 minus 28:00, +2:20.
        assertEquals(Arrays.asList("1", "Erik Berg", "Forest OK", "11:00:00", "28:00(1)", "+0:00", "58:10(2)", "+0:50"), table(activity).get(1));
        assertEquals(Arrays.asList("2", "Lars Ek", "Lake IF", "11:02:00", "30:20(2)", "+2:20", "57:20(1)", "+0:00"), table(activity).get(2));
        // A disqualified runner shows DSQ in both the stage and total cells, with no place or
        // diff.
        assertEquals(Arrays.asList("", "Jon Dal", "Hill SK", "11:04:00", "DSQ", "", "DSQ", ""), table(activity).get(3));

        sortButton(activity, "Total").performClick();
        waitUntil(() -> icon(sortButton(activity, "Total")) == R.drawable.sort_asc);
        // Ascending by total: 57:20, 58:10, then Jon Dal, who has no valid total.
        assertEquals(Arrays.asList("Lars Ek", "Erik Berg", "Jon Dal"), names(activity));
        sortButton(activity, "Total").performClick();
        waitUntil(() -> icon(sortButton(activity, "Total")) == R.drawable.sort_des);
        // Descending puts Jon Dal first and reverses the timed runners.
        assertEquals(Arrays.asList("Jon Dal", "Erik Berg", "Lars Ek"), names(activity));
    }

    @Test
    public void showsTheLastPassingsNewestFirst() throws Exception {
        SelectClassActivity activity = open(1001, "", false).get();
        // The placeholder text stays until the first passings reply is shown.
        waitUntil(() -> !passings(activity).equals("No passings yet"));
        // Newest first by clock time; each entry is clock time, name(class), time(control name),
        // so Lars Ek's start 10:02:00 plus 14:40 gives 10:16:40.
        assertTrue(passings(activity), passings(activity).startsWith(
                "10:18:50 Sara Ek(D21) 15:50(Finish) 10:17:20 Karin Berg(D21) 16:20(Finish) 10:16:40 Lars Ek(H21) 14:40(Finish) "));
        // A split passing too: Olof Sand's start 10:08:00 plus 4:30 at Radio 1 gives 10:12:30.
        assertTrue(passings(activity).contains(" 10:12:30 Olof Sand(H21) 4:30(Radio 1) "));

    }

    @Test
    public void listsTheDocumentsAndOpensThem() throws Exception {
        SelectClassActivity activity = open(1001, "", false).get();
        ExpandableListView documents = activity.findViewById(R.id.expandableListViewDocuments);
        waitUntil(() -> documents.getExpandableListAdapter() != null);
        assertEquals("Documents", documents.getExpandableListAdapter().getGroup(0));
        // Five documents, Eventor first and Start list last.
        assertEquals(5, documents.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Eventor", documents.getExpandableListAdapter().getChild(0, 0));
        assertEquals("Start list", documents.getExpandableListAdapter().getChild(0, 4));

        documents.expandGroup(0);
        // Flat position 2 is child 1, which opens its URL as a view intent.
        documents.performItemClick(null, 2, 0);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://forest-ok.example/sprint", web.getDataString());
        // Flat position 3 opens a route whose URL ends with the competition's coordinates as
        // destination.
        documents.performItemClick(null, 3, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("destination=59.3293,18.0686"));

        SelectClassActivity without = open(1002, "", true).get();
        ExpandableListView none = without.findViewById(R.id.expandableListViewDocuments);
        // For competition 1002 the documents list is hidden altogether.
        waitUntil(() -> none.getVisibility() == View.GONE);

        // a place that is no number gives no route, and the rest still show
        editData("\"latitude\": \"59.3293\"", "\"latitude\": \"\"");
        // A fresh activity loads the edited data; with an empty latitude the list has four entries
        // instead of five.
        ExpandableListView noRoute = open(1001, "", false).get().findViewById(R.id.expandableListViewDocuments);
        waitUntil(() -> noRoute.getExpandableListAdapter() != null);
        assertEquals(4, noRoute.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void aLongPressOnAClubOpensItsResults() throws Exception {
        SelectClassActivity activity = open(1001, "Forest OK Autumn Sprint", false).get();
        pickClass(activity, 0);
        ((ViewGroup) row(activity, "Nils Holm")).getChildAt(2).performLongClick();
        // A long press on the club cell, child 2 of the row, opens a dialog whose first item names
        // that club.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("View club result: Forest OK", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClubResultActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent carries the competition name, which becomes the club screen's title.
        ClubResultActivity club = Robolectric.buildActivity(ClubResultActivity.class, intent).setup().get();
        assertEquals("Forest OK Autumn Sprint", club.getTitle());
        // Header plus three Forest OK runners from H21 and D21, each placed within their own
        // class: Karin Berg is 2 in D21, 16:20 against 15:50, so +0:30.
        waitUntil(() -> table(club).size() == 4);
        assertEquals(Arrays.asList(
                Arrays.asList("#", "Name", "Club", "Class", "Start", "Finish", ""),
                Arrays.asList("1", "Erik Berg", "Forest OK", "H21", "10:00:00", "14:05(1)", "+0:00"),
                Arrays.asList("2", "Karin Berg", "Forest OK", "D21", "10:01:00", "16:20(2)", "+0:30"),
                Arrays.asList("", "Nils Holm", "Forest OK", "H21", "10:04:00", "MP", "")),
                table(club));
    }

    @Test
    public void theTimedRefreshMarksChangesAndPlaysTheSound() throws Exception {
        prefs().edit().putBoolean("sound", true).commit();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer the app creates, so the test can count tones
        // and read their states.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<SelectClassActivity> controller = open(1001, "", false);
        SelectClassActivity activity = controller.get();
        pickClass(activity, 0);
        // Two players exist once the class has loaded and before the timer runs.
        waitUntil(() -> players.size() == 2);
        // the timer starts with the next resume, once the class has loaded
        prefs().edit().putBoolean("automatic_update", true).putString("refresh_time", "1").commit();
        controller.pause().resume();
        // refreshes that bring nothing new change nothing
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, players.size());
        assertNotEquals(Color.RED, color(row(activity, "Olof Sand")));

        // Olof Sand gets status 0, a Radio 2 split and a 13:50 result, ahead of Erik Berg's 14:05,
        // so his finish reads 13:50(1).
        editData("\"status\": 10, \"splits\": { \"31\": \"4:30\" }", "\"status\": 0, \"splits\": { \"31\": \"4:30\", \"32\": \"9:00\" }, \"result\": \"13:50\"");
        waitUntil(() -> texts(row(activity, "Olof Sand")).contains("13:50(1)"));
        // Only the changed row turns red.
        assertEquals(Color.RED, color(row(activity, "Olof Sand")));
        assertNotEquals(Color.RED, color(row(activity, "Per Lund")));
        // The refresh that brought the change made a new player and started it.
        assertTrue(players.size() > 2);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
        // a tone that has played is released
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        controller.pause();
    }

    @Test
    public void switchingTheServerGoesBackToTheCompetitionList() throws Exception {
        ActivityController<SelectClassActivity> controller = open(1001, "", false);
        // Turning off use_local_server between pause and resume makes the activity start
        // MainActivity, the competition list.
        prefs().edit().putBoolean("use_local_server", false).commit();
        controller.pause().resume();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void theMenuRefreshesOpensInfoAndGoesUp() throws Exception {
        SelectClassActivity activity = openClass(1001, false);
        // The same edit without a Radio 2 split, picked up by the menu refresh alone, as no timer
        // was switched on.
        editData("\"status\": 10, \"splits\": { \"31\": \"4:30\" }", "\"status\": 0, \"splits\": { \"31\": \"4:30\" }, \"result\": \"13:50\"");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Both the table and the passings update: start 10:08:00 plus 13:50 gives the newest
        // passing, 10:21:50.
        waitUntil(() -> texts(row(activity, "Olof Sand")).contains("13:50(1)") && passings(activity).startsWith("10:21:50 Olof Sand"));

        shadowOf(activity).clickMenuItem(R.id.action_info);
        assertEquals("http://www.orienteering-results.example", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Home finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresClassesResultsAndPassings() throws Exception {
        ActivityController<SelectClassActivity> controller = open(1001, "", false);
        pickClass(controller.get(), 0);
        waitUntil(() -> !passings(controller.get()).equals("No passings yet"));
        List<List<String>> results = table(controller.get());
        String passings = passings(controller.get());
        // with the server gone, only what was saved can show
        server.stop();
        // recreate hands the saved instance state to a new activity while the server is stopped.
        controller.recreate();
        SelectClassActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(results, table(activity));
        assertEquals(passings, passings(activity));
        assertEquals("H21", classList(activity).getExpandableListAdapter().getGroup(0));
        // No dialog shows after recreation with the server stopped.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
