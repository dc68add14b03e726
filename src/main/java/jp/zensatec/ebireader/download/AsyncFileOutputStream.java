/*
 * Makes writes to a file return at once by copying each chunk and queueing it for a single worker
 * thread. The worker runs WriteTask objects, which share out, writeError and pendingBytes with
 * this stream. flush waits until pendingBytes drops to zero and then rethrows any error the worker
 * recorded; close flushes before closing the file.
 */
package jp.zensatec.ebireader.download;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import jp.zensatec.ebireader.BookRegistry;

/**Wraps a file output stream and performs the writes asynchronously on a single worker thread.
 */
public class AsyncFileOutputStream extends OutputStream {
	FileOutputStream out;
	/**
	 * Bytes queued but not yet handled; it is raised before a task is queued and lowered by
	 * WriteTask.
	 */
	AtomicLong pendingBytes = new AtomicLong(0);
	final Executor executor;
	/**
	 * Set by the worker; once set, later chunks are discarded and flush or checkError throws it.
	 */
	IOException writeError;
	
	public AsyncFileOutputStream(FileOutputStream out) {
		this.out = out;
		// One thread writes the chunks in the order they were queued; the unbounded queue never
		// rejects, and the thread exits after 15 s idle.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1,1,15000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		pool.allowCoreThreadTimeOut(true);
		executor = pool;
	}
	
	public void checkError() throws IOException {
		if (writeError!=null) {
			throw writeError;
		}
	}
	
	/**
	 * write returns before the data reaches the file, so copying stops later changes to the
	 * caller's buffer from altering queued bytes.
	 */
	byte[] copyBytes(byte[] data, int offset, int count) {
		byte[] dst = new byte[count];
		System.arraycopy(data, offset, dst, 0, count);
		return dst;
	}
	
	public long getPendingBytes() {
		return pendingBytes.longValue();
	}

	@Override
	public void close() throws IOException {
		if (out!=null) {
			try {
				flush();
			} finally {
				// Runs even when flush throws, so the file is closed and out cleared either way; a
				// second close then does nothing.
				out.close();
				out = null;
			}
		}
	}

	@Override
	public void flush() throws IOException {
		// flush pending writes
		while (getPendingBytes()>0) {
			BookRegistry.sleep(1);
		}
		this.checkError();
		out.flush();
	}

	@Override
	public void write(int oneByte) {
		write(new byte[] {(byte)oneByte}, 0, 1);
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count) {
		byte[] data = copyBytes(buffer, offset, count);
		// Counting before queueing means flush never sees zero while this chunk waits in the
		// queue.
		pendingBytes.addAndGet(data.length);
		executor.execute(new WriteTask(this, data));
	}
	
}
