/*
 * Provides a base for connectors whose subclasses open an input stream for a column; openSession
 * prepares a session bound to the given connection.
 */
package LanneTro;

import java.io.InputStream;

public abstract class AbstractConnector  implements BinaryOperation {

	protected RedisDataProvider pool;

	protected TokenStore openSession(RedisConnection2 con) throws FunctionException {
		// The pool is built from the first connection and only cleared on later calls, so one
		// connector reuses one pool for every session.
		if (this.pool == null)
			this.pool = AbstractStatement3.createLoader(con);
		else {
			this.pool.clear();
		}
		TokenStore session = this.pool.createSession();
		((ConnectionHandle) session).getContext().options.internal = true;
		((ConnectionHandle) session).getContext().options.silent = true;
		session.setObject("connection", con);
		CipherSpecBase[] ca = new CipherSpecBase[1];
		ca[0] = new ConnectionPropertyAccessor(con);
		this.pool.setAccessors(ca);
		return session;
	}

	@Override
	public abstract InputStream openStream(RedisConnection2 rc, ColumnInfo2 col, SettingsStore2 file) throws Exception ;

}
