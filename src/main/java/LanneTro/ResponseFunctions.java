/*
 * Exposes the response taken from RequestContext2.get() at construction as the "_response" item:
 * redirect and buffer can be read, and assignments add headers, set the status, redirect, or write
 * a file, base64 data or text to the output. Every read or write does nothing, and reads give
 * null, when no response was available.
 */
package LanneTro;

import java.io.IOException;
import java.util.Vector;

class ResponseFunctions extends UnsupportedItem {

    public static final String RESPONSE_KEY = "_response";
    
	public String prefix = "*";
	
	private RequestContext context = null;
	private ComponentDescriptor response = null;
	
	public ResponseFunctions(RequestContext context) {
		this.context = context;
		response = RequestContext2.get();
		itemName = RESPONSE_KEY;
	}
	
	@Override
	public ODataAnnotations filter(String prefix, boolean full) {
		// Returns a fresh instance on the same context, which reads the current response again,
		// with prefix stored.
		ResponseFunctions item = new ResponseFunctions(context);
		item.prefix = prefix;
		return item;
	}
	
	@Override
	public String getValue(String element, boolean full) {
		String value = null, name = element;	
		
		// Any namespace before the first colon is dropped, so "x:redirect" reads the redirect;
		// names other than redirect and buffer return null.
		int pos = element.indexOf(":");
		
		if (pos != -1) {
			String ns = element.substring(0, pos).toLowerCase();
			
			name = element.substring(pos + 1);
		}
		
		if (name.equals("redirect")) {
				if (response != null) {
					value = response.getState().getRedirect();
				}
		} else if (name.equals("buffer")) {
			if (response != null) {
				value = response.getState().isBuffered() + "";
			}			
		}
		
		return value;
	}
	
	@Override
	public Vector getAttributeNames(String prefix, boolean full) {
		// The same four names are returned whatever prefix is given.
		if (prefix == null) {
			prefix = "*";
		}
		Vector names = new Vector();
				
		String name = "";
		
		{
			String[] arr = {"writefile", "header", "redirect", "statuscode"};
			
			for (int i = 0; i < arr.length; i++) {
				names.add(arr[i]);
			}
		}		

		return names;
	}
	
	@Override
	public void setValue(String element, String value) throws FunctionException {
		String prefix = "", name = element;	
		Object valueObj = null;
		
		// The lower-cased part before the first colon is the prefix and the rest the name, so
		// "header:X-Test" adds header X-Test with the value.
		int pos = element.indexOf(":");
		
		if (pos != -1) {
			prefix = element.substring(0, pos).toLowerCase();
			
			name = element.substring(pos + 1);
		}

		if (prefix.equals("header")) {
			if (response != null) {
				response.getState().addHeader(name, value);
			}
		}

		// This chain runs even after a header is added, so "header:write" both adds a header named
		// write and writes the value as text.
		if (name.equals("statuscode")) {
			if (response != null) {
				// The value is parsed as a long and narrowed to int.
				response.getState().setStatusCode((int)ValueParser.parseLong(value));
			}
		} else if (name.equals("statusdescription")) {
			if (response != null) {
				response.getState().setStatusDescription(value);
			}
		} else if (name.equals("redirect")) {
			if (response != null) {
				try {
					response.getState().setRedirect(value);
				} catch(IOException e) {
					throw new FunctionException("_response.redirect", "Could not redirect." + ServiceException.messageOf(e));
				}
			}						
		} else if (name.equals("writefile")) {
			if (response != null) {
				// The file name is resolved against the context before it is written.
				value = NameUtils.resolveFileName(context, value);
								
				try {
					response.getState().writeFile(value);
				} catch(IOException e) {
					throw new FunctionException("_response.writefile", "Could not write the file to response." + ServiceException.messageOf(e));
				}				
			}
		} else if (name.equals("writebase64")) {
			if (response != null) {
				byte[] buffer = NameUtils.decodeBase64(value);
				
				try {
					response.getState().write(buffer, 0, buffer.length);
				} catch(IOException e) {
					throw new FunctionException("_response.writebase64", "Could not write the file to response." + ServiceException.messageOf(e));
				}								
			}			
		} else if (name.equals("buffer")) {
			if (response != null) {
				response.getState().setBuffering(ValueParser.parseBoolean(value));
			}
			
		} else if (name.equals("write")) {
			if (response != null) {
				byte[] buffer = StringUtil.toBytes(value);
				
				try {
					response.getState().write(buffer, 0, buffer.length);
				} catch(IOException e) {
					throw new FunctionException("_response.write", "Could not write the data to response." + ServiceException.messageOf(e));
				}				
			}			
		}
	}
}
