/*
 * Loads a PKCS#7 certificate bundle, given either as a file path or as bytes, and accepts
 * PEM-armoured base64 or raw binary. load reads and unwraps the data, and parseBlob adds each
 * certificate from the SignedData to the inherited certificates list. orderChain then reorders
 * that list from the self-issued root downward. findCertificate picks one entry and records it in
 * the shared selectedSubject and currentCertificate fields.
 */
package GardeZa;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * PKCS#7 container implementation class.
 */

public class Pkcs7CertificateStore
    extends PkcsStore
    implements KeyStoreAdapter
{
    protected Pkcs7CertificateStore()
    { };

    @Override
    public void load(int type, byte cert[], String passwd)
    {
        // type 11: cert holds the path of a file to read
        if (type==11)
        {
            // The bytes are read as a path string; a missing file fails with code 303 before any
            // read is attempted.
            File fCert = new File(ByteUtils.bytesToString(cert));
            if (!fCert.exists())
                throw new BerException(303, "Could not open file ("+fCert.getName()+").");

            ByteArrayBuilder bb = new ByteArrayBuilder();
            byte[] xoutput = new byte[0x10000];
            int xnumread  = 0;
            try
            {
                FileInputStream zinput = new FileInputStream(fCert); 
                // Reads in 64 KiB chunks until read reports no more data, appending each chunk at
                // its actual length.
                while ( (xnumread = zinput.read(xoutput)) > 0 )
                    bb.appendBytes2(xoutput, 0, xnumread);
                zinput.close();
            }
            catch (Exception e)
            {
                // Any I/O failure is reported as code 305 instead of being passed on.
                throw new BerException(305, "Could not read file ("+fCert.getName()+").");
            }
            cert = bb.toBytes();
        }

        byte[] HEADER       = ByteUtils.stringToBytes("-----BEGIN PKCS7-----");
        byte[] FOOTER       = ByteUtils.stringToBytes("-----END PKCS7-----");

        // Only input that starts with the armour header is unwrapped; anything else goes to
        // parseBlob as binary.
        if (ByteArrayBuilder.regionMatches(HEADER, 0, cert, 0, HEADER.length))
        {
            int i = HEADER.length;

            while (i<cert.length && (cert[i]==13||cert[i]==10)) i++;

            // The last footer occurrence bounds the body. Example: after the 21-byte header and a
            // CR LF, i stops at 23, and e backs up from the byte before the footer past any
            // trailing CR/LF, so the e-i+1 byte slice holds only the base64 text.
            int e = ByteArrayBuilder.lastIndexOf(cert, FOOTER);
            if (e<0)
                throw new BerException(0, "Cannot find '-----END PKCS7-----' in the P7B file.");

            e=e-1;
            while (e>=0 && (cert[e]==13||cert[e]==10)) e--;
            
            cert = ByteUtils.decodeBase64(ByteUtils.subArray(cert, i,(e-i+1)));
        }

        parseBlob(cert);
    }

    private void parseBlob(byte cert[])
    {
        ContentInfoParser cp = new ContentInfoParser();
        cp.parse(cert);

        // Only SignedData content is accepted; any other content type fails with code 271.
        if (!(cp.contentHandler.content instanceof SignedData))
            throw new BerException(271, "Blob is not a correct PKCS7 structure.");

        SignedData sd = (SignedData) cp.contentHandler.content;

        for (int i=0; i<sd.certificates.getCount(); i++)
        {
            PendingRequest info = new PendingRequest();

            info.handler = (CertificateChoice) sd.certificates.getItem(i);
            // The subject is cached as the entry's name and later becomes the author field in
            // findCertificate.
            info.name = getSubject(info.handler);

            certificates.add(info);                
        }
        orderChain(certificates);
    }

    /**
     * Reorders chain in place so it runs from the root to the leaf, matching each certificate's
     * issuer to the previous subject. Example: [leaf issued by B, A self-issued, B issued by A]
     * becomes [A, B, leaf].
     */
    private void orderChain(Vector chain)
    {
        if (chain.size()<=1)
            return;
            
        Vector unorderedChain = new Vector();
        Vector fromNames = new Vector();
        Vector toNames = new Vector();

        int rootIndex = -1;

        for (int i=0; i<chain.size(); i++)
        {
            PendingRequest item = (PendingRequest) chain.get(i);
            fromNames.add(getSubject(item.handler));
            toNames.add(getIssuer(item.handler));
            unorderedChain.add(item);

            // A self-issued entry is taken as the root; if several exist, the last one wins.
            if (((String) fromNames.get(i)).equals(((String)toNames.get(i))))
                rootIndex = i;
        }

        // Without a root the chain is left in its loaded order.
        if (rootIndex<0)
            return;

        // Found root

        Vector orderedChain = new Vector();
        orderedChain.add(unorderedChain.get(rootIndex));

        // Now order the items

        String lastName = (String) fromNames.get(rootIndex);

        unorderedChain.removeElementAt(rootIndex);
        fromNames.removeElementAt(rootIndex);
        toNames.removeElementAt(rootIndex);

        while (unorderedChain.size()>0)
        {
            // Takes the first remaining certificate whose issuer is the subject placed last.
            int i = toNames.indexOf(lastName);
            // A broken link abandons the reordering before chain is cleared, so the original order
            // stays.
            if (i<0)
                return;

            lastName = (String) fromNames.get(i);
            orderedChain.add(unorderedChain.get(i));

            unorderedChain.removeElementAt(i);
            fromNames.removeElementAt(i);
            toNames.removeElementAt(i);
        }

        // Replace the chain with the ordered items

        chain.clear();

        for (int i=0; i<orderedChain.size(); i++)
            chain.add(orderedChain.get(i));
    }

    /**
     * Scans every entry and lets later matches override earlier ones. '*' therefore selects the
     * final certificate, and an exact subject match, raw or DN-normalized, replaces the choice. A
     * case-insensitive substring match is taken only while nothing has been chosen yet.
     */
    @Override
    public ReportSettings findCertificate(String certStr, byte[] serialNumber)
    {
        PendingRequest certInfo = null;

        for (int i = 0; i< certificates.size(); i++)
        {
            PendingRequest certItem = (PendingRequest) certificates.get(i);

            String certItemSbjName = getSubject(certItem.handler);

            if (certStr.equals("*"))
                certInfo = certItem;
            else
                if (ByteUtils.namesEqual(certItemSbjName, certStr) ||
                    ByteUtils.namesEqual(BaseFunction2.normalizeDn(certItemSbjName), BaseFunction2.normalizeDn(certStr)))
                    certInfo = certItem;
                else
                    if (certInfo==null && (
                        certItemSbjName.toLowerCase().indexOf(certStr.toLowerCase())>-1
                        || BaseFunction2.normalizeDn(certItemSbjName).toLowerCase().indexOf(
                             BaseFunction2.normalizeDn(certStr.toLowerCase()))>-1))
                        certInfo = certItem;

            // Checked for every entry whatever certStr is, comparing serialNumber with the bytes
            // getEncoded returns; a hit replaces the choice.
            if (ByteUtils.bytesEqual(serialNumber, getEncoded(certItem.handler)))
                certInfo = certItem;
        }

        ReportSettings ainfo = new ReportSettings();

        // No match of any kind fails with code 272 rather than returning null.
        if (certInfo != null)
        {
            selectedSubject = getSubject(certInfo.handler);

            byte encoded[] = getEncoded(certInfo.handler);
            ainfo.setData(encoded);
            ainfo.setName(getName(certInfo.handler));
            ainfo.setTitle(getTitle(certInfo.handler));
            ainfo.setIndex(getIndex(certInfo.handler));
            ainfo.setDescription(getIssuer(certInfo.handler));

            ainfo.setAuthor(certInfo.name);
            ainfo.setVersion(getVersion(certInfo.handler));
            ainfo.setEnabled(isEnabled(certInfo.handler));
            ainfo.setUrl(getUrl(certInfo.handler));
            ainfo.setKeywords(getKeywords(certInfo.handler));
            ainfo.setType(selectedSubject);
            // The three fingerprints are MD5, SHA-1 and SHA-256 digests of the same encoded bytes.
            ainfo.setColor(BaseFunction2.digestToString("MD5", encoded));
            ainfo.setScript(BaseFunction2.digestToString("SHA1", encoded));
            ainfo.setExpression(BaseFunction2.digestToString("SHA256", encoded));
            ainfo.setComment(getComment(certInfo.handler));
            ainfo.setFilter(certInfo.value);
            // The chosen bytes are kept in currentCertificate, alongside selectedSubject set
            // above.
            currentCertificate = ainfo.getData();
            return ainfo;
        }
        else
            throw new BerException(272, "Cannot find specified certificate.");
    }
}
