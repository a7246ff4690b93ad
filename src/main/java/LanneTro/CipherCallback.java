package LanneTro;

/**
 * Marker interface with no members.
 */
public interface CipherCallback
{
}
