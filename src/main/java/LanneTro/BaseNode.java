package LanneTro;

/**
 * Base of the simple nodes.
 */
public abstract class BaseNode {
}
