package LanneTro;

import java.util.Hashtable;

/**
 * Single-use SQL function: parses JSON through streaming callbacks into a JsonNode tree, then
 * walks the tree along a normalized slash path. Instance fields hold per-call parse state, so one
 * instance must not run two calls at once.
 */
public class JsonExtract extends AbstractFunction implements SwaggerHook {

  public JsonExtract() {
    super("JSON_EXTRACT", 12, 2, 2);
  }
  // the JSON parser instance
  MessageWriter parser;
  // the path to select
  String jsonPath;
  // the root node of our document
  JsonNode rootNode;
  // the string value of the node
  String textValue = null;
  // the parsed value of the node
  int valueType = JsonNode.VALUE_DEFAULT;
  // the current node
  JsonNode currentNode = null;
  // our empty string constant
  private final static String EMPTY = "";
  // the path cache
  private static Hashtable<String, String> pathCache = new Hashtable<String, String>();

  @Override
  public Object evaluate(Object[] args) throws Exception {
    // Each argument is turned into text first, so a null argument stays a null string here.
    checkArgCount(args);
    String[] params = new String[args.length];
    for (int x = 0; x < args.length; x++) {
      Object obj = args[x];
      params[x] = sharedRegistry.toText(obj, (String) null);
    }

    // make sure we got enough parameters
    if (params.length < 2) {
      throw ErrorFactory3.createError("Function", ErrorFactory3.message("You must set at least two parameters."));
    }

    String json = params[0];
    jsonPath = params[1];

    // if the json is null, return null
    if (json == null) {
      return json;
    }

    // make sure we have the path
    if (!pathCache.containsKey(jsonPath)) {
      // Double-checked insert: the second containsKey inside the lock keeps two threads from
      // normalizing the same path twice. The lock is the shared EMPTY constant.
      synchronized (EMPTY) {
        if (!pathCache.containsKey(jsonPath)) {
          String tmpPath = jsonPath;

          // remove beginning / or $ if present
          if (tmpPath.startsWith("$")) {
            // "$.a.b" becomes ".a.b"; the leading dot is then dropped by the separator logic,
            // which never appends "/" after "/".
            tmpPath = jsonPath.substring(1);
          } else if (tmpPath.startsWith("x.")) {
            // Strips only the "x", leaving ".rest" for the same separator handling.
            tmpPath = jsonPath.substring(1);
          } else if (tmpPath.startsWith("/json") && (tmpPath.length() == 5 || tmpPath.charAt(5) == '/' || tmpPath.charAt(5) == '[')) {
            // "/json/a" loses "/json", and the slash check below removes the remaining "/".
            tmpPath = jsonPath.substring(5);
          }
          if (tmpPath.startsWith("/")) {
            tmpPath = tmpPath.substring(1);
          }

          // now, loop through to the end of the string
          char lastAppended = '/';
          StringBuilder sb = new StringBuilder();
          sb.append("/");
          boolean inSelect = false;
          StringBuilder inner = new StringBuilder();
          // Example: "a.b[0].c['d']" normalizes to "/a/b[0]/c/d". Quoted names attach without
          // brackets, after a separator.
          for (int y = 0; y < tmpPath.length(); y++) {
            // if we detect a separator, replace it
            if (tmpPath.charAt(y) == '.') {
              if (inSelect) {
                // we are still in an inner select, so ignore this
                inner.append(".");
              } else {
                // we are not in an inner select, so add the "/" if we're not already
                if (sb.charAt(sb.length() - 1) != '/') {
                  sb.append("/");
                }
              }
            } else if (tmpPath.charAt(y) == '[') {
              // this is the start of a selector, so put it into the inner string
              inSelect = true;
            } else if (inSelect && tmpPath.charAt(y) == '\'') {
              // apostrophes are ignored
            } else if (tmpPath.charAt(y) == ']') {
              inSelect = false;

              // get our inner string and store it
              String indexValue = inner.toString();

              // if we're quoted, replace the quotes
              if (lastAppended == '\'') {
                if (sb.charAt(sb.length() - 1) != '/') {
                  sb.append("/");
                }
                sb.append(indexValue);
              } else {
                // if we start with a number, an asterisk, a @ symbol or last(), attach it to the previous element
                if (StringUtil.isDigits(indexValue) || indexValue.startsWith("last()") || indexValue.startsWith("@") || indexValue.equals("*")) {
                  sb.append("[").append(inner).append("]");
                }
                // otherwise, attach it to the string like we would have done before
                else {
                  if (sb.charAt(sb.length() - 1) != '/') {
                    sb.append("/");
                  }
                  sb.append(indexValue);
                }
              }
              // start the next selector empty
              inner.setLength(0);
            } else if (inSelect) {
              inner.append(tmpPath.charAt(y));
            } else {
              // we are not in an inner select, so add the character to the root string
              sb.append(tmpPath.charAt(y));
            }
            lastAppended = tmpPath.charAt(y);
          }

          // An empty or root-only path selects every child of the root.
          if (sb.toString().equals("/")) {
            sb.setLength(0);
            sb.append("/*");
          }

          // add this to the cache
          pathCache.put(jsonPath, sb.toString());
        }
      }
    }

    // initialize our parser
    rootNode = null;
    currentNode = null;
    parser = new MessageWriter(this);
    parser.setFlag(false);
    parser.appendOption("CacheContent=False");
    parser.appendOption("FireEventsOnBrackets=True");
    // Parsing fires onStartElement, onEndElement and setScalar synchronously, which fills
    // rootNode.
    parser.appendMessage(json);

    // if there is no root node, return null
    if (rootNode == null) {
      // No start event means no document, for example on empty input.
      return null;
    }

    // Lowercased to match node names, which onStartElement also lowercases, so matching ignores
    // case. Empty steps, such as the one before the leading "/", are dropped.
    String[] path = StringUtil.split(pathCache.get(jsonPath).toLowerCase(), true, "/", true);

    String result = null;

    try {
      result = extractFrom(rootNode, path, 0);
    } catch (FunctionException e) {
      // A bad index anywhere in the path yields SQL null rather than an error.
      return null;
    }

    if (result == null) {
      return null;
    }

    return result;
  }

