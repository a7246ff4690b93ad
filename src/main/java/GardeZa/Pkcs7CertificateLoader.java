package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * Loads certificates from a PKCS7 blob, either DER or PEM armored, and keeps them as entries
 * ordered from the self-signed root downward when a full chain can be built.
 */
public class Pkcs7CertificateLoader extends CertificateStore3 implements CertificateStore {
	/**
	 * CTOR
	 */
	protected Pkcs7CertificateLoader() {
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Overidden methods
	@Override
	public void storeBlob(int type, byte[] blob, String path) {
		// Attempt to automatically load from the file in byte variable
		if (type == 11) {
			// With type 11 the blob holds a file path rather than certificate bytes, and the file
			// contents replace the blob.
			File file = new File(ByteUtil2.bytesToString(blob));

			// File not found
			if (!file.exists())
				throw new CodedException2(303, "Could not open file (" + file.getName() + ").");

			ByteBuilder builder = new ByteBuilder();

			int read = 0;
			// Read in 64 KB chunks; the builder grows as needed, so file size is not bounded by
			// the buffer.
			byte[] buffer = new byte[65536];

			// Read file contents
			try {
				FileInputStream port = new FileInputStream(file);

				// Read contents into temporary buffer
				while ((read = port.read(buffer)) > 0)
					builder.append(buffer, 0, read);

				// Clean up
				port.close();
			} catch (Exception ex) {
				// Any read failure, including a failure to open after the existence check, is
				// reported as code 305.
				throw new CodedException2(305, "Could not read file (" + file.getName() + ").");
			}

			// Conver builder into byte array
			blob = builder.toByteArray();
		}

		// -----BEGIN PKCS7-----
		byte[] begin = ByteUtil2.stringToBytes("-----BEGIN PKCS7-----");
		// -----END PKCS7-----
		byte[] end = ByteUtil2.stringToBytes("-----END PKCS7-----");

		// Only a blob that starts exactly with the BEGIN marker is treated as PEM; anything else
		// goes to the DER parser unchanged.
		if (ByteBuilder.regionMatches(begin, 0, blob, 0, begin.length)) {
			int offset = begin.length;

			// Skip CR and LF bytes after the marker so the base64 slice starts on the first data
			// character.
			while (offset < blob.length && (blob[offset] == 13 || blob[offset] == 10))
				offset++;

			// The last END marker is used, so any text after it is ignored.
			int endIndex = ByteBuilder.lastIndexOf(blob, end);

			if (endIndex < 0)
				throw new CodedException2(0, "Cannot find '-----END PKCS7-----' in the P7B file.");

			// Step back onto the byte just before the marker, then trim trailing CR and LF so the
			// slice ends on base64 data.
			endIndex--;

			while (endIndex >= 0 && (blob[endIndex] == 13 || blob[endIndex] == 10))
				endIndex--;

			// Inclusive slice: with offset 23 and endIndex 122 the length is 100.
			blob = ByteUtil2.decodeBase64(ByteUtil2.slice(blob, offset, endIndex - offset + 1));
		}

		// Entries are appended to the existing list rather than replacing it, so repeated loads
		// accumulate.
		wrapCertificate(blob);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Private methods
	private void wrapCertificate(byte[] bytes) {
		ValueParser raw = new ValueParser();

		raw.decode(bytes);

		// Any top-level content other than SignaturePacket is rejected before the cast below.
		if (!(raw.handlers.inner instanceof SignaturePacket))
			throw new CodedException2(271, "Blob is not a correct PKCS7 structure.");

		SignaturePacket msg = (SignaturePacket) raw.handlers.inner;

		// Process certificates
		for (int i = 0; i < msg.compressField.size(); i++) {
			ParamEntry entry = new ParamEntry();

			// Same object cast
			entry.owner = (CertificateChoice2) msg.compressField.get(i);

			// Extract name
			entry.name = getSubject(entry.owner);

			// Append new entry wrapper
			entries.add(entry);
		}

		// The whole entry list is reordered, including entries from earlier loads.
		orderChain(entries);
	}

	/**
	 * Reorders the chain so the self-signed certificate comes first and each following certificate
	 * is issued by the one before it. Leaves the chain untouched when there is no self-signed
	 * entry or when a link is missing. With several self-signed entries, the last one found is
	 * used as the root.
	 */
	private void orderChain(Vector chain) {
		Vector entryList = null;
		Vector subjects = null;
		Vector issuers = null;
		// Stays -1 when no entry has matching subject and issuer.
		int index = -1;
		String subjectDN = "";

		// Only process larger collections
		if (chain.size() <= 1)
			return;

		// Populate collections
		entryList = new Vector();
		subjects = new Vector();
		issuers = new Vector();

		// Loop through entries
		for (int i = 0; i < chain.size(); i++) {
			// entryList, subjects and issuers are kept parallel: entry, subject and issuer at the same
			// index.
			ParamEntry entry = (ParamEntry) chain.get(i);

			// Append collection values
			subjects.add(getSubject(entry.owner));
			issuers.add(getIssuer(entry.owner));
			entryList.add(entry);

			// Save index of self signed cert
			if (((String) subjects.get(i)).equals((String) issuers.get(i)))
				index = i;
		}

		// Locate self signed certificate
		if (index >= 0) {
			Vector temp = new Vector();

			// Save current element
			temp.add(entryList.get(index));

			// Save DN of this self signed cert
			subjectDN = (String) subjects.get(index);

			// Remove current index
			entryList.removeElementAt(index);
			subjects.removeElementAt(index);
			// All three lists must lose the same index together, or the parallel lookups go out of
			// step.
			issuers.removeElementAt(index);

			// Loop as long as we have elements in collection
			while (entryList.size() > 0) {
				// Find index of certifcate that is next in the list
				index = issuers.indexOf(subjectDN);

				// We did not find the correct order
				if (index < 0)
					return;

				// Save DN of this cert
				subjectDN = (String) subjects.get(index);

				// Append element that is next in chain
				temp.add(entryList.get(index));

				// Remove current index
				entryList.removeElementAt(index);
				subjects.removeElementAt(index);
				// Removing each used entry stops a certificate from being picked twice when
				// issuers repeat.
				issuers.removeElementAt(index);
			}

			// We have copied the correct order here, so
			chain.clear();

			// Runs only once every entry has been placed, so a partial chain never replaces the
			// original order.
			for (int j = 0; j < temp.size(); j++)
				chain.add(temp.get(j));
		}
	}

	/**
	 * Picks an entry by alias or DER bytes, fills the options from it, and records its subject and
	 * encoding as the current certificate. Throws 272 when nothing matches.
	 */
	@Override
	public CommandOptions createEntryFromBytes(String alias, byte[] bytes) {
		ParamEntry entry = null;

		// Check name of each entry in entries
		for (int i = 0; i < entries.size(); i++) {
			ParamEntry temp = (ParamEntry) entries.get(i);
			String name = getSubject(temp.owner);

			// Handle wildcard
			if (alias.equals("*")) {
				// A wildcard ends up with the last entry unless a later byte comparison overrides
				// it.
				entry = temp;
			}
			// Compare as-is and normalized
			else if (ByteUtil2.equalsText(name, alias) || ByteUtil2.equalsText(KeyUtil.normalizeDn(name), KeyUtil.normalizeDn(alias))) {
				// An exact or normalized match overrides an earlier containment match, and a later
				// match of either kind overrides an earlier one.
				entry = temp;
			}
			// Test for containment
			else if (entry == null
					&& (name.toLowerCase().indexOf(alias.toLowerCase()) > -1 || KeyUtil.normalizeDn(name)
							.toLowerCase().indexOf(KeyUtil.normalizeDn(alias.toLowerCase())) > -1)) {
				// A containment match is used only while nothing has matched yet, so the first
				// such hit wins.
				entry = temp;
			}

			// Simple byte compare
			if (ByteUtil2.bytesEqual(bytes, getDerEncoding(temp.owner)))
				entry = temp;
		}

		// Initialize
		CommandOptions info = new CommandOptions();

		// We can only continue when we know the entry
		if (entry != null) {
			String certificateDN = getSubject(entry.owner);
			byte[] certBlob = getDerEncoding(entry.owner);

			// Tranfer information to the info field
			info.setEncoded(certBlob);
			// Name and description carry the validity start and end dates, not names.
			info.setName(getValidFrom(entry.owner));
			info.setDescription(getValidTo(entry.owner));
			info.setEntries(getExtensions(entry.owner));
			info.setIssuer(getIssuer(entry.owner));
			info.setEntryName(entry.name);
			info.setKeyAlgorithm(getKeyAlgorithmName(entry.owner));
			// Flags carries the key length.
			info.setFlags(getKeyLength(entry.owner));
			info.setSerialNumber(getSerialNumber(entry.owner));
			info.setSignatureAlgorithm(getSignatureAlgorithm(entry.owner));
			info.setSubject(certificateDN);
			info.setMd5Fingerprint(KeyUtil.digestToString("MD5", certBlob));
			info.setSha1Fingerprint(KeyUtil.digestToString("SHA1", certBlob));
			info.setSha256Fingerprint(KeyUtil.digestToString("SHA256", certBlob));
			info.setVersion(getVersion(entry.owner));
			info.setEntryValue(entry.value);

			// Transfer information to the certificateBytes field
			certificateBytes = info.getEncoded();

			return info;
		}

		throw new CodedException2(272, "Cannot find specified certificate.");
	}

	/**
	 * Builds an empty signed-data container whose inner content is untyped data with no payload,
	 * ready for appendContent.
	 */
	public static ValueParser newPkcs7Blob() {
		// Certificate PKCS blob
		ValueParser raw = new ValueParser();

		// Construct standard blob
		raw.handlers = new ContentHandlerRegistry(160);
		SignaturePacket msg = new SignaturePacket();
		raw.handlers.inner = msg;
		msg.keyField.info.oid = "1.2.840.113549.1.7.1";
		msg.keyField.info.setPresent(false);
		msg.keyField.handlers.setPresent(false);

		// Signed data OID
		raw.info.oid = "1.2.840.113549.1.7.2";

		return raw;
	}

	/**
	 * Adds one DER certificate to the container, creating the message if it is absent. No check is
	 * made that cert is a valid certificate.
	 */
	public static void appendContent(ValueParser raw, byte[] cert) {
		// Defensive check
		if (raw.handlers == null)
			raw.handlers = new ContentHandlerRegistry(160);

		// Throws ClassCastException if the content already holds a different type.
		SignaturePacket msg = (SignaturePacket) raw.handlers.inner;

		// Initialize message
		if (msg == null) {
			msg = new SignaturePacket();
			raw.handlers.inner = msg;

			// Standard data OID
			msg.keyField.info.oid = "1.2.840.113549.1.7.1";
			msg.keyField.info.setPresent(false);
			msg.keyField.handlers.setPresent(false);
		}

		// Allocate certificate choice holder object
		CertificateChoice2 entry = new CertificateChoice2();

		// Create encoder
		SequenceCodec codec = new SequenceCodec();

		// Setup DER encoder
		codec.decode(cert);

		// The certificate is parsed into its parts, which are encoded again when written.
		entry.certificate = codec;

		// Append entry to message collection
		msg.compressField.add(entry);
	}
	// //////////////////////////////////////////////////////////////////////////////
}
