package LanneTro;

/**
 * Base type for records held in a BlockHolder.
 */
public abstract class AbstractRecord extends BlockHolder
{

}
