package se.torreno.liveresultsorienteering;

import android.content.Context;

/**
 * Directions to the competition's position, opened in a maps app or the browser.
 */
public class RouteDirectionDocument extends WebDocument {

	public RouteDirectionDocument(Context context, double latitude, double longitude) {
		super(context, context.getString(R.string.route_directions),
				"https://www.google.com/maps/dir/?api=1&destination=" + latitude + "," + longitude);
	}
}
