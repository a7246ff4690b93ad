package LanneTro;

/**
 * Base of the packets that describe result columns and rows.
 */
public abstract class BasePacket
{
}
