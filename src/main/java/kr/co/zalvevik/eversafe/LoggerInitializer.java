/*
 * Configures log4j file logging for every logger under the package from a Properties config. A
 * single lazily created instance holds the parsed settings. setup reads the keys named in Field,
 * detaches the appender left by any earlier setup, and attaches a new date-stamped file appender
 * only when a file name is given. That appender is kept in a static field so later setup or
 * release calls can detach and close it.
 */
package kr.co.zalvevik.eversafe;

import zalvevik.external.org.apache.log4j.Appender;
import zalvevik.external.org.apache.log4j.Level;
import zalvevik.external.org.apache.log4j.Logger;
import zalvevik.external.org.apache.log4j.PatternLayout;

import java.util.Properties;

import kr.co.zalvevik.eversafe.commons.DateFileAppender;

/**
 * SDK 의 log4j logger 관리 클래스.
 */
public class LoggerInitializer {
	static final String TAG = LoggerInitializer.class.getSimpleName() + ": ";
	static final Logger logger = Logger.getLogger(LoggerInitializer.class);

	/**
	 * volatile makes the double-checked locking in instance() hand other threads a fully
	 * constructed object.
	 */
	private static volatile LoggerInitializer instance = null; // 단일 인스턴스

	public static LoggerInitializer instance(){
		if(instance ==null){
			synchronized (LoggerInitializer.class) {
				if (instance == null) {

					instance = new LoggerInitializer();
				}
			}
		}
		return instance;
	}

	/**
	 * Logger 설정 키
	 */
	static class Field {
		final static String logger_file = "eversafe.client.logger.file";
		final static String logger_file_level = "eversafe.client.logger.file.level";
		final static String logger_file_layout_conversionPattern = "eversafe.client.logger.file.layout.conversionPattern";
		final static String logger_file_date_extensionFormat = "eversafe.client.logger.file.date.extensionFormat";
	}

	static final String PACKAGE_NAME = "kr.co.zalvevik.eversafe";

	private String logger_file = null;
	private String logger_file_level = "INFO";
	private String logger_file_layout_conversionPattern = null;
	private String logger_file_extensionFormat = "yyyyMMdd";

	protected LoggerInitializer() {
	}

	/**
	 * 설정값으로 패키지 logger 의 파일 로깅을 구성한다.
	 *
	 * @param config 로거 설정값
	 * @param loggerFileAppendStr 로그 파일 이름 뒤에 '-' 와 함께 붙일 문자열 (null 이면 붙이지 않음)
	 */
	public void setup(Properties config, String loggerFileAppendStr) {
		try {
			// With a suffix, a file key of "logs/sdk.log" and suffix "node1" give
			// "logs/sdk.log-node1".
			if(loggerFileAppendStr != null){
				StringBuffer logFileNameBuf = new StringBuffer(config.getProperty(Field.logger_file));
				logFileNameBuf.append("-").append(loggerFileAppendStr);
				logger_file = logFileNameBuf.toString();
			}else{
				logger_file = config.getProperty(Field.logger_file);
			}
			// When the key is absent, the level keeps its current value, which starts as "INFO".
			logger_file_level = config.getProperty(Field.logger_file_level, logger_file_level);

			logger_file_layout_conversionPattern = config.getProperty(Field.logger_file_layout_conversionPattern);
			// An absent key leaves this null, and the date format then falls back to "yyyyMMdd"
			// below.
			logger_file_extensionFormat = config.getProperty(Field.logger_file_date_extensionFormat);
			Logger root = Logger.getLogger(PACKAGE_NAME);
			// Detach and close the appender from an earlier setup first, so repeated calls do not
			// write each event twice or keep its file open.
			if(appender != null){
				root.removeAppender(appender);
				appender.close();
			}

			/* File Log */
			if (logger_file != null && logger_file.length() > 0) {
				// Level names that are not recognized resolve to INFO.
				Level level = Level.toLevel(logger_file_level, Level.INFO);
				DateFileAppender appender = new DateFileAppender();
				if (logger_file_layout_conversionPattern == null || logger_file_layout_conversionPattern.length() == 0) {
					appender.setLayout(new PatternLayout());
				} else {
					appender.setLayout(new PatternLayout(logger_file_layout_conversionPattern));
				}
				appender.setFile(logger_file);
				if (logger_file_extensionFormat == null || logger_file_extensionFormat.length() <= 0) {
					appender.setDateFormat("yyyyMMdd");
				} else
					appender.setDateFormat(logger_file_extensionFormat);
				// The appender settings take effect only after activateOptions, so this call comes
				// after every setter.
				appender.activateOptions();

				// With additivity off, package events do not also reach the appenders of ancestor
				// loggers.
				root.setAdditivity(false);
				root.setLevel(level);
				root.addAppender(appender);
				LoggerInitializer.appender = appender;
			}

		} catch (Exception e) {
			// Failures are only printed, so setup never throws to its caller.
			e.printStackTrace();
		}
	}

	/**
	 * Because this is static, release and later setup calls see the appender from the last
	 * successful setup.
	 */
	static Appender appender = null;

	/**
	 * Detaches and closes the appender. The static reference is kept.
	 */
	public void release(){
		// This takes the same class lock as instance(), and nothing happens until instance() has
		// created the object.
		if(instance !=null){
			synchronized (LoggerInitializer.class){
				try {
					logger.info(TAG + "release");
					Logger root = Logger.getLogger(PACKAGE_NAME);
					if(appender != null){
						root.removeAppender(appender);
						appender.close();
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
