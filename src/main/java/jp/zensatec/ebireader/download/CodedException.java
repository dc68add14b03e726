/*
 * An exception with an integer code and an optional map; when the map has an entry keyed by the
 * code, that Integer is copied into value, otherwise value stays 0.
 */
package jp.zensatec.ebireader.download;

import java.util.Map;

public class CodedException extends Exception {

	public int code;
	public Map extras;
	public int value = 0;
	
	public CodedException (int code, Map extras, String message) {
		super(message);
		this.code = code;
		this.extras = extras;
		if (extras != null && extras.containsKey(code)) {
			this.value = (Integer)extras.get(code);
		}
	}
}
