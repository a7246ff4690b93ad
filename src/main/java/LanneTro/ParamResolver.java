/*
 * Finds settings stores by name relative to a reference store, and binds named parameters.
 */
package LanneTro;

public interface ParamResolver
{
  SettingsStore2[] lookupAll( String name, SettingsStore2 ref );
  void   bindParam( String name, SettingsStore2 ref, ParamField field );
}
