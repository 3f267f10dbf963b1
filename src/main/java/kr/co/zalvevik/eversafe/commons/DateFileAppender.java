/*
 * Log4j file appender that writes to the base name plus "." plus the formatted date, and switches
 * files when the date changes. setFile records the base name. activateOptions opens the file for
 * the current date. subAppend compares the date before each event and reopens on a change.
 */
package kr.co.zalvevik.eversafe.commons;

import zalvevik.external.org.apache.log4j.FileAppender;
import zalvevik.external.org.apache.log4j.spi.LoggingEvent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * {file}.{date} 에 쓰고, 날짜가 바뀌면 새 파일로 옮긴다.
 */
public class DateFileAppender extends FileAppender {
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private String baseFileName = null;
	private String currentDate = null;

	public void setDateFormat(String dateFormat) {
		this.dateFormat = new SimpleDateFormat(dateFormat);
	}

	@Override
	public void setFile(String file) {
		// The base name is stored before super records it, so activateOptions can add the date
		// suffix.
		baseFileName = file.trim();
		super.setFile(file);
	}

	@Override
	public void activateOptions() {
		if (baseFileName != null) {
			currentDate = today();
			// With the default pattern, "logs/eversafe.log" becomes that name plus "." and an
			// eight-digit yyyyMMdd stamp.
			fileName = baseFileName + "." + currentDate;
		}
		super.activateOptions();
	}

	@Override
	protected void subAppend(LoggingEvent event) {
		String date = today();
		if (baseFileName != null && !date.equals(currentDate)) {
			try {
				currentDate = date;
				// This four-argument overload belongs to FileAppender, so it reopens the file
				// without resetting baseFileName.
				setFile(baseFileName + "." + date, fileAppend, bufferedIO, bufferSize);
			} catch (IOException e) {
				errorHandler.error("DateFileAppender: cannot open " + baseFileName + "." + date);
			}
		}
		// The event is still written after a failed reopen; only the error handler is told.
		super.subAppend(event);
	}

	private String today() {
		return dateFormat.format(new Date());
	}
}
