/*
 * Downloads one file from the Box API by ID and writes it under the DownloadTo directory. The
 * item's parameters are copied into its connection settings and error paths are registered for the
 * JSON parser. An HTTP client with a bearer token, and an optional As-User header, then fetches
 * the file content. The file name is taken from the response's content-disposition header and
 * reduced to its last path part. After writing the bytes, the item is marked successful and
 * pushed.
 */
package GardeZa;

public class BoxFileDownloader implements ExpressionSource
{
	public static final String BOX_API_BASE_URL = "https://api.box.com/2.0/";
	public static final String[] ERROR_MESSAGE_PATHS = new String[] { "/json/message", "/json/context_info/errors/*/message" };
	public static final String[] STATUS_PATHS = new String[] { "/json/status" };
	
	@Override
	public String getName() { return null; }
    
	@Override
	public void apply(TableAccessor item) throws ApiException2
	{
		ConnectionSettings4 settings = item.getConnectionSettings();
		
		StringUtil.copyParameters(item.getParameters(), settings, false);
		
		// Sets the json parser up for error handling.
		StringUtil.setErrorPaths(settings, ERROR_MESSAGE_PATHS, STATUS_PATHS);
		
		HttpRequest client = new HttpRequest(settings);
    	client.setAuthorization("Bearer " + settings.getValue("accesstoken"));
    	client.setCertificate("*/*");
    	client.addHeader("Expect", "100-Continue");
    	client.addHeader("Proxy-Connection", "Keep-Alive");
    	
    	// The As-User header is sent only when the AsUserId attribute is non-empty.
    	String asuUser = item.getAttribute("AsUserId");
    	if (!StringUtil.isNullOrEmpty(asuUser))
    		client.addHeader("As-User", asuUser);    	
	
		String fileId = item.getInput().getValue("FileID");
		String downloadTo = item.getInput().getValue("DownloadTo");
		
		if (StringUtil.isNullOrEmpty(downloadTo))
			throw new ApiException2("500", "DownloadTo parameter is required!");
		
		client.getFrom(BOX_API_BASE_URL + "files/" + fileId + "/content");
		
		String responseHeader = (String) client.getResponseHeaders().get("content-disposition");
		// Takes the third ';'-separated part of content-disposition and splits it on two single
		// quotes; for example, a part ' filename*=UTF-8''report.pdf' yields 'report.pdf' at index
		// 1.
		String[] iloveapache = StringUtil.splitOn(StringUtil.split(responseHeader, ';')[2], "''");
		
		String fileName = iloveapache[1];
		
		// Quotes are stripped and the name decoded before baseName drops any directory part, so
		// the checks below see only the final component.
		fileName = baseName(StringUtil.decode(StringUtil.replace(fileName, "\"", "")));
		
		// Empty, '.' and '..' would not name a file inside the target directory, so they are
		// rejected.
		if (fileName.length() == 0 || fileName.equals(".") || fileName.equals(".."))
			throw new ApiException2("500", "The file name in the response is not valid.");
		
		// DownloadTo was checked to be non-empty, so a last character exists; a backslash is added
		// only when no '/' or '\' already ends the path.
		char last = downloadTo.charAt(downloadTo.length() - 1);
		
		if (last != '\\' && last != '/')
			downloadTo += "\\";
				
		downloadTo += fileName;
		
		StringUtil.writeFile(item, client.getResponseBytes(), downloadTo);
		
		item.setAttribute("Success", "True");
		item.push();
	}	
	
	/**
	 * Keeps the text after the last '/' or '\'; with neither present, lastIndexOf gives -1 and the
	 * whole name is kept, so 'a/b\c.txt' becomes 'c.txt'.
	 */
	private static String baseName(String name)
	{
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(cut + 1);
	}
}
