package LanneTro;

/**
 * The copyable base of the node and value classes, under the name they extend; it is CertificateBase.
 */
public abstract class PathNodeBase extends CertificateBase
{
}
