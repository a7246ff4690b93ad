/*
 * Reads a PKCS#7 message from a stream in chunks and feeds the bytes to a SignedDataParser until
 * the recipient infos are decoded. It then reports each recipient's issuer name, hex serial number
 * and content encryption algorithm OID to a PartHandler. If the first chunk looks like ASCII text,
 * every chunk is first run through a Base64Encoder decode. Bytes the parser has not yet consumed
 * are kept in pending and placed in front of the next chunk. Reading stops as soon as the
 * recipient infos are complete, and the rest of the stream is left unread.
 */
package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads an encrypted PKCS#7 message and reports its recipients.
 */
class Pkcs7Decryptor
{
    private PartHandler sink = null;
    private SignedDataParser pkcs7Parser = null;
    private byte[] pending = new byte[0];
    /**
     * Maps attribute OIDs to short names used in the issuer string. An OID not listed here appears
     * in its dotted form.
     */
    protected Hashtable oidNames = new Hashtable();

    /**
     * constructor
     * @param sink
     */
    Pkcs7Decryptor(PartHandler sink)
    {
        this.sink = sink;
        this.pkcs7Parser = new SignedDataParser();

        // oidNames
        ArrayUtil2.put(oidNames, "1.2.840.113549.1.9.1", "E");
        ArrayUtil2.put(oidNames, "2.5.4.3", "CN");
        ArrayUtil2.put(oidNames, "2.5.4.6", "C");
        ArrayUtil2.put(oidNames, "2.5.4.7", "L");
        ArrayUtil2.put(oidNames, "2.5.4.8", "S");
        ArrayUtil2.put(oidNames, "2.5.4.9", "STREET");
        ArrayUtil2.put(oidNames, "2.5.4.10", "O");
        ArrayUtil2.put(oidNames, "2.5.4.11", "OU");
        ArrayUtil2.put(oidNames, "2.5.4.12", "T");
        ArrayUtil2.put(oidNames, "2.5.4.17", "PostalCode");
    }

    /**
     * decryptStream
     * @param message
     * @param is
     */
    public void decryptStream(String message, InputStream is)
    {
        // Reads only until the recipient infos are decoded, then reports them and returns without
        // reading the rest. If the stream ends first, that is an error.
        int len;
        // Only the first chunk is tested for text; every later chunk follows that choice.
        boolean isFirst = true;

        Base64Encoder tdec = null;
        
        int numBytes = 0;
        byte[] input = new byte[4096];
        
        try 
        {
            while ((len = is.read(input)) > 0) 
            {
                if (isFirst)
                {
                    // Is the data probably text?
                    if (Detector.isAsciiText(input, 0, len))
                       tdec = new Base64Encoder();

                    isFirst = false;
                }

                // Decode text input into a separate buffer so the read buffer keeps its size
                byte[] chunk = input;
                int chunkLen = len;
                if (tdec != null)
                {
                    chunk = tdec.decode(input, 0, len);
                    chunkLen = chunk.length;
                }

                // Decoded chunks are handed to bufferChunk, so the Base64 path and the binary path
                // reach the parser the same way.
                numBytes += bufferChunk(chunk, 0, chunkLen);
                
                // Are the recipient infos complete?
                if (pkcs7Parser.contentInfo.content instanceof CompositeFilter)
                {
                    CompositeFilter cns = (CompositeFilter)pkcs7Parser.contentInfo.content;
                    if (cns.bodyCodec.complete) 
                    {
                        processRecipients();
                        return;
                    }
                }                
            }
            // Reached when the stream ends, or read returns 0, before the recipient infos are
            // complete.
            throw new PgpException(192, "Unexpected end of stream before RecipientInfos were complete.");
        } 
        catch (IOException e) {
            throw new PgpException(e);
        }
    }
    
