package LanneTro;

/**
 * A plain {@link AsnAlgorithmElement} without own members.
 */
public class DefaultAsnAlgorithmElement extends AsnAlgorithmElement {
}
