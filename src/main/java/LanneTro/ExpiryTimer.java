package LanneTro;

/**
 * The age of a query cache entry: it expires once more seconds have passed since it was made than
 * its timeout allows. A timeout of -1 never expires.
 */
class ExpiryTimer {
	private int timeoutSeconds;
	private long startMillis = System.currentTimeMillis();

	public ExpiryTimer(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}

	public boolean isExpired() {
		return isExpired(this.timeoutSeconds);
	}

	public boolean isExpired(int seconds) {
		if (seconds == -1) {
			return false;
		}
		return System.currentTimeMillis() - this.startMillis > seconds * 1000L;
	}
}
