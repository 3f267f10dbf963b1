/*
 * Polls files on one shared daemon Timer and calls a handler when a file's modification time or
 * length differs from the last poll. Each add() schedules its own task, and cancel() stops all of
 * them.
 */
package kr.co.zalvevik.eversafe.commons;

import zalvevik.external.org.apache.log4j.Logger;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 파일의 변경 (수정 시각 또는 크기) 을 주기적으로 확인해서 알린다. daemon timer 하나로 여러 파일을 감시한다.
 */
public class FileModifiedWatcher {
	static final Logger logger = Logger.getLogger(FileModifiedWatcher.class);

	public interface OnModifiedCallbackHandler {
		void onModified(File file);
	}

	private final Timer timer = new Timer("FileModifiedWatcher", true);

	public void add(String path, int seconds, final OnModifiedCallbackHandler handler) {
		final File file = new File(path);
		// The period must be positive: seconds of 0 or less makes schedule throw
		// IllegalArgumentException.
		timer.schedule(new TimerTask() {
			// The baseline is taken at add() time, so only later changes fire. A missing file
			// reads 0 for both, so creating it triggers a call.
			long lastModified = file.lastModified();
			long length = file.length();

			@Override
			public void run() {
				long modified = file.lastModified(), size = file.length();
				if (modified != lastModified || size != length) {
					lastModified = modified;
					length = size;
					try {
						handler.onModified(file);
					} catch (Exception e) {
						// Handler errors are logged so they do not kill the shared timer thread.
						logger.error("onModified exception : " + e.getMessage(), e);
					}
				}
			}
		}, seconds * 1000L, seconds * 1000L);
	}

	public void cancel() {
		timer.cancel();
	}
}
