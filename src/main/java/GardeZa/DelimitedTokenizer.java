/*
 * Splits text into tokens separated by a whole delimiter string. It remembers where the last token
 * ended so that nextToken and remainder both continue from that point, and null inputs become
 * empty strings.
 */
package GardeZa;

class DelimitedTokenizer
{
    private String text;
    private String delimiter;
    private int start;
    private int end = -1;

    DelimitedTokenizer(String text, String delims)
    {
        this.text      = (text != null) ? text : "";
        this.delimiter = (delims != null) ? delims : "";
    }

    String nextToken()
    {
        this.start = nextStart();

        if (this.start < this.text.length())
        {
            this.end = this.text.indexOf(this.delimiter, this.start);

            if (this.end == -1)
            {
                this.end = this.text.length();
            }

            return this.text.substring(this.start, this.end);
        }
        else
        {
            // Once the text is used up, nextToken returns empty rather than failing.
            return "";
        }
    }

    private int nextStart()
    {
        // Before the first token, end is -1, so scanning starts at 0. Afterwards it skips the
        // delimiter, or one character when the delimiter is empty. For example, "a,b" with ","
        // yields "a", then resumes at index 2 for "b".
        return (this.end < 0) ? 0 : this.end + Math.max(1, this.delimiter.length());
    }

    String remainder()
    {
        if (nextStart() < this.text.length())
        {
            return this.text.substring(nextStart());
        }
        else
        {
            return "";
        }
    }
}
