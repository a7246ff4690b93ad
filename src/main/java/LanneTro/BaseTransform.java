package LanneTro;

/**
 * Base of the transforms that read their algorithm settings as text: AlgorithmUriMapper under the
 * name the cipher suite checks extend.
 */
class BaseTransform extends AlgorithmUriMapper {

    public BaseTransform(Object dom, Object root) {
        super(dom, root);
    }

    protected static boolean containsAlgorithm(String text, String name) { return contains(text, name); }

    public BaseTransform() {
        super();
    }
}
