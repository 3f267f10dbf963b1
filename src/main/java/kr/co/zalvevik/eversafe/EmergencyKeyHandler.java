/*
 * Holds the lines of the emergency key file and returns a key by its 1-based index. load() reads
 * the file named in EversafeApplicationConfig and swaps in the whole new list at once. Readers
 * therefore see either the old list or the new one. shutdown() only drops the singleton.
 */
package kr.co.zalvevik.eversafe;

import zalvevik.external.org.apache.log4j.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * emergency key 파일 (한 줄에 키 문자열 하나) 을 읽어 두고, 토큰의 key index (1 = 첫 줄) 로 키를 준다.
 */
public class EmergencyKeyHandler {
	static final String TAG = EmergencyKeyHandler.class.getSimpleName() + ": ";
	static final Logger logger = Logger.getLogger(EmergencyKeyHandler.class);

	private static volatile EmergencyKeyHandler instance = null;

	public static EmergencyKeyHandler instance() {
		if (instance == null) {
			synchronized (EmergencyKeyHandler.class) {
				if (instance == null)
					instance = new EmergencyKeyHandler();
			}
		}
		return instance;
	}

	public static void shutdown() {
		synchronized (EmergencyKeyHandler.class) {
			instance = null;
		}
	}

	private volatile List<String> keys = new ArrayList<String>();

	public void load() throws Exception {
		String path = EversafeApplicationConfig.instance().getProperties().getProperty(EversafeApplicationConfig.Field.emergency_key_file);
		List<String> loaded = new ArrayList<String>();
		// An unset path or a missing file throws here, before keys is touched, so the previous
		// keys stay in place.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			for (String line; (line = reader.readLine()) != null; ) {
				// Blank lines are kept as empty entries so each line number still equals its
				// index.
				loaded.add(line.trim());
			}
		} finally {
			reader.close();
		}
		keys = loaded;
		logger.info(TAG + "emergency keys loaded : " + loaded.size());
	}

	public String getEmergencyKey(int index) {
		// A local copy makes the bounds check and the get use the same list even if load() swaps
		// it in between. With 3 lines, index 3 gives the third line. Index 0 or 4, or an empty
		// line, gives null.
		List<String> current = keys;
		if (index < 1 || index > current.size() || current.get(index - 1).length() == 0)
			return null;
		return current.get(index - 1);
	}
}
