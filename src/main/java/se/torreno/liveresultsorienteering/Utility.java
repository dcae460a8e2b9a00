package se.torreno.liveresultsorienteering;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Date comparison and the settings that SettingsActivity stores in the default preferences.
 */
public class Utility {

	/** Host of the public results server, used unless the local server is chosen. */
	public static final String PUBLIC_DOMAIN = "liveresults.orienteering-results.example";

	/**
	 * Compares the day of date with day, written "yyyy-MM-dd": 0 for the same day, negative when
	 * day is later (coming) and positive when it is earlier (past).
	 */
	public static int compareDate(Date date, String day) {
		return Integer.signum(new SimpleDateFormat("yyyy-MM-dd").format(date).compareTo(day));
	}

	public static boolean isUseLocalServer(Context context) {
		return preferences(context).getBoolean("use_local_server", false);
	}

	/** The host, and port if any, of the results server to ask. */
	public static String getURLDomain(Context context) {
		if (isUseLocalServer(context)) {
			return preferences(context).getString("local_server_address", "localhost");
		}
		return PUBLIC_DOMAIN;
	}

	public static boolean isAutomaticUpdateEnabled(Context context) {
		return preferences(context).getBoolean("automatic_update", true);
	}

	/** The refresh interval in seconds, at least 1. */
	public static int getRefreshTime(Context context) {
		try {
			return Math.max(1, Integer.parseInt(preferences(context).getString("refresh_time", "30").trim()));
		} catch (NumberFormatException e) {
			return 30;
		}
	}

	/** The table text size in sp. */
	public static float getTextSize(Context context) {
		try {
			return Float.parseFloat(preferences(context).getString("text_size", "14").trim());
		} catch (NumberFormatException e) {
			return 14;
		}
	}

	public static boolean isSoundEnabled(Context context) {
		return preferences(context).getBoolean("sound", false);
	}

	/** An id made once for this installation and kept in the preferences. */
	public static String getUniqueId(Context context) {
		SharedPreferences prefs = preferences(context);
		String id = prefs.getString("unique_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("unique_id", id).apply();
		}
		return id;
	}

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
