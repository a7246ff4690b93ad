/*
 * Prints command-line usage to standard output: the syntax line, then one row per option sorted by
 * key, ignoring case, word-wrapped to width characters. printOptions first builds every option's
 * prefix and finds the widest one. It then pads each prefix to that width plus descPad so
 * descriptions line up, and continuation lines are indented to the same column. The public fields
 * can be changed before printing to alter width, padding, prefixes and line separator.
 */
package GardeZa;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/** * A formatter for printing help statements.  */
public class HelpFormatter {
    public static final int     DEFAULT_WIDTH           = 100;
    public static final int     DEFAULT_LEFT_PAD        = 1;
    public static final int     DEFAULT_DESC_PAD        = 3;
    public static final String  DEFAULT_OPT_PREFIX      = "-";
    public static final String  DEFAULT_LONG_OPT_PREFIX = "--";

    public int            width = DEFAULT_WIDTH;
    public int            leftPad = DEFAULT_LEFT_PAD;
    public int            descPad = DEFAULT_DESC_PAD;
    public String         newLine = System.getProperty("line.separator");
    public String  optPrefix = DEFAULT_OPT_PREFIX;

    public String  longOptPrefix = DEFAULT_LONG_OPT_PREFIX;
    private Comparator      comparator  = new OptionComparator();

    /**     * Print the help.     * @param cmdLineSyntax The command line syntax     * @param options The command line options      */
    public void printHelp(String cmdLineSyntax, ColumnList2 options)
    {
        // The syntax string is printed as the header, and the footer is empty, so no footer block
        // appears.
        printHelpTo(
                width,
                cmdLineSyntax,
                options,
                "");
    }
    /**     * Print the help.     * @param width The number of characters to display per line     * @param cmdLineSyntax The command line syntax     * @param options The command line options      */
    private void printHelpTo(
            int          width,
            String                        cmdLineSyntax,
            ColumnList2       options,
            String                        footer)
    {
        // System.out is flushed after printing but not closed.
        PrintWriter pw = new PrintWriter(System.out);

        printSections(
                pw,
                width,
                cmdLineSyntax,
                options,
                leftPad,
                descPad,
                footer);
        pw.flush();
    }

    private void printSections(
            PrintWriter pw,
            int         width,
            String      header,
            ColumnList2 options,
            int         leftPad,
            int         descPad,
            String      footer)
    {
        if (!StringUtil.isEmpty(header))
            printTextBlock(pw, width, header);

        printOptions(pw, width, options, leftPad, descPad);

        if (!StringUtil.isEmpty(footer))
            printTextBlock(pw, width, footer);
    }

    private void printOptions(
            PrintWriter                  pw,
            int                          width,
            ColumnList2       options,
            int                          leftPad,
            int                          descPad)
    {
        StringBuffer sb = new StringBuffer();
        String lpad = createPadding(leftPad);
        String dpad = createPadding(descPad);

        int max = 0;
        Vector prefixList = new Vector();

        Vector optList = options.getColumns();
        // Sorting is done in place on the vector returned by getColumns, so the options object
        // sees the new order if that vector is its own.
        Collections.sort(optList, comparator);

        for (Iterator it = optList.iterator(); it.hasNext(); )
        {
            CommandOption option = (CommandOption) it.next();
            StringBuffer optBuf = new StringBuffer(8);

            if(option.getOpt() == null){
                //long option only
                optBuf.append(lpad + "   " + longOptPrefix).append(option.getLongOpt());

            }
            else{
                //short option, followed by the long option if present
                optBuf.append(lpad).append(optPrefix).append(option.getOpt());

                if(option.hasLongOpt())
                    optBuf.append(',').append(longOptPrefix).append(option.getLongOpt());
            }

            if (option.hasArg())
            {
                if(option.hasArgName())
                  optBuf.append(" <").append(option.getArgName()).append(">");
                else
                  optBuf.append(' ');
            }

            prefixList.add(optBuf);
            // max ends as the length of the widest prefix, left padding included. For example,
            // prefixes of 5 and 12 characters give 12.
            max = (optBuf.length() > max) ? optBuf.length() : max;
        }

        int i = 0;

        for (Iterator it = optList.iterator(); it.hasNext(); )
        {
            CommandOption option = (CommandOption) it.next();
            // prefixList was filled in optList order, so the counter i pairs each option with its
            // prefix from the first pass.
            StringBuffer optBuf = new StringBuffer(prefixList.get(i++).toString());

            if (optBuf.length() < max)
                optBuf.append(createPadding(max - optBuf.length()));

            optBuf.append(dpad);
            // Continuation lines are indented to the column where descriptions start. With max 12
            // and descPad 3, that is column 15.
            int nextLineTabStop = max + descPad;

            if (option.getDescription() != null)
                optBuf.append(option.getDescription());

            renderWrapped(sb, width, nextLineTabStop, optBuf.toString());
            sb.append(newLine);
        }

        // Each row already ends with newLine, so println adds one more line break after the last
        // row.
        pw.println(sb.toString());
    }

