package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/*
 * PKCS7 Certificate Reader
 */
public class Pkcs7CertificateReader extends CertificateStore2 implements StoreApi
{
	/*
	 * create reader
	 */
	protected Pkcs7CertificateReader()
	{
	}


	/*
	 * load certificates
	 */
	@Override
	public void load( int type, byte[] store, String password )
	{
		// check type
		if( type == 11 )
		{
			// create file
			File file = new File( StringUtil4.toText( store ) );

			// check for file
			if( file.exists() == false )
			{
				// generate error
				throw new ProtocolException( 303, "Could not open file (" + file.getName() + ")." );
			}

			// initialize memory stream
			XmlWriter out = new XmlWriter();

			// initialize temp buffer
			byte[] buffer = new byte[65536];

			// For type 11, the store bytes are a file path; the file contents replace them before
			// parsing.
			int i = 0;
			// The input stream is closed only on success; when a read fails it stays open.
			try
			{
				// open file stream
				FileInputStream input = new FileInputStream( file );

				// read file
				while( ( i = input.read(buffer) ) > 0 )
				{
					// write data
					out.write( buffer, 0, i );
				}

				// close file stream
				input.close();
			}
			catch( Exception e )
			{
				// generate error
				throw new ProtocolException( 305,  "Could not read file (" + file.getName() + ")." );
			}

			// get file contents
			store = out.toByteArray();
		}

		// prepare header/footer
		byte[] header = StringUtil4.toBytes( "-----BEGIN PKCS7-----" );
		byte[] trailer = StringUtil4.toBytes( "-----END PKCS7-----" );

		// PEM-armored input is unwrapped to DER. Input without the header is treated as DER
		// already.
		if ( XmlWriter.regionEquals( header, 0, store, 0, header.length ) )
		{
			int start = header.length;

			while ( start < store.length && ( store[ start ] == '\r' || store[ start ] == '\n' ) )
			{
				// Line breaks after the header are skipped so the body starts at the first base64
				// character.
				start++;
			}

			// check for trailer
			int end = XmlWriter.indexOf( store, trailer );
			if ( end < 0 )
			{
				// generate error
				throw new ProtocolException( 0, "Cannot find '-----END PKCS7-----' in the P7B file." );
			}

			// The end index steps back from the trailer and past line breaks, so it points at the
			// last body byte. The body length is end - start + 1.
			end--;

			while ( end >= 0 && ( store[ end ] == '\r' || store[ end ] == '\n' ) )
			{
				end--;
			}

			// extract encoded body
			byte[] buffer = StringUtil4.copyRange( store, start, (end - start + 1) );

			// convert from base64
			store = StringUtil4.decodeBase64( buffer );
		}

		// wrap certificates
		wrapCertificate( store );
	}


	/*
	 * wrap certificate
	 */
	private void wrapCertificate( byte[] cert )
	{
		// create structure
		ContentInfo2 contentInfo = new ContentInfo2();
		// Only SignedData content is accepted. Every certificate is then added to entries, named
		// by its subject.
		contentInfo.decode( cert );

		// check buffer
		if( contentInfo.buffer.delegate instanceof SignedData == false )
		{
			// trigger error
			throw new ProtocolException( 271,
				"Blob is not a correct PKCS7 structure." );
		}

		// get signed data
		SignedData signedData = (SignedData) contentInfo.buffer.delegate;

		// process certificates
		for( int i = 0; i < signedData.certificates.childCount(); i++ )
		{
			// process each certificate
			EventRecord item = new EventRecord();
			item.handler = (ExtendedCertificateOrCertificateParser) signedData.certificates.getChild( i );
			item.name = getSubject( item.handler );
			entries.add( item );
		}

		// sort chain
		orderChain( this.entries );
	}


	/*
	 * order certificate chain
	 */
	private void orderChain( Vector certs )
	{
		// check size
		if( certs.size() <= 1 )
		{
			// no ordering required
			return;
		}

		// initialize collections
		Vector list = new Vector();
		Vector subjects = new Vector();
		Vector roots = new Vector();

		// If more than one certificate is self-signed, the last one found is taken as the root.
		int posRootCert = -1;

		// check chain
		for( int i = 0; i < certs.size(); i++ )
		{
			// get certificate info
			EventRecord item = (EventRecord) certs.get(i);
			String subject = getSubject( item.handler );
			String issuer = getIssuer( item.handler );

			// save info
			subjects.add( subject );
			roots.add( issuer );
			list.add( item );

			// check for root
			if( subject.equals( issuer ) )
			{
				// A certificate whose subject equals its issuer is treated as self-signed.
				posRootCert = i;
			}
		}

		// check root cert position
		if( posRootCert >= 0 )
		{
			// initialize variables
			Vector sortedList = new Vector();

			// add root cert
			sortedList.add( list.get( posRootCert ) );

			String subject = (String) subjects.get( posRootCert );

			// remove root cert form lists
			list.removeElementAt( posRootCert );
			subjects.removeElementAt( posRootCert );
			roots.removeElementAt( posRootCert );

			// sort certificate chain
			while( list.size() > 0 )
			{
				// find next cert
				int pos = roots.indexOf( subject );
				// On a broken chain the method returns early and leaves certs in its original
				// order, discarding the partial sort.
				if( pos < 0 ) return;	// chain is broken

				// get subject
				subject = (String) subjects.get( pos );

				// add next cert to the list
				sortedList.add( list.get( pos ) );

				// remove processed cert
				list.removeElementAt( pos );
				subjects.removeElementAt( pos );
				roots.removeElementAt( pos );
			}

			// save sorted chain
			certs.clear();
			// The sorted chain runs from the root down to the leaf, each certificate following its
			// issuer.
			for( int i = 0; i < sortedList.size(); i++ )
			{
				certs.add( sortedList.get( i ) );
			}
		}
	}


