package GardeZa;

import java.util.List;

/**
 * An operation that RetryingRequestHandler repeats until it succeeds: run() performs it,
 * fetch() performs it and returns the rows it read.
 *
 * Implementations name these members differently (AbstractQueryTask: execute, fetchRows). The
 * two names of each member hand on to each other, so an implementation overrides one name of
 * each member.
 */
public interface RequestOperation {
  default void run() throws Exception { execute(); }

  default void execute() throws Exception { run(); }

  default List<ConnectionSettings4> fetch() throws Exception { return fetchRows(); }

  default List<ConnectionSettings4> fetchRows() throws Exception { return fetch(); }
}
