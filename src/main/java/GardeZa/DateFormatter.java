/*
 * Holds one date and time as separate integer fields, fills them by parsing either ISO-style text
 * or spaced text with a day name, day, month name, year and time, and writes them out through a
 * pattern of repeated letters. initNames must run before formatting or spaced parsing, because the
 * name lists it fills are what map names to indexes and back. Both parsers share buffer and
 * parseState: each splits the text at separator characters and hands every finished token to a
 * part handler. That handler stores the token according to how many tokens were stored before it.
 */
package GardeZa;

public class DateFormatter 
{
    /**
     * Keeps the text of the last parse; format copies it to the output when given an empty
     * pattern.
     */
    protected TextBuffer buffer = new TextBuffer(); 
    protected StringRecordList twoLetterDays = new StringRecordList();
    protected StringRecordList fullDays = new StringRecordList();
    protected StringRecordList shortDays = new StringRecordList();
    protected StringRecordList shortMonths = new StringRecordList();
    protected StringRecordList fullMonths = new StringRecordList();
     
    protected int year;
    protected int month;
    protected int day;
    protected int hour;
    protected int minute;
    protected int second;
    protected int weekday;
    /**
     * Counts the tokens stored so far and picks which field the next token fills; each parse
     * resets it to 0.
     */
    protected int parseState;


    public void initNames()
    {
        // Clearing first lets repeated calls leave each list with exactly its twelve or seven
        // names. The day lists start at Sunday, so index 0 matches the 0 that dayOfWeek returns
        // for Sunday.
        fullMonths.clear();
        shortMonths.clear();
        twoLetterDays.clear();
        shortDays.clear();
        fullDays.clear();

        fullMonths.addString("January");
        fullMonths.addString("February");
        fullMonths.addString("March");
        fullMonths.addString("April");
        fullMonths.addString("May");
        fullMonths.addString("June");
        fullMonths.addString("July");
        fullMonths.addString("August");
        fullMonths.addString("September");
        fullMonths.addString("October");
        fullMonths.addString("November");
        fullMonths.addString("December");

        shortMonths.addString("Jan");
        shortMonths.addString("Feb");
        shortMonths.addString("Mar");
        shortMonths.addString("Apr");
        shortMonths.addString("May");
        shortMonths.addString("Jun");
        shortMonths.addString("Jul");
        shortMonths.addString("Aug");
        shortMonths.addString("Sep");
        shortMonths.addString("Oct");
        shortMonths.addString("Nov");
        shortMonths.addString("Dec");

        twoLetterDays.addString("Su");
        twoLetterDays.addString("Mo");
        twoLetterDays.addString("Tu");
        twoLetterDays.addString("We");
        twoLetterDays.addString("Th");
        twoLetterDays.addString("Fr");
        twoLetterDays.addString("Sa");

        shortDays.addString("Sun");
        shortDays.addString("Mon");
        shortDays.addString("Tue");
        shortDays.addString("Wed");
        shortDays.addString("Thu");
        shortDays.addString("Fri");
        shortDays.addString("Sat");

        fullDays.addString("Sunday");
        fullDays.addString("Monday");
        fullDays.addString("Tuesday");
        fullDays.addString("Wednesday");
        fullDays.addString("Thursday");
        fullDays.addString("Friday");
        fullDays.addString("Saturday");
    }


