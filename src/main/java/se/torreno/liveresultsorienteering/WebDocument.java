/*
 * Opens its URL with an ACTION_VIEW intent, so the system picks the app that handles it, and
 * reports a name given at construction.
 */
package se.torreno.liveresultsorienteering;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * A document on the web, opened in the browser.
 */
public class WebDocument extends Document {

	private final Context context;
	private final String name;
	private final String url;

	public WebDocument(Context context, String name, String url) {
		this.context = context;
		this.name = name;
		this.url = url;
	}

	@Override
	public void viewDocument() {
		// Throws ActivityNotFoundException when no installed app handles the URL.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public String getDocumentName() {
		return name;
	}
}
