package jp.zensatec.ebireader.book;

import java.util.Locale;

/** Legacy environment id: device id, wifi id and package version, each cut or padded to a fixed width. */
public class EnvID {
	private String[] parts;

	public EnvID(String deviceId, String wifiId, String pkgVersion) {
		parts = new String[4];
		parts[0] = fit(deviceId, 16);
		parts[1] = fit(wifiId, 12);
		parts[2] = fit(pkgVersion, 8);
		parts[3] = "01";
	}

	private static String fit(String str, int len) {
		StringBuilder sb = new StringBuilder();
		if (str != null) {
			for (char c : str.toUpperCase(Locale.US).toCharArray()) {
				if (Character.isLetterOrDigit(c)) {
					sb.append(c);
				}
			}
		}
		while (sb.length() < len) {
			sb.append('0');
		}
		return sb.substring(0, len);
	}

	public String[] getParts() {
		return parts;
	}

	public String getId() {
		return parts[0] + parts[1] + parts[2] + parts[3];
	}
}
