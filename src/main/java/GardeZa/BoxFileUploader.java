/*
 * Uploads a local file, named by the FilePath value, as one multipart POST and then cuts each
 * returned entry down to its id. apply builds the request from the connection and options and
 * reads the whole file into memory in chunks. It places those chunks between a JSON attributes
 * part and a closing boundary and posts the result. The response goes to a PagedResultReader at
 * /json/entries with this object as its handler, and writeRecord removes every key except id from
 * the accessor it gets. Success becomes False when reading the file fails and True after the
 * response has been processed.
 */
package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class BoxFileUploader implements RecordChannel, ExpressionSource {
    private final String uploadUrl = "https://upload.box.com/api/2.0/files/content";
    private final int maxChunkSize = 268435456;

    @Override
    public void apply(TableAccessor args) throws ApiException2 {
        ConnectionSettings4 con = args.getConnection();
        StringUtil.applyConnection(args.getOptions(), con, false);
        con.set("timeout", "0");
        HttpRequest client = new HttpRequest(con);
        String boundary = "------------------------69e39b6336b56e07d";
        client.setProxyUser("multipart/form-data; boundary=" + boundary);
        client.setAuthorization("Bearer " + con.get("accesstoken"));
        client.setCertificate("*/*");
        client.addHeader("Expect", "100-Continue");
        client.addHeader("Timeout", "0");
        client.addHeader("Proxy-Connection", "Keep-Alive");
        String asUserId = args.getParam("AsUserId");
        // The As-User header is sent only when the AsUserId parameter is non-empty.
        if (!StringUtil.isEmpty(asUserId)) {
            client.addHeader("As-User", asUserId);
        }
        String filePath = args.getAccessor().get("FilePath");
        String parentId = args.getAccessor().get("ParentID");
        // An empty ParentID falls back to "0" in the attributes JSON.
        if (StringUtil.isEmpty(parentId)) {
            parentId = "0";
        }
        File file = new File(filePath);
        Vector chunks = new Vector();
        FileInputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        JsonBuilder builder = new JsonBuilder();
        builder.put("/json/name", file.getName(), FormatOptions.VALUE_STRING);
        builder.put("/json/parent/id", parentId, FormatOptions.VALUE_STRING);
        String attributes = builder.toString();
        try {
            is = new FileInputStream(file);
            int byteSize = (int) file.length();
            // Integer division sets the chunk count: 600,000,001 bytes gives 2 chunks of
            // 300,000,000 and 300,000,001 bytes, and any file under maxChunkSize gives 0, which is
            // raised to 1.
            int chunkCount = byteSize / this.maxChunkSize;
            if (chunkCount == 0) {
                chunkCount = 1;
            }
            for (int i = 0; i < chunkCount; i++) {
                // Each chunk is byteSize divided by chunkCount, and the last chunk also holds any
                // remainder of that division; reads repeat until the chunk is full.
                int size = byteSize / chunkCount;
                if (i == chunkCount - 1) {
                    size += byteSize % chunkCount;
                }
                byte[] chunk = new byte[size];
                int off = 0;
                while (off < size) {
                    int n = is.read(chunk, off, size - off);
                    // End of stream stops filling the chunk, so unread bytes stay zero.
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
                chunks.add(chunk);
            }
        } catch (FileNotFoundException e) {
            args.set("Success", "False");
            throw new ApiException2("500", "File does not exist!");
        } catch (Exception e2) {
            args.set("Success", "False");
            throw new ApiException2("500", "Error while uploading file!");
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e3) {
                throw new ApiException2("500", "Error while uploading file!");
            }
        }
        // The body is the boundary line, the attributes part with the JSON, and the file part
        // headed by the full FilePath as filename, followed by the raw chunk bytes and the closing
        // boundary with a trailing "--".
        String headerText = new StringBuilder().append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"attributes\"").append("\r\n\r\n").append(attributes).toString();
        headerText = new StringBuilder().append(headerText).append("\r\n--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\";").append(" filename=\"").append(filePath).append("\"\r\n").append("Content-Type: application/octet-stream").append("\r\n\r\n").toString();
        String footerText = new StringBuilder().append("\r\n--").append(boundary).append("--\r\n").toString();
        // getBytes uses the platform default charset for the name and path text.
        byte[] header = headerText.getBytes();
        byte[] footer = footerText.getBytes();
        baos.write(header, 0, header.length);
        for (int i = 0; i < chunks.size(); i++) {
            baos.write((byte[]) chunks.get(i), 0, ((byte[]) chunks.get(i)).length);
        }
        baos.write(footer, 0, footer.length);
        client.setBodyBytes(baos.toByteArray());
        client.setKeepAlive(Boolean.valueOf(true));
        String responseString = client.postTo(this.uploadUrl);
        PagedResultReader data = new PagedResultReader(args);
        data.setHandler((RecordChannel) this);
        data.process(responseString, "/json/entries");
        // This line runs only after the post and response processing finish without throwing.
        args.set("Success", "True");
        args.finish();
    }

    @Override
    public void readRecords(ArrayList<ConnectionSettings4> connections) {
    }

    @Override
    public void writeRecord(TableAccessor args) throws ApiException2 {
        // The key list is taken before any removal, so removing keys does not disturb the loop.
        String[] keys = args.getAccessor().keys();
        for (int i = 0; i < keys.length; i++) {
            if (!StringUtil.isSameName(keys[i], "id")) {
                args.getAccessor().remove(keys[i]);
            }
        }
    }

    @Override
    public String getName() {
        return null;
    }
}
