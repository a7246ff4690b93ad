package LanneTro;

import java.sql.SQLException;

/**
 * Shuts the embedded Derby engine down when the JVM exits.
 */
class ShutdownTask extends Thread {
	private final DerbyDialect dialect;

	ShutdownTask(DerbyDialect dialect) {
		this.dialect = dialect;
	}

	@Override
	public void run() {
		try {
			dialect.shutdownDerby();
		} catch (SQLException ex) {
			// The JVM is exiting; there is no one left to report to.
		}
	}
}
