package LanneTro;

/**
 * Looks up and stores values by name.
 */
interface NamedValueStore
{
  /**
   * Lookup failures are reported as FunctionException, not as null.
   */
  public SettingsStore2 lookup(String alias) throws FunctionException;
  public void store(String alias, SettingsStore2 keyValue)
          throws FunctionException;
}
