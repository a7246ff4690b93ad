package GardeZa;

enum ColumnSourceType
{
  /**
   * Where column information is taken from.
   */
  FROM_DATA,

  FROM_COLUMNS,

  FROM_SCRIPTINFO
}
