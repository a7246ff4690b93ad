/*
 * Extends SshChannel with plain string and int properties that start as empty strings or zero, and
 * refuses cloning.
 */
package LanneTro;

public class SshRtChannel extends SshChannel {

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning always fails with error 702, so copies cannot be made through clone.
		throw new SshException(702, "Clone is not supported by SSHRTChannel.");
	}


	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	/**
	 * Package-private, so only code in LanneTro creates instances; all arguments go straight to
	 * SshChannel.
	 */
	SshRtChannel(SshTransport ft, String cid, String rc) {
		super(ft, cid, rc);

	}

	private String label = "";
	private int priority = 0;
	private String source = "";
	private int limit = 0;
	private String target = "";
	private int retries = 0;
	
}