  /**
   * Recursive retrieval of the text at a path
   */
  private String extractFrom(JsonNode root, String[] ele, int index) throws FunctionException {
    // if we are done with the path, return
    if (ele == null || ele.length == 0 || index > ele.length) {
      return null;
    }

    // otherwise, fetch the current element, and retrieve the required index
    String currentElement = null;
    String curEle = ele[index];
    String indexValue = EMPTY;

    // if we got an index, parse it out
    if (curEle.indexOf('[') >= 0) {
      try {
        // A "[" with no "]" makes substring throw, which is reported as an invalid index.
        indexValue = curEle.substring(curEle.indexOf('[') + 1, curEle.indexOf(']')).toLowerCase().trim();
        if (indexValue.startsWith("last()")) {
          indexValue = StringUtil.replaceAll(indexValue, " ", "");
          // "last()" may only be followed by "-n" once spaces are removed; "last()-1" is accepted,
          // "last()+1" is not.
          if (indexValue.length() > 6 && indexValue.charAt(6) != '-') {
            throw new FunctionException("JSON_EXTRACT", "Invalid index value specified.");
          }
        }
        curEle = curEle.substring(0, curEle.indexOf('['));
      } catch (Exception e) {
        throw new FunctionException("JSON_EXTRACT", "Invalid index value specified.");
      }
    }

    // otherwise, search for all end paths that match in the current element
    // make sure we got the desired data type
    if (index == 0 && ((curEle.equals("*") && root.getNodeType() == JsonNode.NODE_ARRAY) || (curEle.length() == 0 && indexValue.length() > 0))) {
      // get the child at the desired index
      JsonNode newRoot = selectChild(root, indexValue);

      // if we are done with the path, return its text
      if (ele.length == 1) {
        return nodeText(newRoot);
      }

      String resultXml = extractFrom(newRoot, ele, index + 1);
      if (resultXml != null) {
        if (currentElement != null) {
          currentElement += resultXml;
        } else {
          currentElement = resultXml;
        }
      }
    } else {
      boolean found = false;
      // found stops at the first named match; object entries of an array never set it, so every
      // array element is searched.
      for (int x = 0; !found && x < root.getChildren().size(); x++) {
        // if we are on an object array, get json
        if (root.getNodeType() == JsonNode.NODE_ARRAY && root.getChildren().get(x).getNodeType() == JsonNode.NODE_OBJECT) {
          // The comma is added only when this element has a match.
          String resultXml = extractFrom(root.getChildren().get(x), ele, index);
          if (resultXml != null && currentElement != null && currentElement.length() > 0) {
            currentElement += ",";
          }
          if (resultXml != null) {
            if (currentElement != null) {
              currentElement += resultXml;
            } else {
              currentElement = resultXml;
            }
          }
        } else if (curEle.equals(root.getChildren().get(x).getName()) || curEle.equals("*")) {
          found = true;

          // get the child at the desired index
          JsonNode newRoot = selectChild(root.getChildren().get(x), indexValue);

          // if we are at the end of the path, return the text representation
          if (index == ele.length - 1) {
            return nodeText(newRoot);
          }

          // otherwise, recurse further and return the resulting text
          String resultXml = extractFrom(newRoot, ele, index + 1);
          if (resultXml != null) {
            if (currentElement != null) {
              currentElement += resultXml;
            } else {
              currentElement = resultXml;
            }
          }
        }
      }
    }

    return currentElement;
  }

