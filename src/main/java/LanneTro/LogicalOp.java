package LanneTro;

/**
 * Operators that can be used to connect expressions.
 */
public enum LogicalOp
{
    /** Unknown logical operator */
    Unknown,
    /** And operator */
    And,
    /** Or operator */
    Or
}
