/*
 * A package-private NsRecordWriter subclass that adds no members.
 */
package LanneTro;

class BodySection extends NsRecordWriter {
}
