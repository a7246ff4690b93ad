package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Streams JSON through a JsonReader and collects rows for included paths, handing each finished
 * row to the listener, or flushing the context when there is no listener.
 */
public class JsonStreamHandler extends JsonPointers implements JsonStreamListener {

   public static int TYPE_FLAG_A = TreeTableBuilder.MODE_LIST;
   public static int TYPE_FLAG_B = TreeTableBuilder.MODE_MERGE;

   protected Hashtable params = null;

   protected boolean cacheContent = true;

   protected ArrayList<String> includePaths = new ArrayList<String>();
   protected ArrayList<String> wildcardPaths = new ArrayList<String>();

   protected TreeTableBuilder writer = new TreeTableBuilder();

   protected StringBuffer buffer = new StringBuffer();
   protected boolean noValue = true;

   protected StringBuilder currentPath = new StringBuilder(1024);
   private int[] indexStack = new int[64];
   private int depth = -1;

   protected boolean hasParams = false;
   protected boolean hasWildcards = false;

   protected TokenStore context;
   protected JsonReader reader;
   protected Visitor2 listener;

   protected boolean inObject = false;
   protected boolean inArray = false;

   public JsonStreamHandler(TokenStore ctx) throws FunctionException {

      if(ctx == null)
         throw new FunctionException("JsonStream", "The context must be specified for JsonStream to create items.");

      context = ctx;
   }

   public void openJson(String jsonContent) throws FunctionException {
      openWithPath(jsonContent, "/json");
   }

   public void openWithPath(String jsonContent, String path) throws FunctionException {
      ArrayList<String> paths = new ArrayList<String>();

      if(path.length() > 0)
         paths.add(path);

      openWithPaths(jsonContent, paths);
   }

   public void openWithPaths(String inputJson, ArrayList<String> paths) throws FunctionException {

      initPaths(paths);
      feed(inputJson);

      finishStream();
   }

   public void setPath(String path) throws FunctionException {
      ArrayList<String> include = new ArrayList<String>();

      if(path.length() > 0)
         include.add(path);

      initPaths(include);
   }

   /**
    * Must run before feed(), because it creates the reader; calling it again replaces the earlier
    * paths.
    */
   public void initPaths(ArrayList<String> include) throws FunctionException {

      reader = new JsonReader(this);
      reader.setCacheContent(false);

      reader.addOption("CacheContent=False");
      reader.addOption("TrackNameStackIndexes=True");
      reader.addOption("FireEndElementBeforeStackUpdate=True");
      reader.addOption("Charset=" + charset);

      includePaths.clear();
      wildcardPaths.clear();
      // An empty list includes the whole document under "/json".
      if(include.size() == 0)
         includePaths.add("/json");
      else {

         for(String entry : include) {
            String p = toJsonPointer(entry);

            if(p.endsWith("/*"))
               wildcardPaths.add(p);
            else
               includePaths.add(p);
         }

      }

      writer.reset();

      reader.addOption("FireEventsOnBrackets=True");

      // params may already have been set, so the flag is worked out again after the paths are set.
      hasParams = (params != null && params.size() > 0);
      hasWildcards = (wildcardPaths != null && wildcardPaths.size() > 0);

   }

   public void feed(String inputJson) throws FunctionException {

      //throw any accumulated errors
      throwIfError();

      reader.setInput(inputJson);
      reader.start();

   }

   public void finishStream() throws FunctionException {
      writer.reset();

      //throw any accumulated errors
      throwIfError();
   }

   public Hashtable<String, String> getFlatten() throws FunctionException {
      throw new FunctionException("JsonStream", "Use JsonStreamFlatten for flattening functionality.");
   }

   public void setListener(Visitor2 v) {
      listener = v;
   }

   public void setParams(Hashtable newParams) throws FunctionException {
      params = normalizeKeys(newParams, lowercaseValues);

      //conditionally emit data when the path has parameters to write to
      hasParams = (newParams != null && newParams.size() > 0);
   }

   public void setCacheContent(boolean a) {
      cacheContent = a;
   }

   public void setLowerCase(boolean a) {
      writer.setLowerCase(a);
   }

   public void setMode(int mode) {
      writer.setMode(mode);
   }

   //specify a separation character
   public void setSeparator(char value) {
      writer.setSeparator(value);
   }

   public void writeString(String joinString) {
      writer.setJoinString(joinString);
   }

   //JSON callback routines

   @Override
   public void onValue(String content) {

      // After the first error every callback does nothing, and the error is thrown from the next
      // feed() or finishStream().
      if(error != null) return;

      try {

         //don't add null fields
         if(!content.equals("null")) {
            buffer.append(unquote(FunctionUtil.unescape(content)));
            noValue = false;
         }
         else
            noValue = true;

      }
      catch(Exception ex) {
         error = ex;
      }

   }

