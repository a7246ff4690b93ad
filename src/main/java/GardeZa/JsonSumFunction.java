package GardeZa;

import java.util.Vector;

public class JsonSumFunction implements Formatter2 {
    @Override
    public String getXmlInfo() {
        return "<rsb:info title='JSON_SUM(json, jsonpath)' desc='Compute the summary value in json according to the JSONPath expression. Return value is numeric or null.'><ns prefix=SqlString         name=http://www.formatters.example/formatters/string /><input name='json' desc='The JSON document to compute.' required='true'/><input name='jsonpath' desc='The JSONPath used to select the nodes, [x], [2..], [..8] or [1..12] are accepted.'/><output desc='Compute the summary value in json according to the JSONPath expression. Return value is numeric or null.' xsi:type='string'/></rsb:info>";
    }

    @Override
    public String evaluate(String[] args) throws ApiException2 {
        // At least one argument is required; a null document yields null rather than a sum of
        // zero.
        if(args.length < 1) {
            throw ErrorFactory.create("JSON_SUM", "You must set at least one parameter.", new Object[0]);
        } else {
            if(args[0] == null) {
                return null;
            } else {
                Vector nodeArray = selectJsonValues(args);
                double sum = 0.0D;

                for (Object item : nodeArray) {
                    String itemStr = (String)item;

                    try {
                        sum += StringUtil.toDouble(itemStr, 0.0D);
                    } catch (Exception e) {
                        // A failed conversion stops the whole sum instead of skipping the value.
                        throw new XmlWriterException("The value " + item + " is not a numeric.");
                    }
                }

                return StringUtil.formatNumber(sum);
            }
        }
    }

    public static Vector selectJsonValues(String[] args) throws ApiException2 {
        try {
            String json = args[0];
            String path = "";
            if(args.length >= 2) {
                path = args[1];
            }

            // Any path not starting with "/", including "$"-prefixed ones, counts as relative;
            // this decides whether child positions start at 0 or 1 below.
            boolean relativePath = false;
            if(!path.startsWith("/")) {
                relativePath = true;
            }

            if(path.startsWith("$")) {
                path = path.substring(1);
            }

            StringBuffer p1 = new StringBuffer();
            StringBuffer p2 = new StringBuffer();
            String range = "";
            p1.append("/json/");
            // Only the first "[" and first "]" are used; p1_end is later reused as the lower bound
            // or single index.
            int p1_end = path.indexOf("[");
            int p2_start = path.indexOf("]");
            int p2_end = -1;
            boolean isAllOfIndex = false;
            boolean isAllOfRange = false;
            int itemValue1;
            // Example "items[x].price": prefix p1 becomes "/json/items/", suffix p2 becomes
            // "/price", and range is "x".
            if(p1_end != -1 && p2_start != -1) {
                String sub = path.substring(0, p1_end).replace('.', '/');
                p1.append(sub);
                if(!sub.endsWith("/") && sub.length() > 0) {
                    p1.append("/");
                }

                sub = path.substring(p2_start + 1).replace('.', '/');
                if(!sub.startsWith("/") && sub.length() > 0) {
                    p2.append("/");
                }

                p2.append(sub);
                range = path.substring(p1_end + 1, p2_start);
            } else {
                // Without brackets the whole path is the prefix, so "a.b" gives "/json/a/b/".
                String sub = path.replace('.', '/');
                p1.append(sub);
                if(!sub.endsWith("/") && sub.length() > 0) {
                    p1.append("/");
                }
            }

            try {
                if(range.length() > 0) {
                    // "1..3" sets lower bound 1 and upper bound 3; a bound that parses to -1 is
                    // treated as open below.
                    itemValue1 = range.indexOf("..");
                    if(itemValue1 > -1) {
                        isAllOfRange = true;
                        p1_end = StringUtil2.parseIntOr(range.substring(0, itemValue1), -1);
                        p2_end = StringUtil2.parseIntOr(range.substring(itemValue1 + 2), -1);
                    } else if(range.equalsIgnoreCase("x")) {
                        isAllOfIndex = true;
                    } else {
                        p1_end = StringUtil2.parseIntOr(range, -1);
                    }
                } else {
                    // A path with no brackets selects every child of the node it names.
                    isAllOfIndex = true;
                }
            } catch (ApiException2 ex) {
                throw new XmlWriterException("Invalid path : " + path + ", " + ErrorUtil.getMessage(ex));
            }

            // The engine gets JSON mode, input and the relative flag before the first select.
            JsonPathEngine parser = new JsonPathEngine(null, new Object());
            parser.setJsonMode(true);
            parser.setInput(json);
            parser.setRelativePath(relativePath);
            Vector result = new Vector();
            JsonPathNode rootNode = parser.select(p1.toString());
            if(rootNode != null) {
                itemValue1 = rootNode.getChildCount();

                for(int i = 0; i < itemValue1; ++i) {
                    // Relative paths number children from 0, absolute ones from 1, so [1..2] on a
                    // relative path picks the second and third children.
                    int c1 = relativePath?i:i + 1;
                    boolean isTargetElement = false;
                    if(isAllOfRange) {
                        // An upper bound of -1 leaves the range open-ended, as with "[2..]".
                        isTargetElement = c1 >= p1_end && (c1 <= p2_end || p2_end == -1);
                    } else if(isAllOfIndex) {
                        isTargetElement = true;
                    } else {
                        isTargetElement = c1 == p1_end;
                    }

                    if(isTargetElement) {
                        // For the "items[x].price" example, child 2 is read from
                        // "/json/items/[2]/price".
                        String t2 = p1.toString() + "[" + c1 + "]" + p2.toString();
                        JsonPathNode n = parser.select(t2);
                        String itemValue = null;
                        if(n != null) {
                            itemValue = n.getText();
                        }

                        // A child without a matching node adds null, so the result keeps one entry
                        // per selected child.
                        result.add(itemValue);
                    }
                }
            }

            return result;
        } catch (Exception e) {
            // Any failure, including an XmlWriterException raised above, is rewrapped with its
            // message.
            throw new XmlWriterException(ErrorUtil.getMessage(e));
        }
    }
}
