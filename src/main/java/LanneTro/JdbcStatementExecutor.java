/*
 * Streams rows from a QueryResult into a batched PreparedStatement whose SQL subclasses supply
 * through buildSql, and returns a RecordSet holding the affected-row total, the latest change
 * timestamp seen and any error. fillCache drives the work: it converts each value, may truncate
 * over-long strings, and binds the row with addBatchRow. It runs executeBatch every batchSize rows
 * and, when useCache is on, commits every commitCounter rows inside a transaction it opens by
 * turning auto-commit off. On failure it rolls back and rethrows, and it restores auto-commit
 * afterwards. All database access goes through the shared ConnectionFactory2 connection.
 */
package LanneTro;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;

abstract class JdbcStatementExecutor {
	protected ConnectionFactory2 database;
	protected ResultHandler logger;

	protected JdbcStatementExecutor(ConnectionFactory2 database, ResultHandler logger) {
		this.database = database;
		this.logger = logger;
	}

	public abstract RecordSet loadCache(QueryResult iter, SqlIdentifier tableName, ColumnInfo2[] columns,
			ExecutionOptions options) throws Exception;

	protected RecordSet fillCache(PreparedStatement cmd, QueryResult iter, ColumnInfo2[] columns,
			ExecutionOptions config) throws Exception {
		RecordSet output = new RecordSet();
		// commitCounter comes from config.timeout, and a positive value below batchSize is raised
		// to it: batchSize 500 with timeout 100 gives a commit every 500 rows.
		int commitBatchSize = config.batchSize;
		int commitCounter = config.timeout;
		if (commitCounter > 0 && commitCounter < commitBatchSize) {
			commitCounter = commitBatchSize;
		}
		ColumnInfo2[] inColumns = iter.getColumns();

		// Stays -1 unless config.schema names a TIMESTAMP or DATE input column; only then is
		// maxTime tracked.
		int changeDateIndex = this.findTimestampColumn(inColumns, config.schema, config.ignoreErrors);

		// Size checks need option 2, a non-empty destination column array matched to the input
		// columns by index, and a provider that enforces column sizes.
		boolean checkFieldSize = config.hasOption(2) && columns != null && columns.length > 0
				&& this.database.getDbProvider().enforcesColumnSize();

		cmd.setQueryTimeout(config.pollInterval);
		
		// Records whether this call turned auto-commit off, so the finally block restores only
		// what it changed.
		boolean autoCommitResumept = false;
		if (config.useCache) {
			autoCommitResumept = this.suspendAutoCommit();
		}

		// One buffer is shared by all rows; each slot is overwritten after addBatchRow has bound
		// the previous row.
		Object[] rowData = new Object[inColumns.length];
		boolean[] checkFieldSizeWarned = null;
		
		// Declared outside the try so the catch block can report the 1-based number of the failing
		// row.
		int tmp = 0;
		try {

			while (iter.next()) {

				tmp++;
				int ct = tmp;

				// With a connection string, each row whose number is not a multiple of 100 checks
				// SessionRegistry, and a disabled session aborts through the catch block below.
				if (ct % 100 > 0 && config.connectionString != null) {
					boolean isRunning = SessionRegistry.isEnabled(config.connectionString);
					if (!isRunning) {
						throw new Exception("Operation interrupted.");
					}
				}

				StringBuilder logMsg = null;

				for (int colCt = 0; colCt < inColumns.length; ++colCt) {
					ColumnInfo2 colInfo = inColumns[colCt];
					Object value = iter.getValue(colCt);

					try {
						value = this.convertValue(value, colInfo, config);
					} catch (Exception ex) {
						if (this.logger != null) {
							String msg = DataAccessMessages.format(
									"The value [{0}] for column [{1}] is not suitable for type: [{2}].",
									value == null ? "<NULL>" : value + "", colInfo.getName(), colInfo.getTypeName());
							this.logger.onText(1, "", msg);
						}
						value = null;
					}

					// Type 12 is java.sql.Types.VARCHAR; only bounded string columns are measured
					// against the destination column size.
					if (checkFieldSize && value != null && colInfo.getDataType() == 12
							&& (!colInfo.isUnlimitedLength())) {
						boolean modified = false;
						ColumnInfo2 destCol = columns[colCt];
						if (((String) value).length() > destCol.getSize()) {
							// Flag 2 truncates to the destination size; without it the over-long
							// value is bound unchanged and only a warning is logged.
							if (config.hasFlag(2)) {
								value = ((String) value).substring(0, destCol.getSize());
								modified = true;
							}
							if (this.logger != null) {
								// Allocated lazily and indexed by column, so each over-long column
								// is warned about at most once per call.
								if (checkFieldSizeWarned == null) {
									checkFieldSizeWarned = new boolean[inColumns.length];
								}
								if (!checkFieldSizeWarned[colCt]) {
									checkFieldSizeWarned[colCt] = true;
									String msg = "Warning: The size of data for the column '" + destCol.getName()
											+ "' with size '" + value.toString().length()
											+ "' is too large for this column and " + (modified ? "is" : "may be")
											+ " truncated.'";
									this.logger.onText(3, "", msg);
								}
							}
						}
					}

					if (this.logger != null) {
						if (logMsg == null) {
							logMsg = new StringBuilder();
						} else {
							logMsg.append(", ");
						}
						String msg2 = DataAccessMessages.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]",
								colInfo.getParameterName(), colInfo.getDataType(), value);
						logMsg.append(msg2);
					}

					rowData[colCt] = value;
				}

				// The row is queued, not executed; it reaches the database at the next batch point
				// or the final executeBatch.
				this.addBatchRow(cmd, inColumns, rowData);

				if (changeDateIndex > -1) {
					Object maxDte = null;
					try {
						maxDte = iter.getValue(changeDateIndex);
					} catch (Exception ex3) {
						if (this.logger != null) {
							String msg3 = FunctionUtil.describeError(ex3);
							this.logger.onText(5, "", msg3);
						}
					}
					Context3 maxDateValue = null;
					// Context3 values are kept and java.util.Date values, which include
					// java.sql.Timestamp and java.sql.Date, are wrapped; anything else counts as
					// missing.
					if (maxDte instanceof Context3) {
						maxDateValue = (Context3) maxDte;
					} else if (maxDte instanceof Date) {
						maxDateValue = new Context3((Date) maxDte);
					}
					if (maxDateValue == null && this.logger != null) {
						String msg4 = "Can not collect the max time value from the invalid time check column.";
						this.logger.onText(5, "", msg4);
					}
					// The first row sets maxTime even when its value is missing; later rows
					// replace it only with a strictly later value.
					if (output.maxTime == null) {
						output.maxTime = maxDateValue;
					} else if (maxDateValue != null && maxDateValue.compareTo(output.maxTime) > 0) {
						output.maxTime = maxDateValue;
					}
				}

				if (config.connectionString != null) {
					// Adds 1 per row to the counter kept under this connection string.
					SessionRegistry.addBytes(config.connectionString, 1L);
				}

				if (this.logger != null) {
					String msg5 = DataAccessMessages.format("Prepared Parameters: {0}.", logMsg.toString());
					this.logger.onText(5, "", msg5);
				}

				boolean commitPt = false;
				boolean commitEndPt = false;

				if (commitBatchSize > 0 && ct % commitBatchSize == 0) {
					commitPt = true;
				}

				if (config.useCache && commitCounter > 0 && ct % commitCounter == 0) {
					commitEndPt = true;
				}

				// The batch runs before the commit on the same row, so a row number that is a
				// multiple of both sizes commits the rows just executed.
				if (commitPt) {
					RecordSet cacheBatchResult = this.executeBatch(cmd);
					output.merge(cacheBatchResult);
				}

				if (commitEndPt) {
					this.commit3();
					if (this.logger != null) {
						String msg6 = DataAccessMessages.format("Ended transaction");
						this.logger.onText(5, "", msg6);
					}
				}

			}

