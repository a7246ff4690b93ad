package LanneTro;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * A formatter for command line help documentation.
 *
 */
public class HelpFormatter
{
    /**
     * Default width for help output
     */
    public static final int DEFAULT_WIDTH = 100;

    /**
     * Default number of spaces to pad before an option
     */
    public static final int DEFAULT_LEFT_PAD = 1;

    /**
     * Default number of spaces to pad before a description
     */
    public static final int DEFAULT_DESC_PAD = 3;

    /**
     * Short option prefix
     */
    public static final String OPT_PREFIX = "-";

    /**
     * Long option prefix
     */
    public static final String LONG_OPT_PREFIX = "--";

    // the output width, default is 100
    public int width = DEFAULT_WIDTH;

    // the left padding, default is 1
    public int leftPad = DEFAULT_LEFT_PAD;

    // the description padding, default is 3
    public int descPad = DEFAULT_DESC_PAD;

    // the OS new line
    public String newLine = System.getProperty("line.separator");

    // Short option prefix
    public String optPrefix = OPT_PREFIX;

    // Long option prefix
    public String longOptPrefix = LONG_OPT_PREFIX;

    // the option comparator
    private Comparator optionComparator = new OptionComparator();

    /**
     * Prints the help on the console.
     *
     * @param header The header text
     * @param opts   The command line options
     */
    public void printHelp(String header, BufferedReadStream opts)
    {
        // Uses the width, leftPad and descPad fields, with an empty footer.
        printHelpWithWidth(width, header, opts, "");
    }

    /**
     * Prints the help on the console.
     *
     * @param width          The width of the help
     * @param header         The header text
     * @param opts           The command line options
     * @param footer         The footer text
     */
    private void printHelpWithWidth(int width, String header,
                            BufferedReadStream opts, String footer)
    {
        // render the help to the printwriter
        PrintWriter pw = new PrintWriter(System.out);

        // The writer wraps System.out and is only flushed, never closed, so System.out stays
        // usable afterwards.
        renderSections(pw, width, header, opts, leftPad, descPad, footer);

        // flush the formatter
        pw.flush();
    }


    private void renderSections(PrintWriter pw, int width,
                            String header,
                            BufferedReadStream opts,
                            int leftPad, int descPad,
                            String footer)
    {
        // An empty header or footer is left out; the option list is always printed.
        if (!StringUtil.isEmpty(header))
        {
            renderText(pw, width, header);
        }

        // print the options
        renderOptionList(pw, width, opts, leftPad, descPad);

        if (!StringUtil.isEmpty(footer))
        {
            renderText(pw, width, footer);
        }
    }

    /**
     * Render the specified Options to the PrintWriter.
     *
     * @param opts           The command line options
     */
    private void renderOptionList(PrintWriter pw,
                            int width, BufferedReadStream opts,
                            int leftPad, int descPad)
    {
        // All options go into one buffer printed with println; each entry also ends in newLine, so
        // the list ends with an empty line.
        StringBuffer sb = new StringBuffer();

        // create the pad strings
        String padLeft = createPadding(leftPad);
        String padDesc = createPadding(descPad);

        // max padding
        int max = 0;

        // pads for options
        Vector pads = new Vector();

        // sort the options
        Vector opLst = opts.getOptions();
        // Sorts the vector from getOptions itself, by getName ignoring case; options with equal
        // names keep their order.
        Collections.sort(opLst, optionComparator);

        // generate the pads
        for (Iterator it = opLst.iterator(); it.hasNext();)
        {
            // initialise a buffer to 2 * 4 chars for two leading spaces
            StringBuffer buf = new StringBuffer(8);

            CommandLineOption option = (CommandLineOption) it.next();

            // With the default prefixes, short-only "v" gives " " + "   --v"; long "verbose" with
            // short "v" gives " -verbose,--v".
            if (option.getLongName() == null)
            {
                buf.append(padLeft)
                   .append("   " + longOptPrefix)
                   .append(option.getShortName());
            }
            else
            {
                buf.append(padLeft)
                   .append(optPrefix)
                   .append(option.getLongName());

                if (option.hasShortName())
                {
                    buf.append(',').append(longOptPrefix).append(option.getShortName());
                }
            }

            // Options with a count get " <prefix>" when they have an argument prefix, else one
            // space.
            if (option.hasCount())
            {
                if (option.hasArgumentPrefix())
                {
                    buf.append(" <").append(option.getArgumentPrefix()).append(">");
                }
                else
                {
                    buf.append(' ');
                }
            }

            pads.add(buf);
            // max is the widest option column; every description starts at the same column after
            // it.
            max = (buf.length() > max) ? buf.length() : max;
        }

        Iterator it = opLst.iterator();
        int count = 0;

        while (it.hasNext())
        {
            CommandLineOption option = (CommandLineOption) it.next();
            // pads was filled from the same sorted list, so index count matches this option.
            StringBuffer buf = new StringBuffer(pads.get(count++).toString());

            if (buf.length() < max)
            {
                buf.append(createPadding(max - buf.length()));
            }

            buf.append(padDesc);

            // Continuation lines of a description line up under its first line, e.g. max 20 and
            // descPad 3 give 23.
            int nextLineIndent = max + descPad;

            if (option.getDescription() != null)
            {
                buf.append(option.getDescription());
            }

            appendWrapped(sb, width, nextLineIndent, buf.toString());

            sb.append(newLine);
        }

        pw.println(sb.toString());
    }

