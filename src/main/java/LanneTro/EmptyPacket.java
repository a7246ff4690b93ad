/*
 * Subclass of XmlElement2 that declares no fields or methods of its own.
 */
package LanneTro;

class EmptyPacket extends XmlElement2 {
}
