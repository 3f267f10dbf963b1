package kr.co.zalvevik.eversafe.policy;

/**
 * Application 에 적용할 정책을 가리키는 표시 인터페이스.
 */
public interface PolicyIndicator {
}
