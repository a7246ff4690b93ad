package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

class FileStore2 implements SettingAccessor {
    private static Object m_obj = new Object();

    private RandomAccessFile file;

    public FileStore2(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public ConnectionSettings4 getSetting(String id) throws ApiException2 {
        ConnectionSettings4 setting;
        synchronized (m_obj) {
            Hashtable list = parseSettings(readData());
            if (list.containsKey(id)) {
                setting = (ConnectionSettings4) list.get(id);
            } else {
                setting = null;
            }
        }
        return setting;
    }

    @Override
    public void setSetting(String id, ConnectionSettings4 setting) throws ApiException2 {
        synchronized (m_obj) {
            Hashtable list = parseSettings(readData());
            list.put(id, setting);
            writeData(serializeSettings(list));
        }
    }

    // Records are NUL-separated; the first field of each record holds its key.
    private Hashtable<String, ConnectionSettings4> parseSettings(String value) throws ApiException2 {
        Hashtable<String, ConnectionSettings4> retval = new Hashtable<>();
        try {
            String[] rows = value.split("\u0000");
            for (String row : rows) {
                ScriptParser parser = new ScriptParser(row);
                MfRecord first = parser.next();
                if (first != null) {
                    String key = first.value;
                    ConnectionSettings4 c = ContextFactory.newContext();
                    while (true) {
                        MfRecord r = parser.next();
                        if (r == null) {
                            break;
                        } else if (r.value != null) {
                            c.setValue(r.name, r.value);
                        }
                    }
                    if (key != null) {
                        retval.put(key, c);
                    }
                }
            }
            return retval;
        } catch (Exception ex) {
            throw new ApiException2("ShareStorage", ErrorUtil.describe(ex));
        }
    }

    private String serializeSettings(Hashtable<String, ConnectionSettings4> recs) throws ApiException2 {
        StringBuilder buffer = new StringBuilder();
        Enumeration keys = recs.keys();
        while (keys.hasMoreElements()) {
            ParamWriter writer = new ParamWriter();
            String key = (String) keys.nextElement();
            writer.add("key", key);
            ConnectionSettings4 context = recs.get(key);
            for (String name : context.getNames()) {
                String value = context.getValue(name);
                if (value != null) {
                    writer.add(name, value);
                }
            }
            buffer.append(writer.build()).append("\u0000");
        }
        return buffer.toString();
    }

    private String readData() throws ApiException2 {
        try {
            this.file.seek(0L);
            byte[] b = new byte[255];
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            while (true) {
                int r = this.file.read(b, 0, b.length);
                if (r == -1) {
                    break;
                }
                buff.write(b, 0, r);
            }
            String data = new String(buff.toByteArray(), "utf8");
            return data;
        } catch (IOException ex) {
            throw new ApiException2("ShareStorage", ErrorUtil.describe(ex));
        }
    }

    private void writeData(String data) throws ApiException2 {
        try {
            this.file.seek(0L);
            this.file.setLength(0L);
            this.file.write(data.getBytes("utf8"));
        } catch (IOException ex) {
            throw new ApiException2("ShareStorage", ErrorUtil.describe(ex));
        }
    }
}
