package GardeZa;

import java.io.InputStream;

public interface InputStreamOpener
{
  /**
   * Opens the stream to read for one column of a command.
   */
  public InputStream open(AbstractCsvConnection command, Column column, ConnectionSettings4 parameters) throws Exception;
}
