package se.torreno.liveresultsorienteering;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Directions to the competition's position, opened in a maps app or the browser.
 */
public class RouteDirectionDocument extends Document {

	private final Context context;
	private final double latitude;
	private final double longitude;

	public RouteDirectionDocument(Context context, double latitude, double longitude) {
		this.context = context;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void viewDocument() {
		Uri uri = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + latitude + "," + longitude);
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	@Override
	public String getDocumentName() {
		return context.getString(R.string.route_directions);
	}
}
