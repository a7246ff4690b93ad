package GardeZa;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes rows of delimiter separated values to a file.
 */
public class CsvFileWriter2 extends ValueConsumer implements BulkRowWriter {
    private int fieldIndex;
    private Exception error;
    private StatementBackend file;
    private boolean initialized;
    private int rowCount;
    protected ConnectionSettings4 config3;
    protected String uri;
    private Charset charset;
    private boolean writeHeaders;
    protected String delimiter;
    private byte[] fieldSeparator;
    private byte[] rowSeparator;
    private int fieldsPerRow;
    private int recordCount;
    private ColumnMetaDataList header;

    /**
     * Creates the file writer.
     *
     * @param p
     *            The ConnectionProperties object with which the connection will
     *            be initiated.
     *
     */
    public CsvFileWriter2(ConnectionProperties p) {
        super(p);
    }

    /**
     * Executes a query. DROP creates the target file; INSERT appends the data
     * to it.
     *
     * @param cmd
     *            The Command object
     * @param ps
     *            The execution context.
     * @param rowLimit
     *            The maximum number of records of result table.
     * @return The resulting ResultCursor object
     */
    @Override
    public ResultCursor execute(Query cmd, ExecutionContext ps, int rowLimit)
            throws Exception {
        // DROP only creates the target file and returns an empty result; INSERT appends the row
        // and closes the file before returning a slice of one.
        SqlText stmt = cmd.getSqlText();
        DialectKind cmdType = stmt.isClosed();
        if (cmdType == DialectKind.DROP) {
            exportToFile(stmt);
            return new EmptyCursor(0);
        } else if (cmdType == DialectKind.INSERT) {
            // The row is appended to the table's file, which keeps its header and rows; only DROP
            // starts the file anew.
            write(cmd.getSqlText(), ps);
            // The counts are taken before the file is closed again; closeAndGetCounts already
            // closes it, so the following close finds no open file.
            closeAndGetCounts();
            createDefaultLogger();
            return new ResultSlice(1);
        }
        return super.execute(cmd, ps, rowLimit);
    }

    /**
     * Creates the file for the table of the statement.
     */
    private void exportToFile(SqlText stmt) throws ApiException2 {
        findOwnerStatement();
        // The table name is lowercased and every character other than letters, digits, dot and
        // hyphen becomes an underscore, so "My Table" yields "my_table.csv".
        String table = stmt.getBuffer().getName().toLowerCase()
                .replaceAll("[^a-zA-Z0-9.\\-]", "_");
        String tableName = tableTypeFor(table);
        StatementBackend tmpfile = FileDataReader
                .createFileSource(uri, config3);
        // This builds a separate source each time and only names and flushes it; the file field
        // used by write is not touched here.
        tmpfile.contains(tableName);
        tmpfile.flush();
    }

    /*
     * Creates the settings and fills them from the connection properties.
     */
    private void initConfig() throws ApiException2 {
        config3 = MetadataRowFactory.newContext();
        ConnectionSettings3.applyProperties(props, config3, new Object());
    }

    protected void findOwnerStatement() throws ApiException2 {
        // Settings are read once per instance; later changes to the connection properties are not
        // picked up until initialized is cleared.
        if (!initialized) {
            initConfig();
            String charsetName = StringUtil.valueOrDefault(
                    config3.getProperty("charset"), "utf-8");
            charset = Charset.forName(charsetName);
            writeHeaders = StringUtil.toBoolean(config3
                    .getProperty("hdr"), false);
            delimiter = StringUtil
                    .valueOrDefault(
                            config3.getProperty("FMT"), ",");
            // "CsvDelimited" and "TabDelimited" are keywords for comma and tab; any other FMT
            // value is taken literally as the separator, so it may span several characters.
            if (StringUtil.equalsIgnoreCase(delimiter, "CsvDelimited")) {
                delimiter = ",";
            }
            if (StringUtil.equalsIgnoreCase(delimiter, "TabDelimited")) {
                delimiter = "\t";
            }
            // Separators are encoded once with the configured charset, so every field and row
            // written later uses the same bytes.
            fieldSeparator = StringUtil.getBytes(delimiter,
                    charsetName);
            rowSeparator = StringUtil.getBytes("\n", charsetName);
            uri = config3.getProperty("uri");
            recordCount = 0;
            rowCount = 0;
            initialized = true;
        }
    }

    /**
     * Write records to output file.
     */
    @Override
    public void write(SqlText cmd) throws Exception {
        write(cmd, new ExecutionContext());
    }

