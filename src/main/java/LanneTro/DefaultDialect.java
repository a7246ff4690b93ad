package LanneTro;

/**
 * The greaterthan formatter: the same as isgreater; everything comes from GreaterThanFunction.
 */
public class DefaultDialect extends GreaterThanFunction
{
}