   @Override
   public void onStartElement(String name) {

      if(error != null) return;

      try {

         // pushPath writes indexStack[depth + 1], so the stack must grow before it is full.
         if(depth == indexStack.length -1) {
            growIndexStack();
         }

         inObject = false;
         inArray = false;

         if(name.equals("{"))
            inObject = true;
         else
         if(name.equals("["))
            inArray = true;
         else
            pushPath("/" + name);

         if(inObject || inArray) {

            //no parent node is open, so emit the rows collected so far
            if(!writer.hasParent()) {
               drainItems();
            }

            // For brackets the path is not pushed, so key is the path of the member that holds
            // this object or array.
            String key = currentPath.toString();

            //if we have wildcard paths (and those paths are not explicit)
            if(hasWildcards && wildcardPaths.contains(key.substring(0, key.lastIndexOf('/')) + "/*")) {
               //erase the last path segment
               popPath();
               //append the wildcard segment
               pushPath("/*");
               //generate the new key
               key = currentPath.toString();
            }

            if(includePaths.contains(key))
               writer.enterNode(key);
            else
               if(hasWildcards && wildcardPaths.contains(key)) {
                  //the path includes the wildcard symbol
                  writer.enterNode(key);
               }
         }

         noValue = true;

      }
      catch(Exception ex) {
         error = ex;
      }

   }

   @Override
   public void onEndElement(String name) {

      if(error != null) return;

      int nameDepth;
      boolean elementArray = false;
      // The reader fires the end event before it updates its stack, so this depth still counts the
      // closing element and is reduced by one.
      nameDepth = reader.getDepth() -1;

      //if we're closing an object/array or the root element, update the stack and continue
      if(name.equals("}") || name.equals("]") || nameDepth == 0) {

         if(writer.hasParent()) {
            //close the parent node if we're at the end of it's path
            if(currentPath.toString().equals(writer.getCurrentPath())) {
               try {
                  writer.exitNode();
               }
               catch(Exception ex) {
                  error = ex;
               }
            }
         }

         //drain the rows at the root element
         if(nameDepth == 0) {
            try {
               drainItems();
               popPath();
            }
            catch(Exception ex) {
               error = ex;
            }
         }

         return;

      }

      //if the ending element is a numeric string, it's an array index
      if(FunctionUtil.isNumericIndex(name))
         elementArray = true;

      // Reader states 0 and 1 mean no scalar value is pending, so there is nothing to emit.
      if(!elementArray && (reader.getState() == 1 || reader.getState() == 0)) {
         //then there's no data to emit, just pop the path and
         //continue
         popPath();
         return;
      }

      //emit the value into the writer
      try {
         emitValue(name);
      }
      catch(Exception ex) {
         error = ex;
      }

      //initialize for another value or object/array
      buffer.setLength(0);

      noValue = true;

      // An array index was never pushed as a path segment, so the path is only popped for named
      // members or indexes outside an array.
      if(!elementArray || reader.getNameAt(nameDepth).equals("[") == false) {
         //restore the stack state
         popPath();
      }

   }

   @Override
   public void onError(int state, String message) {}

   @Override
   public void onComment(String rawJson) {}
   @Override
   public void onWhitespace(String rawJson) {}

   protected void emitValue(String name) throws FunctionException {

      String key = currentPath.toString();

      // Parameter paths are written even outside an included node; other values need both caching
      // and an open parent node.
      if(hasParams && params.containsKey(key)) {
         writer.addFieldWithPrefix(key, (String)params.get(key), noValue ? null : buffer.toString());
      }
      else
         if(cacheContent && writer.hasParent())
            writer.addField(key, noValue ? null : buffer.toString());

   }

   /**
    * indexStack saves the path length before each segment, so popPath can cut the path back
    * exactly.
    */
   protected void pushPath(String name) {
      depth++;
      indexStack[depth] = currentPath.length();
      currentPath.append(name);
   }

   protected void popPath() {
      currentPath.setLength(indexStack[depth]);
      depth--;
   }

   private void drainItems() throws FunctionException {

      while(writer.hasRows()) {

         // Each row is copied into the context's secondary store before the listener or flush
         // runs.
         SettingsStore2 item = context.getSecondary();
         item.setDirty(true);
         item.fromVector(writer.nextRow());
         item.fromMap(writer.getColumnIndex());

         //place data into the current context, and
         // call the procedure when available
         if(listener == null)
            context.flush();
         else
            listener.visit(context);

      }

   }

   private void growIndexStack() {

      // Doubles the capacity; only entries up to depth are live and need copying.
      int[] temp = new int[indexStack.length * 2];

      for(int i = 0; i <= depth; i++)
         temp[i] = indexStack[i];

      indexStack = temp;
   }
}
