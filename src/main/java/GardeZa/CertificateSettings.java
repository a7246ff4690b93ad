/*
 * Wraps one JwsTask and exposes its settings, its certificate, its header list and its operations
 * as public methods, mostly one delegating call each. The constructor builds the task with this
 * object for both of its arguments, then loads defaults while the task's loadingDefaults flag is
 * raised. Setters and operations turn the checked CodedException2 into the unchecked
 * CmsRuntimeException, and byte arrays handed in are cloned before they reach the task. Algorithm
 * and store type can be set as int codes or as names, with the name methods converting between the
 * two. Reports sent to the notify methods go on to the optional ErrorReporter.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

public class CertificateSettings implements ComponentCallbacks
{

    /**
     * Integer algorithm codes for setAlgorithm and getAlgorithm; getAlgorithmName and
     * setAlgorithmName map the same values to and from names, from 0 as HS256 up to 12 as NONE.
     */
    public static final int HS256 = 0;
    public static final int HS384 = 1;
    public static final int HS512 = 2;
    public static final int RS256 = 3;
    public static final int RS384 = 4;
    public static final int RS512 = 5;
    public static final int ES256 = 6;
    public static final int ES384 = 7;
    public static final int ES512 = 8;
    public static final int PS256 = 9;
    public static final int PS384 = 10;
    public static final int PS512 = 11;
    public static final int NONE = 12;
    /**
     * Holds every setting; each getter and setter below reads or writes through it, so this class
     * keeps no copy of its own.
     */
    private JwsTask task = null;
    /**
     * May be null, in which case the notify methods drop every report; setEventListener can
     * replace it at any time.
     */
    private ErrorReporter eventListener = null;

    public CertificateSettings()
    {
        // Same as passing no reporter: the notify methods do nothing until setEventListener gives
        // them one.
        this(null);
    }

    public CertificateSettings(ErrorReporter errorreporter)
    {
        // Set before the task is built, so any report the task makes while the defaults load
        // already reaches the reporter.
        eventListener = errorreporter;
        try
        {
            // Both constructor arguments are this object, the one that implements
            // ComponentCallbacks and forwards reports through the notify methods.
            task = new JwsTask(this, this);
            // Raised only while the defaults below are applied; it is lowered again after the try
            // block even when a default fails, so later setter calls run with it false.
            task.loadingDefaults = true;
            task.setOptionFlag(false);
            // Algorithm 0 is HS256 by the constants above; the input, key, encoded key and public
            // key start empty rather than null.
            task.setAlgorithm(0);
            // Each default goes through the task's own setter, so whatever checks the task makes
            // apply here too; a setter that throws skips every default after it.
            task.setInputFile("");
            task.setInputBytes(new byte[0]);
            task.setKey(new byte[0]);
            task.setEncodedKey("");
            task.setPublicKey("");
            task.setDetached(false);
        }
        // defaults that cannot be applied are left as they are
        catch(CodedException2 codedexception) { }
        task.loadingDefaults = false;
    }

    public void setEventListener(ErrorReporter errorreporter)
    {
        // Passing null turns reporting off.
        eventListener = errorreporter;
    }

    public int getAlgorithm()
    {
        return task.getAlgorithm();
    }

    public String getAlgorithmName()
    {
        try
        {
            // Example: a task code of 5 returns "RS512"; 12 is caught by the check after the
            // switch, and any other code such as 13 throws "The Enum value '13' is invalid.".
            int i = getAlgorithm();
            switch(i)
            {
            case 0:
                return "HS256";

            case 1:
                return "HS384";

            case 2:
                return "HS512";

            case 3:
                return "RS256";

            case 4:
                return "RS384";

            case 5:
                return "RS512";

            case 6:
                return "ES256";

            case 7:
                return "ES384";

            case 8:
                return "ES512";

            case 9:
                return "PS256";

            case 10:
                return "PS384";

            case 11:
                return "PS512";
            }
            if(i == 12)
                return "NONE";
            throw new CodedException2((new StringBuilder()).append("The Enum value '").append(i).append("' is invalid.").toString());
        }
        catch(CodedException2 codedexception)
        {
            // Wraps the checked exception in the unchecked CmsRuntimeException, as every method
            // here that can get one does, so callers need no throws clause.
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setAlgorithm(int i)
    {
        try
        {
            // The code goes to the task without a range check here; any rejection by the task
            // surfaces as CmsRuntimeException.
            task.setAlgorithm(i);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setAlgorithmName(String s)
    {
        try
        {
            // A null name is rejected before any comparison, where equalsIgnoreCase would
            // otherwise throw NullPointerException.
            if(s == null)
                throw new CodedException2("The Enum string value can't be null.");
            // Names compare ignoring case, so "rs256" selects 3; a CmsRuntimeException thrown
            // inside setAlgorithm passes through the catch below unchanged, since only
            // CodedException2 is caught.
            if(s.equalsIgnoreCase("HS256"))
                setAlgorithm(0);
            else
            if(s.equalsIgnoreCase("HS384"))
                setAlgorithm(1);
            else
            if(s.equalsIgnoreCase("HS512"))
                setAlgorithm(2);
            else
            if(s.equalsIgnoreCase("RS256"))
                setAlgorithm(3);
            else
            if(s.equalsIgnoreCase("RS384"))
                setAlgorithm(4);
            else
            if(s.equalsIgnoreCase("RS512"))
                setAlgorithm(5);
            else
            if(s.equalsIgnoreCase("ES256"))
                setAlgorithm(6);
            else
            if(s.equalsIgnoreCase("ES384"))
                setAlgorithm(7);
            else
            if(s.equalsIgnoreCase("ES512"))
                setAlgorithm(8);
            else
            if(s.equalsIgnoreCase("PS256"))
                setAlgorithm(9);
            else
            if(s.equalsIgnoreCase("PS384"))
                setAlgorithm(10);
            else
            if(s.equalsIgnoreCase("PS512"))
                setAlgorithm(11);
            else
            if(s.equalsIgnoreCase("NONE"))
                setAlgorithm(12);
            else
                throw new CodedException2((new StringBuilder()).append("The Enum string value '").append(s).append("' is invalid.").toString());
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void clearCertificate()
    {
        try
        {
            // Sets the task's certificate to null, while resetCertificate below puts in a new
            // CertificateWrapper built with no arguments.
            task.setCertificate((CertificateWrapper) null);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void resetCertificate()
    {
        try
        {
            task.setCertificate(new CertificateWrapper());
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setCertificateFlag(boolean flag)
    {
        try
        {
            // Each setCertificate method builds a new CertificateWrapper from its arguments and
            // replaces the task's certificate as a whole; the flag variants pass the extra boolean
            // to the wrapper unchanged.
            task.setCertificate(new CertificateWrapper(flag));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setCertificateData(String s)
    {
        try
        {
            // The string goes to CertificateWrapper as given; strings cannot change, so they need
            // no copy.
            task.setCertificate(new CertificateWrapper(s));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setCertificateDataFlagged(String s, boolean flag)
    {
        try
        {
            task.setCertificate(new CertificateWrapper(s, flag));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setCertificateBytes(byte abyte0[])
    {
        try
        {
            // The array is cloned so later changes by the caller do not reach the wrapper; null
            // stays null instead of throwing.
            task.setCertificate(new CertificateWrapper(abyte0 != null ? (byte[])(byte[])abyte0.clone() : null));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setCertificateBytesFlagged(byte abyte0[], boolean flag)
    {
        try
        {
            task.setCertificate(new CertificateWrapper(abyte0 != null ? (byte[])(byte[])abyte0.clone() : null, flag));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    /**
     * These overloads pass the int, string and byte arguments to the matching CertificateWrapper
     * constructor in the same order.
     */
    public void setCertificateParts(int i, String s, String s1, String s2)
    {
        try
        {
            task.setCertificate(new CertificateWrapper(i, s, s1, s2));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setCertificateParts(int i, String s, String s1, String s2, boolean flag)
    {
        try
        {
            task.setCertificate(new CertificateWrapper(i, s, s1, s2, flag));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setCertificateParts(int i, String s, String s1, byte abyte0[])
    {
        try
        {
            // Only the array argument is cloned; the int and the strings pass as given.
            task.setCertificate(new CertificateWrapper(i, s, s1, abyte0 != null ? (byte[])(byte[])abyte0.clone() : null));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setCertificateParts(int i, String s, String s1, byte abyte0[], boolean flag)
    {
        try
        {
            task.setCertificate(new CertificateWrapper(i, s, s1, abyte0 != null ? (byte[])(byte[])abyte0.clone() : null, flag));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setCertificateParts(int i, byte abyte0[], String s, String s1)
    {
        try
        {
            task.setCertificate(new CertificateWrapper(i, abyte0 != null ? (byte[])(byte[])abyte0.clone() : null, s, s1));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setCertificateParts(int i, byte abyte0[], String s, String s1, boolean flag)
    {
        try
        {
            task.setCertificate(new CertificateWrapper(i, abyte0 != null ? (byte[])(byte[])abyte0.clone() : null, s, s1, flag));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setCertificateParts(int i, byte abyte0[], String s, byte abyte1[])
    {
        try
        {
            // Both byte arrays are cloned separately, each staying null when given null.
            task.setCertificate(new CertificateWrapper(i, abyte0 != null ? (byte[])(byte[])abyte0.clone() : null, s, abyte1 != null ? (byte[])(byte[])abyte1.clone() : null));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setCertificateParts(int i, byte abyte0[], String s, byte abyte1[], boolean flag)
    {
        try
        {
            task.setCertificate(new CertificateWrapper(i, abyte0 != null ? (byte[])(byte[])abyte0.clone() : null, s, abyte1 != null ? (byte[])(byte[])abyte1.clone() : null, flag));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public String getSubject()
    {
        // The certificate getters and setters below act on the task's current certificate object,
        // so they see whatever the last setCertificate call put in place.
        return task.getCertificate().getSubject();
    }

    public byte[] getCertificateBytes()
    {
        // Returns what the certificate hands back, with no clone at this level, unlike the byte
        // setters.
        return task.getCertificate().getCertificateBytes();
    }

    public void setPrivateKeyBytes(byte abyte0[])
    {
        try
        {
            // Changes the existing certificate instead of replacing it, as every setter below that
            // goes through task.getCertificate() does.
            task.getCertificate().setPrivateKeyBytes(abyte0 != null ? (byte[])(byte[])abyte0.clone() : null);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setPrivateKeyBytesRange(byte abyte0[], int i, int j)
    {
        try
        {
            // The range from ByteUtil2.copyRange is passed on as is, without the clone the
            // whole-array setter makes.
            task.getCertificate().setPrivateKeyBytes(ByteUtil2.copyRange(abyte0, i, j));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setPrivateKeyString(String s)
    {
        try
        {
            // String.getBytes() uses the platform's default charset, not task.getEncoding() as
            // setKeyString does; a null string throws NullPointerException, which this catch does
            // not wrap.
            task.getCertificate().setPrivateKeyBytes(s.getBytes());
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public String getIssuer()
    {
        return task.getCertificate().getIssuer();
    }

    public String getFingerprint()
    {
        return task.getCertificate().getFingerprint();
    }

    public void setExtendedKeyUsage(String s)
    {
        try
        {
            task.getCertificate().setExtendedKeyUsage(s);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public String getMd5Fingerprint()
    {
        return task.getCertificate().getMd5Fingerprint();
    }

    public String getFingerprintValue()
    {
        return task.getCertificate().getFingerprintValue();
    }

    public String getAlias()
    {
        return task.getCertificate().getAlias();
    }

    public void setAlias(String s)
    {
        try
        {
            task.getCertificate().setAlias(s);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public String getEncodedKeyText()
    {
        return task.getCertificate().getEncodedKeyText();
    }

    public boolean hasPrivateKey()
    {
        return task.getCertificate().hasPrivateKey();
    }

    public String getStoreTypeLabel()
    {
        return task.getCertificate().getStoreTypeLabel();
    }

    public String getEncodedCertText()
    {
        return task.getCertificate().getEncodedCertText();
    }

    public String getKeyAlgorithm()
    {
        return task.getCertificate().getKeyAlgorithm();
    }

    public void setFingerprint(String s)
    {
        try
        {
            task.getCertificate().setFingerprint(s);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public int getKeySize()
    {
        return task.getCertificate().getKeySize();
    }

    public String getSignatureAlgorithm()
    {
        return task.getCertificate().getSignatureAlgorithm();
    }

    public String getSerialNumber()
    {
        return task.getCertificate().getSerialNumber();
    }

    public byte[] getKeyStoreBytes()
    {
        return task.getCertificate().getKeyStoreBytes();
    }

    public void setKeyStoreBytes(byte abyte0[])
    {
        try
        {
            task.getCertificate().setKeyStoreBytes(abyte0 != null ? (byte[])(byte[])abyte0.clone() : null);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setKeyStoreBytesRange(byte abyte0[], int i, int j)
    {
        try
        {
            // Same range copy as setPrivateKeyBytesRange, here into the certificate's key store
            // bytes.
            task.getCertificate().setKeyStoreBytes(ByteUtil2.copyRange(abyte0, i, j));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setKeyStoreString(String s)
    {
        try
        {
            // Same conversion as setPrivateKeyString: default charset, and a null string throws
            // NullPointerException unwrapped.
            task.getCertificate().setKeyStoreBytes(s.getBytes());
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public String getPasswordText()
    {
        return task.getCertificate().getPasswordText();
    }

    public void setPassword(String s)
    {
        try
        {
            task.getCertificate().setPassword(s);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public int getStoreType()
    {
        return task.getCertificate().getStoreType();
    }

    public String getStoreTypeName()
    {
        try
        {
            // Example: store type 4 returns "JKSFILE"; 17 is handled after the switch, and any
            // code outside 0 to 17 throws the invalid-enum message.
            int i = getStoreType();
            switch(i)
            {
            case 0:
                return "USER";

            case 1:
                return "MACHINE";

            case 2:
                return "PFXFILE";

            case 3:
                return "PFXBLOB";

            case 4:
                return "JKSFILE";

            case 5:
                return "JKSBLOB";

            case 6:
                return "PEMKEY_FILE";

            case 7:
                return "PEMKEY_BLOB";

            case 8:
                return "PUBLIC_KEY_FILE";

            case 9:
                return "PUBLIC_KEY_BLOB";

            case 10:
                return "SSHPUBLIC_KEY_BLOB";

            case 11:
                return "P7BFILE";

            case 12:
                return "P7BBLOB";

            case 13:
                return "SSHPUBLIC_KEY_FILE";

            case 14:
                return "PPKFILE";

            case 15:
                return "PPKBLOB";

            case 16:
                return "XMLFILE";
            }
            if(i == 17)
                return "XMLBLOB";
            throw new CodedException2((new StringBuilder()).append("The Enum value '").append(i).append("' is invalid.").toString());
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setStoreType(int i)
    {
        try
        {
            task.getCertificate().setStoreType(i);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setStoreTypeName(String s)
    {
        try
        {
            // As in setAlgorithmName, null is rejected first and names match ignoring case, so
            // "pfxblob" sets 3.
            if(s == null)
                throw new CodedException2("The Enum string value can't be null.");
            if(s.equalsIgnoreCase("USER"))
                setStoreType(0);
            else
            if(s.equalsIgnoreCase("MACHINE"))
                setStoreType(1);
            else
            if(s.equalsIgnoreCase("PFXFILE"))
                setStoreType(2);
            else
            if(s.equalsIgnoreCase("PFXBLOB"))
                setStoreType(3);
            else
            if(s.equalsIgnoreCase("JKSFILE"))
                setStoreType(4);
            else
            if(s.equalsIgnoreCase("JKSBLOB"))
                setStoreType(5);
            else
            if(s.equalsIgnoreCase("PEMKEY_FILE"))
                setStoreType(6);
            else
            if(s.equalsIgnoreCase("PEMKEY_BLOB"))
                setStoreType(7);
            else
            if(s.equalsIgnoreCase("PUBLIC_KEY_FILE"))
                setStoreType(8);
            else
            if(s.equalsIgnoreCase("PUBLIC_KEY_BLOB"))
                setStoreType(9);
            else
            if(s.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB"))
                setStoreType(10);
            else
            if(s.equalsIgnoreCase("P7BFILE"))
                setStoreType(11);
            else
            if(s.equalsIgnoreCase("P7BBLOB"))
                setStoreType(12);
            else
            if(s.equalsIgnoreCase("SSHPUBLIC_KEY_FILE"))
                setStoreType(13);
            else
            if(s.equalsIgnoreCase("PPKFILE"))
                setStoreType(14);
            else
            if(s.equalsIgnoreCase("PPKBLOB"))
                setStoreType(15);
            else
            if(s.equalsIgnoreCase("XMLFILE"))
                setStoreType(16);
            else
            if(s.equalsIgnoreCase("XMLBLOB"))
                setStoreType(17);
            else
                throw new CodedException2((new StringBuilder()).append("The Enum string value '").append(s).append("' is invalid.").toString());
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public String getName()
    {
        return task.getCertificate().getName();
    }

    public void setKeyPasswordValue(String s)
    {
        try
        {
            task.getCertificate().setKeyPasswordValue(s);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public String getSubjectAltNames()
    {
        return task.getCertificate().getSubjectAltNames();
    }

    public String getCommonName()
    {
        return task.getCertificate().getCommonName();
    }

    public String getOrganization()
    {
        return task.getCertificate().getOrganization();
    }

    public String getCountry()
    {
        return task.getCertificate().getCountry();
    }

    public String getKeyUsageNames()
    {
        return task.getCertificate().getKeyUsageNames();
    }

    public int getKeyUsageBits()
    {
        return task.getCertificate().getKeyUsageBits();
    }

    public String getSubjectAlt()
    {
        return task.getCertificate().getSubjectAlt();
    }

    public void setKeyUsageNames(String s)
    {
        try
        {
            task.getCertificate().setKeyUsageNames(s);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setKeyUsageBits(int i)
    {
        try
        {
            // Key usage is set either as bits here or as names through setKeyUsageNames; both
            // change the current certificate.
            task.getCertificate().setKeyUsageBits(i);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setKeyBytes(byte abyte0[])
    {
        try
        {
            // This key is set on the task itself, not on its certificate as setPrivateKeyBytes is;
            // the array is cloned as elsewhere.
            task.setKey(abyte0 != null ? (byte[])(byte[])abyte0.clone() : null);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setKeyBytesRange(byte abyte0[], int i, int j)
    {
        try
        {
            // Copies the range with ByteUtil2.copyRange, as the other range setters do, and hands
            // it to the task's key.
            task.setKey(ByteUtil2.copyRange(abyte0, i, j));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setKeyString(String s)
    {
        try
        {
            // The string becomes bytes with the task's own encoding, the same one setInputString
            // uses.
            task.setKey(ByteUtil2.toBytes(s, task.getEncoding()));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void removeAttribute(int i)
    {
        // The header methods work on the task's header list by index; those without a try block
        // get no CodedException2, so whatever they throw for a bad index reaches the caller
        // unwrapped.
        task.getHeaders().removeElementAt(i);
    }

    public void clearAttributes()
    {
        // Empties the header list, after which getAttributeCount returns 0.
        task.getHeaders().clear();
    }

    public void addAttribute()
    {
        // Appends a header with empty name and value, to be filled in afterwards through
        // setAttributeName and setAttributeValue at index getAttributeCount() - 1.
        task.getHeaders().add(new HeaderField("", ""));
    }

    public void addHeaderPair(String s, String s1)
    {
        task.getHeaders().add(new HeaderField(s, s1));
    }

    public void addHeaderEntry(String s, String s1, int i)
    {
        // The third argument goes to HeaderField's three-argument constructor; addHeaderPair
        // leaves it to the two-argument form.
        task.getHeaders().add(new HeaderField(s, s1, i));
    }

    public int getAttributeCount()
    {
        return task.getHeaders().size();
    }

    public int getAttributeId(int i)
    {
        // The cast expects every list element to be a HeaderField, as each entry added by the
        // methods here is.
        return ((HeaderField)task.getHeaders().elementAt(i)).getId();
    }

    public void setAttributeId(int i, int j)
    {
        // Edits the HeaderField in place through its index; unlike the header getters, these
        // setters can get CodedException2 and so wrap it.
        try
        {
            ((HeaderField)task.getHeaders().elementAt(i)).setId(j);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public String getAttributeName(int i)
    {
        return ((HeaderField)task.getHeaders().elementAt(i)).getName();
    }

    public void setAttributeName(int i, String s)
    {
        try
        {
            ((HeaderField)task.getHeaders().elementAt(i)).setName(s);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public String getAttributeValue(int i)
    {
        return ((HeaderField)task.getHeaders().elementAt(i)).getValue();
    }

    public void setAttributeValue(int i, String s)
    {
        try
        {
            ((HeaderField)task.getHeaders().elementAt(i)).setValue(s);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public String getInputFile()
    {
        return task.getInputFile();
    }

    public void setInputFile(String s)
    {
        try
        {
            task.setInputFile(s);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public byte[] getInputBytes()
    {
        return task.getInputBytes();
    }

    public void setInputBytes(byte abyte0[])
    {
        try
        {
            // Cloned like the other byte setters, while getInputBytes returns the task's value
            // directly.
            task.setInputBytes(abyte0 != null ? (byte[])(byte[])abyte0.clone() : null);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setInputBytesRange(byte abyte0[], int i, int j)
    {
        try
        {
            task.setInputBytes(ByteUtil2.copyRange(abyte0, i, j));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setInputString(String s)
    {
        try
        {
            // Converted with task.getEncoding(), the same encoding setKeyString uses.
            task.setInputBytes(ByteUtil2.toBytes(s, task.getEncoding()));
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public byte[] getKey()
    {
        return task.getKey();
    }

    public String getEncodedKey()
    {
        return task.getEncodedKey();
    }

    public void setEncodedKey(String s)
    {
        try
        {
            task.setEncodedKey(s);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public String getPublicKey()
    {
        return task.getPublicKey();
    }

    public void setPublicKey(String s)
    {
        try
        {
            task.setPublicKey(s);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public byte[] getPrivateKey()
    {
        return task.getPrivateKey();
    }

    public boolean isExportable()
    {
        return task.isExportable();
    }

    public void setDetached(boolean flag)
    {
        try
        {
            task.setDetached(flag);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void addHeaderValue(String s, String s1, int i)
    {
        try
        {
            // Unlike addHeaderPair and addHeaderEntry, which append to the list directly, this
            // goes through the task and can fail with CodedException2.
            task.addHeaderValue(s, s1, i);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public String findCertificate(String s)
    {
        try
        {
            return task.findCertificate(s);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void open()
    {
        try
        {
            // open, load, sign, clearKey and close are carried out by the task; this class only
            // wraps their CodedException2.
            task.open();
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void load()
    {
        try
        {
            task.load();
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setInput(InputStream inputstream)
    {
        try
        {
            task.setInput(inputstream);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void setOutput(OutputStream outputstream)
    {
        try
        {
            task.setOutput(outputstream);
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void sign()
    {
        try
        {
            task.sign();
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void clearKey()
    {
        try
        {
            task.clearKey();
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void close()
    {
        try
        {
            // The null check lets close run even when no task was built, unlike every other method
            // here.
            if(task != null)
                task.close();
        }
        catch(CodedException2 codedexception)
        {
            throw new CmsRuntimeException(codedexception);
        }
    }

    public void notifyError(int i, String s)
    {
        // Reports are dropped when no reporter is set; the three notify methods differ only in
        // which ErrorReporter method they call and with which arguments.
        if(eventListener != null)
            eventListener.onError(i, s);
    }

    public void notifyWarning(String s, String s1, int i)
    {
        if(eventListener != null)
            eventListener.onWarning(s, s1, i);
    }

    public void notifyInfo(String s, String s1)
    {
        if(eventListener != null)
            eventListener.onInfo(s, s1);
    }
}
