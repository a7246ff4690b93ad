package LanneTro;

/**
 * The dialect customizations (ParentContext) under the name that the statement factories use.
 */
public abstract class CommandFactoryBase extends ParentContext {
}
