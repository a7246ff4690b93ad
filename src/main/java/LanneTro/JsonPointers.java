package LanneTro;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Methods for converting URI and JSON Query strings to JSON Pointer format.
*/
public class JsonPointers 
{
	protected String charset = "utf-8";
	protected boolean lowercaseValues = true;
	public Exception error;

	// candidate prime hash table sizes
	static int [] hashSizes = new int [] {11,23,31,43,61,83,101,127,149,163,181,211,233,251,271,293,313,347,373,401};

	// set up the character Set to use during the conversion of the URI params
	public void setCharset(String charset) 
	{
		this.charset=charset;
	}

	// throw current Error if set
	public void throwIfError() throws FunctionException 
	{
		if(error != null){
			if(error instanceof FunctionException){
				throw (FunctionException)error;
			}else{
				throw new FunctionException("JSON parsing error.", StringUtil.getStackTrace(error));
			}
		}
	}

	// produce a JSON pointer from a URI path and query string.
	public static String toJsonPointer(String uriPath) 
	{
		StringBuilder tempString = new StringBuilder(1024);
		StringBuilder buffer = new StringBuilder(1024);
		// A null path throws here rather than returning empty.
		if (uriPath.length()<=0){
			return("");
		}

		// prevent Exceptions from the path
		try{
			// If path parsing fails the raw path is used as is.
			uriPath = parsePathMode(uriPath, true);
		}catch(Exception e){}

		boolean matching=false;
		for(int i = 0; i<uriPath.length(); i++) 
		{

			// we're in brackets
			if (uriPath.charAt(i)=='[') 
			{
				matching=true;
				buffer.setLength(0);

				// we're ending brackets
			} else if (uriPath.charAt(i)==']') 
			{
				matching=false;

				// we got quoted Strings
				if (uriPath.charAt(i-1)=='\'') 
				{
					// if it's a JSON string, just copy contents
					tempString.append(buffer.toString());
				} else if (StringUtil.isNumeric(buffer.toString()) || buffer.toString().toLowerCase().equals("i") ) 
				{
					// we probably got a number or 'i' so don't pack in quotes
					tempString.append("["+buffer.toString()+"]");
				} else { // we got something that's definitely not a number
					tempString.append(buffer.toString());
				}
				buffer.setLength(0);

				// still matching within brackets
			} else if (matching) 
			{
				// Quotes next to the brackets are dropped; a quote as the last character would
				// read past the end.
				if (uriPath.charAt(i)!='\'' || (
						uriPath.charAt(i-1)!='[' && uriPath.charAt(i+1)!=']')
					){
					buffer.append(uriPath.charAt(i));
				}
			} else if (uriPath.charAt(i)=='\\' || uriPath.charAt(i)=='.') 
			{
				tempString.append("/");
			} else if (i>0 && uriPath.charAt(i)=='/' && uriPath.charAt(i-1)=='/') {
				//Skip if we have an extra path segment
			} else {
				tempString.append(uriPath.charAt(i));
			}
		}

		String r=tempString.toString(); 
		if(r.startsWith("/") == false){
			r="/"+r;
		}

		// Every result starts with /json, unless any case of that root segment is already there.
		if(r.toLowerCase().startsWith("/json") == false || (r.length() > 5 && r.charAt(5) != '/' && r.charAt(5) != '[')) { // Include /JSON as prefix if it doesn't exist
			r="/json"+r;
		}
        // A single trailing slash is removed; "/json/" becomes "/json".
        if(r.endsWith("/")){
            r=r.substring(0,r.length() - 1);
        }
			
		tempString.setLength(0);
		buffer.setLength(0);
		return(r);
	}

	// create a JSON pointer Object from a standard Java Hashtable
	public Hashtable normalizeKeys(Hashtable h) 
	{
		return(normalizeKeys( h, lowercaseValues));
	}
 
	public Hashtable normalizeKeys(Hashtable h, boolean lowercaseValues)
	{
		if (h==null){
			return(new Hashtable(1));
		}

		//determine next-best hash-size from list
		int defaultSize=h.size()*2;
		for (int i=0; i<hashSizes.length; i++) 
		{
			if (hashSizes[i]>defaultSize) 
			{
				defaultSize = hashSizes[i];
				break;
			}
		}

		Hashtable result = new Hashtable(defaultSize);
		Enumeration i = h.keys();
		while(i.hasMoreElements())
		{
			String key = (String)i.nextElement();
			String value = (String)h.get(key);
			// A true flag lowercases the values; keys and values must be Strings
			// and values non-null.
			result.put(toJsonPointer(key), lowercaseValues?value.toLowerCase():value);
		}
		return(result);
	}

	// convert the path portion of JSON Query paths to JSON Pointer format
	public static String parsePath(String searchPath) throws FunctionException 
	{
		return(parsePathMode(searchPath, false));
	}

	// create JSON Pointer paths in right mode for sensitivity
	public static String parsePathMode(String searchPath, boolean caseSensitive) throws FunctionException 
	{
		// Tracks whether we're inside a quoted segment, where '.' is kept as is.
		boolean inQuotedSegment = false;

		// Only paths starting with '$' are converted; others come back unchanged.
		if ((searchPath.indexOf('$')==0)) 
		{
			searchPath = searchPath.substring(1);
			StringBuilder jsonPointerPath=new StringBuilder("/");

			char lastChar = '/'; // to track for ambiguous trailing ]
			for (int i=0; i<searchPath.length(); i++) 
			{
				if (searchPath.charAt(i)=='.') 
				{
					if (inQuotedSegment) 
					{
						jsonPointerPath.append(".");
					} else {
						// add forward slash if we're appending, as the last call might not have.
						if (jsonPointerPath.charAt(jsonPointerPath.length()-1)!='/'){
							jsonPointerPath.append("/");
						}
					}
				} else if (searchPath.charAt(i)=='[') 
				{
					// A '[' as the last character would read past the end.
					if (searchPath.charAt(i+1) != '\'') 
					{ //Found a path delimiter
						jsonPointerPath.append("[");
					} else if (caseSensitive) 
					{
						// if we follow a bracket like [1], add a slash.
						if (i>1 && searchPath.charAt(i-1)==']'){
							jsonPointerPath.append("/");
						}
						jsonPointerPath.append("[");
					} else if (jsonPointerPath.charAt(jsonPointerPath.length() - 1) != '/') 
					{
						// if it starts with '.[' we don't want 2 forward slashes
						jsonPointerPath.append("/");
					}
				} else if (searchPath.charAt(i)=='\'') 
				{
					if (inQuotedSegment) 
					{
						inQuotedSegment=false;
					} else {
						inQuotedSegment=true;
					}
				} else if (searchPath.charAt(i)==']') 
				{
					// A ']' that closes a quoted name is dropped unless caseSensitive is set.
					if(lastChar!='\'' || caseSensitive){
						jsonPointerPath.append(']');
					}
				} else {
					jsonPointerPath.append(searchPath.charAt(i));
				}
				lastChar = searchPath.charAt(i);
			}

			return(jsonPointerPath.toString());
		}
		
		return(searchPath);
	}

	// remove wrapping double quotes if Present
	public static String unquote(String input) 
	{
		if (!StringUtil.isEmpty(input)){
			//check if input is double-quoted
			if (input.charAt(0)=='"') 
			{
				int last = input.length()-1;
				// A single '"' is kept, since last must be past the first character.
				if (last > 0 && input.charAt(last)=='"') {
					//strip surrounding quotes
					input = input.substring(1,last);
				}
			}
		}

		return(input);
	}
}
