/*
 * Wraps one policy JSON object and answers questions for a given client Status and server health.
 * A matching TaskEntity, if any, supplies the pass flags and content; otherwise the policy-level
 * JSON fields apply. Tasks are added after construction into a copy-on-write list, so readers can
 * iterate while tasks are being added. A boolean setting counts as true only when its JSON value
 * is Boolean true.
 */
package kr.co.zalvevik.eversafe.policy;

import zalvevik.external.org.json.simple.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;
import kr.co.zalvevik.eversafe.commons.JsonUtils;

/**
 * 정책 하나 : 응답 내용, 장애 대응 설정과 client status 별 task 들.
 */
public class PolicyEntity implements PolicyIndicator {
	static class Field {
		final static String policy_id = "policy_id", content_type = "content_type", content = "content",
				app_forgery_content = "app_forgery_content",
				encryption_msg_content_type = "encryption_msg_content_type",
				encryption_msg_content = "encryption_msg_content",
				encryption_msg_content_when_verify_failed = "encryption_msg_content_when_verify_failed",
				pass_when_failure = "pass_when_failure", pass_when_emergency = "pass_when_emergency",
				emergency_key_force_use = "emergency_key_force_use",
				timeover_token_allowed_when_healthy = "timeover_token_allowed_when_healthy",
				high_timeover_token_level = "high_timeover_token_level",
				ios_encryption_info_allowed = "ios_encryption_info_allowed";
	}

	public Long policy_id;
	final JSONObject jsonObject;
	/**
	 * Copy-on-write: each loop iterates over a snapshot and never sees a concurrent modification.
	 */
	final List<TaskEntity> tasks = new CopyOnWriteArrayList<TaskEntity>();

	public PolicyEntity(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
		// Null when the key is missing or its value is not numeric.
		this.policy_id = JsonUtils.getLong(jsonObject, Field.policy_id, null);
	}

	public void addTask(TaskEntity task) {
		tasks.add(task);
	}

	TaskEntity getTask(Status status, boolean healthy) {
		// The first matching task in addTask order wins, so the order in which tasks are added
		// changes the results.
		for (TaskEntity task : tasks) {
			if (task.matches(status, healthy)) return task;
		}
		return null;
	}

	private String getString(String key) {
		return JsonUtils.getString(jsonObject, key, null);
	}

	private boolean getBoolean(String key) {
		// A missing key, or the string "true", counts as false.
		return Boolean.TRUE.equals(jsonObject.get(key));
	}

	public boolean isPassWhen(Status status, boolean healthy) {
		TaskEntity task = getTask(status, healthy);
		// With no matching task the call does not pass.
		return task != null && task.pass;
	}

	public boolean isEncryptionPassWhen(Status status, boolean healthy) {
		TaskEntity task = getTask(status, healthy);
		return task != null && task.encryption_pass;
	}

	public String getContent(Status status, boolean healthy) {
		TaskEntity task = getTask(status, healthy);
		// A task's own content wins. A matching task with null content falls back to the
		// policy-level content field.
		return task != null && task.content != null ? task.content : getString(Field.content);
	}

	public String getContent(Status status, boolean healthy, boolean appForgery) {
		// App forgery overrides status. This returns null when app_forgery_content is absent, with
		// no fallback to content.
		if (appForgery) return getString(Field.app_forgery_content);
		return getContent(status, healthy);
	}

	public String getContentType() {
		return getString(Field.content_type);
	}

	public String getEncryptionMsgContentType() {
		return getString(Field.encryption_msg_content_type);
	}

	public String getEncryptionMsgContent(Status status) {
		for (TaskEntity task : tasks) {
			// Matches by status name ignoring case, so "timeover" matches TIMEOVER. Health is not
			// considered, and the first task with non-null encryption content wins.
			if (status != null && status.name().equalsIgnoreCase(task.status) && task.encryption_content != null)
				return task.encryption_content;
		}
		return getString(Field.encryption_msg_content);
	}

	public String getEncryptionMsgContentWhenVerifyFailed() {
		return getString(Field.encryption_msg_content_when_verify_failed);
	}

	/** healthy 이면 pass_when_failure, 아니면 (서버 장애) pass_when_emergency */
	public boolean isPassWhenFailure(boolean healthy) {
		return healthy ? getBoolean(Field.pass_when_failure) : getBoolean(Field.pass_when_emergency);
	}

	public boolean isEmergencyKeyForceUse() {
		return getBoolean(Field.emergency_key_force_use);
	}

	public boolean isTimeOverTokenAllowedWhenHealthy() {
		return getBoolean(Field.timeover_token_allowed_when_healthy);
	}

	public boolean isHighTimeOverTokenLevel() {
		return getBoolean(Field.high_timeover_token_level);
	}

	public boolean isIosEncryptionInfoAllowed() {
		return getBoolean(Field.ios_encryption_info_allowed);
	}
}
