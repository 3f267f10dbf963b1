/*
 * Mutable holder for the outcome of one verify or getEncryptionKey call: a pass flag, an
 * encryption key, the response content and its content type. All four are set in the constructor
 * and can be changed independently through the setters. None is checked against the others.
 */
package kr.co.zalvevik.eversafe;

/**
 * verify / getEncryptionKey 의 결과 : 통과 여부, 암호화 키, 응답 내용과 그 content-type.
 */
public class EversafeResponse {
	private boolean result;
	private String key;
	private String content;
	private String contentType;

	public EversafeResponse(boolean result, String key, String content, String contentType) {
		this.result = result;
		this.key = key;
		this.content = content;
		this.contentType = contentType;
	}

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
