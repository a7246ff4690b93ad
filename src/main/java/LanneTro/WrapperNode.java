package LanneTro;

/**
 * A node that a wrapper can be built next to.
 */
public interface WrapperNode {
}
