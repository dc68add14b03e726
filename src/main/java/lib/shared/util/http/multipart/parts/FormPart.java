package lib.shared.util.http.multipart.parts;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One field of a multipart/form-data body.
 */
public abstract class FormPart {
	protected final String name;

	protected FormPart(String name) {
		this.name = name;
	}

	protected String disposition() {
		return "Content-Disposition: form-data; name=\"" + name + "\"";
	}

	/**
	 * Writes the part's headers, a blank line and its content.
	 */
	public abstract void writeTo(OutputStream out) throws IOException;
}
