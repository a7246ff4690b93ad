/*
 * Adapts a servlet HttpServletResponse to ResponseOutput by passing headers, cookies, status and
 * body bytes straight to it. Body bytes reach the servlet output stream through write2, and
 * sendFile streams a file through write2. Buffering is judged by comparing the servlet buffer size
 * with a 1024-byte threshold. The code given to setStatus is remembered so that setReason can send
 * it again with a reason phrase.
 */
package LanneTro;

import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

class HttpResponseWrapper implements ResponseOutput
{
	private HttpServletResponse response;
	/**
	 * Threshold shared by all instances; setBuffered switches the buffer between this size and
	 * four times it.
	 */
	private static int bufferSize = 1024;
	/**
	 * Updated only by setStatus; setStatusWithReason and redirect leave it unchanged.
	 */
	private int statusCode = HttpServletResponse.SC_OK;
	private String reasonPhrase = "OK";
	
	public HttpResponseWrapper(HttpServletResponse response)
	{
		this.response = response;
	}
	
	HttpServletResponse getResponse()
	{
		return this.response;
	}
	
	@Override
	public void addHeader(String name, String value)
	{
		response.addHeader(name, value);
	}
	
	@Override
	public void flush()
	{
	}
	
	@Override
	public void write2(byte[] text, int off, int len) throws IOException
	{
		response.getOutputStream().write(text, off, len);
	}
	
	@Override
	public void setStatusWithReason(int code, String reason)
	{
		response.setStatus(code, reason);
	}
	
	@Override
	public void addCookie(String name, String value)
	{
		Cookie cookie = new Cookie(name, value);
		response.addCookie(cookie);
	}
	
	@Override
	public boolean isBuffered()
	{    	
		// True only when the buffer exceeds 1024 bytes, such as the 4096 set by setBuffered(true).
		return(response.getBufferSize() > bufferSize);
	}
	
	@Override
	public String getContentType()
	{
		return null;    	
	}
    
    @Override
    public void setBuffered(boolean buffered)
    {
    	// The servlet API rejects a buffer size change once body content has been written.
    	if (buffered)
    		if (!isBuffered())
    			response.setBufferSize(HttpResponseWrapper.bufferSize * 4);
    	if (!buffered)
    		if (isBuffered())
    			response.setBufferSize(HttpResponseWrapper.bufferSize);
    }
    
    @Override
    public void redirect(String location) throws IOException
    {
    	// The redirect is only recorded in the status and headers; writing or ending the body is
    	// left to the caller.
    	response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
    	response.setHeader("Location", location);
    	response.setHeader("Connection", "close");
    }

    @Override
    public String getRedirect()
    {
    	return response.getHeader("Location");
    }

	@Override
	public void setStatus(int status) {
    	this.statusCode = status;
    	response.setStatus(statusCode);
	}

	@Override
	public int getStatus() {
		return response.getStatus();
	}

	@Override
	public void setReason(String reason) {
    	response.setStatus(this.statusCode, reason);
	}

	@Override
	public void sendFile(String fullFile) throws IOException {
        // off stays 0 because each read fills buf from its start, and the loop stops when read
        // returns -1 at end of file.
        byte buf[] = new byte[4086];
        int off = 0, len = 0;
        try (FileInputStream fi = new FileInputStream(fullFile)) {
            while ((len = fi.read(buf)) >0)
            	this.write2(buf, off, len);
        }
		
	}

	/**
	 * Ends the response: closing the output stream sends what is buffered, with the status and
	 * headers set so far.
	 */
	@Override
	public void reset() throws FunctionException
	{
		try
		{
			response.getOutputStream().close();
		}
		catch (IOException e)
		{
			// Turns the I/O failure into a FunctionException with the code response.end.
			throw new FunctionException("response.end", "Could not end the response: " + e.getMessage());
		}
	}
}
