/*
 * Builds a named tree whose nodes link to their parent and to their previous and next siblings,
 * and resolves text paths against it. addChild puts each child at the tail of its parent's list
 * and counts it. findNode and selectNode consume one path token per call and recurse into the
 * chosen child, returning null as soon as a step finds nothing. When a step picks a node by
 * position, that node's index is set from the predicate, and getFullPath and getJsonPath show that
 * index for nodes with no name.
 */
package LanneTro;

import java.util.StringTokenizer;

public class PathNode extends CertificateBase {
    private PathNode parent;
    /**
     * The child list of each parent is doubly linked: firstChild and lastChild are its ends, and
     * siblings point both ways.
     */
    private PathNode previousSibling;
    private PathNode nextSibling;
    private PathNode firstChild;
    private PathNode lastChild;
    StringBuffer buffer = new StringBuffer();
    int initialPosition;
    int count;
    int currentPosition;
    /**
     * Counts every child added, whatever its name; the positional checks in findNode and
     * selectNode compare against this total, not against the number of children matching a name.
     */
    private int childCount = 0;
    private String name = "";
    /**
     * Shown in paths only for unnamed nodes; it starts at 0 and changes only when a positional
     * step picks this node.
     */
    private int index = 0;
    private int level = 0;

    /**
     * Leaves parent null and name empty, so such a root appears as "/[0]" in getFullPath.
     */
    public PathNode() {
    }

    public PathNode(PathNode parent, int position) {
        this(parent, "", position);
    }

