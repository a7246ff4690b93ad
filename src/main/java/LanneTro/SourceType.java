/*
 * Names three kinds of source as plain constants without fields or behavior.
 */
package LanneTro;

enum SourceType {
    FROM_DATA,
    FROM_COLUMNS,
    FROM_SCRIPTINFO
}
