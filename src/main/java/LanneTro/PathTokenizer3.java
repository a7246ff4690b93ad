/*
 * Splits a dotted or bracketed path into tokens and hands them out one at a time. load tokenizes
 * the whole string into a list and resets the cursor, and next returns tokens in order until the
 * list is used up. isPathExpression is a separate static test of whether a string looks like such
 * a path.
 */
package LanneTro;

import java.util.Vector;

class PathTokenizer3 {

    public boolean hasNext()
    {
        // Returns false before any load, since parts stays null until then.
        return this.parts!=null && this.index<this.parts.size();

    }
    public PathTokenizer3()
    {
        this.parts=null;
        this.index=0;
    }

    public void clear()
    {
        // Needs a prior load, because parts is null until load assigns it.
        this.parts.clear();
        this.index=0;
    }
    public void load(String path){
        this.parts=tokenize(path);
        this.index=0;
    }


    public String next()
    {
        if(this.parts!=null && hasNext())
        {
            return this.parts.get(index++);
        }
        return null;

    }

    public static boolean isPathExpression(String path)
    {
        if(StringUtil4.isNullOrEmpty(path)) return false;
        // A leading $ alone marks a path, and a leading / rules one out before any other test.
        if(path.charAt(0)=='$') return true;
        if(path.charAt(0)=='/') return false;

        if(path.indexOf("['")>=0 && path.indexOf("']")>0) return true;

        // "a.b" is a path, but "a..b", "a./b" and ".a" are not: the dot needs a character before
        // it and must be followed by a character that is neither a dot nor a slash.
        int pos=path.indexOf('.');
        if(pos>0 && path.length()>pos+1 && path.charAt(pos+1)!= '.' && path.charAt(pos+1)!= '/') {
            return true;
        }
        return false;
    }

    private Vector<String> parts;
    private int index;


    private static Vector<String> tokenize(String json)
    {

        Vector<String> parts=new Vector<String>();

        int prevTokenPos=0;
        // prevChar starts as a non-delimiter, so a leading dot is not read as "..".
        int prevChar='0';

        int length=json.length();
        if(length<=0) return parts;

        int i=0;
        while(true){
            if(i>=length) break;
            int ch=json.charAt(i);

            switch(ch)
            {
                case '.':


                    // Two dots in a row add a ".." token and skip the second dot, so "a..b" yields
                    // a, .., b.
                    if(prevChar=='.') {
                        parts.add("..");
                    }else {
                        if(i-prevTokenPos>0) {
                            parts.add(StringUtil4.substring(json, prevTokenPos, i));
                        }

                    }

                    prevChar = ch;
                    prevTokenPos = (i + 1);

                    break;
                case '[':

                    if(i-prevTokenPos>0) {
                        parts.add(StringUtil4.substring(json, prevTokenPos, i));
                    }
                    prevChar = ch;
                    // The token start stays on the '[' so an unquoted index keeps its brackets, as
                    // in "[0]".
                    prevTokenPos = i;
                    break;

                case ']':
                    if(prevChar=='\'')
                    {
                        // A quote just before ']' marks a quoted name: the span skips the two
                        // leading characters "['" and the closing quote, keeping only the name.
                        parts.add(StringUtil4.substring(json, prevTokenPos+2, i-1));
                    }else {
                        parts.add(StringUtil4.substring(json, prevTokenPos, i + 1));
                    }
                    prevChar = ch;
                    prevTokenPos = i + 1;

                    break;
            }

            prevChar=ch;
            i++;
        }

        // Whatever follows the last delimiter becomes the final token.
        if(prevTokenPos<json.length())
        {
            parts.add(StringUtil4.substringFrom(json,prevTokenPos));
        }
        return parts;
    }
}
