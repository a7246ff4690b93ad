package LanneTro;

abstract class NamedNode2 {

	public static final int KIND_FIRST = 1;
	public static final int KIND_SECOND = 2;
	public static final int KIND_THIRD = 3;

	protected String name;
	protected Connection6 connection;
	private long createdTime;

	protected NamedNode2(Connection6 connection) {
		this.connection = connection;
		this.createdTime = System.currentTimeMillis();
	}

	// True once more than the given number of seconds have passed since creation.
	public boolean isExpired(int seconds) {

		// A negative creation time makes the node never expire.
		if (this.createdTime < 0) {
			return false;
		}

		long now = System.currentTimeMillis();

		// The multiplication is done in int, so very large second counts overflow before widening.
		return now - this.createdTime > seconds * 1000;
	}

}
