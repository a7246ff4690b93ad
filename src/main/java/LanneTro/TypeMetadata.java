package LanneTro;

/**
 * The XML schema part of the TYPE_INFO of an XML column (the schema collection its values are
 * typed by). A DataType carries it in its metadata field; nothing here reads it yet, so it holds
 * no members.
 */
public class TypeMetadata {
}