  private JsonNode selectChild(JsonNode parent, String indexValue) throws FunctionException {
    // if we don't have an index, return the parent
    if (StringUtil.isEmpty(indexValue) || indexValue.equals("*")) {
      return parent;
    }

    // now, get the specific child we need from the index value
    int newIndex = -1;
    if (indexValue.startsWith("last()")) {
      // Example: with 5 children, "last()" gives 4 and "last()-1" gives 3. substring(7) skips
      // "last()-".
      newIndex = parent.getChildren().size() - 1;
      if (indexValue.length() > 6) {
        try {
          newIndex -= StringUtil.parseIndex(indexValue.substring(7));
        } catch (Exception e) {
          throw new FunctionException("JSON_EXTRACT", "Invalid index value specified.");
        }
      }
    } else {
      try {
        newIndex = StringUtil.parseIndex(indexValue);
      } catch (Exception e) {
        throw new FunctionException("JSON_EXTRACT", "Invalid index value specified.");
      }
    }

    // Both bounds are checked, so a negative index from a large last() offset is rejected.
    if (newIndex < 0 || newIndex >= parent.getChildren().size()) {
      throw new FunctionException("JSON_EXTRACT", "Invalid index value specified.");
    }

    return parent.getChild(newIndex);
  }

  /**
   * Retrieve the text value of a json node. If
   * the node is not a value node, its json is returned
   *
   * @param node the node to retrieve the text value of
   * @return the text value of the node
   */
  private String nodeText(JsonNode node) throws FunctionException {
    String text = null;

    // if we are on a value node, add it to the text
    if (node.getNodeType() == JsonNode.NODE_VALUE) {
      if (text == null) {
        text = EMPTY;
      }
      text += node.getText();
    }

    // we are on an object node, so return a JSON representation
    else if (node.getNodeType() == JsonNode.NODE_OBJECT) {
      if (text == null) {
        text = EMPTY;
      }

      StringBuilder jsonSb = new StringBuilder();
      node.writeJson(EMPTY, jsonSb, false);

      text += jsonSb.toString();
    } else if (node.getNodeType() == JsonNode.NODE_ARRAY) {
      if (text == null) {
        text = EMPTY;
      }

      // if there are children and the first one is a value return their value
      if (node.getChildren().size() > 0) {
        // Only the first child is inspected; a mixed array is joined as text, and non-value
        // children contribute whatever getText returns.
        if (node.getChild(0).getNodeType() == JsonNode.NODE_VALUE) {
          for (JsonNode child : node.getChildren()) {
            if (text.length() > 0) {
              text += ",";
            }
            text += child.getText();
          }
        } else {
          StringBuilder jsonSb = new StringBuilder();
          node.writeJson(EMPTY, jsonSb, false);

          text += jsonSb.toString();
        }
      }
    } else {
      return null;
    }

    return text;
  }

