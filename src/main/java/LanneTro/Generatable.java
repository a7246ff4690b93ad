package LanneTro;

/**
 * Implemented by items that bind to an XML node context. bind may throw SourceError.
 */
interface Generatable
{
  /**
   *
   * @param context XmlNode2
   */
  void bind(XmlNode2 context) throws SourceError;
}
