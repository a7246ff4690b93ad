package LanneTro;

/**
 * Implemented by items that take the XML nodes appended under them. addChild may throw
 * SourceError.
 */
interface Generatable
{
  /**
   *
   * @param context XmlNode2
   */
  void addChild(XmlNode2 context) throws SourceError;

  default void attach(XmlNode2 context) throws SourceError { addChild(context); }
}