    public int format(TextBuffer out, String fmt)
    {
        int result = 0;
        int i = 0;
        TextBuffer f = new TextBuffer();

        f.setText(fmt);
        if (f.length() <= 0)
            out.setText(buffer.toString());

        // A run of one letter is read as a single field whose width n is the run length. For
        // example, "yyyy-MM-dd" gives y with 4, '-' with 1, M with 2, '-' with 1 and d with 2.
        for(i = 0;i < f.length();i++)
        {
            int n = 1;
            char c = f.charAt(i);
            while (i+1 < f.length() && f.charAt(i+1) == c) {
                i++;
                n++;
            }

            switch (c) {
            case 'y':
            case 'Y':
                switch (n) {
                // One to three y letters ask for a two-digit year and four or more ask for four
                // digits; appendPadded allows truncation when the year has more digits than that
                // width.
                case 1:
                case 2:
                case 3:
                    appendPadded(out, year, 2, '0');
                    break;
                default:
                    appendPadded(out, year, minOf(n, 4), '0');
                    break;
                }
                break;
            case 'M':
                switch (n) {
                case 1:
                case 2:
                    // Widening to 2 for months 10 to 12 keeps a single M from truncating a
                    // two-digit month. Months 1 to 9 print unpadded with one M, so March prints
                    // "3", while "MM" prints "03".
                    if (month > 9) n = 2;
                    appendPadded(out, month, minOf(n, 2), '0');
                    break;
                case 3:
                    // Month is 1-based, so it is shifted to the 0-based list index; three M
                    // letters give the short name and four or more the full name.
                    out.append(shortMonths.getItem(month - 1));
                    break;
                default:
                    out.append(fullMonths.getItem(month - 1));
                    break;
                }
                break;
    
            case 'd':
                // Day, hour, minute and second never truncate, so the width only adds leading
                // zeros: day 5 prints "05" for "dd" and "5" for "d".
                appendNumber(out, day, minOf(n, 2), '0', false); 
                break;

    
            case 'D':
                switch (n) {
                case 1:
                    // One D gives the two-letter name, two give the three-letter name and three or
                    // more the full name, all indexed by weekday with 0 for Sunday.
                    out.append(twoLetterDays.getItem(weekday));
                    break;
    
                case 2:
                    out.append(shortDays.getItem(weekday));
                    break;
    
                default:
                    out.append(fullDays.getItem(weekday));
                    break;
                }
    
                break;
            case 'h':
                {
                    // Converts from 24-hour to 12-hour time: 13 becomes 1, 12 stays 12, and 0
                    // becomes 12 through the branch below.
                    int temp = hour > 12 ? hour - 12 : hour;
                    if (temp == 0) 
                        appendNumber(out, 12, minOf(n, 2), '0', false); 
                    else 
                        appendNumber(out, temp, minOf(n, 2), '0', false); 
                    break;
                }
    
            case 'H':
                appendNumber(out, hour, minOf(n, 2), '0', false); break;
    
            case 'm':
                appendNumber(out, minute, minOf(n, 2), '0', false); break;
    
            case 's':
                appendNumber(out, second, minOf(n, 2), '0', false); break;
    
            case 'A':
            case 'a':
                switch (n) {
                case 1:
                    // Hours 0 to 11 count as morning and 12 to 23 as afternoon.
                    out.append(hour < 12 ? "A" : "P");
                    break;
    
                default:
                    out.append(hour < 12 ? "AM" : "PM");
                    break;
                }
    
                break;
    
            case 'Z':
            case 'z':
                // No time zone is stored, so any run of z or Z prints GMT.
                out.append("GMT");
                break;
      
            default:
                while (n-- > 0) out.append(c);
                break;
            }
        }

        // result is never changed, so format always returns 0.
        return result;
    }

    private static int minOf(int i1, int i2) {
        return i1 <= i2 ? i1 : i2;
    }

    private int appendPadded(TextBuffer out, int n, int minSize, char pad) {
        return appendNumber(out, n, minSize, pad, true);
    }

    private int appendNumber(TextBuffer out, int n, int minSize, char pad, boolean allowTruncate) {
        TextBuffer d = new TextBuffer();
        // The sign is written before any padding, so -5 with width 3 gives "-005".
        if (n < 0) {
            out.append("-");
            n = -n;
        }

        d.append(n);
        // Adds minSize minus the digit count in pad characters, none when the number is already at
        // least that wide.
        for (int i = 0; i < minSize - d.length(); i++)
            out.append(pad);
    
        // Only calls that allow truncation shorten the digits, and only when there are more of
        // them than minSize.
        if (allowTruncate && minSize < d.length())
            d.truncate(d.length() - minSize);

        return out.append(d.toString());
    }

