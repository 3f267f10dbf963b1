/*
 * Describes how a client status, optionally paired with a healthy flag, is answered: whether it
 * passes with and without encryption, and which content goes back. The constructor reads each
 * field from JSON, and matches picks the entity for a given status.
 */
package kr.co.zalvevik.eversafe.policy;

import zalvevik.external.org.json.simple.JSONObject;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;
import kr.co.zalvevik.eversafe.commons.JsonUtils;

/**
 * client status (와 healthy) 에 대한 대응 : 통과 여부와 응답 내용.
 */
public class TaskEntity {
	static class Field {
		final static String task_id = "task_id", status = "status", healthy = "healthy", pass = "pass",
				encryption_pass = "encryption_pass", content = "content", encryption_content = "encryption_content";
	}

	public Long task_id;
	public String status;
	public Boolean healthy;
	public boolean pass;
	public boolean encryption_pass;
	public String content;
	public String encryption_content;

	public TaskEntity(JSONObject jsonObject) {
		task_id = JsonUtils.getLong(jsonObject, Field.task_id, null);
		status = JsonUtils.getString(jsonObject, Field.status, null);
		healthy = (Boolean) jsonObject.get(Field.healthy);
		// pass and encryption_pass are true only for a JSON boolean true; missing, false or
		// non-boolean values give false.
		pass = Boolean.TRUE.equals(jsonObject.get(Field.pass));
		encryption_pass = Boolean.TRUE.equals(jsonObject.get(Field.encryption_pass));
		content = JsonUtils.getString(jsonObject, Field.content, null);
		encryption_content = JsonUtils.getString(jsonObject, Field.encryption_content, null);
	}

	/** status 이름이 같고, healthy 가 주어졌다면 그것도 같을 때 */
	public boolean matches(Status status, boolean healthy) {
		// Status names compare case-insensitively, so SUCCESS matches "success". A task without
		// healthy matches either healthy value.
		return status != null && status.name().equalsIgnoreCase(this.status)
				&& (this.healthy == null || this.healthy == healthy);
	}
}
