/*
 * Declares the output callbacks a caller writes through: lines, entries, warnings, errors,
 * records, headers, byte dumps, footers, notices, details, traces, lists, containers and
 * summaries. The interface holds no state and fixes no order of calls; each implementation decides
 * how a call is rendered.
 */
package LanneTro;

public interface MessageSink2 {
    void writeLine(int level, String title);

    void writeEntry(String left, int leftLevel, String right);

    void writeWarning(int level, String title);

    void writeError(int level, String title);

    /**
     * The meaning of the seven ints and of the flags is left to callers and implementations.
     */
    void writeRecord(String title, int i1, int i2, int i3, int i4, int i5, int i6, int i7, boolean[] flags);

    void writeHeader(String title);

    void writeBytes(String left, byte[] right);

    void writeFooter(String title);

    void writeNotice(String title);

    void writeDetail(String left, String right, String detail, int level, String title, int i, boolean[] flags);

    void writeTrace(String title);

    void writeSignedBytes(String left, String right, byte[] detail, boolean[] flags);

    void writeSignedEntry(String left, String right, byte[] detail);

    void writeLines(String[] lines);

    void writeList(String left, String detail, String title, String[] items, boolean b);

    void writeContainer(byte[] image, String left, String right, String detail, String level, String title, boolean[] flags);

    void writeSummary(String title);
}
