package LanneTro;

/**
 * An empty marker interface.
 */
public interface MarkerInterface
{
}
