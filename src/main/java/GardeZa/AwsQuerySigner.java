/*
 * Builds query strings, signs them with an HMAC over a canonical request, and formats the date
 * strings such requests carry. Name/value pairs collect in two parallel lists through addParam and
 * addTimestamp (which prepare calls). The secret key sits in buffer. signRequest sorts the pairs
 * in place, signs the encoded, sorted query with signV2, then appends the plain query plus an
 * encoded Signature parameter. Set the key and call prepare before signRequest so the Timestamp is
 * signed; clearParams wipes pairs, key and version together, so the key must be set again after
 * it.
 */
package GardeZa;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AwsQuerySigner extends  ByteDefaults
{
	/**
	 * Parallel to paramValues: index i in both lists forms one pair, and every add, clear and swap
	 * touches both lists so they stay aligned.
	 */
	private StringRecordList paramKeys = new StringRecordList();
	private StringRecordList paramValues = new StringRecordList();
	/**
	 * Holds the secret key text, which signV2 passes to computeHmac as the HMAC key.
	 */
	private AbstractSequence buffer = new AbstractSequence();
	/**
	 * Selects the digest in signV2: 1 gives SHA-256 and any other value gives SHA1; here only
	 * clearParams writes it, setting 0.
	 */
	private int signatureVersion = 0;
    

	public AwsQuerySigner()
	{
		super(new Object());
	}


	public int appendString(String data)
	{
		return buffer.assign(data);
	}


	/**
	 * Appends without checking for an existing name, so a repeated name yields two pairs in both
	 * the signed and the sent query; always returns 0.
	 */
	public int addParam(String name, String value)
	{
		int rc = 0;
		
		paramKeys.addString(name);
		paramValues.addString(value);
		
		return rc;
	}        


	public int clearParams()
	{
		paramKeys.clear();
		paramValues.clear();
		buffer.clear();
		signatureVersion = 0;

		return 0;
	}

	public int reset() { return clearParams(); }

	/**
	 * Adds a Timestamp pair for the current time; call it before signRequest for the pair to be
	 * signed.
	 */
	public int prepare() { return addTimestamp(); }

	/**
	 * Goes through appendString, so the key ends up in buffer.
	 */
	public int setSecretKey(String key) { return appendString(key); }

	/**
	 * Appends the signed query (parameters and their signature) for the given host to request.
	 */
	public void appendSignedQuery(String host, TextBuffer request, String verb) throws BerException
	{
		// Signing into a fresh sequence means request only receives the finished text.
		AbstractSequence query = new AbstractSequence();
		signRequest(host, query, verb);
		request.append(query.getString());
	}

	/**
	 * Sets the HTTP date and the compact x-amz-date of the current time, as setDateHeaders does.
	 */
	public static int formatDates(TextBuffer date, TextBuffer amzDate)
	{
		AbstractSequence httpDate = new AbstractSequence();
		AbstractSequence compactDate = new AbstractSequence();
		setDateHeaders(httpDate, compactDate);
		date.setText(httpDate.getString());
		return amzDate.setText(compactDate.getString());
	}

	/**
	 * The HMAC of data under key as raw bytes or, with base64 set, as Base64 text. The bytes are
	 * taken as they are, so a raw MAC can serve as the key of the next HMAC.
	 */
	public int hmac(TextBuffer key, TextBuffer data, String alg, TextBuffer hmac, boolean base64)
	{
		try
		{
			// Any failure here, including an unknown algorithm name, surfaces as BerException 602
			// from the catch below.
			MessageDigest md = MessageDigest.getInstance(alg);
			byte[] mac = HmacHelper2.hmac(md, HmacHelper2.normalizeKey(md, key.getBytes()), data.getBytes());
			return hmac.setBytes(base64 ? ByteUtils.encodeBase64(mac) : mac);
		}
		catch (Exception e)
		{
			throw new BerException(602, "Cryptographic packages not available, unable to compute HMAC");
		}
	}


	public int signV2(String host, String query, AbstractSequence sig, String verb) throws BerException
	{
		AbstractSequence hmac = new AbstractSequence();
		AbstractSequence canon = new AbstractSequence();
		AbstractSequence server = new AbstractSequence();
		AbstractSequence url = new AbstractSequence();
		
		int p;

		server.assign(host);
		
		p = server.indexOf("://");
		
		
		if(p > -1)
		{
 			server.dropFirst(p + 3);
		}


		p = server.indexOf("/");
		
		
		if(p > -1)
		{
			url.append(server);
			// url copies the whole remainder, then drops the p characters before the slash, so it
			// keeps the leading "/".
			url.dropFirst(p);
			
			server.retain(0, p);
		}

		
		if(url.length() == 0)
		{
			url.append("/");
		}
		
		
		
	    // signable info = canonical
	    canon.assign(verb);

	    // The canonical text is verb, server, path and query joined by single newlines with no
	    // trailing newline; changing any part or separator changes the signature.
	    canon.append("\n");
	    canon.append(server.getString());

	    canon.append("\n");
	    canon.append(url.getString());

	    canon.append("\n");
	    // query must already be sorted and encoded, as sortAndEncodeParams leaves it.
	    canon.append(query);

		if (signatureVersion == 1)
			computeHmac(buffer, canon, "SHA-256", hmac);
		else	
			computeHmac(buffer, canon, "SHA1", hmac);
		
	    // sig receives the Base64 text that computeHmac produces.
	    return sig.assign(hmac.getString());
	}
    
	public int computeHmac(AbstractSequence key, AbstractSequence data, String alg, AbstractSequence hmac)
	{
		return computeHmacEncoded(key, data, alg, hmac, true);
	}
		
		
	/**
	 * With therb64 true the MAC comes back as Base64 text; with false the raw MAC bytes are turned
	 * into a string by ByteUtils.bytesToString. Separate digest instances go to normalizeKey and
	 * to hmac.
	 */
	public int computeHmacEncoded(AbstractSequence key, AbstractSequence data, String alg, AbstractSequence hmac, boolean therb64)
	{
		AbstractSequence temp = new AbstractSequence();

		try
		{
			if(therb64)
			{
				temp.assign(ByteUtils.bytesToString(ByteUtils.encodeBase64(HmacHelper2.hmac(MessageDigest.getInstance(alg), 
					HmacHelper2.normalizeKey(MessageDigest.getInstance(alg), key.getData()), data.getData()))));
			}
			else
			{
				temp.assign(ByteUtils.bytesToString(HmacHelper2.hmac(MessageDigest.getInstance(alg), 
					HmacHelper2.normalizeKey(MessageDigest.getInstance(alg), key.getData()), data.getData())));
			}
		}
		catch (Exception e)
		{
		    throw new BerException(602, "Cryptographic packages not available, unable to compute HMAC");
		}

		return hmac.assign(temp.getString(), temp.length());
	}


 	/**
 	 * Reorders paramKeys and paramValues in place, then writes the canonical query, passing keys
 	 * through appendEncoded and values through appendEscaped with the mask below. The lists stay
 	 * sorted afterwards, so buildQueryString later emits the pairs in the same order.
 	 */
 	private int sortAndEncodeParams(AbstractSequence query)
	{
		int rc = 0;
		AbstractSequence key1;
		AbstractSequence key2;
		AbstractSequence value1;
		AbstractSequence value2;

	    query.clear();

	    key1 = new AbstractSequence();
	    key2 = new AbstractSequence();
	    value1 = new AbstractSequence();
	    value2 = new AbstractSequence();
	    

	    // bubble keys into alpha order
	    for(int i = 0; i<(paramKeys.size()-1);i++)
	    {
	        // Exchange sort: each i is compared with every later j, and the pair is swapped when
	        // safeEquals returns a positive value. For names "b","a", the first pass swaps them to
	        // "a","b". Values move with their keys, so pairs stay intact.
	        for(int j = i+1;j<paramKeys.size();j++)
	        {
	            key1.assign(paramKeys.getItem(i)); 
	            value1.assign(paramValues.getItem(i));
	            
	            key2.assign(paramKeys.getItem(j));
	            value2.assign(paramValues.getItem(j));
	            
	            if (safeEquals(key1.getString(), key2.getString()) > 0)
	            {
	                // swap key values
	                paramKeys.setItem(i, key2.getString());
	                paramKeys.setItem(j, key1.getString());

	                // swap param values
	                paramValues.setItem(i, value2.getString());
	                paramValues.setItem(j, value1.getString());
	            }
	        }
	    }


	    // loop through constructing params
	    for(int i = 0; i<paramKeys.size(); i++)
	    {
		    // The separator goes only between pairs, so there is no leading or trailing "&", and
		    // an empty list leaves query empty.
		    if(query.length() > 0)
		    {
			    query.append("&");
		    }


		    // mask of the characters written unencoded in parameter values
		    boolean[] dontEncodeTheseChars = 
		        {
		            false, false, false, false, false, false, false, false, false, false, false, false, false,
		            true,  true,  false, true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  false, false, false,
		            false, false, false, false, true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true,
		            true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  false, false,
		            false, false, true,  false, true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true,
		            true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  true,  false, false,
		            false, true,  false
		        };


		    query.appendEncoded(paramKeys.getItem(i));

		    query.append("=");

		    // Values use the mask, indexed by character code, to decide which characters stay
		    // literal; keys go through appendEncoded instead.
		    query.appendEscaped(paramValues.getItem(i), dontEncodeTheseChars);
	    }


	    return rc;
	}


	// use addParam(key,value)
	public int signRequest(String host, AbstractSequence request, String verb) throws BerException
	{
		int rc = 0;

	    AbstractSequence query = new AbstractSequence();
	    AbstractSequence sig = new AbstractSequence();
	    AbstractSequence sigEnc = new AbstractSequence();
	    AbstractSequence q = new AbstractSequence();

	    // Sorting comes first because both signV2 and buildQueryString depend on the order it
	    // leaves.
	    sortAndEncodeParams(query);

	    signV2(host, query.getString(), sig, verb);

	    // The sent query differs from the signed one: keys are not encoded, and values use
	    // appendEncoded rather than the escape mask.
	    buildQueryString(q);

	    request.append(q.getString());
	    // The Base64 signature is encoded before it is appended as the last parameter.
	    sigEnc.appendEncoded(sig.getString());
	    request.append("&Signature=");
	    request.append(sigEnc.getString());

	    return rc;
	}


	/**
	 * query is cleared first, so it holds only the pairs, in the lists' current order; always
	 * returns 0.
	 */
	public int buildQueryString(AbstractSequence query) throws BerException
	{
	    int rc = 0;

		query.clear();

		for(int i = 0; i<paramKeys.size(); i++)
		{
			if(query.length() > 0)
			{
				query.append("&");
			}

			AbstractSequence key = new AbstractSequence();
			AbstractSequence value = new AbstractSequence();

			key.assign(paramKeys.getItem(i));
			value.assign(paramValues.getItem(i));

			query.append(key.getString());
			query.append('=');
			query.appendEncoded(value.getString());
		}

		return rc;
	}


	public int addTimestamp()
	{
		int rc = 0;

		AbstractSequence ts = new AbstractSequence();

		setIsoTimestamp(ts);

		paramKeys.addString("Timestamp");
		paramValues.addString(ts.getString());

		return rc;
	}




	/**
	 * atz gets the compact UTC form and req the Locale.US GMT form; both come from one Date, so
	 * they name the same second.
	 */
	public static int setDateHeaders(AbstractSequence req, AbstractSequence atz)
	{
	    Date utcDate = new Date();

		SimpleDateFormat dfAmzDate = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'") ;

		dfAmzDate.setTimeZone(TimeZone.getTimeZone("Etc/UTC")) ;

		atz.assign(dfAmzDate.format(utcDate)); 
		

		// 'Wed, 02 Oct 2002 13:00:00 GMT'
		SimpleDateFormat df2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);

		df2.setTimeZone(TimeZone.getTimeZone("GMT"));
		
	    String dup = df2.format(utcDate);
	    // The pattern ends in a space, and "GMT" is appended as literal text after it.
	    String v = dup + "GMT";
	    
		req.assign(v);

		return 0;
	}  


	/**
	 * The millisecond ISO form in UTC, as used for the Timestamp parameter.
	 */
	public static int setIsoTimestamp(AbstractSequence ts)
	{
		SimpleDateFormat dfAmzDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") ;

		dfAmzDate.setTimeZone(TimeZone.getTimeZone("Etc/UTC")) ;

		ts.assign(dfAmzDate.format(new Date())); 

		return 0;
	}                  


    public static int setHttpDate(AbstractSequence ts, long ztimeOutEpochAsSecs)
    {
        long udt = 0;

        Date utcDate;

		// Zero or negative means the current time; a positive count is epoch seconds, so 60
		// becomes 60000 ms.
		if(ztimeOutEpochAsSecs <= 0)
		{
			utcDate = new Date();
		}
		else
		{
		    udt = 1000L*ztimeOutEpochAsSecs;
		    utcDate = new Date(udt);
		}		    

		SimpleDateFormat df2 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
		df2.setTimeZone(TimeZone.getTimeZone("GMT"));
		
	    String v = df2.format(utcDate) + "GMT";
	    
		return ts.assign(v);
	}                  


	/**
	 * The sort swaps a pair when this returns a positive value for v1 against v2.
	 */
	public static int safeEquals(String v1, String v2)
	{
		return ByteUtils.compareExact(v1, v2);
	}


	@Override
	public int compareStrings(String v1, String v2)
	{
		return ByteUtils.compareOrder(v1, v2);
	}


	/**
	 * Returns 0 when the first len characters of both strings match per ByteUtils.slice, otherwise
	 * 1; it never reports an order.
	 */
	public int compareFirstChars(String v1, String v2, int len)
	{
		return (ByteUtils.slice(v1, 0, len).equals(ByteUtils.slice(v2, 0, len))) ? 0 : 1;
	}


}
