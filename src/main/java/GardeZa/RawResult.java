package GardeZa;

/**
 * A command result whose errors AbstractRowSource2.checkCommandErrors collects: the command is
 * run again through a RetryingRequestHandler under the settings of its connection.
 */
public interface RawResult extends RequestOperation {
  RemoteFileService getConnection();
}
