package LanneTro;

/**
 * Base of the wrappers; keeps the neighbor node a wrapper is built with, which may be null.
 */
public abstract class BaseWrapper {
    protected WrapperNode neighbor;

    protected BaseWrapper(WrapperNode neighbor) {
        this.neighbor = neighbor;
    }
}
