package LanneTro;

import java.util.Vector;

/**
 * Matches a set of elements, based on a path expression.
 *
 */
class PathMatcher {
    // Member variables -----------------------------------------------------------------------------------------------

    // 0: attribute filter, 1: single name, 2: path, 3: matches everything
    private int state;
    /**
     * Keeps the untrimmed source text, while parsing uses the trimmed copy.
     */
    private TextBuilder pattern        = new TextBuilder();
    private PathFilterParser segmentMatcher = new PathFilterParser();
    /**
     * Holds one parsed filter per non-empty path step; only used for path patterns.
     */
    private Vector      segments       = new Vector();
    /**
     * A stack of partial matches, one for each path step reached so far while walking down the
     * tree.
     */
    private Vector      matches        = new Vector();

    // Methods --------------------------------------------------------------------------------------------------------

    /**
     * Creates an empty path matcher.
     */
    public PathMatcher() {
        reset();
    }


    /**
     * Explicitly used to clear the internal state of the parser.
     */
    public void reset() {
        state = 0;
        pattern.clear();
        segmentMatcher.reset();
        segments.clear();
        matches.clear();
    }

    /**
     * Returns the pattern matching expression
     * @return the pattern matching expression
     */
    public String  getPattern() {
        return pattern.get();
    }

    /**
     * Compiles a <b>PathMatcher</b> for matching <b>Element</b> objects.
     * @param format The path expression.
     * @return Zero if the match is valid, otherwise an error code value representing the matching error.
     */
    public int compile(String format)  {
        reset();

        TextBuilder whichOne = new TextBuilder();
        int       result   = 0;
        whichOne.set(format);
        whichOne.trim();
        pattern.set(format);
        // An empty or "/" pattern matches every element.
        if (whichOne.length() == 0 || whichOne.is("/"))
            state = 3;
        else if (whichOne.startsWith("@")) { //If start with @, it is a xp filter
            result = segmentMatcher.parse(format);
            if (result == 0)
                state = 0;
        }
        else if (whichOne.startsWith("/")) { //If start with /, it is a xp path
            TextBuilder hasFilter = new TextBuilder();
            DelimiterTokenizer tokenizer = new DelimiterTokenizer();
            tokenizer.init(format, "/");
            while (tokenizer.hasMoreTokens()) {
                hasFilter.set(tokenizer.nextToken());
                hasFilter.trim();
                // Empty steps, as in "//" or a trailing "/", are skipped instead of failing.
                if (hasFilter.length() > 0) {
                    PathFilterParser vp = new PathFilterParser();
                    result = vp.parse(hasFilter.get());
                    // The first bad step ends compilation; the matcher stays in the match-all
                    // state left by reset.
                    if (result != 0)
                        return result;
                    segments.add(vp);
                }
            }
            if (result == 0)
                state = 2;
        }
        else {
            // Otherwise it is a single name, which may not use filters or indexes
            result = segmentMatcher.parse(format);
            // A bare name with a filter or index is rejected with code 1 even if it parsed.
            if (segmentMatcher.hasFilter() || segmentMatcher.isIndexed()) {
                result = 1;
            }
            if (result == 0)
                state = 1;
        }
        return result;
    }

    /**
     * Determines if an Element matches the compiled pattern.
     * @param element The Element to test
     * @return Whether it is a match
     */
    public boolean matches(Element element) {
        if (state == 3)
            return true;
        if (state == 0)
            return segmentMatcher.matches(element);
        else if (state == 1)
            return segmentMatcher.matchesPrefix(element);
        else if (state == 2) {
            // Without a call to update(null, ...) first there is no partial match and nothing is
            // ever matched.
            if (matches.size() == 0)
                return false;
            // Only the deepest partial match is tried, so an element is matched against the next
            // step of the current path.
            RowMatcher match = (RowMatcher) matches.lastElement();
            // If the match has passed all segments, it is a match.
            if (match.getCurrent() == null) {
                if (match.getIndex() >= segments.size())
                    return true;
            }
            else if (match.getIndex() < segments.size() && match.matches(element, (PathFilterParser) segments.get(match.getIndex()))) {
                // Reaching the last step is a full match; otherwise the match is pushed one step
                // deeper with this element as its parent.
                if (match.getIndex() == segments.size()-1)
                    return true;
                RowMatcher nextMatch = new RowMatcher();
                nextMatch.setPrevious(element);
                nextMatch.setIndex(match.getIndex() + 1);
                if (segments.size() > match.getIndex() + 1)
                    nextMatch.setPattern(((PathFilterParser) segments.get(match.getIndex() + 1)).getPath());
                matches.add(nextMatch);
            }
            return false;
        }
        return false;
    }


    /**
     * Updates the <b>PathMatcher</b> state while walking elements.
     * @param previous The first value compared, if NULL it resets the filtering criteria.
     * @param current The last value compared.
     */
    public void update(Element previous, Element current) {
        // Only path patterns keep walking state; other modes ignore updates.
        if (state != 2)
            return;

        if (previous == null) {
            matches.clear();
            RowMatcher rm = new RowMatcher();
            rm.setPrevious(current);
            // A path pattern has at least one step after compiling, so step 0 exists here as long
            // as compile succeeded.
            PathFilterParser root = (PathFilterParser) segments.get(0);
            boolean add = false;
            // A root step with a filter or index is checked later against children, starting at
            // step 0; a plain name must match the start element and so moves on to step 1.
            if (root.hasFilter() || root.isIndexed()) {
                rm.setIndex(0);
                add = true;
            }
            else if (root.matchesPrefix(current)) {
                rm.setIndex(1);
                add = true;
            }
            if (add && rm.getIndex() < segments.size())
                rm.setPattern(((PathFilterParser) segments.get(rm.getIndex())).getPath());
            if (add)
                matches.add(rm);
        }
        else {
            for (int i = 0; i < matches.size(); i++) {
                RowMatcher rm = (RowMatcher) matches.get(i);
                // Parents are compared by identity, not equality, so the same element object must
                // be passed back.
                if (rm.getPrevious() == previous) {
                    rm.setCurrent(current);
                    // Deeper partial matches under a sibling that is no longer current are
                    // dropped, keeping the stack in line with the current path.
                    for (int j = matches.size() - 1; j > i; j--)
                        matches.removeElementAt(j);
                }
            }
        }
    }
}