    /**
     * processRecipients()
     */
    private void processRecipients()
    {
        try {
            CompositeFilter cns = (CompositeFilter)pkcs7Parser.contentInfo.content;
            // Only the PKCS#7 data content type is accepted for the encrypted content.
            if ( !(cns.trailerCodec.contentType.oid.equals("1.2.840.113549.1.7.1")) )
                throw new PgpException(193,
                           "Unrecognized encrypted content type.");

            if (cns.bodyCodec.getCount() == 0)
                throw new PgpException(192, "No RecipientInfos specified!");

            // Report each recipient's serial number and issuer
            for (int n=0; n < cns.bodyCodec.getCount(); n++)
            {
                byte[] rb = ((RecipientInfo)cns.bodyCodec.getItem(n)).zeroLengthField.serialNumber.content;
                // The serial bytes are read as an unsigned number in hex: bytes 0x01 0x0A give
                // "10a", and a leading 0x00 adds nothing.
                String recipient = new BigInteger(1,rb).toString(16);
                Vector dn = ((RecipientInfo)cns.bodyCodec.getItem(n)).zeroLengthField.issuer.sequence.items;

                String subj = "";
                for (int o=0; o < dn.size(); o++)
                {
                    Vector item = ((RdnSequence4)dn.get(o)).children;
                    for (int l=0; l < item.size(); l++)
                    {
                        Attribute32 rdn = (Attribute32)item.get(l);
                        String iKey = rdn.key.oid;
                        String iVal = "";

                        // Tag 30 is the ASN.1 BMPString type, which holds UTF-16BE text; other
                        // string types go through decodeText.
                        if (rdn.value.expectedTag == 30)
                           iVal = ByteUtils.decodeString( rdn.value.content, "UTF-16BE" );
                        else
                           iVal = ByteUtils.decodeText( rdn.value.content );

                        if (ArrayUtil2.get(oidNames, iKey) != null)
                            iKey = (String)ArrayUtil2.get(oidNames, iKey);

                         // Each new part is put in front, joined by CRLF, so the issuer comes out
                         // in reverse order. For example, C=US followed by CN=Test gives
                         // "CN=Test\r\nC=US".
                         subj = iKey + "=" + iVal + ((subj.length() > 0)? "\r\n" + subj : subj);
                    }
                }
                
                sink.onRecipient(subj, 
                                         recipient, 
                                         cns.trailerCodec.algorithm.algorithmOid.oid);
            }
        }
        catch(Exception e)
        {
            // Every failure here, including the PgpExceptions thrown above, becomes a
            // CodedException 192. A PgpException's own code is appended to the message.
            String message = "Unable to decrypt message: get recipient info - " + 
                             PgpException.describe(e);
                                         
            if (e instanceof PgpException)
                message = message + " (Code " + ((PgpException)e).getCode() + ")";
        
            throw new CodedException(192, message);
        }
    }

    /**
     * bufferChunk
     * @param in
     * @param offset
     * @param length
     * @return
     */
    private int bufferChunk(byte[] in,int offset,int length) {
        // Combine with pending data. It is necessary to avoid
        // having to read all data until reader ends.
        byte[] combinedIn = new byte[pending.length + length];
        // Pending bytes go first so the parser resumes exactly where the previous call stopped.
        System.arraycopy(pending,
                         0,
                         combinedIn,
                         0,
                         pending.length);
        System.arraycopy(in,
                        offset,
                        combinedIn,
                        pending.length,
                        length);

        // The returned offset marks how far the parser got. Everything after it is kept for the
        // next call. For example, with 10 pending plus 4096 new bytes and 4000 consumed, 106 bytes
        // stay pending.
        int ofs = pkcs7Parser.decodeStep(combinedIn, 0);

        // save pending data again
        pending=new byte[combinedIn.length-ofs];
        System.arraycopy(combinedIn,
                         ofs,
                         pending,
                         0,
                         combinedIn.length-ofs);

        // The number of bytes the parser consumed from the combined buffer, not from this chunk
        // alone.
        return ofs;
    }
}
