package LanneTro;

/**
 * How an entry of the pseudo columns option acts on a table's columns: all columns ("*"), one
 * column added, or one column removed ("-name").
 */
enum ParamType
{
    STAR,
    ADD,
    REMOVE
}
