package GardeZa;

/**
 * Base for the expressions that yield true or false: the conditions of WHERE, HAVING and ON.
 */
public abstract class BoolExpression extends BaseExpression
{
}
