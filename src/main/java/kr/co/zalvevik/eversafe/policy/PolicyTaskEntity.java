/*
 * Reads the ids of one policy-to-task link from a JSON object, giving JsonUtils null as each
 * field's default.
 */
package kr.co.zalvevik.eversafe.policy;

import zalvevik.external.org.json.simple.JSONObject;

import kr.co.zalvevik.eversafe.commons.JsonUtils;

/**
 * policy 와 task 의 연결.
 */
public class PolicyTaskEntity {
	public Long policy_id;
	public Long task_id;

	public PolicyTaskEntity(JSONObject jsonObject) {
		policy_id = JsonUtils.getLong(jsonObject, "policy_id", null);
		task_id = JsonUtils.getLong(jsonObject, "task_id", null);
	}
}