  /**
   * Handle a scalar value given as bytes
   */
  public void parseBytes(byte[] buff) {
    setScalar(StringUtil.decodeBytes(buff));
  }

  @Override
  public void setScalar(String value) {
    // it is a string since the quotes are still attached
    if (value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
      valueType = JsonNode.VALUE_STRING;
      value = value.substring(1, value.length() - 1);
    }
    // it is not a string
    else {
      valueType = JsonNode.VALUE_DEFAULT;
    }

    // update the text value
    textValue = StringUtil.unescape(value);
  }

  @Override
  public void onEndElement(String name) {
    try {
      // if the name is empty, add it
      if (StringUtil.isEmpty(name)) {
        // add the node
        JsonNode node = new JsonNode(JsonNode.NODE_VALUE, EMPTY, textValue, valueType);
        currentNode.addChild(node);
      }

      // otherwise, we end the current element
      // if the name is an object name, just ignore it
      else if (name.equals("}")) {
        // if the current node is an array, we are done with this object, end it
        if (currentNode.getParent() != null && currentNode.getParent().getNodeType() == JsonNode.NODE_ARRAY) {
          currentNode = currentNode.getParent();
        }
      }

      // otherwise, we end a named value
      else if (!name.equals("}") && !name.equals("]")) {
        // A named value ends by taking the last scalar and returning to its parent.
        currentNode.setValueType(valueType);
        currentNode.setText(textValue);
        currentNode = currentNode.getParent();
      }
    } catch (FunctionException ex) {
    }
  }

  @Override
  public void onStartElement(String name) {
    try {
      // The first start event always creates the root object named "json", whatever the token is.
      if (currentNode == null) {
        rootNode = new JsonNode(JsonNode.NODE_OBJECT, "json", "");
        currentNode = rootNode;
      } else {
        // An existing named node is retyped in place when its value turns out to be an array or
        // object.
        if (name.equals("[")) {
          currentNode.setNodeType(JsonNode.NODE_ARRAY);
        } else if (name.equals("{")) {
          // if our parent is an array, create a new object
          if (currentNode.getNodeType() == JsonNode.NODE_ARRAY) {
            JsonNode node = new JsonNode(JsonNode.NODE_OBJECT);
            node.setParent(currentNode);
            currentNode.addChild(node);
            // now, set the current node to be this node
            currentNode = node;
          }
          // if it is not an array, set it to be an object
          else {
            currentNode.setNodeType(JsonNode.NODE_OBJECT);
          }
        }
        // otherwise, this is a new value node
        else {
          // Names are lowercased to match the lowercased path segments.
          JsonNode node = new JsonNode(JsonNode.NODE_VALUE, name.toLowerCase());
          node.setParent(currentNode);
          currentNode.addChild(node);
          currentNode = node;
        }
      }
    } catch (FunctionException ex) {
    }
  }

  @Override
  public void onKey(String key) {
  }

  @Override
  public void onString(String value) {
  }

  @Override
  public void onNumber(int precision, String value) {
  }

  public void onBoolean(int precision, String value) {
  }

  public void onPair(String key, int precision, String value) {
  }

  public void onNull(int precision, String value) {
  }

  public void onNamedString(String key, String value) {
  }

  public void onNamedNumber(String key, int precision, String value) {
  }

  public void onNamedFlags(String key, boolean[] flags) {
  }

  public void onFullEntry(String tag, String attributeName, String targetName, String ctype, String attributeValue, boolean closed) {
  }

  public void onBlock(byte[] data, String ctag, String timestamp, String contentType, boolean[] finalBlock) {
  }

  public void onRaw(String data) {
  }
}
