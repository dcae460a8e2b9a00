/*
 * Starts the app as Android would start its launcher activity, with Robolectric as the host and
 * stubserver.ResultsServer as the results servers, then prints what the first screen shows.
 * It does the host's part only: JUnit is just the way Robolectric takes a start.
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Paths;
import java.time.Duration;

import se.torreno.liveresultsorienteering.MainActivity;
import se.torreno.liveresultsorienteering.R;
import se.torreno.liveresultsorienteering.ServerCommunication;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The host's part, shared with the tests: the media the app plays, and the settings that point
     * the app at server, stored as SettingsActivity stores them.
     */
    public static void useServer(ResultsServer server) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.ding),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("use_local_server", true)
                .putString("local_server_address", server.domain())
                .commit();
        ServerCommunication.competitionDataDomain = server.domain();
    }

    /** Lets time pass on the main looper as it passes on the clock. */
    public static void waitFor(Duration duration) throws InterruptedException {
        for (long waited = 0; waited < duration.toMillis(); waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void start() throws Exception {
        ResultsServer server = new ResultsServer(0, Paths.get(System.getProperty("stub.data")));
        try {
            useServer(server);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // the splash stays at least five seconds
            waitFor(Duration.ofSeconds(7));
            if (ShadowDialog.getLatestDialog() != null) {
                throw new AssertionError("the app shows an error dialog");
            }
            ExpandableListView list = controller.get().findViewById(R.id.lvExp);
            System.out.println("Results server: https://" + server.domain() + "/api.php");
            System.out.println("The competition list shows:");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println((list.getChildAt(i).findViewById(R.id.lblListHeader) != null ? "" : "    ")
                        + text(list.getChildAt(i)));
            }
        } finally {
            server.stop();
        }
    }

    /** All the text a view shows, its children's joined. */
    public static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
