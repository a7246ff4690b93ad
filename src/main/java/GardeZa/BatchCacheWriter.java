package GardeZa;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Base for writers that push rows from a ResultCursor into a prepared statement in batches,
 * committing on their own when the settings ask for a transaction.
 */
abstract class BatchCacheWriter {
	protected AbstractJdbcConnection session;
	protected ValueSink logger;

	protected BatchCacheWriter(AbstractJdbcConnection session, ValueSink logger) {
		this.session = session;
		this.logger = logger;
	}

	public abstract BulkResult execute(ResultCursor cursor, TableRef table, Column[] columns,
			CacheSettings options) throws Exception;

	/**
	 * Binds every input row, runs the batch each batchSize rows and commits each transactionSize
	 * rows. Any failure rolls back and rethrows as output.errorCause with the row number.
	 */
	protected BulkResult cacheRows(PreparedStatement cmd, ResultCursor cursor, Column[] columns,
			CacheSettings options) throws Exception {
		BulkResult output = new BulkResult();
		int commitBatchSize = options.batchSize;
		int commitCounter = options.transactionSize;
		// A commit interval shorter than the batch size is raised to the batch size.
		if (commitCounter > 0 && commitCounter < commitBatchSize) {
			commitCounter = commitBatchSize;
		}
		Column[] inColumns = cursor.getRows();

		cmd.setQueryTimeout(options.commandTimeout);

		// True only when this call turned auto-commit off, so the finally block turns it back on
		// only in that case.
		boolean autoCommitSuspended = false;
		if (options.inTransaction) {
			autoCommitSuspended = this.acquireMergeLock();
		}

		Object[] rowData = new Object[inColumns.length];
		int tmp = 0;
		try {
			while (cursor.isOpen()) {
				tmp++;
				// Checks for cancellation on every row whose count is not a multiple of 100.
				if (tmp % 100 > 0 && options.rowFilterName != null) {
					if (!ConnectionRegistry.isEnabled(options.rowFilterName)) {
						throw new Exception("Operation interrupted.");
					}
				}

				for (int colCt = 0; colCt < inColumns.length; ++colCt) {
					Column colInfo = inColumns[colCt];
					Object value = cursor.getObject(colCt);
					try {
						value = this.convertValue(value, colInfo, options);
					} catch (Exception ex) {
						if (this.logger != null) {
							this.logger.addText(1, "", "The value [" + (value == null ? "<NULL>" : value + "")
									+ "] for column [" + colInfo.getColumnName() + "] is not suitable for type: ["
									+ colInfo.getDataType() + "].");
						}
						value = null;
					}
					rowData[colCt] = value;
				}

				this.addBatchRow(cmd, inColumns, rowData);

				if (options.rowFilterName != null) {
					ConnectionRegistry.addBytes(options.rowFilterName, 1L);
				}

				// The batch is run before the commit, so the committed transaction includes the
				// rows just sent.
				if (commitBatchSize > 0 && tmp % commitBatchSize == 0) {
					output.merge(this.executeBatch(cmd));
				}
				if (options.inTransaction && commitCounter > 0 && tmp % commitCounter == 0) {
					this.session.getConnection().commit();
					if (this.logger != null) {
						this.logger.addText(5, "", "Ended transaction");
					}
				}
			}

			// Flushes the rows left over after the last full batch.
			output.merge(this.executeBatch(cmd));

			if (options.inTransaction) {
				this.session.getConnection().commit();
			}
		} catch (Exception ex) {
			String msg = "Failed to cache row [" + tmp + "] " + StringUtil.describe(ex)
					+ System.getProperty("line.separator");
			output.errorCause = new Exception(msg, ex);
			if (this.logger != null) {
				this.logger.addText(0, "", msg);
			}
			if (options.inTransaction) {
				this.session.getConnection().rollback();
			}
			throw output.errorCause;
		} finally {
			if (options.inTransaction && autoCommitSuspended) {
				this.releaseMergeLock();
			}
		}
		return output;
	}

	protected abstract String buildSql(TableRef table, Column[] columns) throws Exception;

	protected PreparedStatement prepare(TableRef table, Column[] columns) throws Exception {
		String sql = this.buildSql(table, columns);
		if (this.logger != null) {
			this.logger.addText(4, "", "Preparing statement: [" + sql + "].");
		}
		return this.session.getConnection().prepareStatement(sql);
	}

	protected void addBatchRow(PreparedStatement cmd, Column[] columns, Object[] rowData) throws Exception {
		for (int i = 0; i < columns.length; ++i) {
			cmd.setObject(i + 1, rowData[i]);
		}
		cmd.addBatch();
	}

	/**
	 * Sums the driver's update counts. SUCCESS_NO_INFO (-2) counts as one row, and failures or
	 * zero counts add nothing.
	 */
	protected BulkResult executeBatch(PreparedStatement cmd) throws Exception {
		BulkResult output = new BulkResult();
		int[] updateCounts;
		try {
			updateCounts = cmd.executeBatch();
		} catch (BatchUpdateException ex) {
			throw ex;
		} finally {
			// Clears the batch even when execution throws, so rows that failed are not sent again.
			cmd.clearBatch();
		}
		int totalUpdates = 0;
		if (updateCounts != null) {
			for (int count : updateCounts) {
				if (count > 0) {
					totalUpdates += count;
				} else if (count == -2) {
					++totalUpdates;
				}
			}
		}
		output.affectedRows = totalUpdates;
		return output;
	}

	/**
	 * Flag 4 of the data options makes conversion errors throw, so cacheRows logs them and binds
	 * the value as null.
	 */
	protected Object convertValue(Object value, Column column, CacheSettings options) throws Exception {
		return this.session.convertValue(value, column.getDataType(), options.hasDataOption(4) ? 1 : 0);
	}

	/**
	 * Turns auto-commit off. Returns false when it was already off or could not be changed;
	 * callers then must not turn it back on.
	 */
	protected boolean acquireMergeLock() {
		try {
			Connection conn = this.session.getConnection();
			if (!conn.getAutoCommit()) {
				return false;
			}
			conn.setAutoCommit(false);
			return true;
		} catch (Exception ex) {
			if (this.logger != null) {
				this.logger.addText(2, "", "Unable to suspend the AutoCommit.");
			}
			return false;
		}
	}

	protected void releaseMergeLock() {
		try {
			this.session.getConnection().setAutoCommit(true);
		} catch (Exception ex) {
			if (this.logger != null) {
				this.logger.addText(2, "", "Unable to resume the AutoCommit.");
			}
		}
	}
}
