/*
 * Keeps the loaded policy data in concurrent maps: tasks and policies keyed by their ids, and
 * applications keyed by registration code. It also holds one abnormal-token response body and its
 * content type. Policies must be registered before the applications that point at them, because
 * registerApplication resolves an application's policy once, at registration time. Entries with a
 * null key are skipped on register, and null keys return null on lookup, since ConcurrentHashMap
 * rejects null keys.
 */
package kr.co.zalvevik.eversafe.policy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 로드한 정책 : task, policy, application (registration code 기준) 과 비정상 토큰 응답.
 */
public class PolicyManager {
	final Map<Long, TaskEntity> tasks = new ConcurrentHashMap<Long, TaskEntity>();
	final Map<Long, PolicyEntity> policies = new ConcurrentHashMap<Long, PolicyEntity>();
	final Map<String, ApplicationEntity> applications = new ConcurrentHashMap<String, ApplicationEntity>();

	private volatile String abnormalTokenMessage = null;
	private volatile String abnormalTokenContentType = null;

	public void registerTask(TaskEntity task) {
		if (task.task_id != null) tasks.put(task.task_id, task);
	}

	public TaskEntity getTask(Long taskId) {
		return taskId == null ? null : tasks.get(taskId);
	}

	public void registerPolicy(PolicyEntity policy) {
		if (policy.policy_id != null) policies.put(policy.policy_id, policy);
	}

	public PolicyEntity getPolicy(Long policyId) {
		return policyId == null ? null : policies.get(policyId);
	}

	/** 등록된 policy 중 application 의 policy_id 에 해당하는 것을 연결한다. */
	public void registerApplication(ApplicationEntity application) {
		if (application.registrationCode == null) return;
		// A missing policy leaves policy null, and a policy registered later is not linked to
		// applications already registered.
		application.policy = getPolicy(application.policy_id);
		applications.put(application.registrationCode, application);
	}

	public ApplicationEntity getApplication(String registrationCode) {
		return registrationCode == null ? null : applications.get(registrationCode);
	}

	public PolicyIndicator getPolicyIndicator(String registrationCode) {
		ApplicationEntity application = getApplication(registrationCode);
		return application == null ? null : application.policy;
	}

	public void registerAbnormalTokenMessage(String message, String contentType) {
		this.abnormalTokenMessage = message;
		this.abnormalTokenContentType = contentType;
	}

	public String getAbnormalTokenMessasge() {
		return abnormalTokenMessage;
	}

	public String getAbnormalTokenContentType() {
		return abnormalTokenContentType;
	}
}
