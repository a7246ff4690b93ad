/*
 * Script item named _response that exposes the current HTTP response. Reads go through
 * resolveAttribute, writes go through setValue, and listMatches advertises settable names. A query
 * may carry a prefix before the first colon, which setValue uses to add headers. The response
 * scope is captured once at construction, and every operation does nothing or returns null when
 * none was available.
 */
package GardeZa;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

class ResponseHandler extends TempAttributeItem
{
  public static final String RESPONSE_PREFIX = "_response";
  /**
   * Source passed to filter; * by default.
   */
  public String target = "*";
  private RequestContext session = null;
  private RequestScope response = null;

  public ResponseHandler(RequestContext ctx)
  {
    this.session = ctx;
    // The response scope comes from RequestContext2.current() at construction and may be null;
    // each read and write below checks for that.
    this.response = RequestContext2.current();
    this.itemName = "_response";
  }

  @Override
  public RsbItem filter(String source, boolean load)
  {
    // Filtering gives a fresh handler over the same session, with the source recorded as target;
    // load is ignored.
    ResponseHandler retVal = new ResponseHandler(this.session);
    retVal.target = source;

    return retVal;
  }

  @Override
  public String resolveAttribute(String query, boolean runtime)
  {
    String procID = "";
    String ret = null;
    String queryLeft = query;
    // Splits at the first colon: header:Content-Type yields procID header and queryLeft
    // Content-Type; without a colon, procID stays empty.
    int p = query.indexOf(':');
    if (p != -1)
    {
      procID = query.substring(0 , p).toLowerCase();
      queryLeft = query.substring(p+1);
    }

    // Only redirect and buffer are readable; any other name returns null.
    if (queryLeft.equals("redirect"))
    {
      if (this.response != null)
        ret = this.response.getResponse().getRedirectUrl();
    }
    else if (queryLeft.equals("buffer"))
    {
      if (this.response != null)
        ret = "" + this.response.getResponse().getBuffer();
    }
    return ret;
  }

  @Override
  public Vector listMatches(String match, boolean cloak)
  {
    String pattern = "*";
    if (match != null)
      pattern = match;

    Vector retVal = new Vector();
    String procID = "";
    Iterator attrs = null;

    // The same four names are returned for any pattern.
    String[] attrNames = {"writefile","header","redirect","statuscode"};
    attrs = java.util.Arrays.asList(attrNames).iterator();
    while (attrs.hasNext())
      retVal.add((String)attrs.next());

    return retVal;
  }

  @Override
  public void setValue(String queryString, String newVal) throws ApiException2
  {
    String procID = "";
    String queryLeft = queryString;
    int p = queryString.indexOf(':');
    byte[] out = null;
    if (p != -1)
    {
      procID = queryString.substring(0 , p).toLowerCase();
      queryLeft = queryString.substring(p+1);
    }

    // A header prefix adds a response header named by the rest of the query, e.g. header:X-Id with
    // value 7 adds X-Id set to 7.
    if (procID.equals("header"))
    {
      if (this.response != null)
        this.response.getResponse().addHeader(queryLeft, newVal);
    }

    if (queryLeft.equals("statuscode"))
    {
      if (this.response != null)
        this.response.getResponse().setStatusCode((int)StringUtil.toLong(newVal));
    }
    else if (queryLeft.equals("statusdescription"))
    {
      if (this.response != null)
        this.response.getResponse().setStatusDescription(newVal);
    }
    else if (queryLeft.equals("redirect"))
    {
      if (this.response != null)
      {
        try
        {
          this.response.getResponse().redirect(newVal);
        }
        catch (IOException exc)
        {
          // I/O failures are rethrown as ApiException2 whose source is _response plus the
          // operation name.
          throw new ApiException2(RESPONSE_PREFIX+".redirect", "Could not redirect." +  ErrorUtil.describe(exc));
        }
      }
    }
    else if (queryLeft.equals("writefile"))
    {
      if (this.response != null)
      {
        // The file name is resolved against the session before it is written to the response.
        String resolvedName = StringUtil3.resolvePath(this.session, newVal);
        try
        {
          this.response.getResponse().writeFile(resolvedName);
        }
        catch (IOException exc)
        {
          throw new ApiException2(RESPONSE_PREFIX+".writefile", "Could not write the file to response." +  ErrorUtil.describe(exc));
        }
      }
    }
    else if (queryLeft.equals("writebase64"))
    {
      if (this.response != null)
      {
        // The value is Base64 text; all decoded bytes are written.
        byte[] bs = StringUtil3.decodeBase64(newVal);

        try
        {
          this.response.getResponse().write(bs, 0, bs.length);
        }
        catch (IOException exc)
        {
          throw new ApiException2(RESPONSE_PREFIX+".writebase64", "Could not write the file to response." +  ErrorUtil.describe(exc));
        }
      }
    }
    else if (queryLeft.equals("buffer"))
    {
      if (this.response != null)
        this.response.getResponse().setBuffer(StringUtil.toBoolean(newVal, false));
    }
    else if (queryLeft.equals("write"))
    {
      if (this.response != null)
      {
        byte[] bs = StringUtil2.toBytes(newVal);

        try
        {
          this.response.getResponse().write(bs, 0, bs.length);
        }
        catch (IOException exc)
        {
          throw new ApiException2(RESPONSE_PREFIX+".write", "Could not write the data to response." +  ErrorUtil.describe(exc));
        }
      }
    }
  }
}
