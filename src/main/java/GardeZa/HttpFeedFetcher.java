package GardeZa;

import java.util.Vector;

/**
 * Matches the open elements of a streamed document against one path expression, such as
 * "/doc/item[2]", "/doc/item[@id=5]", "item" or "@id=5". "/" or an empty path matches every
 * element. The elements are the per-level AttributeTables of a NamespaceStack: the description is
 * the element name and the secondary attributes are its attributes.
 */
class HttpFeedFetcher
{
    // 0 attribute filter, 1 single name, 2 path, 3 matches everything
    private int state;
    private String text = "";
    private Step single = new Step();
    private Vector steps = new Vector(); // Vector<Step>
    // One partial match per path step reached so far while walking down the tree.
    private Vector partialMatches = new Vector(); // Vector<PartialMatch>

    public HttpFeedFetcher()
    {
        reset();
    }

    private void reset()
    {
        state = 0;
        text = "";
        single.reset();
        steps.clear();
        partialMatches.clear();
    }

    /** The path expression as given to parse. */
    public String getText()
    {
        return text;
    }

    /**
     * Compiles the path expression; returns 0 when it is valid and 1 when it is not. A path with
     * a bad step stays in the match-everything state.
     */
    public int parse(String path)
    {
        reset();
        String trimmed = (path == null) ? "" : path.trim();
        int result = 0;
        text = (path == null) ? "" : path;

        if (trimmed.length() == 0 || trimmed.equals("/"))
            state = 3;
        else if (trimmed.startsWith("@"))
        {
            result = single.parse(text);
            if (result == 0)
                state = 0;
        }
        else if (trimmed.startsWith("/"))
        {
            String[] parts = text.split("/");
            for (int i = 0; i < parts.length; i++)
            {
                String part = parts[i].trim();
                // Empty steps, as in "//" or a trailing "/", are skipped.
                if (part.length() > 0)
                {
                    Step step = new Step();
                    result = step.parse(part);
                    if (result != 0)
                        return result;
                    steps.add(step);
                }
            }
            if (result == 0)
                state = 2;
        }
        else
        {
            // A single name may not carry a filter or an index.
            result = single.parse(text);
            if (single.hasFilter() || single.isIndexed())
                result = 1;
            if (result == 0)
                state = 1;
        }
        return result;
    }

    /** Whether the element matches the compiled path; update must have been told of it first. */
    public boolean matches(AttributeTable element)
    {
        if (state == 3)
            return true;
        if (state == 0)
            return single.matches(element);
        if (state == 1)
            return single.matchesName(element);
        if (state == 2)
        {
            if (partialMatches.size() == 0)
                return false;
            // Only the deepest partial match is tried against the next step of the path.
            PartialMatch match = (PartialMatch) partialMatches.lastElement();
            if (match.current == null)
            {
                if (match.index >= steps.size())
                    return true;
            }
            else if (match.index < steps.size() && match.matches(element, (Step) steps.get(match.index)))
            {
                if (match.index == steps.size() - 1)
                    return true;
                PartialMatch next = new PartialMatch();
                next.previous = element;
                next.index = match.index + 1;
                next.pattern = ((Step) steps.get(match.index + 1)).path;
                partialMatches.add(next);
            }
            return false;
        }
        return false;
    }

    /**
     * Tells the matcher of a new element under its parent; a null parent starts a new document
     * at its root element.
     */
    public void update(AttributeTable parent, AttributeTable element)
    {
        if (state != 2)
            return;

        if (parent == null)
        {
            partialMatches.clear();
            PartialMatch match = new PartialMatch();
            match.previous = element;
            Step root = (Step) steps.get(0);
            boolean add = false;
            // A root step with a filter or index is checked against the children from step 0; a
            // plain name must match the root itself and moves on to step 1.
            if (root.hasFilter() || root.isIndexed())
            {
                match.index = 0;
                add = true;
            }
            else if (root.matchesName(element))
            {
                match.index = 1;
                add = true;
            }
            if (add && match.index < steps.size())
                match.pattern = ((Step) steps.get(match.index)).path;
            if (add)
                partialMatches.add(match);
        }
        else
        {
            for (int i = 0; i < partialMatches.size(); i++)
            {
                PartialMatch match = (PartialMatch) partialMatches.get(i);
                // Parents are compared by identity: the same table object is passed back.
                if (match.previous == parent)
                {
                    match.setCurrent(element);
                    // Deeper partial matches under an earlier sibling are dropped.
                    for (int j = partialMatches.size() - 1; j > i; j--)
                        partialMatches.removeElementAt(j);
                }
            }
        }
    }

