/*
 * Writes a file field of a multipart/form-data body: headers naming the file as octet-stream, a
 * blank line, then the file's bytes in 8 KB chunks.
 */
package lib.shared.util.http.multipart.parts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePart extends FormPart {
	private final File file;

	public FilePart(String name, File file) throws FileNotFoundException {
		super(name);
		// A directory or absent path fails here at construction, not later in writeTo.
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		this.file = file;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write((disposition() + "; filename=\"" + file.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
		}
	}
}