    /**
     * Write records to output file.
     */
    @Override
    public void write(SqlText cmd, ExecutionContext ps)
            throws Exception {
        findOwnerStatement();
        String table = cmd.getBuffer().getName().toLowerCase()
                .replaceAll("[^a-zA-Z0-9.\\-]", "_");
        String tableName = tableTypeFor(table);
        EnvironmentUtils.applyParameters(cmd, ps,
                "yyyy-MM-dd'T'HH:mm:ss.fffzzz");
        // The target file is opened only on the first row; later rows append to it until it is
        // closed, even if the table name changes.
        if (file == null) {
            file = FileDataReader.createFileSource(uri,
                    config3);
            setFileName(file, tableName);
            // The column count of the first statement fixes fieldsPerRow, which writeField uses to
            // decide where a row ends.
            fieldsPerRow = cmd.getBuffer().getColumns().size();
            // The values go to the places of the table's header, which the table's columns give;
            // a table that has none yet takes them in the statement's order.
            try {
                header = props.getTableColumns(null, null, cmd.getBuffer().getName());
            } catch (Exception e) {
                header = null;
            }
            if (writeHeaders) {
                props.log("Writing headers is not supported.", 3);
                writeHeaders = false;
            }
        }
        StreamWrapper output = file.getOutput();
        writeRecord(output, cmd.getInsert());
        rowCount++;
    }

    protected void ensureConfig() throws ApiException2 {
        if (file != null) {
            file.dispatch(true, uri, config3);
        }
    }

    protected void setFileName(StatementBackend file, String name) {
        file.contains(name);
    }

    protected String tableTypeFor(String name) {
        // If no extension, add ".csv"
        String tableName = name;
        // A name that already has any extension is kept as is, so "data.txt" stays unchanged while
        // "data" becomes "data.csv".
        if (StringUtil.isEmpty(StringUtil.getExtension(name))) {
            tableName = name + ".csv";
        }
        return tableName;
    }

    /**
     * Closes the current file if one is open.
     */
    @Override
    public void createDefaultLogger() throws Exception {
        // Closing releases output, input and the source, then clears the field so the next write
        // opens a fresh file; calling it with no open file does nothing.
        if (file != null) {
            file.open();
            file.getOutput().close();
            file.getInput().close();
            file.close();
            file = null;
        }
    }

    @Override
    public int[] closeAndGetCounts() throws Exception {
        createDefaultLogger();
        // Only the per-batch row counter is reset; recordCount keeps growing across batches.
        rowCount = 0;
        return new int[] { recordCount };
    }

    @Override
    public int getRecordCount(int index) {
        return recordCount;
    }

    @Override
    public Exception getError(int i) {
        return error;
    }

    @Override
    public int getRowCount3() {
        return rowCount;
    }

    /**
     * Writes the values of an insert as one record. Values of type 12 are
     * quoted.
     */
    private void writeRecord(StreamWrapper output, InsertCommand ins)
            throws ApiException2 {
        // Extract fields, one per header column: the value named for it, or an empty field
        List values = ins.getValues();
        if (header != null && header.size() > 0) {
            values = new ArrayList();
            for (int i = 0; i < header.size(); i++) {
                NamedEntity named = null;
                for (NamedEntity v : ins.getValues())
                    if (v.getPrimaryName().equalsIgnoreCase(header.getColumnName(i)))
                        named = v;
                values.add(named);
            }
        }
        Iterator it = values.iterator();
        NamedEntity column;
        for (; it.hasNext();) {
            column = (NamedEntity) it.next();
            if (column == null) {
                if (it.hasNext()) {
                    writeBytes(output, fieldSeparator);
                }
                continue;
            }
            SqlValue fv = column.getOuter().getValue();
            // Only values of type 12 get surrounding quotes; all values, quoted or not, have
            // embedded quotes doubled, so He said "hi" becomes He said ""hi"".
            boolean enc = fv.getSqlType() == 12;
            if (enc) {
                writeString(output, "\"");
            }
            // Double embedded quotes
            char[] chars = fv.asString("")
                    .toCharArray();
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '\"') {
                    writeString(output, chars[i] + "");
                }
                writeString(output, chars[i] + "");
            }
            if (enc) {
                writeString(output, "\"");
            }
            // The separator goes between fields, so a row has as many fields as the header.
            if (it.hasNext()) {
                writeBytes(output, fieldSeparator);
            }
        }
        // Write row
        writeBytes(output, rowSeparator);
        recordCount++;
    }

    public void writeField(StreamWrapper output, String field) {
        writeString(output, field);
        fieldIndex++;
        // Once fieldsPerRow fields have been written the counter wraps to zero and a row separator
        // replaces the field separator; with three fields per row the third is followed by the
        // newline.
        if (fieldIndex >= fieldsPerRow) {
            fieldIndex = 0;
            writeBytes(output, rowSeparator);
        } else {
            writeBytes(output, fieldSeparator);
        }
    }

    private void writeString(StreamWrapper output, String field) {
        try {
            // Write failures are passed on to the caller, so a failing stream cannot lose data
            // unnoticed.
            output.write(field.getBytes(charset));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void rollback() throws ApiException2 {
        try {
            // Any failure while closing is rethrown as an ApiException2 with code "300".
            createDefaultLogger();
        } catch (Exception e) {
            throw new ApiException2("300", StringUtil
                    .getErrorMessage(e));
        }
    }

    private void writeBytes(StreamWrapper stream, byte[] bytes) {
        try {
            stream.write(bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cancel() throws Exception {
        createDefaultLogger();
        super.cancel();
    }

}
