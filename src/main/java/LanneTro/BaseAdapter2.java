package LanneTro;

/**
 * Adds no members to SimplePacketCodec.
 */
class BaseAdapter2 extends SimplePacketCodec {
}
