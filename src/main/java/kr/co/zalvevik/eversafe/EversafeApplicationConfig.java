/*
 * Loads eversafe_client.properties from a base folder and serves its values through getters.
 * onConfigChanged(base) reads the file into a fresh Properties and makes the path keys in
 * PATH_FIELDS absolute against base. It then publishes the result with one volatile assignment and
 * reconfigures logging. Other classes such as ConnectionManager and EmergencyKeyHandler read
 * getProperties(), so they see new values only after that swap. setLoggerFileAppendStr must be
 * called before onConfigChanged for the reload to use it.
 */
package kr.co.zalvevik.eversafe;

import zalvevik.external.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * SDK 설정 : {base}/eversafe_client.properties 를 읽어 보관한다.
 * 상대 경로 설정값은 base 기준으로 바꾸어 둔다.
 */
public class EversafeApplicationConfig {
	static final String TAG = EversafeApplicationConfig.class.getSimpleName() + ": ";
	static final Logger logger = Logger.getLogger(EversafeApplicationConfig.class);

	static final String CONFIG_FILE_NAME = "eversafe_client.properties";

	static class Field {
		final static String organization_id = "eversafe.organization_id";
		final static String url = "eversafe.url";
		final static String sync_url = "eversafe.sync.url";
		final static String zookeeper_url = "eversafe.zookeeper.url";
		final static String policy_file = "eversafe.policy.file";
		final static String policy_latest_file = "eversafe.policy.latest.file";
		final static String appsinfo_path = "eversafe.appsinfo.path";
		final static String emergency_key_file = "eversafe.emergency.key.file";
		final static String logger_file = "eversafe.client.logger.file";
	}

	/** 경로 설정 키와 기본값 (null: 기본값 없음) */
	static final String[][] PATH_FIELDS = {
			{Field.policy_file, "policy.json"},
			{Field.policy_latest_file, "policy_latest.json"},
			{Field.appsinfo_path, null},
			{Field.emergency_key_file, "emergency.key"},
			{Field.logger_file, null},
	};

	private static volatile EversafeApplicationConfig instance = null;

	public static EversafeApplicationConfig instance() {
		if (instance == null) {
			synchronized (EversafeApplicationConfig.class) {
				if (instance == null)
					instance = new EversafeApplicationConfig();
			}
		}
		return instance;
	}

	/**
	 * Volatile so a finished reload becomes visible to other threads as a whole set.
	 */
	private volatile Properties properties = new Properties();
	private String configFilePath = null;
	private String loggerFileAppendStr = null;

	protected EversafeApplicationConfig() {
	}

	/**
	 * 설정 파일을 다시 읽고 logger 를 설정한다. 파일이 없거나 읽지 못하면 예외를 던지고 이전 설정을 유지한다.
	 */
	public void onConfigChanged(String base) throws Exception {
		configFilePath = new File(base, CONFIG_FILE_NAME).getPath();
		logger.info(TAG + "loading " + configFilePath);

		Properties loaded = new Properties();
		// A missing or unreadable file throws here, before properties is replaced.
		InputStream in = new FileInputStream(configFilePath);
		try {
			loaded.load(in);
		} finally {
			in.close();
		}

		for (String[] field : PATH_FIELDS) {
			// A missing key takes its default: an unset policy file becomes policy.json under
			// base. Keys whose default is null stay unset.
			String path = loaded.getProperty(field[0], field[1]);
			if (path != null) {
				File file = new File(path.trim());
				// With base "/etc/es", the value "keys/emergency.key" becomes
				// "/etc/es/keys/emergency.key". An absolute "/var/k" is kept. The trimmed form is
				// stored in both cases.
				loaded.setProperty(field[0], (file.isAbsolute() ? file : new File(base, path.trim())).getPath());
			}
		}
		properties = loaded;

		// This runs after the swap, so the new properties are already in place even if logger
		// setup throws.
		LoggerInitializer.instance().setup(properties, loggerFileAppendStr);
	}

	public void setLoggerFileAppendStr(String loggerFileAppendStr) {
		this.loggerFileAppendStr = loggerFileAppendStr;
	}

	public Properties getProperties() {
		return properties;
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public String getOrganizationId() {
		return get(Field.organization_id, null);
	}

	public String getEversafeUrl() {
		return get(Field.url, null);
	}

	public String getEversafeSyncUrl() {
		return get(Field.sync_url, null);
	}

	public String getZookeeperServerUrl() {
		// Returns "0" rather than null when the key is unset.
		return get(Field.zookeeper_url, "0");
	}

	public String getPolicyFilePath() {
		return get(Field.policy_file, null);
	}

	public String getLatestPolicyFilePath() {
		return get(Field.policy_latest_file, null);
	}

	public String getAppsInfoPath() {
		return get(Field.appsinfo_path, null);
	}

	private String get(String key, String defaultValue) {
		// Values are trimmed; a key set to blank returns "" rather than the default.
		String value = properties.getProperty(key);
		return value == null ? defaultValue : value.trim();
	}
}
