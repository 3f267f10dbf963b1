/*
 * Holds a mutable organization value and tag for comparison: equals(value) checks the value alone,
 * equals(value, tag) also requires equal tags, and each treats two nulls as equal.
 */
package kr.co.zalvevik.eversafe.policy;

/**
 * 정책의 식별 : organization_id 와 tag.
 */
public class PolicyIdentifier {
	private volatile String value;
	private volatile Long tag;

	public PolicyIdentifier(String value, Long tag) {
		this.value = value;
		this.tag = tag;
	}

	public boolean equals(String value) {
		return this.value == null ? value == null : this.value.equals(value);
	}

	public boolean equals(String value, Long tag) {
		return equals(value) && (this.tag == null ? tag == null : this.tag.equals(tag));
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setTag(Long tag) {
		this.tag = tag;
	}
}
