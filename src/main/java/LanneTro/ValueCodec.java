package LanneTro;

/**
 * The user-defined type part of the TYPE_INFO of a UDT column (the class of its values). A
 * DataType carries it in its valueCodec field; nothing here reads it yet, so it holds no members.
 */
public class ValueCodec {
}
