/*
 * URL-encodes text as UTF-8, so a space becomes + and other reserved bytes become %XX. UTF-8 is
 * always supported, so the catch is never reached.
 */
package game.socket;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding for the scripts.
 */
public class TextEncoder {
	/** The text URL-encoded as UTF-8. */
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
