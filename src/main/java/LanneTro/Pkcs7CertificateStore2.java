package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * Certificate store that reads its certificates from PKCS7 (P7B) data.
 */
public class Pkcs7CertificateStore2
	extends CertificateStore5
	implements CertificateStoreSpi
{
	protected Pkcs7CertificateStore2()
	{
		super();
	}

  /**
   * Loads PKCS7 data, raw or PEM encoded, into this store.
   *
   * @param	storeType	11 when inputData holds a file name
   * @param	inputData		data or file name to load
   * @param loadOptions	load options
   */
	@Override
	public void open(
		int storeType,
		byte[] inputData,
		String loadOptions)
	{
		// Read the data from a file
		if (storeType == 11)
		{
			// For type 11, the input holds a file name in text form, not certificate data.
			File file = new File(ByteUtils.toText(inputData));
			if (!file.exists())
			{
				// Error 303 is thrown for a file that does not exist and 305 for a failed read.
				throw new PgpException(
					303,
					"Could not open file (" + file.getName() + ").");
			}
			ByteArrayBuilder buffer = new ByteArrayBuilder();
			byte[] data = new byte[65536];
			try
			{
				int numRead = 0;
				FileInputStream stream = new FileInputStream(file);
				// A read of 0 or -1 ends the loop.
				while ((numRead = stream.read(data)) > 0)
				{
					buffer.append(data, 0, numRead);
				}
				stream.close();
			}
			catch (Exception e)
			{
				throw new PgpException(
					305,
					"Could not read file (" + file.getName() + ").");
			}
			inputData = buffer.toByteArray();
		}

		// Handle PEM encoded data
		byte[] header = ByteUtils.toBytes("-----BEGIN PKCS7-----");
		byte[] footer = ByteUtils.toBytes("-----END PKCS7-----");
		// PEM is recognised only when the data starts with the header; otherwise the bytes are
		// parsed as binary.
		if (ByteArrayBuilder.regionMatches(header, 0, inputData, 0, header.length))
		{
			int offset = header.length;
			// Line breaks after the header are skipped so decoding starts at the first Base64
			// character.
			while (offset < inputData.length)
			{
				if ((inputData[offset] == 0x0d) || (inputData[offset] == 0x0a))
				{
					offset++;
				}
				else
				{
					break;
				}
			}
			int length = ByteBuilder2.indexOf(inputData, footer);
			if (length < 0)
			{
				throw new PgpException(
					0,
				"Cannot find '-----END PKCS7-----' in the P7B file.");
			}
			// Starts at the byte before the footer and skips back over trailing line breaks; the
			// range is offset through length, inclusive.
			length--;
			while (length >= 0)
			{
				if ((inputData[length] == 0x0d) || (inputData[length] == 0x0a))
				{
					length--;
				}
				else
				{
					break;
				}
			}
			inputData = ByteUtils.decodeBase64(ByteUtils.subArray(inputData, offset, 1 + length - offset));
		}

		wrapCertificate(inputData);
	}

	/**
	 * Parses the PKCS7 blob and adds its certificates to the store.
	 *
	 * @param	data	PKCS7 blob
	 */
	private void wrapCertificate(byte[] data)
	{
		// Parse the PKCS7 blob
		SignedDataParser p7b = new SignedDataParser();
		p7b.decode(data);
		// Error 271 is thrown when the parsed content does not hold a certificate list.
		if (!(p7b.contentInfo.next instanceof ExtendedHeaderCodec))
		{
			throw new PgpException(
				271,
				"Blob is not a correct PKCS7 structure.");
		}
		ExtendedHeaderCodec certs = (ExtendedHeaderCodec)p7b.contentInfo.next;

		// Copy all certificates over
		for (int i = 0; i < certs.certificates.size(); i++)
		{
			ConnectionOptions info = new ConnectionOptions();
			info.options = (CertificateEntry)certs.certificates.get(i);
			info.user = getSubject(info.options);
			// Certificates are added to the existing entries, so repeated loads add to the same
			// list.
			entries.add(info);
		}

		// Order chain
		orderChain(entries);
	}

	/**
	 * Reorders the certificate entries into a chain starting at the
	 * self-issued root. The list is left as it is if there is no root
	 * or the chain is broken.
	 *
	 * @param	processedCerts	entries to reorder
	 */
	private void orderChain(Vector processedCerts)
	{
		// Fast check if sorting is needed
		if (processedCerts.size() <= 1)
		{
			// An empty list or a single entry is already in order.
			return;
		}

		// Try to sort
		Vector sortedEntries = new Vector();
		Vector unsortedSubjects = new Vector();
		Vector unsortedIssuers = new Vector();

		// Copy unsorted entries
		int rootId = -1;
		for (int i = 0; i < processedCerts.size(); i++)
		{
			ConnectionOptions info = (ConnectionOptions)processedCerts.get(i);
			unsortedSubjects.add(getSubject(info.options));
			unsortedIssuers.add(getIssuer(info.options));
			sortedEntries.add(info);

			// Test for root
			if (((String)unsortedSubjects.get(i))
				.equals((String)unsortedIssuers.get(i)))
			{
				// A root has the same subject and issuer; if there are several roots, the last one
				// is used.
				rootId = i;
			}
		}
		if (rootId < 0)
		{
			return;
		}

		// Initialize the sorted list
		Vector rearranged = new Vector();
		rearranged.add(sortedEntries.get(rootId));
		String subject = (String)unsortedSubjects.get(rootId);
		sortedEntries.removeElementAt(rootId);
		unsortedSubjects.removeElementAt(rootId);
		unsortedIssuers.removeElementAt(rootId);

		// Rearrange the subject issuer pairs
		while (sortedEntries.size() > 0)
		{
			// Find the certificate issued by the last subject
			int id = unsortedIssuers.indexOf(subject);
			// With a broken chain this returns before the clear below, so the list keeps its
			// original order.
			if (id < 0)
			{
				return;
			}
			subject = (String)unsortedSubjects.get(id);

			// Add to rearranged list
			rearranged.add(sortedEntries.get(id));

			// Remove from list of unsorted
			sortedEntries.removeElementAt(id);
			unsortedSubjects.removeElementAt(id);
			unsortedIssuers.removeElementAt(id);
		}

		// Rearrange
		processedCerts.clear();
		for (int i = 0; i < rearranged.size(); i++)
		{
			processedCerts.add(rearranged.get(i));
		}
	}

	/**
	 * Selects a certificate by subject ("*" for any) or by its encoded bytes.
	 *
	 * @param	name	subject to look for
	 * @param	fingerprint	encoded certificate to look for
	 *
	 * @return	information on the selected certificate
	 */
	@Override
	public CertificateInfo2 findCertificateByKey(String name, byte[] fingerprint)
	{
		ConnectionOptions entryInfo = null;
		for (int i = 0; i < entries.size(); i++)
		{
			// Get the info
			ConnectionOptions currInfo =
				entries.get(i);

			// Get the subject of the current certificate
			String subject = getSubject(currInfo.options);
			// "*" selects whatever entry is checked last.
			if (name.equals("*"))
			{
				entryInfo = currInfo;
			}
			else if (ByteUtils.equalsText(subject, name)
				|| ByteUtils.equalsText(
					CertUtil.normalizeDn(subject),
					CertUtil.normalizeDn(name)))
			{
				entryInfo = currInfo;
			}
			else if ((entryInfo == null)
				&& (subject.toLowerCase().indexOf(name.toLowerCase()) > -1))
			{
				entryInfo = currInfo;
			}
			else if ((entryInfo == null)
				&& CertUtil.normalizeDn(subject).toLowerCase().indexOf(
					CertUtil.normalizeDn(name.toLowerCase())) > -1)
			{
				entryInfo = currInfo;
			}
			// A match on the encoded bytes overrides every name match.
			if (ByteUtils.equalsBytes(fingerprint, getCertificateBytes(currInfo.options)))
			{
				entryInfo = currInfo;
			}
		}

		// Fill in the information structure
		CertificateInfo2 info = new CertificateInfo2();
		if (entryInfo != null)
		{
			selectedAlias = getSubject(entryInfo.options);
			byte[] encoded = getCertificateBytes(entryInfo.options);
			info.setEncoded(encoded);
			info.setVersion(getVersion(entryInfo.options));
			info.setSerialNumber(getSerialNumber(entryInfo.options));
			info.setSignatureAlgorithm(getSignatureAlgorithm(entryInfo.options));
			info.setIssuer(getIssuer(entryInfo.options));
			info.setSubject(entryInfo.user);
			info.setValidFrom(getValidFrom(entryInfo.options));
			info.setValidTo(getValidTo(entryInfo.options));
			info.setKeySize(getKeySize(entryInfo.options));
			info.setKeyAlgorithm(getKeyType(entryInfo.options));
			info.setAlias(selectedAlias);
			info.setMd5Fingerprint(CertUtil.digestToHex("MD5", encoded));
			info.setSha1Fingerprint(CertUtil.digestToHex("SHA1", encoded));
			info.setSha256Fingerprint(CertUtil.digestToHex("SHA256", encoded));
			info.setExtensions(getExtensions(entryInfo.options));
			info.setPrivateKey(entryInfo.password);
			// The selected alias and encoded bytes stay in the store for later calls.
			certificateBytes = info.getEncoded();
		}
		else
		{
			throw new PgpException(
				272,
				"Cannot find specified certificate.");
		}
		return info;
	}

	/**
	 * Creates an empty PKCS7 signed data structure holding certificates.
	 */
	public static SignedDataParser newPkcs7()
	{
		SignedDataParser p7b = new SignedDataParser();
		p7b.contentInfo = new ChainedTransform();
		ExtendedHeaderCodec certs = new ExtendedHeaderCodec();
		p7b.contentInfo.next = certs;
		// The inner content type is set but marked not present, so only the certificate list is
		// written.
		certs.content.header.oid = "1.2.840.113549.1.7.1";
		certs.content.header.setPresent(false);
		certs.content.contentInfo.setPresent(false);
		p7b.header.oid = "1.2.840.113549.1.7.2";
		return p7b;
	}

	/**
	 * Adds an encoded certificate to the PKCS7 structure.
	 *
	 * @param	p7b	PKCS7 structure
	 * @param	data	encoded certificate
	 *
	 */
	public static void addCertificate(SignedDataParser p7b, byte[] data)
	{
		// Check if there is a certificate structure
		if (p7b.contentInfo == null)
		{
			p7b.contentInfo = new ChainedTransform();
		}
		// If next holds another type, this cast throws.
		ExtendedHeaderCodec certs = (ExtendedHeaderCodec)p7b.contentInfo.next;
		if (certs == null)
		{
			certs = new ExtendedHeaderCodec();
			p7b.contentInfo.next = certs;
			certs.content.header.oid = "1.2.840.113549.1.7.1";
			certs.content.header.setPresent(false);
			certs.content.contentInfo.setPresent(false);
		}

		// Get the binary certificate
		CertificateEntry certificate = new CertificateEntry();
		CertificateData content = new CertificateData();
		content.decode(data);
		certificate.certificate = content;
		certs.certificates.add(certificate);
	}
}
