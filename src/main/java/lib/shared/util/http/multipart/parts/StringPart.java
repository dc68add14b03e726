/*
 * Writes a text field of a multipart/form-data body: headers with a UTF-8 text/plain type, a blank
 * line, then the value's UTF-8 bytes.
 */
package lib.shared.util.http.multipart.parts;

import java.io.IOException;
import java.io.OutputStream;

public class StringPart extends FormPart {
	private final String value;

	public StringPart(String name, String value) {
		super(name);
		this.value = value;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write((disposition() + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
		out.write(value.getBytes("UTF-8"));
	}
}
