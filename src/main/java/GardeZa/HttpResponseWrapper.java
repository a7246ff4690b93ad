package GardeZa;

import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * This class wraps the HttpServletResponse object to be used to send output to a client.
 */

class HttpResponseWrapper implements ResponseOutput {

    private HttpServletResponse response;
    /**
     * Shared by all instances; buffer sizes at or below this count as unbuffered.
     */
    private static int bufferThreshold = 1024;

    private int statusCode = HttpServletResponse.SC_OK;     // 200
    private String reasonPhrase = "OK";

    /**
     * Create an HTTP response stream from the servlet response object.
     */
    public HttpResponseWrapper(HttpServletResponse response)
    {
        this.response = response;
    }

    HttpServletResponse getResponse()
    {
        return this.response;
    }

    /**
     * Add an <code>HTTP</code> header tag with the specified value.
     * Multiple headers can have same name.
     *    - Set-Cookie: Multiple values are allowed.
     */
    @Override
    public void addHeader (String name, String value)
    {
        response.addHeader(name, value);
    }

    @Override
    public void beginHeaders ()
    {
        // Header will be written automatically later
    }

    /**
     * Set header status.
     *
     * @param code the status code as an integer value.
     * @param reason (optional) Message to go along with the status code.
     */
    @Override
    public void setStatus (int code, String reason)
    {
        response.setStatus(code, reason);
    }

    /**
     * Adds a cookie to the cookie buffer.
     */
    @Override
    public void addCookie (String name, String value)
    {
        Cookie cookie = new Cookie(name, value);
        response.addCookie(cookie);
    }

    /**
     * Returns whether the response is using buffering (buffer larger than 1k).
     */
    @Override
    public boolean isBuffered ()
    {
        // A buffer of exactly 1024 bytes still reports false here.
        return (response.getBufferSize() > bufferThreshold);
    }

    @Override
    public String getEncoding ()
    {
        // Always null; this wrapper leaves character encoding to the servlet response.
        return null;
    }

    /**
     * Sets whether to buffer the response output before sending.
     */
    @Override
    public void setBuffered (boolean val)
    {
        if (val && !isBuffered())
        {
            // Enlarges to 4096 bytes. The servlet API rejects setBufferSize once content has been
            // written, so call this before any output.
            response.setBufferSize(bufferThreshold * 4);
        }
        if (!val && isBuffered())
        {
            // Shrinking to exactly the threshold makes isBuffered return false afterwards.
            response.setBufferSize(bufferThreshold);
        }
    }

    /**
     * Redirect to another URL.
     */
    @Override
    public void redirect (String url) throws IOException
    {
        // Only sets headers; no body is written, and the caller still owns the rest of the
        // response.
        response.setStatus(response.SC_MOVED_TEMPORARILY);
        response.setHeader("Location", url);
        response.setHeader("Connection", "close");
    }

    /**
     * Returns the location a redirect was sent to, or null when there was none.
     */
    @Override
    public String getRedirectUrl ()
    {
        return response.getHeader("Location");
    }

    /**
     * Sets the status being sent to the client. Defaults to 200 (OK).
     */
    @Override
    public void setStatusCode (int val)
    {
        // Kept locally so setReasonPhrase can resend the same code with a new phrase.
        statusCode = val;
        response.setStatus(statusCode);
    }

    /**
     * Returns the current status code.
     */
    @Override
    public int getStatusCode ()
    {
        // Reads from the response, so a status set directly on it is also reported.
        return response.getStatus();
    }


    /**
     * Sets the reason phrase being sent to the client, along with the current status code.
     */
    @Override
    public void setReasonPhrase (String val)
    {
        // Uses the last code given to setStatusCode, which is 200 if none was set.
        response.setStatus(statusCode, val);
    }

    /**
     * Sends the content of a file (with binary encoding) to the client. Any existing
     * headers should be added before file begins to be printed out.
     */
    @Override
    public void sendFile (String filePath) throws IOException
    {
        int bytesRead = 0;
        // Content is copied in chunks of up to this many bytes per write.
        byte[] buf = new byte[4086];

        FileInputStream instream = new FileInputStream(filePath);
        try
        {
            while((bytesRead = instream.read(buf)) > 0)
            {
                write(buf, 0, bytesRead);
            }
        }
        finally
        {
            // Closing in finally releases the file even when a write to the client fails.
            instream.close();
        }
    }

    /**
     * Sends a block of data to the client.
     *
     * @param data the bytes of data to send to the client
     * @param offset offset in the given array from which data is to be written
     * @param length number of bytes of data to send
     */
    @Override
    public void write (byte[] data, int offset, int length) throws IOException
    {
        response.getOutputStream().write(data, offset, length);
    }

    /**
     * Ends the response: closing the output stream sends what is buffered, with the status and
     * headers set so far.
     */
    @Override
    public void end () throws ApiException2
    {
        try
        {
            response.getOutputStream().close();
        }
        catch (IOException e)
        {
            throw new ApiException2("response.end", "Could not end the response: " + e.getMessage());
        }
    }

    /**
     * Flushes the response output stream, sending what was written so far.
     */
    @Override
    public void flush ()
    {
        try
        {
            response.getOutputStream().flush();
        }
        catch (IOException e)
        {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