    /** Whether the element's name is the path, or ends with ":" and the path. */
    private static boolean nameMatches(AttributeTable element, String path)
    {
        String name = element.getDescription();
        if (path.equals(name))
            return true;
        String suffix = ":" + path;
        return suffix.length() < name.length() && name.endsWith(suffix);
    }

    /** One step of a path: a name, with an optional [n] index or [@name=value] filter. */
    private static class Step
    {
        String path = "";
        String name = "";
        String value = "";
        int index = -1;

        void reset()
        {
            index = -1;
            path = "";
            name = "";
            value = "";
        }

        /** Returns 0 when the step is valid and 1 when it is not. */
        int parse(String step)
        {
            reset();
            if (step.startsWith("@"))
                return parseAttribute(step);

            int selStart = step.indexOf("[");
            int selEnd = step.indexOf("]");
            if (selStart >= 0 && selEnd > selStart)
            {
                path = step.substring(0, selStart).trim();
                String selector = step.substring(selStart + 1, selEnd).trim();
                // Nothing may follow the selector.
                if (step.substring(selEnd + 1).trim().length() > 0)
                {
                    path = "";
                    return 1;
                }
                if (selector.startsWith("@"))
                    return parseAttribute(selector);
                return parseIndex(selector);
            }
            else if (selStart < 0 && selEnd < 0)
            {
                path = step.trim();
                return 0;
            }
            return 1;
        }

        boolean isIndexed()
        {
            return index > 0;
        }

        boolean hasFilter()
        {
            return name.length() > 0 && value.length() > 0;
        }

        boolean hasPath()
        {
            return path.length() > 0;
        }

        boolean matches(AttributeTable element)
        {
            ByteBuffer2 found = new ByteBuffer2();
            return element.findSecondary(name, found) && found.getText().equals(value);
        }

        boolean matchesName(AttributeTable element)
        {
            return nameMatches(element, path);
        }

        private int parseAttribute(String selector)
        {
            int eq = selector.indexOf('=');
            // At least one character between "@" and "=": "@id = 5" names id with value 5.
            if (selector.startsWith("@") && eq > 0)
            {
                name = selector.substring(1, eq).trim();
                value = selector.substring(eq + 1).trim();
                return 0;
            }
            name = "";
            value = "";
            return 1;
        }

        private int parseIndex(String selector)
        {
            try
            {
                index = Integer.parseInt(selector.trim());
            }
            catch (NumberFormatException e)
            {
                index = -1;
            }
            // Indexes start at 1.
            if (index > 0)
                return 0;
            index = -1;
            return 1;
        }
    }

    /**
     * A match that has reached one step of the path: the parent it hangs under, the child now
     * current, how many children were seen and how many of them had the step's name.
     */
    private static class PartialMatch
    {
        AttributeTable previous = null;
        AttributeTable current = null;
        int index = -1;
        String pattern = "";
        int itemCount = 0;
        int nameCount = 0;

        void setCurrent(AttributeTable element)
        {
            current = element;
            itemCount++;
            if (pattern.length() > 0 && nameMatches(element, pattern))
                nameCount++;
        }

        /** An index counts all children without a name and the children of that name with one. */
        boolean matches(AttributeTable element, Step step)
        {
            if (current != element)
                return false;
            if (step.hasPath() && !nameMatches(element, step.path))
                return false;
            if (step.isIndexed())
            {
                if (!step.hasPath())
                {
                    if (itemCount != step.index)
                        return false;
                }
                else if (nameCount != step.index)
                    return false;
            }
            if (step.hasFilter() && !step.matches(element))
                return false;
            return true;
        }
    }
}
