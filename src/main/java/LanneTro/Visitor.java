package LanneTro;

/**
 * A result that registers with the result it reads from, and is released when that result
 * releases its children.
 */
public interface Visitor {

    void releaseChildren() throws Exception;
}
