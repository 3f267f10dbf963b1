package kr.co.zalvevik.eversafe.commons;

public class CommonHelper {

	/** 마지막 '.' 뒤의 확장자, 없으면 빈 문자열 */
	public static String getFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}
}
