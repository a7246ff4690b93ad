/*
 * Copies values from an input item to an output item under a map string that pairs destination
 * names with source names. Each run evaluates the from, to and map expressions and parses the map
 * into pairs, cached unless the map expression is dynamic. It then copies every value of each
 * source name into numbered destination names, and '*' pairs cover all matching source names.
 * generate emits the same step as a call through a CodeWriter.
 */
package GardeZa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the rsb:map keyword: copies values from an input item to an
 * output item, renaming them according to a map string.
 */
public class MapTransform implements CipherCallback {
    private Expression fromRef;
    private Expression toRef;
    private Expression mapRef;
    /**
     * Pairs parsed from mapString, keyed by destination name with the source name as value; kept
     * across runs of this instance.
     */
    Hashtable mapping = null;
    String mapString = null;
    private Element owner;

    public MapTransform(Element owner) throws LocatedException {
        this.owner = owner;

        int ctr = 0;
        Enumeration e = this.owner.attributes.elements();
        while (e.hasMoreElements()) {
            XmlAttribute att = (XmlAttribute) e.nextElement();
            String nm = att.getLocalName();
            String val = att.getValue();

            // Names are matched loosely: any name starting with in sets the source and any
            // starting with out sets the destination. A repeated attribute replaces the earlier
            // expression.
            if (nm.equals("from") || nm.startsWith("in")) {
                fromRef = new Expression(val, this.owner);
            }
            else if (nm.equals("to") || nm.startsWith("out")) {
                toRef = new Expression(val, this.owner);
            }
            else if (nm.equals("map")) {
                mapRef = new Expression(val, this.owner);
            }
            else {
                throw new LocatedException("rsb:map", "Unknown attribute \"" + nm + "\".",
                                           this.owner);
            }
            ctr++;
        }
        if (fromRef == null || toRef == null || mapRef == null) {
            throw new LocatedException("rsb:map",
                                       "The \"from\", \"to\" and \"map\" attributes must be specified.",
                                       this.owner);
        }
    }

    /**
     * Writes each value of fromName to toName#1, toName#2 and so on; for example, values a and b
     * with toName out:x become out:x#1=a and out:x#2=b. A missing source name copies nothing.
     */
    private static void copyValues(String fromName, String toName, RsbItem from, RsbItem to) throws
        ApiException2 {
        Vector values = from.lookupValues(fromName, true);
        if (values == null)
            return;
        Vector v = new Vector();
        for (int i = 0; i < values.size(); i++) {
            v.add(values.elementAt(i));
            to.setValue(toName + "#" + (i + 1), (String) values.elementAt(i));
        }
    }

    /** Executes the map in the given context. */
    @Override
    public void execute(RequestContext env) throws ApiException2 {
        env.beginStep();
        env.setLocation(owner.lineNumber);
        applyMap(this, env);
    }

    public static void applyMap(MapTransform t, RequestContext env) throws
        ApiException2 {

        RsbItem from = env.getInput(t.fromRef.evaluate(env));
        if (from == null) {
            throw new LocatedException("rsb:map",
                                       "The input item " + t.fromRef.evaluate(env) +
                                       " could not be found.",
                                       t.owner);
        }
        RsbItem to = env.getOutput(t.toRef.evaluate(env));

        // The map is parsed on the first run, or on every run when its expression is dynamic;
        // otherwise the cached mapping is reused.
        if (t.mapString == null || t.mapRef.isDynamic()) {
            t.mapString = t.mapRef.evaluate(env);

            t.mapping = new Hashtable();
            StringBuffer buf = new StringBuffer();
            // Tokens alternate between a key (state tok) and its value (state id). Any character
            // outside letters, digits and :@#_* ends a non-empty token, and runs of such
            // characters count as one, so "out:a <- in:a" yields the pair out:a to in:a.
            int tok = 1, id = 2, state = tok;
            String key = null;

            for (int i = 0; i < t.mapString.length(); i++) {
                char ch = t.mapString.charAt(i);
                if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' ||
                    ch >= '0' && ch <= '9' || ch == ':' || ch == '@' || ch == '#' ||
                    ch == '_' || ch == '*') {
                    buf.append(ch);
                }
                else if (!buf.toString().equals("")) {
                    if (state == tok) {
                        state = id;
                        key = buf.toString();
                        buf = new StringBuffer();
                    }
                    else {
                        state = tok;
                        t.mapping.put(key, buf.toString());
                        buf = new StringBuffer();
                    }
                }
            }
            // A trailing token must complete a pair, and an empty tail must not leave a key
            // waiting, so an odd number of tokens is rejected. A repeated key keeps its last
            // value.
            if (!buf.toString().equals("")) {
                if (state != id)
                    throw new LocatedException("rsb:map", "Invalid map string.", t.owner);
                t.mapping.put(key, buf.toString());
            }
            else {
                if (state == id) {
                    throw new LocatedException("rsb:map", "Invalid map string.", t.owner);
                }
            }
        }

        boolean wildCardMap = false;
        // The check sits at the top of the loop, so it throws once any entry is enumerated after a
        // wildcard entry.
        for (Enumeration e = t.mapping.keys(); e.hasMoreElements(); ) {
            if (wildCardMap) {
                throw new LocatedException("rsb:map",
                                           "The map can have only one mapping if an aggregate map (foo:* -> bar:*) is used.",
                                           t.owner);
            }

            String tok1 = (String) e.nextElement();
            String tok2 = (String) t.mapping.get(tok1);
            int wildPos1 = tok1.indexOf('*');
            int wildPos2 = tok2.indexOf('*');
            // Only a '*' in the source triggers wildcard handling; a destination with '*' but a
            // plain source is copied as a literal name.
            if (wildPos2 != -1) {
                wildCardMap = true;
                if (wildPos1 == -1) {
                    throw new LocatedException("rsb;map",
                                               "If the source maps to more than one attribute, the destination cannot be a single attribute.",
                                               t.owner);
                }
                // Each found source name keeps its tail from the source '*' position onward and
                // takes the destination's text before '*'. For example, destination out:* with
                // source in:* copies a found in:city to out:city.
                Vector results = from.findItems(tok2);
                for (int ptr = 0; ptr < results.size(); ptr++) {
                    String fixed = "" + tok1.substring(0, wildPos1);
                    String var = (String) results.elementAt(ptr);
                    copyValues(var, fixed + var.substring(wildPos2), from, to);
                }
            }
            else {
                copyValues(tok2, tok1, from, to);
            }
        }
    }

    /**
     * Builds a transform with no owner element, so a null argument leaves its expression null and
     * generated code carries no location line.
     */
    public MapTransform(String from, String to, String map) throws LocatedException {
        if (from != null)
            fromRef = new Expression(from, null);
        if (to != null)
            toRef = new Expression(to, null);
        if (map != null)
            mapRef = new Expression(map, null);
    }

    @Override
    public void generate(Visitor2 v) throws ApiException2 {
        if (v instanceof CodeWriter) {
            writeExpression( (CodeWriter) v);
        }
        else {
            v.unsupported("rsb:map");
        }
    }

    private void writeExpression(CodeWriter v) throws ApiException2 {
        if (owner != null)
            v.writeLocation(owner).newLine();
        v.write("RSBMapKeyWord.Exec(");
        v.writeArguments("RSBMapKeyWord", fromRef, toRef, mapRef)
            .write(", ");
        v.continueStatement().write(")").endStatement();
    }

}
