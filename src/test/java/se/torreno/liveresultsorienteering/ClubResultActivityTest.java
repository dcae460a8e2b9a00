/*
 * Robolectric tests of the club results screen, run against the stub server that AppTestCase
 * starts. They open the screen with the same extras the class list puts, then drive it through
 * clicks on the header and rows and the home item. A third case uses a competition with no club
 * results to reach the error dialog.
 */
package se.torreno.liveresultsorienteering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ClubResultActivityTest extends AppTestCase {

    /** Opens a club's results with the extras SelectClassActivity puts, and waits for its table. */
    private static ClubResultActivity open(long competition, String club) throws InterruptedException {
        // compname is empty here, and the failing test leaves it out altogether.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClubResultActivity.class)
                .putExtra("compid", competition).putExtra("club", club).putExtra("compname", "");
        ClubResultActivity activity = Robolectric.buildActivity(ClubResultActivity.class, intent).setup().get();
        // More than one row means data rows have arrived below the header.
        waitUntil(() -> table(activity).size() > 1);
        return activity;
    }

    /** The class column's header cell holds its text and its sort button. */
    private static View classSortButton(ClubResultActivity activity) {
        ViewGroup header = (ViewGroup) ((TableLayout) activity.findViewById(R.id.maintable)).getChildAt(0);
        return ((ViewGroup) header.getChildAt(3)).getChildAt(1);
    }

    @Test
    public void sortsByAColumnSelectsARowAndGoesUp() throws Exception {
        ClubResultActivity activity = open(1001, "Forest OK");
        // The first click sorts by class ascending, putting Karin Berg first; the second reverses
        // the order and moves her to index 2.
        classSortButton(activity).performClick();
        waitUntil(() -> names(activity).get(0).equals("Karin Berg"));
        classSortButton(activity).performClick();
        waitUntil(() -> names(activity).get(2).equals("Karin Berg"));

        row(activity, "Nils Holm").performClick();
        // A clicked row turns yellow, and clicking another row moves the mark away from the first.
        assertEquals(Color.YELLOW, color(row(activity, "Nils Holm")));
        row(activity, "Erik Berg").performClick();
        assertEquals(Color.YELLOW, color(row(activity, "Erik Berg")));
        assertTrue(color(row(activity, "Nils Holm")) != Color.YELLOW);

        // android.R.id.home is the action bar's up item; the screen finishes in response.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aClubOpenedAgainShowsItsResultsAgain() throws Exception {
        open(1001, "Lake IF");
        // The second screen for the same club must still list exactly three runners.
        ClubResultActivity again = open(1001, "Lake IF");
        assertEquals(3, names(again).size());
    }

    @Test
    public void failingToLoadShowsTheError() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClubResultActivity.class)
                .putExtra("compid", 9999L).putExtra("club", "Forest OK");
        Robolectric.buildActivity(ClubResultActivity.class, intent).setup();
        assertEquals("The club results could not be loaded.", dialogMessage());
    }
}
