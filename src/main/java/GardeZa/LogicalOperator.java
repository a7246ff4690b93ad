package GardeZa;

/**
 * Operators that can be used to connect expressions
 */
public enum LogicalOperator
{
    /** Unknown logical operator */
    Unknown,
    /** And operator */
    And,
    /** Or operator */
    Or
}
