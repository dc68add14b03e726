/*
 * Writes one copied chunk on the stream's worker thread and skips it once an earlier chunk has
 * failed.
 */
package jp.zensatec.ebireader.download;

import java.io.IOException;

class WriteTask extends Object implements Runnable {
	final AsyncFileOutputStream owner;
	final byte[] data;
	WriteTask(AsyncFileOutputStream owner, byte[] data) {
		this.owner = owner;
		this.data = data;
	}
	@Override
	public void run() {
		try {
			if (owner.writeError!=null) {
				return;
			}
			try {
				owner.out.write(data);
			} catch (IOException error) {
				owner.writeError = error;
			}
		} finally {
			// Always released, even after a skip or a failure, so flush can finish.
			owner.pendingBytes.addAndGet(-data.length);
		}
	}
}
