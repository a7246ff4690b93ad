/*
 * Holds the settings of one signature reference (URI, id, digest algorithm and value,
 * canonicalization and transforms) and drives a HashingPipe owned by each instance. reset sets the
 * defaults /, SHA1 and C14N and clears the rest, and both constructors call it. writeSignature
 * builds the pipe's chain from the canonicalization and transform lists. addReference then feeds
 * input to that pipe and, for enveloped input that produced bytes, stores the pipe's output as the
 * digest value. clone copies the six settings into a new instance that has its own pipe.
 */
package GardeZa;

public class SignatureReference implements Cloneable
{

    private ByteBuffer2 uri = new ByteBuffer2();
    private ByteBuffer2 id = new ByteBuffer2();
    private ByteBuffer2 digestAlgorithm = new ByteBuffer2();
    private ByteBuffer2 digestValue = new ByteBuffer2();
    private ByteBuffer2 canonicalization = new ByteBuffer2();
    private ByteBuffer2 transforms = new ByteBuffer2();
    private HashingPipe hashingPipe = new HashingPipe();
    /**
     * Only reset assigns this, and always to false.
     */
    private boolean ready;

    public void writeSignature(ChannelState callback, boolean digest, boolean emitSignatureIdInC14NElements, boolean emitVisiblyUsedPrefixes)
    {
        StringList tokens = new StringList();
        StringList transformList = new StringList();

        // The pipe is reset and its byte count zeroed before any processor is added; addReference
        // later reads that count.
        hashingPipe.reset();
        hashingPipe.setChannel(callback);
        hashingPipe.setByteCount(0L);
        hashingPipe.toAlgorithmCode(getDigestAlgorithm());
        hashingPipe.split(getCanonicalization(), ",", tokens);
        // tokens and transformList are read with the same index below, so the i-th transform entry
        // goes with the i-th canonicalization token.
        hashingPipe.splitAll(getTransforms(), ",", transformList);
        boolean signatureIdSet = false;

        for ( int i = 0; i < tokens.size(); i ++ )
        {
            String transform = tokens.get(i);
            // ENVELOPED adds a Signature processor only when digest is true and never counts as a
            // transform. For example, ENVELOPED,EXC with digest true adds the Signature processor,
            // then EXC with transformList.get(1), then C14N, and no URI processor.
            if ( StringUtil.textEquals("ENVELOPED", transform) )
            {
                if ( digest )
                {
                    hashingPipe.addProcessor("Signature", 1);
                }
            }
            else
            {
                signatureIdSet = true;
                hashingPipe.addTransform(transform, getUri(), emitSignatureIdInC14NElements, emitVisiblyUsedPrefixes, transformList.get(i));
            }
        }

        // always finish with the C14N canonicalization
        hashingPipe.addTransform("C14N", "", emitSignatureIdInC14NElements, emitVisiblyUsedPrefixes, "");

        // Reached when every token was ENVELOPED or there were no tokens, so a processor for the
        // reference URI is added instead.
        if ( !signatureIdSet )
        {
            hashingPipe.addProcessor(getUri(), 0);
        }
    }

    // =========================================================================
    // Construction
    // =========================================================================

    public SignatureReference(String uri, String id, String digestAlgorithm, String digestValue, String canonicalization)
    {
        // reset runs first, so transforms is cleared and ready is false; the five arguments then
        // overwrite the other defaults.
        reset();

        this.uri.set(uri);
        this.id.set(id);
        this.digestAlgorithm.set(digestAlgorithm);
        this.digestValue.set(digestValue);
        this.canonicalization.set(canonicalization);
    }

    public SignatureReference()
    {
        reset();
    }

    // =========================================================================
    // Methods
    // =========================================================================

    public void reset()
    {
        uri.set("/");
        id.clear();
        digestAlgorithm.set("SHA1");
        digestValue.clear();
        canonicalization.set("C14N");
        transforms.clear();
        ready = false;
    }

    public void addReference(String reference, boolean enveloped)
    {
        hashingPipe.setFirstInput(reference, enveloped);
        
        // The digest value is replaced only for enveloped input after the pipe has counted at
        // least one byte; otherwise it keeps its earlier value.
        if ( enveloped && hashingPipe.getByteCount() > 0 )
        {
            setDigestValue(hashingPipe.getOutput());
        }
    }

    public String getUri()
    {
        return uri.get();
    }

    public String getId()
    {
        return id.get();
    }

    public String getDigestAlgorithm()
    {
        return digestAlgorithm.get();
    }

    public String getDigestValue()
    {
        return digestValue.get();
    }

    public String getCanonicalization()
    {
        return canonicalization.get();
    }

    public String getTransforms()
    {
        return transforms.get();
    }

    public boolean isReady()
    {
        return ready;
    }

    public void setUri(String uri)
    {
        this.uri.set(uri);
    }

    public void setId(String id)
    {
        this.id.set(id);
    }

    public void setDigestAlgorithm(String digestAlgorithm)
    {
        this.digestAlgorithm.set(digestAlgorithm);
    }

    public void setDigestValue(String digestValue)
    {
        this.digestValue.set(digestValue);
    }

    public void setCanonicalization(String canonicalization)
    {
        this.canonicalization.set(canonicalization);
    }

    public void setTransforms(String transforms)
    {
        this.transforms.set(transforms);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // ready is not copied, and the copy gets its own HashingPipe from the field initializer.
        SignatureReference reference = new SignatureReference(uri.get(), id.get(), digestAlgorithm.get(), digestValue.get(), canonicalization.get());
        reference.setTransforms(getTransforms());
        return reference;
    }
}
