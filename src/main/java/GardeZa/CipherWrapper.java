/*
 * Wraps a WideBuffer engine behind cipher-style properties. Its setters and operations catch the
 * engine's checked CodedException2 and rethrow it as unchecked CmsRuntimeException. Mode and
 * padding are held in the engine as int codes, and name getters and setters translate them to and
 * from fixed strings. The array setters clone the caller's bytes before handing them over. The
 * wrapper is also the engine's EngineCallback, forwarding status and progress to an optional
 * ProgressSink that can be replaced at any time.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

public class CipherWrapper implements EngineCallback
{


    // ENUM CONSTANTS
    public final static int CBC_MODE    = 0;
    /**
     * Mode codes stored by the engine; getModeName and setModeName map them to CBC, ECB, OFB, CFB,
     * CTS, 8OFB and 8CFB.
     */
    public final static int ECB_MODE    = 1;
    public final static int OFB_MODE    = 2;
    public final static int CFB_MODE    = 3;
    public final static int CTS_MODE    = 4;
    public final static int OFB8_MODE   = 5;
    public final static int CFB8_MODE   = 7;
    /**
     * Padding codes; getPaddingName and setPaddingName map them to PKCS7, ZEROS, NONE, ANSIX923
     * and ISO10126.
     */
    public final static int PKCS7_PADDING      = 0;
    public final static int ZEROS_PADDING      = 1;
    public final static int NONE_PADDING       = 2;
    public final static int ANSIX923_PADDING   = 3;
    public final static int ISO10126_PADDING   = 4;

    // PRIVATES
    private WideBuffer engine 	= null;
    /**
     * Optional receiver of engine callbacks; while null, the callbacks are dropped.
     */
    private ProgressSink listener  = null;

	
	public CipherWrapper( )
    {
        this(null);
    }

	public CipherWrapper( ProgressSink listener )
    {
        this.listener = listener;
        try {

			// The wrapper is passed as both engine constructor arguments, so the engine reports
			// back through notifyStatus and notifyProgress.
			engine = new WideBuffer( this, this );
			// enabled is true only while the defaults below are applied. It is cleared afterwards
			// even if a setter throws, because the catch is empty and execution continues past it.
			engine.enabled = true;

			engine.setForceSecurityApi( false );
			// Defaults: CBC mode, PKCS7 padding, empty strings and byte arrays, and both overwrite
			// and hex off.
			engine.setMode( CBC_MODE ); 
			engine.setInputFile( "" ); 
			engine.setInputData( new byte [] {} ); 
			engine.setIv( new byte [] {} ); 
			engine.setKey( new byte [] {} ); 
			engine.setDigestPassword( "" ); 
			engine.setOutputFile( "" ); 
			engine.setOverwrite( false ); 
			engine.setPadding( PKCS7_PADDING ); 
			engine.setUseHex( false ); 

        }
        catch ( CodedException2 e ) {};
        engine.enabled = false;

	}

	/**
	 * Can be set or cleared at any time; the next callback uses the new value.
	 */
	public void setListener( ProgressSink p ) { this.listener = p; }


	// ENUM FUNCTIONS
	public int getMode() { return engine.getMode(); }
	public String getModeName() 
	{ 
		try 
		{ 
			// A code outside the listed constants, e.g. 9, raises an error wrapped as
			// CmsRuntimeException.
			switch ( getMode() )
			{ 
				case CBC_MODE: { return "CBC"; }
				case ECB_MODE: { return "ECB"; }
				case OFB_MODE: { return "OFB"; }
				case CFB_MODE: { return "CFB"; }
				case CTS_MODE: { return "CTS"; }
				case OFB8_MODE: { return "8OFB"; }
				case CFB8_MODE: { return "8CFB"; }
				default : throw new CodedException2("The Enum value '"+getMode()+"' is invalid.");
			}
		} 
		catch (CodedException2 e) { throw new CmsRuntimeException(e); } 
	}
	public void setMode( int mode ) { try { engine.setMode(mode); } catch (CodedException2 e) { throw new CmsRuntimeException(e); } }
	public void setModeName( String mode ) 
	{ 
		try 
		{
			// Matching ignores case, so cbc and CBC both select CBC_MODE; null and unknown names
			// throw wrapped errors.
			if      (mode==null) { throw new CodedException2("The Enum string value can't be null."); }
			else if (mode.equalsIgnoreCase("CBC")) { setMode(CBC_MODE); }
			else if (mode.equalsIgnoreCase("ECB")) { setMode(ECB_MODE); }
			else if (mode.equalsIgnoreCase("OFB")) { setMode(OFB_MODE); }
			else if (mode.equalsIgnoreCase("CFB")) { setMode(CFB_MODE); }
			else if (mode.equalsIgnoreCase("CTS")) { setMode(CTS_MODE); }
			else if (mode.equalsIgnoreCase("8OFB")) { setMode(OFB8_MODE); }
			else if (mode.equalsIgnoreCase("8CFB")) { setMode(CFB8_MODE); }
			else { throw new CodedException2("The Enum string value '"+mode+"' is invalid."); }
		} 
		catch (CodedException2 e) { throw new CmsRuntimeException(e); } 
	}


	
	// INFO FIELDS                                                  
	public String getKeyText (   ) { return engine.getInputFile(); }                 
	/**
	 * getKeyText reads and setIvText writes the same engine input-file property, so a value set by
	 * one is read back by the other.
	 */
	public void setIvText ( String text ) { try { engine.setInputFile(text); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	/**
	 * getKey and the setKey family go to the engine's input data. setKey clones the caller's array
	 * first, so later edits by the caller do not reach the engine.
	 */
	public byte [] getKey (   ) { return engine.getInputData(); }
	public void setKey ( byte [] bytes ) { try { engine.setInputData(((bytes!=null)?bytes.clone():null)); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	public void setKeyRange ( byte [] key, int offset, int length ) { try { engine.setInputData(ByteUtil2.copyRange(key,offset,length)); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	/**
	 * Text is turned into bytes using the encoding the engine reports at the moment of the call.
	 */
	public void setKeyFromText ( String text ) { try { engine.setInputData(ByteUtil2.getBytes(text,engine.getEncoding())); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	/**
	 * IV accessors go to the engine's iv property; setIv clones the array like setKey.
	 */
	public byte [] getIv (   ) { return engine.getIv(); }
	public void setIv ( byte [] bytes ) { try { engine.setIv(((bytes!=null)?bytes.clone():null)); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	public void setIvRange ( byte [] key, int offset, int length ) { try { engine.setIv(ByteUtil2.copyRange(key,offset,length)); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	public void setIvFromText ( String text ) { try { engine.setIv(ByteUtil2.getBytes(text,engine.getEncoding())); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	/**
	 * Tag accessors read and write the engine's key property.
	 */
	public byte [] getTag (   ) { return engine.getKey(); }
	public void setTag ( byte [] bytes ) { try { engine.setKey(((bytes!=null)?bytes.clone():null)); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	public void setTagRange ( byte [] key, int offset, int length ) { try { engine.setKey(ByteUtil2.copyRange(key,offset,length)); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	public void setTagFromText ( String text ) { try { engine.setKey(ByteUtil2.getBytes(text,engine.getEncoding())); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	/**
	 * getEncodingName and setKeyText share the engine's digest-password property.
	 */
	public String getEncodingName (   ) { return engine.getDigestPassword(); }
	public void setKeyText ( String text ) { try { engine.setDigestPassword(text); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	/**
	 * getTagText and setEncodingName share the engine's output-file property.
	 */
	public String getTagText (   ) { return engine.getOutputFile(); }
	public void setEncodingName ( String name ) { try { engine.setOutputFile(name); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	public byte [] getOutputBuffer () { return engine.getOutputData(); }
	/**
	 * isPaddingEnabled and setStreaming share the engine's overwrite flag.
	 */
	public boolean isPaddingEnabled (   ) { return engine.getOverwrite(); }
	public void setStreaming ( boolean piece ) { try { engine.setOverwrite(piece); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }


    // ENUM PROPERTIES
    public int getPadding () { return engine.getPadding(); }                                                                           
    /**
     * Same mapping style as getModeName: each padding code has one name, and any other code throws
     * a wrapped error.
     */
    public String getPaddingName () { try { switch ( getPadding() ) { case (PKCS7_PADDING): { return "PKCS7"; } case (ZEROS_PADDING): { return "ZEROS"; } case (NONE_PADDING): { return "NONE"; } case (ANSIX923_PADDING): { return "ANSIX923"; } case (ISO10126_PADDING): { return "ISO10126"; } default: { throw new CodedException2("The Enum value '"+getPadding()+"' is invalid."); } } } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }                           
	public void setPadding ( int p ) { try { engine.setPadding(p); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
    /**
     * Matching ignores case, e.g. pkcs7 selects PKCS7_PADDING; null and unknown names throw
     * wrapped errors.
     */
    public void setPaddingName ( String name ) { try { if ( name == null ) { throw new CodedException2("The Enum string value can't be null."); } else if ( name.equalsIgnoreCase("PKCS7") ) { setPadding(PKCS7_PADDING); } else if ( name.equalsIgnoreCase("ZEROS") ) { setPadding(ZEROS_PADDING); } else if ( name.equalsIgnoreCase("NONE") ) { setPadding(NONE_PADDING); } else if ( name.equalsIgnoreCase("ANSIX923") ) { setPadding(ANSIX923_PADDING); } else if ( name.equalsIgnoreCase("ISO10126") ) { setPadding(ISO10126_PADDING); } else { throw new CodedException2("The Enum string value '"+name+"' is invalid."); } } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } } 
	/**
	 * isIvRequired and setFinalBlock share the engine's useHex flag.
	 */
	public boolean isIvRequired() 	{ return engine.getUseHex(); }
	public void setFinalBlock( boolean piece ) 	{ 
		try { engine.setUseHex(piece); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); }
	}


	// Operations
	public String transform( String text )  
	{ 
		// Returns the engine's config property for the given text.
		try  { return engine.getConfigProperty(text); } 
		catch ( CodedException2 e ) { throw new CmsRuntimeException(e); }
	}
	/**
	 * reset runs encryptStream, doFinal runs decryptStream, and flush runs the engine's own reset.
	 */
	public void reset() 	  { try  { engine.encryptStream(); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	public void doFinal()     { try  { engine.decryptStream(); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	public void flush() 	  { try  { engine.reset(); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	public void setInputStream ( InputStream  in) { try  { engine.setInputStream( in ); } catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	public void setOutputStream( OutputStream out){ try  { engine.setOutputStream( out);} catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }
	/**
	 * Skips the engine call when engine is null.
	 */
	public void close()       { try  { if ( engine != null ) engine.close(); }  catch ( CodedException2 e ) { throw new CmsRuntimeException(e); } }


	// EngineCallback interface
	public void notifyStatus ( int percent, String text  )  { if ( listener != null ) listener.onStatus( percent, text ); }
	public void notifyProgress ( long filesize, int percent ) { if ( listener != null ) listener.onProgress( filesize, percent ); }


}
