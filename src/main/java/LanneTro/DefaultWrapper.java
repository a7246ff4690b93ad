/*
 * Concrete BaseWrapper whose no-argument constructor passes a null neighbor.
 */
package LanneTro;

public class DefaultWrapper extends BaseWrapper {
    public DefaultWrapper() {
        this(null);
    }

    public DefaultWrapper(WrapperNode neighbor) {
        super(neighbor);
    }
}
