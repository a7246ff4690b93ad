package LanneTro;

/**
 * Standard writer for XML response packages.
 */
public class XmlWriterDefault extends XmlWriterBase
{
}