    public void parseInput(String nativeDate, boolean calcDiff)
    {
        // Passing true selects the spaced form such as "Sun, 17 Apr 2005 15:22:47"; passing false
        // selects the ISO form.
        if (calcDiff)
            parseSpaced(nativeDate);
        else
            parseIsoDate(nativeDate);
    }

    private void parseSpaced(String nativeDate)
    {
        buffer.setText(nativeDate);
        TextBuffer dt = new TextBuffer();
        parseState = 0;

        for(int i = 0;i < buffer.length();i++)
        {
            char c = buffer.charAt(i);

            // A token is stored only when a separator follows it. The space after a comma
            // therefore yields an empty token, which parseSpacedPart ignores.
            if (c == ',' || c == ' ' || c == ':')
                parseSpacedPart(dt);
            else
                dt.append(c);
        }
    }

    private void parseIsoDate(String isoDate)
    {
        buffer.setText(isoDate);
        TextBuffer dt = new TextBuffer();
        parseState = 0;
        
        for(int i = 0;i < buffer.length();i++)
        {
            char c = buffer.charAt(i);
            
            // "2005-04-17T15:22:47Z" splits into six tokens, and the final Z is what commits the
            // seconds.
            if (c == '-' || c == 'T' || c == ':' || c == 'Z')
                parseIsoPart(dt); 
            else
                dt.append(c);
        }
    }
    

    private void parseSpacedPart(TextBuffer dt)
    {
        // Returning before parseState advances means runs of separators do not shift later tokens
        // into the wrong fields.
        if (dt.length() == 0)  
            return;

        switch (parseState)
        {
        case 0: // sun
            // In spaced text the weekday comes from the name lookup rather than being computed
            // from the date.
            weekday = shortDays.indexOf(dt.toString()); 
            break;
        case 1: // sun, 17
            day = dt.parseInt(); 
            break;
        case 2: // sun, 17 apr
            // The 0-based list index is shifted to a 1-based month, so "Apr" at index 3 gives 4.
            month = shortMonths.indexOf(dt.toString()) + 1; 
            break;
        case 3: // sun, 17 apr 2005
            year = dt.parseInt();
            break;
        case 4: // sun, 17 apr 2005 15
            hour = dt.parseInt();
            break;
        case 5: // sun, 17 apr 2005 15:22
            minute = dt.parseInt();
            break;
        case 6: // sun, 17 apr 2005 15:22:47
            second = dt.parseInt();
            break;
        }

        // the time zone is not parsed
        dt.clear();
        parseState++;
    }

    private void parseIsoPart(TextBuffer dt)
    {
        if (dt.length() == 0)  
            return;

        switch (parseState)
        {
        case 0: // 2005
            year = dt.parseInt();
            break;
        case 1: // 2005-04
            month = dt.parseInt();
            break;
        case 2: // 2005-04-17
            day = dt.parseInt();
            // ISO text has no day name, so the weekday is computed here, once year, month and day
            // are all set.
            weekday = dayOfWeek(year, month, day);
            break;
        case 3: // 2005-04-17T15
            hour = dt.parseInt();
            break;
        case 4: // 2005-04-17T15:22
            minute = dt.parseInt();
            break;
        case 5: // 2005-04-17T15:22:47
            second = dt.parseInt();
            break;
        }

        dt.clear();
        parseState++;
    }

    private static int dayOfWeek(int year, int month, int day) 
    {
        // returns 0 for Sunday through 6 for Saturday
        int[] codes = { 0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4 };

        // January and February are counted as months of the previous year. For 2005-04-17 the sum
        // is 2005+501-20+5+5+17 = 2513, and 2513 % 7 = 0, which is Sunday.
        if (month < 3)
            year--;
        return (year + year/4 - year/100 + year/400 + codes[month - 1] + day) % 7;
    }
}
