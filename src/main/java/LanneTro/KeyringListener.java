/*
 * Tracks a walk over Element pages for matching against a PathFilterParser. loadCurrentPage
 * records each visited page and counts the pages whose names fit the buffered text. matches then
 * tests a page against the parser's path, index and filter using those counts. reset clears the
 * pages, counts and text and sets position to -1, and the constructor calls it.
 */
package LanneTro;

class KeyringListener {
   private Element rootPage;
   private Element currentPage;
   private TextBuffer2 textBuffer = new TextBuffer2();
   /**
    * Counts the pages passed to loadCurrentPage since the last reset.
    */
   private int loadCount;
   /**
    * Counts the loaded pages whose names matched the buffered text at load time.
    */
   private int matchCount;
   private int position;

   public KeyringListener() {
      this.reset();
   }

   public void reset() {
      this.textBuffer.clear();
      this.loadCount = 0;
      this.matchCount = 0;
      this.position = -1;
      this.rootPage = null;
      this.currentPage = null;
   }

   public int getPosition() {
      return this.position;
   }

   public Element getRootPage() {
      return this.rootPage;
   }

   public Element getCurrentPage() {
      return this.currentPage;
   }

   public void setPosition(int newPosition) {
      this.position = newPosition;
   }

   public void setRootPage(Element newRootPage) {
      this.rootPage = newRootPage;
   }

   public void appendText(String text) {
      this.textBuffer.add(text);
   }

   public void loadCurrentPage(Element newCurrentPage) {
      this.currentPage = newCurrentPage;
      ++this.loadCount;
      // Name counting only happens once the buffered text is non-empty.
      if(this.textBuffer.length() > 0 && this.matchesName(newCurrentPage, this.textBuffer.getText())) {
         ++this.matchCount;
      }

   }

   public boolean matches(Element page, PathFilterParser server) {
      // Only the page most recently loaded can match, and the check compares identity, not
      // equality.
      if(this.currentPage != page) {
         return false;
      } else if(server.hasPath() && !this.matchesName(page, server.getPath())) {
         return false;
      } else {
         // The expected index counts name matches when a name is given, otherwise all loaded pages
         if(server.isIndexed()) {
            // For example, an index of 3 with no path accepts only the third page loaded, and with
            // a path it accepts only the third name match.
            if(!server.hasPath()) {
               if(this.loadCount != server.getIndex()) {
                  return false;
               }
            } else if(this.matchCount != server.getIndex()) {
               return false;
            }
         }

         return !server.hasFilter() || server.matches(this.currentPage);
      }
   }

   // True for an exact name match or when the page name ends with ":" followed by the given name
   private boolean matchesName(Element page, String path) {
      TextBuffer2 targetPath = new TextBuffer2();
      targetPath.add(path);
      if(targetPath.equals(page.getName())) {
         return true;
      } else {
         TextBuffer2 currentPath = new TextBuffer2();
         currentPath.append(page.getName());
         TextBuffer2 subPath = new TextBuffer2();
         subPath.append(":");
         subPath.append(targetPath.getText());
         // For a name "ns:item" and a path "item", subPath is ":item", which is shorter than the
         // name and ends it, so the result is true.
         return subPath.length() < currentPath.length() && currentPath.endsWith(subPath.getText());
      }
   }
}