    /**
     * Render the specified text to the specified PrintWriter.
     *
     * @param pw   The printwriter to write the help to
     * @param width     The number of characters to display per line
     * @param text      The text to be written to the PrintWriter
     */
    private void renderText(PrintWriter pw, int width, String text)
    {
        renderWrapped(pw, width, 0, text);
    }

    /**
     * Render the specified text width a maximum width.
     *
     * @param pw       The printwriter to write the help to
     * @param width         The number of characters to display per line
     * @param nextLineTabStop        The position on the next line for the first tab.
     * @param text The text to be rendered.
     */
    private void renderWrapped(PrintWriter pw, int width, int nextLineTabStop, String text)
    {
        StringBuffer sb = new StringBuffer(text.length());

        appendWrapped(sb, width, nextLineTabStop, text);
        pw.println(sb.toString());
    }

    /**
     * The first line is not padded; each later line starts with nextLineTabStop spaces.
     */
    private StringBuffer appendWrapped(StringBuffer sb, int width, int nextLineTabStop, String text)
    {
        int pos = findWrapPos(text, width, 0);

        if (pos == -1)
        {
            sb.append(rtrim(text));

            return sb;
        }

        sb.append(rtrim(text.substring(0, pos))).append(newLine);

        // A tab stop at or past the width would leave no room for text, so it drops to 1.
        if (nextLineTabStop >= width)
            nextLineTabStop = 1;

        String padding = createPadding(nextLineTabStop);

        while (true)
        {
            // trim removes the leading spaces of the rest before the padding is added again.
            text = padding + text.substring(pos).trim();
            pos = findWrapPos(text, width, 0);

            if (pos == -1)
            {
                sb.append(text);

                return sb;
            }

            // A break at the last padding char would emit only padding and repeat forever, so the
            // line is cut hard at width.
            if (text.length() > width && pos == nextLineTabStop - 1)
                pos = width;

            sb.append(rtrim(text.substring(0, pos))).append(newLine);
        }
    }

    /**
     * Find the position where the text will be wrapped.
     *
     * @param text The text being wrapped.
     * @param width The width of the line
     * @param startPos The position from where to begin
     *
     * @return The position in pos or -1 if the current
     * line does not exceed the width
     */
    private int findWrapPos(String text, int width, int startPos)
    {
        int pos = -1;
        char ch = 0;

        // A newline or tab within the width forces a break just after it. The index is compared to
        // width as is, which holds because every caller passes startPos 0.
        if (((pos = text.indexOf('\n', startPos)) != -1 && pos <= width)
                || ((pos = text.indexOf('\t', startPos)) != -1 && pos <= width))
        {
            return pos + 1;
        }
        else if ((startPos + width) >= text.length())
        {
            return -1;
        }

        // look for the last word and/or character on this line
        for (pos = startPos + width;  pos >= startPos && (ch = text.charAt(pos)) != ' ' && ch != '\n' && ch != '\r'; --pos)
            ;

        // A break at startPos itself is not used, since it would give an empty line.
        if (pos > startPos)
        {
            return pos;
        }

        // if we didn't find one, look for the next break after startPos+width
        for (pos = startPos + width;  pos < text.length() && (ch = text.charAt(pos)) != ' ' && ch != '\n' && ch != '\r'; ++pos)
            ;

        return pos == text.length() ? -1 : pos;
    }

    /**
     * Return a String of padding of length len.
     *
     * @param len The length of the String to be returned.
     *
     * @return len spaces concatenated togheter
     */
    private String createPadding(int len)
    {
        // len must not be negative: a negative capacity makes the StringBuffer constructor throw.
        StringBuffer sb = new StringBuffer(len);

        for (int i = 0; i < len; i++)
        {
            sb.append(' ');
        }

        return sb.toString();
    }

    /**
     * Remove the trailing whitespace from the specified
     * String.
     *
     * @param s  The String to remove the trailing space from
     *
     * @return The String with the trailing space removed
     */
    private String rtrim(String s)
    {
        // Null and empty input are returned as they are.
        if (s == null || s.length() == 0)
        {
            return s;
        }

        int pos = s.length();

        while (pos > 0 && Character.isWhitespace(s.charAt(pos - 1)))
        {
            --pos;
        }

        return s.substring(0, pos);
    }

    private class OptionComparator implements Comparator
    {
        /**
         * Compare the option
         */
        @Override
        public int compare(Object o1, Object o2)
        {
            CommandLineOption opt1 = (CommandLineOption) o1;
            CommandLineOption opt2 = (CommandLineOption) o2;

            return opt1.getName().compareToIgnoreCase(opt2.getName());
        }
    }
}
