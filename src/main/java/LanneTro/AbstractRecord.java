package LanneTro;

/**
 * Base type of asymmetric engines created by the security provider; a ConnectionBase.
 */
public abstract class AbstractRecord extends ConnectionBase
{

}