    private void printTextBlock(
            PrintWriter pw,
            int         width,
            String      text)
    {
        printWrapped(pw, width, 0, text);
    }

    private void printWrapped(PrintWriter pw, int width, int nextLineTabStop, String text)
    {
        StringBuffer sb = new StringBuffer(text.length());
        renderWrapped(sb, width, nextLineTabStop, text);
        pw.println(sb.toString());
    }

    private StringBuffer renderWrapped(
            StringBuffer        sb,
            int                 width,
            int                 nextLineTabStop,
            String              text)
    {
        int          pos     = findWrapPos(text, width, 0);


        if (pos == -1){
            sb.append(rtrim(text));
            return sb;
        }
        else{
            sb.append(rtrim(text.substring(0, pos)))
                    .append(newLine);
        }

        // For example, with width 10 and a tab stop of 10, the padding alone would fill every line
        // and no text could be consumed.
        if (nextLineTabStop >= width) {
            // stops infinite loop happening
            nextLineTabStop = 1;
        }

        // all following lines must be padded with nextLineTabStop space characters
        final String padding = createPadding(nextLineTabStop);

        while (true)
        {
            // Each pass drops the text already emitted, trims it and adds the padding again, so
            // break positions are measured from the start of the padded line.
            text = padding + text.substring(pos).trim();
            pos = findWrapPos(text, width, 0);

            if (pos == -1)
            {
                sb.append(text);

                return sb;
            }

            // When the only break found is the last padding space, the line is cut hard at width
            // instead, so a word longer than the line is split rather than re-emitted forever.
            if ( (text.length() > width) && (pos == nextLineTabStop - 1) )
            {
                pos = width;
            }

            sb.append(rtrim(text.substring(0, pos))).append(newLine);
        }
    }


    /**
     * A newline or tab at or before width wins, and the break falls just after it. Otherwise, -1
     * means the rest fits. Failing that, the last space, newline or carriage return at or before
     * startPos+width is used, then the first one after it, and finally -1 if there is none.
     */
    private int findWrapPos(String text, int width, int startPos)
    {
        int pos = -1;

        // the line ends before the max wrap pos or a new line char found
        if (((pos = text.indexOf('\n', startPos)) != -1 && pos <= width)
                || ((pos = text.indexOf('\t', startPos)) != -1 && pos <= width))
        {
            return pos+1;
        }
        else if ((startPos + width) >= text.length())
        {
            return -1;
        }

        // look for the last whitespace character before startPos+width
        pos = startPos + width;

        char c;

        while ((pos >= startPos) && ((c = text.charAt(pos)) != ' ')
                && (c != '\n') && (c != '\r'))
        {
            --pos;
        }

        // A break at startPos itself is rejected, so a line that opens with an overlong word falls
        // through to the forward search.
        if (pos > startPos)
        {
            return pos;
        }

        // look for the first whitespace character after startPos + width
        pos = startPos + width;

        final int size = text.length();

        while ((pos < size) && ((c = text.charAt(pos)) != ' ')
            && (c != '\n') && (c != '\r'))
        {
            ++pos;
        }

        return (pos == size) ? -1 : pos;
    }

    private String createPadding(int len)
    {
        StringBuffer sb = new StringBuffer(len);

        for (int i = 0; i < len; ++i)
        {
            sb.append(' ');
        }

        return sb.toString();
    }

    private String rtrim(String s)
    {
        if ((s == null) || (s.length() == 0))
        {
            return s;
        }

        int pos = s.length();

        // Only trailing whitespace is removed; leading continuation padding is kept.
        while ((pos > 0) && Character.isWhitespace(s.charAt(pos - 1)))
        {
            --pos;
        }

        return s.substring(0, pos);
    }

    private class OptionComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2){
            CommandOption opt1 = (CommandOption) o1;
            CommandOption opt2 = (CommandOption) o2;

            // Keys "b" and "A" therefore sort as "A", "b".
            return opt1.getKey().compareToIgnoreCase(opt2.getKey());
        }
    }
}
