/*
 * Polls one folder on a daemon Timer and compares a snapshot of its files with a given extension
 * to the previous snapshot. Each new, changed or removed file goes to the handler with mode "c",
 * "m" or "d". scan() builds each snapshot. The task keeps the last one in known and replaces it at
 * the end of each round.
 */
package kr.co.zalvevik.eversafe.commons;

import zalvevik.external.org.apache.log4j.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 폴더 안의 지정 확장자 파일들을 주기적으로 확인해서 알린다.
 * mode : "c" 새 파일, "m" 바뀐 파일, "d" 지워진 파일.
 */
public class FolderModifiedWatcher {
	static final Logger logger = Logger.getLogger(FolderModifiedWatcher.class);

	public interface OnModifiedCallbackHandler {
		void onModified(File file, String mode, String folderPath);
	}

	private final Timer timer = new Timer("FolderModifiedWatcher", true);

	public void init(final String folderPath, final String extension, int seconds, final OnModifiedCallbackHandler handler) {
		final File folder = new File(folderPath);
		// Taken at init, so files already present are not reported as new on the first poll.
		final Map<File, Long> known = scan(folder, extension);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Map<File, Long> current = scan(folder, extension);
				for (Map.Entry<File, Long> entry : current.entrySet()) {
					Long before = known.get(entry.getKey());
					if (before == null) notify(entry.getKey(), "c");
					else if (!before.equals(entry.getValue())) notify(entry.getKey(), "m");
				}
				// This reverse check finds deletions, which the loop over current cannot see.
				for (File file : known.keySet()) {
					if (!current.containsKey(file)) notify(file, "d");
				}
				// Replaced only after all notifications, so both loops compare against the same
				// previous snapshot.
				known.clear();
				known.putAll(current);
			}

			void notify(File file, String mode) {
				// Errors are logged per file, so the rest of the round and later rounds still run.
				try {
					handler.onModified(file, mode, folderPath);
				} catch (Exception e) {
					logger.error("onModified exception : " + e.getMessage(), e);
				}
			}
		}, seconds * 1000L, seconds * 1000L);
	}

	static Map<File, Long> scan(File folder, String extension) {
		Map<File, Long> files = new HashMap<File, Long>();
		// listFiles returns null for a missing or unreadable folder. The snapshot is then empty,
		// so every known file is reported as "d".
		File[] list = folder.listFiles();
		if (list != null) {
			for (File file : list) {
				// The match is exact and case-sensitive, without the dot: "json" matches a.json
				// but not a.JSON. The value lastModified*31+length usually changes when either
				// part changes.
				if (file.isFile() && CommonHelper.getFileExtension(file.getName()).equals(extension))
					files.put(file, file.lastModified() * 31 + file.length());
			}
		}
		return files;
	}

	public void cancel() {
		timer.cancel();
	}
}
