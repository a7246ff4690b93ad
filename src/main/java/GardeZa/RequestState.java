/*
 * Holds one request and its response as eight TextBuffer fields plus a response code, an operation
 * number and a content length, each exposed through a getter and setter that read or replace the
 * stored value. reset clears every buffer in place and zeroes the three numbers, so the same
 * instance can be reused for the next exchange.
 */
package GardeZa;

/**
 * Holds the details of a single request and its response.
 */
public class RequestState implements Cloneable
{
  public RequestState()
  {
  }

  public void reset()
  {
    requestLine.clear();
    requestBody.clear();
    requestHeaders.clear();
    responseBody.clear();
    responseHeaders.clear();
    statusLine.clear();
    requestUrl.clear();
    requestMethod.clear();
    responseCode = 0;
    operation = 0;
    contentLength = 0;
  }

  public String getRequestLine()
  {
    return requestLine.getValue();
  }

  public void setRequestLine(String s)
  {
    requestLine.set(s);
  }

  public String getResponseBody()
  {
    return responseBody.getValue();
  }

  public void setResponseBody(String s)
  {
    responseBody.set(s);
  }

  public String getRequestHeaders()
  {
    return requestHeaders.getValue();
  }

  public void setRequestHeaders(String s)
  {
    requestHeaders.set(s);
  }

  public String getRequestBody()
  {
    return requestBody.getValue();
  }

  public void setRequestBody(String s)
  {
    requestBody.set(s);
  }

  public int getResponseCode()
  {
    return responseCode;
  }

  public void setResponseCode(int i)
  {
    responseCode = i;
  }

  public String getResponseHeaders()
  {
    return responseHeaders.getValue();
  }

  public void setResponseHeaders(String s)
  {
    responseHeaders.set(s);
  }

  public String getStatusLine()
  {
    return statusLine.getValue();
  }

  public void setStatusLine(String s)
  {
    statusLine.set(s);
  }

  public String getRequestUrl()
  {
    return requestUrl.getValue();
  }

  public void setRequestUrl(String s)
  {
    requestUrl.set(s);
  }

  public String getRequestMethod()
  {
    return requestMethod.getValue();
  }

  public void setRequestMethod(String s)
  {
    requestMethod.set(s);
  }

  public int getOperation()
  {
    return operation;
  }

  public void setOperation(int i)
  {
    operation = i;
  }

  public long getContentLength()
  {
    return contentLength;
  }

  public void setContentLength(long l)
  {
    contentLength = l;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }

  /**
   * Each buffer is created once with the instance and is only cleared or overwritten afterwards,
   * never replaced.
   */
  private TextBuffer requestLine = new TextBuffer();
  private TextBuffer requestBody = new TextBuffer();
  private TextBuffer requestHeaders = new TextBuffer();
  private TextBuffer responseBody = new TextBuffer();
  private TextBuffer responseHeaders = new TextBuffer();
  private TextBuffer statusLine = new TextBuffer();
  private TextBuffer requestUrl = new TextBuffer();
  private TextBuffer requestMethod = new TextBuffer();
  private int responseCode;
  private int operation = 0;
  private long contentLength = 0;
}
