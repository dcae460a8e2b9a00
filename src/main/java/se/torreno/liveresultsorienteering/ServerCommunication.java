package se.torreno.liveresultsorienteering;

import android.util.Log;

import com.google.gson.Gson;

import se.torreno.liveresultsorienteering.dto.AmliCompetitionData;

/**
 * Asks the competition-data server for what it knows of a competition: its links, position and
 * documents.
 */
public class ServerCommunication {
	private static final String TAG = "ServerCommunication";

	/** Host, and port if any, of the competition-data server. */
	public static String competitionDataDomain = "competitiondata.orienteering-results.example";

	/** The competition's data, or null when it can't be had. */
	public static AmliCompetitionData getCompetitionData(long competitionId) {
		try {
			String result = RestClient.request("https://" + competitionDataDomain + "/competitiondata.php?comp=" + competitionId);
			return new Gson().fromJson(result, AmliCompetitionData.class);
		} catch (Exception e) {
			Log.d(TAG, "getCompetitionData failed: " + e);
			return null;
		}
	}
}
