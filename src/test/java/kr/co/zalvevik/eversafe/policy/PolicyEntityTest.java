/*
 * Builds one policy with three tasks from JSON. It checks how PolicyEntity picks a task by status
 * and healthy flag, and how pass answers and message texts fall back to the policy's own fields
 * when no task supplies one.
 */
package kr.co.zalvevik.eversafe.policy;

import org.junit.Test;
import zalvevik.external.org.json.simple.JSONObject;
import zalvevik.external.org.json.simple.parser.JSONParser;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;

import static org.junit.Assert.*;

public class PolicyEntityTest {

    static JSONObject json(String text) throws Exception {
        // Single quotes become double quotes so the JSON stays readable in Java; any apostrophe in
        // a value would be turned into a quote as well.
        return (JSONObject) new JSONParser().parse(text.replace('\'', '"'));
    }

    static PolicyEntity policy() throws Exception {
        PolicyEntity policy = new PolicyEntity(json("{'policy_id': 1, 'content': 'rejected',"
                + " 'app_forgery_content': 'forged', 'encryption_msg_content': 'no key',"
                + " 'pass_when_failure': true, 'pass_when_emergency': false}"));
        // Tasks 1 and 2 share EMERGENCY and differ in healthy; task 3 gives no healthy at all.
        policy.addTask(new TaskEntity(json("{'task_id': 1, 'status': 'EMERGENCY', 'healthy': true,"
                + " 'pass': true, 'encryption_pass': false}")));
        policy.addTask(new TaskEntity(json("{'task_id': 2, 'status': 'EMERGENCY', 'healthy': false,"
                + " 'pass': false, 'content': 'server down', 'encryption_content': 'no key, server down'}")));
        policy.addTask(new TaskEntity(json("{'task_id': 3, 'status': 'TIMEOVER',"
                + " 'pass': false, 'encryption_pass': true}")));
        return policy;
    }

    @Test
    public void taskMatchesStatusAndHealthyWhereGiven() throws Exception {
        PolicyEntity policy = policy();
        // Healthy true picks task 1 (pass true) and false picks task 2 (pass false); task 1's
        // encryption_pass is false.
        assertTrue(policy.isPassWhen(Status.EMERGENCY, true));
        assertFalse(policy.isPassWhen(Status.EMERGENCY, false));
        assertFalse(policy.isEncryptionPassWhen(Status.EMERGENCY, true));
        // no healthy in the task: it matches both
        assertTrue(policy.isEncryptionPassWhen(Status.TIMEOVER, true));
        assertTrue(policy.isEncryptionPassWhen(Status.TIMEOVER, false));
        // no task for the status
        assertFalse(policy.isPassWhen(Status.INVALID, true));
    }

    @Test
    public void contentFallsBackToThePolicy() throws Exception {
        PolicyEntity policy = policy();
        // Task 2 has its own content. Task 1 has none, so EMERGENCY with healthy true falls back
        // to the policy's "rejected".
        assertEquals("server down", policy.getContent(Status.EMERGENCY, false));
        assertEquals("rejected", policy.getContent(Status.EMERGENCY, true));
        assertEquals("rejected", policy.getContent(Status.INVALID, true, false));
        // With the third flag true the forgery text "forged" wins, even over task 2's "server
        // down".
        assertEquals("forged", policy.getContent(Status.EMERGENCY, false, true));
        // Only task 2 has encryption_content; TIMEOVER's task 3 has none, so it falls back to the
        // policy's encryption_msg_content "no key".
        assertEquals("no key, server down", policy.getEncryptionMsgContent(Status.EMERGENCY));
        assertEquals("no key", policy.getEncryptionMsgContent(Status.TIMEOVER));
    }

    @Test
    public void passWhenFailureDependsOnHealthy() throws Exception {
        PolicyEntity policy = policy();
        // pass_when_failure is true here but holds only when healthy is true.
        assertTrue(policy.isPassWhenFailure(true));
        assertFalse(policy.isPassWhenFailure(false));
        // A policy without pass_when_failure refuses even when healthy.
        assertFalse(new PolicyEntity(json("{'policy_id': 2}")).isPassWhenFailure(true));
    }
}
