/*
 * Adds no members of its own; all behaviour comes from DateFunction.
 */
package GardeZa;

public class BaseTask extends DateFunction {
}