	/*
	 * find certificate
	 */
	@Override
	public CertificateInfo findCertificateInfo( String certName, byte[] certHash )
	{
		// initialize variables
		EventRecord certInfo = null;

		// check certs
		for( int i = 0; i < this.entries.size(); i++ )
		{
			// retrieve certificate entry
			EventRecord entry = (EventRecord) this.entries.get(i);

			// get subject
			String entrySubject = getSubject( entry.handler );

			// compare cert names
			if( certName.equals( "*" ) )
			{
				// With "*", every entry overwrites the choice, so the last entry is selected.
				certInfo = entry;
			}
			else if(
				StringUtil4.namesEqual( entrySubject, certName ) ||
				StringUtil4.namesEqual( CertUtil2.normalizeDn( entrySubject ), CertUtil2.normalizeDn( certName ) ) )
			{
				// An exact match, direct or after normalization, replaces any earlier choice. A
				// later exact match wins.
				certInfo = entry;
			}
			else if( certInfo == null &&
				( entrySubject.toLowerCase().indexOf( certName.toLowerCase() ) > -1 ||
				  CertUtil2.normalizeDn( entrySubject ).toLowerCase().indexOf( CertUtil2.normalizeDn(certName.toLowerCase()) ) > -1 ) )
			{
				// point default cert to first partial match
				certInfo = entry;
			}

			// compare the encoded cert
			if( StringUtil4.bytesEqual( certHash, getCertificateDer( entry.handler ) ) )
			{
				// A byte-equal encoded certificate overrides any name match. A hash that matches
				// nothing leaves the name-based choice in place.
				certInfo = entry;
			}
		}

		// initialize the store info object
		CertificateInfo info = new CertificateInfo();

		// did we find the cert?
		if ( certInfo != null )
		{
			// get encoded certificate
			this.alias = getSubject( certInfo.handler );
			// The full encoded certificate is stored, and each thumbprint is a digest of those
			// bytes.
			byte[] thumbprint = getCertificateDer( certInfo.handler );
			info.setEncoded( thumbprint );

			// generate certificate information
			info.setSerialNumber( getSerialNumber( certInfo.handler ) );
			info.setSignatureAlgorithm( getSignatureAlgorithm( certInfo.handler ) );
			info.setNotBefore( getNotBefore( certInfo.handler ) );
			info.setNotAfter( getNotAfter( certInfo.handler ) );
			info.setIssuer( getIssuer( certInfo.handler ) );
			info.setAlias(certInfo.name);
			info.setPublicKeyAlgorithm( getPublicKeyAlgorithm( certInfo.handler ) );
			info.setPublicKey( toPublicKey( certInfo.handler ).getEncoded() );
			info.setKeyUsages( getKeyUsages( certInfo.handler ) );
			info.setVersion( getVersion( certInfo.handler ) );
			info.setSubject( this.alias );
			info.setMd5Thumbprint( CertUtil2.decryptToHex( "MD5", thumbprint ) );
			info.setSha1Thumbprint( CertUtil2.decryptToHex( "SHA1", thumbprint ) );
			info.setSha256Thumbprint( CertUtil2.decryptToHex( "SHA256", thumbprint ) );
			info.setExtensions( getKeyUsages( certInfo.handler ) );
			info.setEntryValue(certInfo.value);

			// convert certificate to PEM format
			this.certificateData = info.toPem();
			return info;
		}
		else
		{
			// throw exception
			throw new ProtocolException( 272, "Cannot find specified certificate." );
		}
	}


	/*
	 * create content info/signed data
	 */
	public static ContentInfo2 createSignedData()
	{
		ContentInfo2 contentInfo = new ContentInfo2();

		contentInfo.buffer = new TaggedCodec();
		SignedData signedData = new SignedData();
		contentInfo.buffer.delegate = signedData;

		// set content info signed data
		signedData.encapContentInfo.contentType.oid = "1.2.840.113549.1.7.1";
		signedData.encapContentInfo.contentType.setStrict( false );
		signedData.encapContentInfo.buffer.setStrict( false );

		// The OID 1.2.840.113549.1.7.2 marks the outer content as signed data.
		contentInfo.contentType.oid = "1.2.840.113549.1.7.2";

		return contentInfo;
	}


	/*
	 * add certificate to signed data
	 */
	public static void addCertificate( ContentInfo2 contentInfo, byte[] cert )
	{
		// This creates the signed-data container on first use, so it also works on a ContentInfo2
		// not built by createSignedData. In that case the outer content type is not set.
		if ( contentInfo.buffer == null )
		{
			contentInfo.buffer = new TaggedCodec();
		}
		SignedData signedData = (SignedData) contentInfo.buffer.delegate;
		if ( signedData == null )
		{
			signedData = new SignedData();
			contentInfo.buffer.delegate = signedData;

			// set content info signed data
			signedData.encapContentInfo.contentType.oid = "1.2.840.113549.1.7.1";
			signedData.encapContentInfo.contentType.setStrict( false );
			signedData.encapContentInfo.buffer.setStrict( false );
		}

		// add certificate
		ExtendedCertificateOrCertificateParser entry = new ExtendedCertificateOrCertificateParser();
		CompositeCodec2 codec = new CompositeCodec2();
		// The certificate bytes are decoded as is and appended in call order; duplicates are not
		// checked.
		codec.decode( cert );
		entry.sequenceChoice = codec;
		signedData.certificates.addChild( entry );
	}
}
