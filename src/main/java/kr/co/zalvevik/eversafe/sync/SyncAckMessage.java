/*
 * Builds the acknowledgement for one sync request: success or fail(reason) and tag are chained on.
 * build copies the request's organization and command, then adds result, tag and message, which
 * stay null if never set.
 */
package kr.co.zalvevik.eversafe.sync;

import zalvevik.external.org.json.simple.JSONObject;

/**
 * sync 처리 결과를 eversafe 서버에 알리는 메시지.
 */
public class SyncAckMessage {
	final SyncRequestMessage request;
	String result = null;
	Long tag = null;
	String message = null;

	public SyncAckMessage(SyncRequestMessage request) {
		this.request = request;
	}

	public SyncAckMessage success() {
		result = "success";
		return this;
	}

	public SyncAckMessage fail(String reason) {
		result = "fail";
		message = reason;
		return this;
	}

	public SyncAckMessage tag(Long tag) {
		this.tag = tag;
		return this;
	}

	@SuppressWarnings("unchecked")
	public JSONObject build() {
		JSONObject json = request.build();
		json.put("result", result);
		json.put("tag", tag);
		json.put("message", message);
		return json;
	}
}
