package GardeZa;

import java.util.Vector;

/**
 * Streams an XML document through an XmlParser and tracks the path of the open elements. While the
 * current element is the one the path names (the whole document when no path is set), enabled is
 * true; the attributes and text of the current element are kept for subclasses.
 */
class ElementHandler implements DocumentCallback {

   /**
    * The attributes of the element just started, by position.
    */
   static class Attributes {
      private Vector list;

      Attributes(Vector list) {
         this.list = (list == null) ? new Vector() : (Vector) list.clone();
      }

      public int getCount() {
         return list.size();
      }

      public String getName(int index) {
         return ((XmlAttribute2) list.elementAt(index)).getLocalName();
      }

      public String getValue(int index) {
         return ((XmlAttribute2) list.elementAt(index)).getValue();
      }
   }

   protected boolean enabled = false;
   protected Attributes attributes = new Attributes(null);
   protected StringBuffer text = null;
   private String path = null;
   private StringBuilder currentPath = new StringBuilder();
   private XmlParser parser;

   public void setPath(String path) {
      this.path = path;
   }

   public void parse(String data) {
      this.currentPath.setLength(0);
      this.enabled = false;
      this.text = null;
      this.parser = new XmlParser(this, new Object());
      this.parser.parseString(data);
      this.parser.finish();
   }

   private boolean matchesPath() {
      return this.path == null || this.path.length() == 0 || this.currentPath.toString().equalsIgnoreCase(this.path);
   }

   public void handleStartElement(String namespaceURI, String localName, String rawName, boolean hasPrefix) {
      this.currentPath.append('/').append(localName);
      this.enabled = matchesPath();
      this.attributes = new Attributes(this.parser.getAttributeList());
      this.text = new StringBuffer();
   }

   public void handleEndElement(String namespaceURI, String localName, String rawName, boolean hasPrefix) {
      int pos = this.currentPath.lastIndexOf("/");
      this.currentPath.setLength(pos < 0 ? 0 : pos);
      this.enabled = matchesPath() && this.currentPath.length() > 0;
      this.text = null;
   }

   @Override
   public void handleElement(String namespaceURI, String localName, String rawName, boolean isEmpty) {
      handleStartElement(namespaceURI, localName, rawName, isEmpty);
   }

   @Override
   public void handleDeclaration(String namespaceURI, String localName, String rawName, boolean isEmpty) {
      handleEndElement(namespaceURI, localName, rawName, isEmpty);
   }

   @Override
   public void handleText(String value) {
      if (this.text != null) {
         this.text.append(value);
      }
   }

   @Override
   public void handleCdata(String value) {
      handleText(value);
   }

   @Override
   public void handleStart(String coordinate) {}

   @Override
   public void handleEnd(String coordinate) {}

   @Override
   public void onMessage(int entryCode, String message) {}

   @Override
   public void handleAttributes(String key, String[] args) {}

   @Override
   public void handleComment(String coordinate) {}

   @Override
   public void handleWarning(String message) {}

   @Override
   public void handleProperty(String key, String value) {}

   @Override
   public void handleEntity(String name, String payload) {}
}
