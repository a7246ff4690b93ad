/*
 * Loads a PKCS#7 certificate bundle into certEntries and answers lookups against it. The bundle
 * arrives as bytes or, with format 11, as a file name. load reads the file when needed and strips
 * the PEM armor if the data starts with the BEGIN PKCS7 line. It then parses the result as
 * SignedData and records each certificate with its subject. createEntryFromBytes picks one entry
 * by name or by exact encoding and fills a CommandOptions with its fields and digests. The static
 * helpers build a new SignedData wrapper and append certificates to it.
 */
package GardeZa;

import java.io.File;
import java.io.FileInputStream;

public class Pkcs7CertStore extends RealDbSingleResultSet implements CertificateStore
{
	protected Pkcs7CertStore(){}
	
	
	@Override
	public void load(int format, byte[]certPackByteArr, String pswd)
	{
	
		
		// Format 11 treats the bytes as a file name; the whole file is read in 64 KiB chunks and
		// replaces the input, so the rest of load is the same for both sources.
		if(format == 11)
		{
			File file = new File(ByteUtil.toFileName(certPackByteArr));
			if(!file.exists())
				throw new ErrorUtil(303, "Could not open file (" + file.getName() + ")."); //$NON-NLS-1$ //$NON-NLS-2$
		
			ByteBuilder2 buffer = new ByteBuilder2();
			byte[] tmpBuffer = new byte[65536];
			int nbRead = 0;
			try
			{
				FileInputStream fis = new FileInputStream(file);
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
		// Armor is recognised only at offset 0; any other input is parsed directly as binary.
		if(ByteBuilder2.regionMatches(bbegin, 0, certPackByteArr, 0, bbegin.length))
		{
			int idx = bbegin.length;
			
		
			// Line breaks right after the BEGIN line are skipped, so the body starts at its first
			// data byte.
			while(idx < certPackByteArr.length && 
					(certPackByteArr[idx]==(byte)0x0D || 
					certPackByteArr[idx]==(byte)0x0A))
				idx++;
			

			// The last END marker is used, and i then walks back over CR and LF so that it points
			// at the final body byte.
			int i = ByteBuilder2.lastIndexOf(certPackByteArr,bend);
			if(i < 0)
				throw new ErrorUtil(0, "Cannot find '-----END PKCS7-----' in the P7B file."); //$NON-NLS-1$
			for(i--; i>=0 
				&& (certPackByteArr[i]==(byte)0x0D || certPackByteArr[i]==(byte)0x0A); i--); 
			
			// For "-----BEGIN PKCS7-----\r\nAB\r\n-----END PKCS7-----", idx is 23, END starts at
			// 27, i stops at 24 and the two bytes AB go to ByteUtil.decodeBody.
			certPackByteArr = ByteUtil.decodeBody(ByteUtil.subArray(certPackByteArr, idx, i-idx+1));
		}
		
		certificateFromBytes(certPackByteArr);
	}
	
	private void certificateFromBytes(byte[] certificate)
	{
		ContentInfoParser2 element = new ContentInfoParser2();
		element.decode(certificate);
		
		// Only SignedData content is accepted; any other content type fails with code 271.
		if(!(element.content3.child instanceof SignedDataContent))
			throw new ErrorUtil(271, "Blob is not a correct PKCS7 structure."); //$NON-NLS-1$
		
		SignedDataContent content = (SignedDataContent)element.content3.child;
		for(int i = 0; i < content.certificates.childCount(); i++)
		{
			CertificateEntry entry = new CertificateEntry();
			entry.certificate = (ExtendedCertificateChoice)content.certificates.getChild(i);
			entry.subjectName = getSubject(entry.certificate);
			certEntries.add(entry);
		}
	}
	
	
	@Override
	public CommandOptions createEntryFromBytes(String name, byte[] certData)
	{
		CertificateEntry result = null;
		String entryName = null;
		// Every entry is checked, and a later match overwrites an earlier one. "*", an exact or
		// DN-normalised name match, or an equal encoding always takes the entry. A
		// case-insensitive substring match only fills an empty result. With "*" the last entry
		// wins.
		for(int i = 0; i < certEntries.size(); i++)
		{
			CertificateEntry res = (CertificateEntry)certEntries.get(i);
			entryName = getSubject(res.certificate);
			if(name.equals("*") || ByteUtil.namesEqual(entryName,name) || ByteUtil.namesEqual(CertUtil.normalizeDn(entryName),CertUtil.normalizeDn(name))) //$NON-NLS-1$
				result = res;

			else if(result == null)
				if(entryName.toLowerCase().indexOf(name.toLowerCase()) > -1  || 
						CertUtil.normalizeDn(entryName).toLowerCase().
							indexOf(CertUtil.normalizeDn(name.toLowerCase())) > -1)
					result = res;

			byte[] encoding = getEncoded(res.certificate);  
			
			if(ByteUtil.bytesEqual(certData,encoding))
				result = res;
		}
		
		CommandOptions c = new CommandOptions();
		
		if(result != null)
		{
			this.lastSubject = getSubject(result.certificate);
			byte[] encoding = getEncoded(result.certificate);
			
			c.setEncoded(encoding);
		
			// setName receives the valid-from value and setDescription the valid-to value; the
			// subject is set twice, once from the stored entry and once through lastSubject.
			c.setName(getValidFrom(result.certificate));
			c.setDescription(getValidTo(result.certificate));
			c.setEntries(getExtensions(result.certificate));
			c.setIssuer(getIssuer(result.certificate));
			c.setSubject(result.subjectName);
			c.setKeyAlgorithm(getKeyAlgorithm(result.certificate));
			c.setFlags(getKeySize(result.certificate));
			c.setSerialNumber(getSerialNumber(result.certificate));
			c.setSignatureAlgorithm(getSignatureAlgorithm(result.certificate));
			c.setSubjectName(this.lastSubject); 			
			
			c.setMd5(CertUtil.digestToString("MD5",encoding));
			c.setSha1(CertUtil.digestToString("SHA1",encoding));
			c.setSha256(CertUtil.digestToString("SHA256",encoding));
			c.setVersion(getVersion(result.certificate));
			c.setValue(result.friendlyName);
			certificateBytes = c.getEncoded();
		}
		else
			throw new ErrorUtil(272, "Cannot find specified certificate."); //$NON-NLS-1$
		
		return c;
	}

	
	
	/**
	 * Builds an empty signedData ContentInfo (1.2.840.113549.1.7.2) whose inner content type is
	 * data (1.2.840.113549.1.7.1), with that inner header and content marked absent.
	 */
	public static ContentInfoParser2 newPkcs7()
	{
		ContentInfoParser2 cin = new ContentInfoParser2();
		cin.content3 = new ContextTaggedElement();
		SignedDataContent sdata = new SignedDataContent();
		cin.content3.child = sdata;
		sdata.contentInfo.header.oid = "1.2.840.113549.1.7.1"; //$NON-NLS-1$
		sdata.contentInfo.header.setPresent(false);
		sdata.contentInfo.content3.setPresent(false);
		cin.header.oid = "1.2.840.113549.1.7.2"; //$NON-NLS-1$
		return cin;
	}
	
	/**
	 * Creates the context wrapper and SignedData with newPkcs7's defaults when they are missing,
	 * then parses the certificate with PacketFrame.decode before adding it.
	 */
	public static void addCertificate(ContentInfoParser2 cin,byte[] cert)
	{
		if(cin.content3==null)
			cin.content3 = new ContextTaggedElement();
		
		SignedDataContent sdata = (SignedDataContent)cin.content3.child;
		if(sdata == null) 
		{
			sdata = new SignedDataContent();
			cin.content3.child = sdata;
			sdata.contentInfo.header.oid = "1.2.840.113549.1.7.1"; //$NON-NLS-1$
			sdata.contentInfo.header.setPresent(false);
			sdata.contentInfo.content3.setPresent(false);
		}
		
		ExtendedCertificateChoice ctype = new ExtendedCertificateChoice();
		PacketFrame certificate = new PacketFrame();
		certificate.decode(cert);
		ctype.certificate = certificate;
		sdata.certificates.addChild(ctype);
	}
	
	
	/**
	 * Returns the first entry whose issuer appears as no other entry's subject while another entry
	 * names it as issuer; null if none exists or on any error.
	 */
	public byte[] findRootCertificate()
	{
		if(this.certEntries.size() == 0)
			return null;
		
		try
		{
			// Issuer and subject names are read once, so the pairwise loop below compares strings
			// only.
			String[] issuers = new String[certEntries.size()];
			String[] subjects = new String[certEntries.size()];
			
			for (int i = 0; i < this.certEntries.size(); i++)
			{
				issuers[i] = this.getIssuer(((CertificateEntry)certEntries.get(i)).certificate);
				subjects[i] = this.getSubject(((CertificateEntry)certEntries.get(i)).certificate);
			}

			for (int i = 0; i < this.certEntries.size(); i++)
				{
					boolean foundIssuer = false;
					boolean foundSubject = false;
					for (int j = 0; j < this.certEntries.size(); j++)
					{
						if (j==i)
							continue;
							if(!foundIssuer)
									foundIssuer = issuers[i].equals(subjects[j]);
							if(!foundSubject)
									foundSubject = subjects[i].equals(issuers[j]);
					}
					// For a chain of root, intermediate and leaf, the intermediate fails because
					// its issuer is the root's subject. The leaf fails because no entry names it
					// as issuer, which leaves the root. A lone certificate gives null.
					if (!foundIssuer && foundSubject)
						return this.getEncoded(((CertificateEntry)certEntries.get(i)).certificate);
				}

			return null;
		}
		catch (Exception e) {return null;}
	}

}
