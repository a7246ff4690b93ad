/*
 * Describes a field through get/set pairs for its name, kind, column settings and list of string
 * values.
 */
package LanneTro;

import java.util.List;

public interface FieldDescriptor
{
  String getName();
  void setName(String value);

  TypeResolver.FieldKind getKind();
  void setKind(TypeResolver.FieldKind dbfield);

  ColumnInfo2 getSettings();
  void setSettings(ColumnInfo2 fsettings);

  List<String> getValues();
  void setValues(List<String> values);
}
