/*
 * Builds an in-memory JsonNode tree from a stream of start, end and value calls, and serializes it
 * on demand. currentNode points at the innermost open container: start calls create a child of it
 * and descend, end calls climb back to the parent, and addValue attaches to it. The first start
 * call creates the root and sets type. Starting an object directly inside a root array changes
 * type to TYPE_MIXED.
 */
package LanneTro;

class JsonWriter2
{
      public static int TYPE_OBJECT = 0;
      public static int TYPE_ARRAY = 1;
      public static int TYPE_MIXED = 2;

      private String name = "";
      private int type = TYPE_ARRAY;
      private JsonNode currentNode = null;
      /**
       * Becomes false once a root exists, and true again when the root itself is ended.
       */
      private boolean empty = true;
      private boolean formatted = true;

      public JsonWriter2() {
      }

      public JsonWriter2(String name, boolean formatted) {
            this.name = name;
            this.formatted = formatted;
      }

      public int getType() {
            return type;
      }

      public String getName() {
            return name;
      }

      public boolean isEmpty() {
            return empty;
      }

      @Override
      public String toString() {
            StringBuilder jsonRoot = new StringBuilder();
            // Serializes from currentNode, which is the root only after every nested start has
            // been ended; output that is exactly an empty array or object gives an empty string.
            currentNode.writeJson("", jsonRoot, formatted);
            if (jsonRoot.toString().equals("[]") || jsonRoot.toString().equals("{}")) {
                  return "";
            } else {
                  return jsonRoot.toString();
            }
      }

      /**
       * Needs a prior start call, since currentNode is null until then.
       */
      public void finish() throws FunctionException {
            currentNode.close();
      }

      public void startArray(String pos) throws FunctionException {
            if (currentNode == null) {
                  currentNode = new JsonNode(JsonNode.NODE_ARRAY);
                  type = TYPE_ARRAY;
                  empty = false;
            } else {
                  JsonNode newNode = new JsonNode(JsonNode.NODE_ARRAY);
                  newNode.setParent(currentNode);
                  currentNode.addChild(newNode);
                  currentNode = newNode;
            }
            currentNode.setName(pos);
      }

      public void endArray() throws FunctionException {
            // Ending the root leaves currentNode on it, so later calls still add to the root.
            if (currentNode.getParent() != null) {
                  currentNode = currentNode.getParent();
            } else {
                  empty = true;
            }
      }

      public void startObject(String name) throws FunctionException {
            if (currentNode == null) {
                  currentNode = new JsonNode(JsonNode.NODE_OBJECT);
                  type = TYPE_OBJECT;
                  empty = false;
            } else {
                  if (currentNode.getParent() == null && currentNode.getType() == JsonNode.NODE_ARRAY) {
                        type = TYPE_MIXED;
                  }
                  JsonNode newNode = new JsonNode(JsonNode.NODE_OBJECT);
                  newNode.setParent(currentNode);
                  currentNode.addChild(newNode);
                  currentNode = newNode;
            }
            currentNode.setName(name);
      }

      public void endObject() throws FunctionException {
            if (currentNode.getParent() != null) {
                  currentNode = currentNode.getParent();
            } else {
                  empty = true;
            }
      }

      /**
       * The value lands in the innermost open container; for example, after startArray and then
       * startObject it goes into the object.
       */
      public void addValue(String name, String value) throws FunctionException {
            JsonNode newValueNode = new JsonNode(JsonNode.NODE_VALUE, name, value);
            currentNode.addChild(newValueNode);
      }

}
