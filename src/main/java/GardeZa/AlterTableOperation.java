package GardeZa;

/** The available operations used to alter the structure of a table. */
public enum AlterTableOperation
{

    /** Add a column */
    ADD_COLUMN,

    /** Alter a column */
    ALTER_COLUMN,

    /** Drop a column */
    DROP_COLUMN,

    /** Rename a column */
    RENAME_COLUMN,

    /** Rename a table */
    RENAME_TABLE
}
