/*
 * Holds one verdict: whether a request is rejected, why, and the certificate status, health flag,
 * app-forgery flag and registration code that go with it. The reject overloads and the setters
 * return this so callers can chain them, and toString and getLogMessage turn the verdict into
 * text.
 */
package kr.co.zalvevik.eversafe;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;
import kr.co.zalvevik.eversafe.policy.PolicyIndicator;
import kr.co.zalvevik.eversafe.policy.TaskEntity;

/**
 * <b>description:</b> TDR 정보<br>
 */
public class TDR {

	TaskEntity taskEntity = null;
	PolicyIndicator policyIndicator = null; // Policy Indicator
	EversafeCertInfo eversafeCertInfo = null;

	boolean reject = false;					// TDR 결과 REJECT 유무
	String reasonMessage = null;			// TDR 결과 메시지 [ REJECT: message | PASS: ]
	String registrationCode = null;			// 등록코드
	Status rejectStatus = Status.SUCCESS;	// 인증서 정보 상태
	boolean rejectHealthy = true;			// 상태 처리 결과
	boolean appForgery = false;             // Application Forgery 여부.

	public TDR(TaskEntity taskEntity, EversafeCertInfo eversafeCertInfo) {
		this.taskEntity = taskEntity;
		this.eversafeCertInfo = eversafeCertInfo;
	}

	public boolean reject() {
		return reject;
	}

	/**
	 * Sets only the flag; rejectStatus, rejectHealthy and appForgery keep what an earlier call or
	 * the defaults gave them (SUCCESS, true, false).
	 */
	public TDR reject(boolean reject) {
		this.reject = reject;
		return this;
	}

	public TDR reject(boolean reject, boolean appForgery) {
		this.reject = reject;
		this.appForgery = appForgery;
		return this;
	}

	/**
	 * Leaves appForgery untouched, so a forgery flag set by an earlier call survives this one.
	 */
	public TDR reject(boolean reject, Status status, boolean healthy) {
		this.reject = reject;
		this.rejectStatus = status;
		this.rejectHealthy = healthy;
		return this;
	}

	public TDR reject(boolean reject, Status status, boolean healthy, boolean appForgery) {
		this.reject = reject;
		this.rejectStatus = status;
		this.rejectHealthy = healthy;
		this.appForgery = appForgery;
		return this;
	}

	public Status rejectStatus() {
		return rejectStatus;
	}

	public boolean rejectHealthy() {
		return rejectHealthy;
	}

	public String reasonMessage() {
		return reasonMessage;
	}

	/**
	 * App위변조여부
	 */
	public boolean isAppForgery() {
	    return appForgery;
	}

	/**
	 * 사유메시지 설정
	 */
	public TDR reasonMessage(String reasonMessage) {
		this.reasonMessage = reasonMessage;
		return this;
	}

	/**
	 * 등록코드 설정
	 */
	public TDR setRegistrationCode(String registrationCode) {
		this.registrationCode = registrationCode;
		return this;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("TDR: ");
		// With reject true, reason "bad" and code "R1" this builds "TDR: <REJECT>  badR1": two
		// spaces follow the tag, and the code is joined to the reason with no separator.
		sb.append((reject ? "<REJECT> " : "<PASS> "));
		sb.append(" ");
        if ( reasonMessage != null ) {
            sb.append(reasonMessage);
        }
		if (registrationCode != null)
			sb.append(registrationCode);
		return sb.toString();
	}

	/**
	 * 로그메시지 출력
	 */
	public String getLogMessage() {
		StringBuffer sb = new StringBuffer();
		// Unlike toString there is no prefix and no registration code, e.g. "REJECT: bad"; a null
		// reason yields just "PASS: ".
		sb.append((reject ? "REJECT:" : "PASS:"));
		sb.append(" ");
        if ( reasonMessage != null ) {
        	sb.append(reasonMessage);
        }
		return sb.toString();
	}

}
