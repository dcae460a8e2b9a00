package se.torreno.liveresultsorienteering;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.Launcher;
import stubserver.ResultsServer;

/**
 * Each test gets its own server replacement on a copy of the data file, and the app's settings
 * pointing at it, as the launcher sets them; automatic update is off unless a test turns it on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected ResultsServer server;
    protected Path data;

    @Before
    public void startServer() throws Exception {
        data = folder.getRoot().toPath().resolve("data.json");
        Files.copy(Paths.get(System.getProperty("stub.data")), data);
        server = new ResultsServer(0, data);
        Launcher.useServer(server);
        prefs().edit().putBoolean("automatic_update", false).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Replaces text in the server's data file; the next request sees it. */
    protected void editData(String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        assertTrue(text.contains(from));
        Files.write(data, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the main looper run, in step with the clock, until condition holds (10 s at most). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
            assertTrue("timed out", waited < 10000);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    protected static String dialogMessage() throws InterruptedException {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** All the text a view shows, its children's joined. */
    protected static String text(View view) {
        return Launcher.text(view);
    }

    /** The result table's rows, header first, each as the texts of its cells. */
    protected static List<List<String>> table(Activity activity) {
        TableLayout table = activity.findViewById(R.id.maintable);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++) {
            rows.add(texts(table.getChildAt(r)));
        }
        return rows;
    }

    /** The texts of a table row's cells. */
    protected static List<String> texts(View row) {
        List<String> cells = new ArrayList<>();
        for (int c = 0; c < ((ViewGroup) row).getChildCount(); c++) {
            cells.add(text(((ViewGroup) row).getChildAt(c)));
        }
        return cells;
    }

    /** The table row of the runner called name. */
    protected static View row(Activity activity, String name) {
        TableLayout table = activity.findViewById(R.id.maintable);
        for (int r = 1; r < table.getChildCount(); r++) {
            if (table(activity).get(r).get(1).equals(name)) {
                return table.getChildAt(r);
            }
        }
        throw new AssertionError("no row of " + name);
    }

    protected static int color(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The names in the table's rows, in order. */
    protected static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (List<String> row : table(activity).subList(1, table(activity).size())) {
            names.add(row.get(1));
        }
        return names;
    }
}
