package GardeZa;

import java.io.File;
import java.io.FileInputStream;

/**
 * Loads certificates from a PKCS7 bundle, given as bytes or as a file path.
 */
public class Pkcs7CertStore extends EncodedKeyStore implements CertificateLoader
{
	protected Pkcs7CertStore(){}
	
	
	@Override
	public void load(int format, byte[]certPackByteArr, String pswd)
	{
	
		
		// Format 11 means the bytes hold a file path; the file is read fully and replaces them.
		if(format == 11)
		{
			File file = new File(ByteUtil.decodeText(certPackByteArr));
			if(!file.exists())
				throw new ErrorUtil(303, "Could not open file (" + file.getName() + ")."); //$NON-NLS-1$ //$NON-NLS-2$
		
			ByteBuilder2 buffer = new ByteBuilder2();
			byte[] tmpBuffer = new byte[65536];
			int nbRead = 0;
			try
			{
				FileInputStream fis = new FileInputStream(file);
				// Stops on a zero-length read as well as end of file.
				while ((nbRead=fis.read(tmpBuffer)) > 0)
					buffer.appendBytes(tmpBuffer, 0, nbRead);
				
				fis.close();
			}
			catch(Exception e)
			{
				throw new ErrorUtil(305, "Could not read file (" + file.getName() + ")."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			certPackByteArr = buffer.toByteArray();
		}
		
		byte[] bbegin = ByteUtil.stringToBytes("-----BEGIN PKCS7-----"); //$NON-NLS-1$
		byte[] bend = ByteUtil.stringToBytes("-----END PKCS7-----");  //$NON-NLS-1$
		// PEM input is reduced to its base64 body before decoding; other input is taken as DER.
		if(ByteBuilder2.regionMatches(bbegin, 0, certPackByteArr, 0, bbegin.length))
		{
			int idx = bbegin.length;
			
		
			// Skips line breaks after the header so the body starts at its first base64 character.
			while(idx < certPackByteArr.length && 
					(certPackByteArr[idx]==(byte)0x0D || 
					certPackByteArr[idx]==(byte)0x0A))
				idx++;
			

			// The last END marker is used, so trailing text after it is dropped.
			int i = ByteBuilder2.lastIndexOf(certPackByteArr,bend);
			if(i < 0)
				throw new ErrorUtil(0, "Cannot find '-----END PKCS7-----' in the P7B file."); //$NON-NLS-1$
			// Steps back over line breaks before the END marker; i ends on the body's last byte.
			for(i--; i>=0 
				&& (certPackByteArr[i]==(byte)0x0D || certPackByteArr[i]==(byte)0x0A); i--); 
			
			certPackByteArr = ByteUtil.decodeBody(ByteUtil.subArray(certPackByteArr, idx, i-idx+1));
		}
		
		certificateFromBytes(certPackByteArr);
	}
	
	private void certificateFromBytes(byte[] certificate)
	{
		AsnValueElement element = new AsnValueElement();
		element.parse(certificate);
		
		// Only a SignedData payload is accepted.
		if(!(element.content3.child instanceof SignedData))
			throw new ErrorUtil(271, "Blob is not a correct PKCS7 structure."); //$NON-NLS-1$
		
		SignedData content = (SignedData)element.content3.child;
		for(int i = 0; i < content.certificates.count(); i++)
		{
			CertificateEntry entry = new CertificateEntry();
			entry.certificate = (ExtendedCertificateChoice)content.certificates.get(i);
			entry.subjectName = getSubjectName(entry.certificate);
			entries.add(entry);
		}
	}
	
	
	/**
	 * Picks a certificate by name or encoding; the last match wins, and "*" matches every entry,
	 * so it returns the last one.
	 */
	@Override
	public CommandOptions findCertificate(String name, byte[] certData)
	{
		CertificateEntry result = null;
		String entryName = null;
		for(int i = 0; i < entries.size(); i++)
		{
			CertificateEntry res = (CertificateEntry)entries.get(i);
			entryName = getSubjectName(res.certificate);
			// An exact or normalized name match overrides earlier partial matches.
			if(name.equals("*") || ByteUtil.namesEqual(entryName,name) || ByteUtil.namesEqual(CertUtil.normalizeName(entryName),CertUtil.normalizeName(name))) //$NON-NLS-1$
				result = res;

			else if(result == null)
				if(entryName.toLowerCase().indexOf(name.toLowerCase()) > -1  || 
						CertUtil.normalizeName(entryName).toLowerCase().
							indexOf(CertUtil.normalizeName(name.toLowerCase())) > -1)
					result = res;

			byte[] encoding = encodeCertificate(res.certificate);  
			
			// An identical encoding overrides any name match for this entry.
			if(ByteUtil.bytesEqual(certData,encoding))
				result = res;
		}
		
		CommandOptions c = new CommandOptions();
		
		if(result != null)
		{
			// Stores the chosen subject name and bytes on the store as a side effect.
			this.name = getSubjectName(result.certificate);
			byte[] encoding = encodeCertificate(result.certificate);
			
			c.setEncoded(encoding);
		
			c.setTitle(formatNotBefore(result.certificate));
			c.setDescription(formatNotAfter(result.certificate));
			c.setItems(getExtensions(result.certificate));
			c.setNamespace(getIssuerName(result.certificate));
			c.setVersion(result.subjectName);
			c.setAuthor(getKeyAlgorithm(result.certificate));
			c.setLimit(getKeySize(result.certificate));
			c.setHost(getSerialNumber(result.certificate));
			c.setPath(getSignatureAlgorithm(result.certificate));
			c.setUser(this.name); 			
			
			c.setPassword(CertUtil.fingerprint("MD5",encoding));
			c.setToken(CertUtil.fingerprint("SHA1",encoding));
			c.setContentType(CertUtil.fingerprint("SHA256",encoding));
			c.setLabel(getVersion(result.certificate));
			c.setFormat(result.format);
			certificateBytes = c.getEncoded();
		}
		else
			throw new ErrorUtil(272, "Cannot find specified certificate."); //$NON-NLS-1$
		
		return c;
	}

	
	
	/**
	 * Builds an empty signed-data container whose inner content is marked absent, ready for
	 * certificates.
	 */
	public static AsnValueElement newPkcs7()
	{
		AsnValueElement cin = new AsnValueElement();
		cin.content3 = new ContextTaggedElement();
		SignedData sdata = new SignedData();
		cin.content3.child = sdata;
		sdata.contentInfo.contentType.oid = "1.2.840.113549.1.7.1"; //$NON-NLS-1$
		sdata.contentInfo.contentType.setPresent(false);
		sdata.contentInfo.content.setPresent(false);
		cin.header.oid = "1.2.840.113549.1.7.2"; //$NON-NLS-1$
		return cin;
	}
	
	public static void addCertificate(AsnValueElement cin,byte[] cert)
	{
		// Creates any missing container parts, so an empty element can be filled in place.
		if(cin.content3==null)
			cin.content3 = new ContextTaggedElement();
		
		SignedData sdata = (SignedData)cin.content3.child;
		if(sdata == null) 
		{
			sdata = new SignedData();
			cin.content3.child = sdata;
			sdata.contentInfo.contentType.oid = "1.2.840.113549.1.7.1"; //$NON-NLS-1$
			sdata.contentInfo.contentType.setPresent(false);
			sdata.contentInfo.content.setPresent(false);
		}
		
		ExtendedCertificateChoice ctype = new ExtendedCertificateChoice();
		PacketFrame certificate = new PacketFrame();
		certificate.parse(cert);
		ctype.certificate = certificate;
		sdata.certificates.add(ctype);
	}
	
	
	/**
	 * Returns the first entry whose issuer appears as another entry's subject while no other entry
	 * names it as issuer; null if none exists or on any error.
	 */
	public byte[] findRootCertificate()
	{
		if(this.entries.size() == 0)
			return null;
		
		try
		{
			String[] issuers = new String[entries.size()];
			String[] subjects = new String[entries.size()];
			
			for (int i = 0; i < this.entries.size(); i++)
			{
				issuers[i] = this.getIssuerName(((CertificateEntry)entries.get(i)).certificate);
				subjects[i] = this.getSubjectName(((CertificateEntry)entries.get(i)).certificate);
			}

			for (int i = 0; i < this.entries.size(); i++)
				{
					boolean foundIssuer = false;
					boolean foundSubject = false;
					for (int j = 0; j < this.entries.size(); j++)
					{
						// An entry is never compared with itself, so a self-signed certificate
						// does not match itself.
						if (j==i)
							continue;
							if(!foundIssuer)
									foundIssuer = issuers[i].equals(subjects[j]);
							if(!foundSubject)
									foundSubject = subjects[i].equals(issuers[j]);
					}
					if (foundIssuer && !foundSubject)
						return this.encodeCertificate(((CertificateEntry)entries.get(i)).certificate);
				}

			return null;
		}
		catch (Exception e) {return null;}
	}

}
