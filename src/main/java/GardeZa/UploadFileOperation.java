package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Box upload operation: writeRecord keeps only the "id" input, and apply sends a local file as the
 * new content of an existing file in one multipart POST.
 */
public class UploadFileOperation implements Operation, ExpressionSource {

	/**
	 * Endpoint that receives new content for an existing Box file.
	 */
	private final String uploadUrl="https://upload.box.com/api/2.0/files/{file_id}/content";

	/*
	 * Divisor used to split the file content into chunks.
	 */
	private final int maxChunkSize = 256*1024*1024; // 256 MB

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void readRecords(ArrayList<ConnectionSettings4> aRangeList) {
		return;
	}
	/*
	 * Removes every input except "id".
	 *
	 * @param aTableAccessor The table accessor.
	 */
	@Override
	public void writeRecord(TableAccessor aTableAccessor) throws ApiException2 {
		String [] fields = aTableAccessor.getInputs().getNames();
		// Names are taken once before the loop, so removing entries while iterating does not skip
		// any field.
		for(int i=0;i<fields.length; i++){
			if(!"id".equals(fields[i]))
				aTableAccessor.getInputs().remove(fields[i]);
		}

	}
	/*
	 * Uploads the file given by FilePath as new content of the file given by FileId.
	 */
	@Override
	public void apply(TableAccessor aTableAccessor) throws ApiException2 {
		ConnectionSettings4 connectionSettings = aTableAccessor.getConnectionSettings();
		StringUtil.parseSettings(aTableAccessor.getConnectionString(), connectionSettings, false);
		// A timeout of "0" is set on the settings and also sent as a header below, so a long
		// upload is not cut off by the client.
		connectionSettings.set("timeout", "0");

		HttpRequest httpRequestClient = new HttpRequest (connectionSettings);
		// The boundary must not occur inside the attributes JSON or the file bytes, or the server
		// would split the body at the wrong place.
		String boundary = "------------------------69e39b6336b56e07d";
		httpRequestClient.setContentType("multipart/form-data; boundary=" + boundary);
		httpRequestClient.setAuthorization("Bearer " + connectionSettings.get("accesstoken"));
		httpRequestClient.setAccept("*/*");
		// With "Expect: 100-Continue" the server can reject the request from the headers alone,
		// before the large body is sent.
		httpRequestClient.addHeader("Expect", "100-Continue");
		httpRequestClient.addHeader("Timeout", "0");
		httpRequestClient.addHeader("Proxy-Connection", "Keep-Alive");

		//AsUserId: the ID of the user to perform this action on behalf of.
		String asuserid = aTableAccessor.getProperty("AsUserId");
		// The As-User header is added only when AsUserId has a value; otherwise the request acts
		// as the token owner.
		if(!StringUtil.isEmpty(asuserid))
			httpRequestClient.addHeader("As-User", asuserid);

		String filePath = aTableAccessor.getInputs().getValue("FilePath");
		String fileId = aTableAccessor.getInputs().getValue("FileId");
		// FileId is checked before the file is read. FilePath is not checked here; a missing path
		// fails when the stream is opened.
		if(StringUtil.isEmpty(fileId))
			throw new ApiException2("500", "FileId input is required.");
		String newName = aTableAccessor.getInputs().getValue("NewName");

		File file = new File(filePath);

		Vector<byte[]> chunkData = new Vector<byte[]>();
		int i = 0;
		FileInputStream instream = null;
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		String attributeData = "";
		// Without NewName the attributes part is sent empty.
		if(!StringUtil.isEmpty(newName)){
			JsonBuilder sb = new JsonBuilder();
				sb.set("/json/name", newName, FormatOptions.VALUE_STRING);
			attributeData = sb.toString();
		}
		try
		{
			instream = new FileInputStream(file);

			// The length is cast to int, so this path handles files up to Integer.MAX_VALUE bytes.
			int totalSize = (int)file.length();
			// Example: 600 MB / 256 MB gives 2 chunks of 300 MB each; totalSize / numReqs sets
			// each chunk size.
			int numReqs = totalSize / maxChunkSize; //Calculate the number of chunks
			if (numReqs == 0) {	// The file is smaller than one chunk
				numReqs = 1;	// Read it as a single chunk
			} 
			for (int k = 0; k < numReqs; k++) {
				// The last chunk also holds the remainder of the division; reads repeat until the
				// chunk is full.
				byte[] chunk = new byte[totalSize / numReqs + ((k == numReqs - 1) ? totalSize % numReqs : 0)];
				int off = 0, n;
				while (off < chunk.length && (n = instream.read(chunk, off, chunk.length - off)) > 0)
					off += n;
				chunkData.add(chunk);
			}
		}
		catch(FileNotFoundException e)
		{
			// Success is set to "False" before throwing, so callers see a result even when the
			// request is never sent.
			aTableAccessor.setOutput("Success", "False");
			throw new ApiException2("500", "File does not exist!");
		}
		catch(Exception e){
			aTableAccessor.setOutput("Success", "False");
			throw new ApiException2("500", "Error while uploading file!");
		}
		finally{
			try {
				if(instream != null)
					instream.close();
			} catch (IOException e) {
				throw new ApiException2("500", "Error while uploading file!");
			}

		}

		// Multipart layout: an attributes part, then a file part with the raw bytes, then the
		// closing boundary. Every part begins with "--" plus the boundary, and each header block
		// ends with a blank line.
		String bodyEntry = "--"+boundary+"\r\n"+"Content-Disposition: form-data; name=\"attributes\"\r\n\r\n";
		bodyEntry += attributeData;
		bodyEntry += "\r\n--"+boundary+"\r\n"+"Content-Disposition: form-data; name=\"file\"; filename=\""+filePath+"\"\r\n"+"Content-Type: application/octet-stream"+"\r\n\r\n";
		String ending = "\r\n--" + boundary + "--\r\n" ; // The closing boundary
		// getBytes() uses the platform default charset, so non-ASCII names in filePath or NewName
		// are encoded with it.
		byte[] bodyBytes = bodyEntry.getBytes();
		byte[] endBytes = ending.getBytes();

			outBytes.write(bodyBytes, 0, bodyBytes.length);
		for(i=0; i<chunkData.size(); i++){
			outBytes.write(chunkData.get(i), 0, chunkData.get(i).length);
		}
		outBytes.write(endBytes, 0, endBytes.length);

		// The whole body is built in memory first, so memory use is about the file size plus the
		// headers.
		httpRequestClient.setPostData(outBytes.toByteArray());

		httpRequestClient.setPost(true);

		String url = uploadUrl;
		// The id goes into the path without encoding.
		url=StringUtil.replace(url, "{file_id}", fileId);
		String response = httpRequestClient.postTo(url);

		// Read the uploaded entries from the response
		PagedResultReader sharedLinkUpdater = new PagedResultReader(aTableAccessor);
		sharedLinkUpdater.setOperation(this);
		// The response is parsed from "/json/entries" before Success is set, so a parse error
		// leaves Success unset.
		sharedLinkUpdater.process(response, "/json/entries");

		aTableAccessor.setOutput("Success", "True");
		aTableAccessor.finish();
	}
}
