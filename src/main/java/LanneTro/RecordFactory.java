package LanneTro;

/**
 * Makes the empty, writable items that statements and schema readers fill with values.
 */
public class RecordFactory {

  /**
   * A new empty item, open for writing.
   */
  public static SettingsStore2 create() {
    return new ItemView(new ODataAnnotations(), true);
  }

  /**
   * A new writable item holding a copy of the values of the one given.
   */
  public static SettingsStore2 copy(MetadataRow record) throws FunctionException {
    SettingsStore2 copy = create();
    copy.copyFrom(record);
    return copy;
  }
}