			// Flushes rows queued since the last batch point; with batchSize 0 or less this is the
			// only execution.
			RecordSet finalBatchResult = this.executeBatch(cmd);
			output.merge(finalBatchResult);

			if (config.useCache) {
				this.commit3();
			}
			
		} catch (Exception ex4) {
			// An interruption or a batch or commit failure is wrapped with the row number, logged,
			// rolled back when useCache is on and rethrown.
			StringBuilder eb = new StringBuilder();
			eb.append("Failed to cache row [").append(tmp).append("] ").append(FunctionUtil.describeError(ex4))
					.append(System.getProperty("line.separator"));
			output.error = new Exception(eb.toString(), ex4);
			if (this.logger != null) {
				this.logger.onText(0, "", eb.toString());
			}
			if (config.useCache) {
				this.rollback3();
			}
			throw output.error;
		} finally {
			// suspendAutoCommit returns true only when it switched auto-commit off, so a
			// connection already in manual mode is left that way.
			if (config.useCache && autoCommitResumept) {
				this.resumeAutoCommit();
			}
		}

		return output;
	}

	protected abstract String buildSql(SqlIdentifier tableName, ColumnInfo2[] columns) throws Exception;

	protected PreparedStatement prepare(SqlIdentifier tableName, ColumnInfo2[] columns) throws Exception {
		String sql = this.buildSql(tableName, columns);
		
		if (this.logger != null) {
			this.logger.onText(4, "", "Preparing statement: [" + sql + "].");
		}
		return this.database.getConnection().prepareStatement(sql);
	}

	/**
	 * JDBC parameters are 1-based, so value i binds to parameter i + 1; rowData needs at least
	 * columns.length entries.
	 */
	protected void addBatchRow(PreparedStatement cmd, ColumnInfo2[] columns, Object[] rowData) throws Exception {
		for (int i = 0; i < columns.length; ++i) {
			cmd.setObject(i + 1, rowData[i]);
		}
		cmd.addBatch();
	}

	protected RecordSet executeBatch(PreparedStatement cmd) throws Exception {
		RecordSet output = new RecordSet();
		
		int[] updateCounts;
		try {
			updateCounts = cmd.executeBatch();
		} catch (BatchUpdateException ex) {
			throw ex;
		} finally {
			// Clearing in finally empties the batch even when execution throws, so failed rows are
			// not sent again with the next batch.
			cmd.clearBatch();
		}

		// Positive counts are summed and each -2 adds one; 0 and other negative codes add nothing,
		// so {3, -2, 0, -3} gives 4.
		int totalUpdates = 0;
		if (updateCounts != null) {
			for (int failedCount : updateCounts) {
				if (failedCount > 0) {
					totalUpdates += failedCount;
				} else if (failedCount == -2) {
					// -2: the statement succeeded but the row count is unknown
					++totalUpdates;
				}
			}
		}

		output.affectedRows = totalUpdates;

		return output;
	}

	protected void initialize() throws Exception {
	}

	protected void commit3() throws Exception {
		this.database.getConnection().commit();
	}

	protected void rollback3() throws Exception {
		this.database.getConnection().rollback();
	}

	/**
	 * Returns -1 when no name is given, when the lookup returns a negative index, or when the
	 * column is neither TIMESTAMP (93) nor DATE (91).
	 */
	protected int findTimestampColumn(ColumnInfo2[] cols, String changeTimeColumn, boolean ignoreErrors) {
		int output = -1;
		if (changeTimeColumn != null) {
			output = TableOps.findColumn(cols, changeTimeColumn, ignoreErrors);
			if (output > -1) {
				int dt = cols[output].getDataType();
				if (dt != 93 && dt != 91) {
					output = -1;
					if (this.logger != null) {
						String msg = "Unable to check timestamp value of the '" + changeTimeColumn
								+ "' column. It is not a valid datetime field.";
						this.logger.onText(2, "", msg);
					}
				}
			}
		}
		return output;
	}

	/**
	 * Passes 1 as the third argument when options has flag 4 and 0 otherwise; fillCache catches
	 * anything this throws.
	 */
	protected Object convertValue(Object value, ColumnInfo2 datum, ExecutionOptions options) throws Exception {
		int throwException = 0;
		if (options.hasFlag(4)) {
			throwException = 1;
		}
		Object output = this.database.convertParamValue(value, datum.getDataType(), throwException);
		return output;
	}

	/**
	 * Returns false when auto-commit is already off or cannot be read or changed, logging a
	 * warning in the failure case.
	 */
	protected boolean suspendAutoCommit() {
		try {
			Connection conn = this.database.getConnection();
			if (!conn.getAutoCommit()) {
				return false;
			}
			conn.setAutoCommit(false);
			return true;
		} catch (Exception ex) {
			if (this.logger != null) {
				String msg = "Unable to suspend the AutoCommit.";
				this.logger.onText(2, "", msg);
			}
			return false;
		}
	}

	/**
	 * Failures are logged, not thrown, so they cannot replace an exception already leaving
	 * fillCache.
	 */
	protected void resumeAutoCommit() {
		try {
			Connection conn = this.database.getConnection();
			conn.setAutoCommit(true);
		} catch (Exception ex) {
			if (this.logger != null) {
				String msg = "Unable to resume the AutoCommit.";
				this.logger.onText(2, "", msg);
			}
		}
	}

}
