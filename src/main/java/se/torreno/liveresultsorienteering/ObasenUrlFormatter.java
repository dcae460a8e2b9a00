package se.torreno.liveresultsorienteering;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class formats strings to meet Obasen's requirement on names on URLs. åäöÅÄÖ is replaced with aaoAAO
 */
public class ObasenUrlFormatter {

	/**
	 * Replaces å, ä and ö with a or o, keeping case, then UTF-8 URL-encodes the result. For
	 * example, "Göta Ö" becomes "Gota+O".
	 */
	public static String format(String value) throws UnsupportedEncodingException {

		if(value.contains("å")) value = value.replaceAll("å", "a");
		if(value.contains("Å")) value = value.replaceAll("Å", "A");
		if(value.contains("ä")) value = value.replaceAll("ä", "a");
		if(value.contains("Ä")) value = value.replaceAll("Ä", "A");
		if(value.contains("ö")) value = value.replaceAll("ö", "o");
		if(value.contains("Ö")) value = value.replaceAll("Ö", "O");
		
		return URLEncoder.encode(value, "UTF-8");
	}
	
}