    /**
     * Sets parent but does not link this node into the parent's child list; only addChild does
     * that.
     */
    public PathNode(PathNode parent, String name, int position) {
        this.name = name;
        this.parent = parent;
        this.initialPosition = position;
        this.currentPosition = position;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A named node shows its name; an unnamed one shows its index in brackets, such as "[2]".
     */
    private String getSegment() {
        if (this.name.length() > 0) {
            return this.name;
        } else {
            return "[" + this.index + "]";
        }
    }

    public String getPath(boolean json) {
        return json ? this.getJsonPath() : this.getFullPath();
    }

    /**
     * Recurses to the parent first, so the path runs from the root down: root "a" with child "b"
     * gives "/a/b", and an unnamed child of "b" with index 2 gives "/a/b/[2]".
     */
    public String getFullPath() {
        String prefix = "";
        if (this.parent != null) {
            prefix = this.parent.getFullPath();
        }

        return prefix + "/" + this.getSegment();
    }

    /**
     * A node named "json" stands for the JSONPath root "$"; other names become quoted keys in
     * brackets, and unnamed nodes use their index.
     */
    private String getJsonSegment() {
        if (this.name.length() > 0) {
            return this.name.equals("json") ? "$" : "['" + this.name + "']";
        } else {
            return "[" + this.index + "]";
        }
    }

    /**
     * Joins segments with no separator: root "json", child "items" and an unnamed grandchild with
     * index 0 give "$['items'][0]". A root with any other name starts with a key instead of "$".
     */
    public String getJsonPath() {
        String prefix = "";
        if (this.parent != null) {
            prefix = this.parent.getJsonPath();
        }

        return prefix + this.getJsonSegment();
    }

    public PathNode getParent() {
        return this.parent;
    }

    /**
     * Resolves an XPath-like path, one token per step; a step may carry a 1-based
     * index ("[n]") or "last()" / "last()-n".
     */
    public PathNode findNode(StringTokenizer tokens, boolean matchSelf, boolean zeroBased) {
        // matchSelf lets the first token name this node itself rather than one of its children;
        // the recursive call passes false, so every later token steps into children.
        PathNode node = null;
        String token = tokens.nextToken();
        int start = 0;
        int end = 0;
        String predicate = "";
        if (token.equals(".")) {
            node = this;
        } else if (token.equals("..")) {
            node = this.parent;
        } else {
            int bracket;
            // A step such as "item[2]" splits into the name "item" and the predicate "2"; a step
            // with no bracket keeps an empty predicate.
            if ((bracket = token.indexOf('[')) > -1) {
                predicate = token.substring(bracket + 1, token.indexOf(93, bracket)).trim();
                token = token.substring(0, bracket).trim();
            }

            // A predicate on a node with no children falls through to the plain-name branch, which
            // finds nothing because firstChild is null.
            if (predicate.length() > 0 && this.firstChild != null) {
                int position;
                int minus;
                int lastIndex;
                if (isNumeric(predicate)) {
                    position = parseIndex(predicate);
                    // With zeroBased, "item[0]" is shifted to position 1 so the loop below can
                    // count down to the first match.
                    if (zeroBased) {
                        ++position;
                    }

                    // The bound is the total child count, so a position within range can still
                    // find too few matching names and leave node null.
                    if (position < 1 || position > this.childCount) {
                        return null;
                    }

                    if (!matchSelf) {
                        // Counts down once per child whose name matches and stops at the nth
                        // match: with children a, b, a the step "a[2]" stops on the third child.
                        for(node = this.firstChild; node != null; node = node.nextSibling) {
                            if (node.matchesName(token)) {
                                --position;
                            }

                            if (position == 0) {
                                break;
                            }
                        }

                        if (node != null) {
                            // Stores the number as written in the predicate, not the shifted one,
                            // so a zeroBased path keeps its 0-based number in the index.
                            node.index = parseIndex(predicate);
                        }
                    } else if (position != 1) {
                        return null;
                    }
                } else {
                    // Any non-numeric predicate other than last() makes the step fail.
                    if (!predicate.startsWith("last()")) {
                        return null;
                    }

                    position = 0;
                    if ((minus = predicate.indexOf(45)) > -1) {
                        String offsetText = predicate.substring(minus + 1).trim();
                        if (!isNumeric(offsetText)) {
                            return null;
                        }

                        position = parseIndex(offsetText);
                    }

                    node = this.lastChild;
                    // The stored index counts all children, not matches: with children a, b, a, c,
                    // "a[last()-1]" sets lastIndex to 4 - 1 = 3 though it picks the first child.
                    lastIndex = node.parent.childCount - position;

                    for(; node != null; node = node.previousSibling) {
                        if (node.matchesName(token)) {
                            if (position == 0) {
                                break;
                            }

                            --position;
                        }
                    }

                    if (node != null) {
                        node.index = lastIndex;
                    }
                }
            } else if (!matchSelf) {
                // Without a predicate the step takes the first child whose name matches, so later
                // children with the same name are reachable only by position.
                for(node = this.firstChild; node != null; node = node.nextSibling) {
                    if (node.matchesName(token)) {
                        break;
                    }
                }
            }
        }

        // Replaces any child found above when this node's own name matches the token; an empty
        // token or "*" always matches.
        if (matchSelf) {
            if (this.matchesName(token)) {
                node = this;
            }
        }

        // A null node ends the walk even when tokens are left.
        if (tokens.hasMoreTokens() && node != null) {
            return node.findNode(tokens, false, zeroBased);
        } else {
            return node;
        }
    }

    /**
     * Resolves a JSONPath-like path; "@" and "$" refer to this node, indexes are 0-based.
     */
    public PathNode selectNode(PathTokenizer tokens) {
        Object match = null;
        String token = tokens.nextToken();
        PathNode node = null;
        int start = 0;
        int end = 0;
        String predicate = "";
        int bracket;
        // Unlike findNode, every token other than "@" or "$" searches the children, ".." fails,
        // and numeric positions are 0-based.
        if (!token.equals("@") && !token.equals("$")) {
            if (token.equals("..")) {
                return null;
            }

            if ((bracket = token.indexOf("[")) > -1) {
                predicate = token.substring(bracket + 1, token.indexOf("]", bracket)).trim();
                token = token.substring(0, bracket).trim();
            }

            if (predicate.length() > 0 && this.firstChild != null) {
                int position;
                if (isNumeric(predicate)) {
                    position = parseIndex(predicate);
                    // The bound is again the total child count. The loop stops once the count goes
                    // below zero, so with children a, b, a the step "a[1]" passes a (0), then b
                    // (still 0), and stops on the second a (-1).
                    if (position >= 0 && position < this.childCount) {
                        for(node = this.firstChild; node != null; node = node.nextSibling) {
                            if (node.matchesName(token)) {
                                --position;
                            }

                            if (position < 0) {
                                break;
                            }
                        }

                        if (node != null) {
                            node.index = parseIndex(predicate);
                        }
                    } else {
                        return null;
                    }
                } else {
                    if (!predicate.startsWith("last()")) {
                        return null;
                    }

                    position = 0;
                    int minus;
                    // "last()-" with nothing after the minus gives an empty offset, which
                    // isNumeric accepts and parseIndex reads as 0, the same as plain last().
                    if ((minus = predicate.indexOf("-")) > -1) {
                        String offsetText = predicate.substring(minus + 1).trim();
                        if (!isNumeric(offsetText)) {
                            return null;
                        }

                        position = parseIndex(offsetText);
                    }

                    node = this.lastChild;
                    int lastIndex = node.parent.childCount - position;

                    for(; node != null; node = node.previousSibling) {
                        if (node.matchesName(token)) {
                            if (position == 0) {
                                break;
                            }

                            --position;
                        }
                    }

                    if (node != null) {
                        node.index = lastIndex;
                    }
                }
            } else {
                // A step without a predicate, or with one on a childless node, takes the first
                // child whose name matches, or null.
                for(node = this.firstChild; node != null; node = node.nextSibling) {
                    if (node.matchesName(token)) {
                        break;
                    }
                }
            }
        } else {
            node = this;
        }

        if (tokens.hasMoreTokens() && node != null) {
            return node.selectNode(tokens);
        } else {
            return node;
        }
    }

    /**
     * An empty candidate or "*" is a wildcard; otherwise names compare ignoring case, so "Item"
     * matches "item".
     */
    public boolean matchesName(String candidate) {
        return candidate.length() == 0 || candidate.equals("*") ? true : this.name.equalsIgnoreCase(candidate);
    }

    /**
     * Returns true for an empty string because the loop never runs; callers pass it non-empty
     * predicates or the offset text after last().
     */
    private static boolean isNumeric(String text) {
        for(int i = 0; i < text.length(); ++i) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads the digits as a base-10 number; callers pass only text that isNumeric accepted, and an
     * empty string gives 0.
     */
    private static int parseIndex(String text) {
        int value = 0;

        for(int i = 0; i < text.length(); ++i) {
            value = value * 10 + (text.charAt(i) - 48);
        }

        return value;
    }

    /**
     * lastChild is null only while the list is empty, so the child always lands at the tail:
     * spliced after the old last child, or placed as the only child by appendChild.
     */
    public void addChild(PathNode child) {
        child.parent = this;
        this.insertAfter(this.lastChild, child);
    }

    private void insertAfter(PathNode previous, PathNode child) {
        // Counts before linking, so childCount includes the new node whichever branch runs.
        ++this.childCount;
        if (this.firstChild != null && this.lastChild != null && previous != null) {
            PathNode following = previous.nextSibling;
            previous.nextSibling = child;
            child.previousSibling = previous;
            child.nextSibling = following;
            // Moves lastChild to the new node when it goes after the old tail, which is always the
            // case when called from addChild.
            if (following == null) {
                this.lastChild = child;
            }

        } else {
            this.appendChild(child);
        }
    }

    // Puts the node at the head of the child list.
    private void appendChild(PathNode child) {
        // An empty list makes the node both first and last child and clears its sibling links.
        if (this.firstChild == null) {
            this.lastChild = child;
            this.firstChild = child;
            child.nextSibling = null;
            child.previousSibling = null;
        } else {
            child.nextSibling = this.firstChild;
            this.firstChild.previousSibling = child;
            this.firstChild = child;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
