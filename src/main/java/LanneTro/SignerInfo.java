/*
 * Encodes and decodes a sequence (tag 48) of fixed fields, with optional elements tagged 160 after
 * the third field and 161 at the end. Encoding writes the present fields into a temporary codec
 * and emits it as one element. Decoding returns the current position whenever a field is
 * incomplete. The sawFirstTag and sawSecondTag flags keep each optional tag from being peeked
 * again on later calls.
 */
package LanneTro;

class SignerInfo extends Asn1Object2
{
    AsnIntegerValue firstCodec = new AsnIntegerValue();
    SerialNumberCodec secondCodec = new SerialNumberCodec();
    EmptyJoinOperator thirdCodec = new EmptyJoinOperator();
    BitCodec firstTagHolder = new BitCodec();
    AlgorithmParamsReader fourthCodec = new EmptyJoinOperator();
    OctetStringField fifthCodec = new OctetStringField();
    AttributeBase secondTagHolder = new AttributeBase();

    private boolean sawFirstTag = false;
    private boolean sawSecondTag = false;

    public SignerInfo()
    {
        expectedTag = 48;

        // Tell explicit tag holders about the tags they should use
        firstTagHolder.setExplicit(false);
        // Both holders start non-explicit; a matching peeked tag during decoding switches them on.
        secondTagHolder.setExplicit(false);

        firstTagHolder.expectedTag = 160;
        secondTagHolder.tag = 161;
    }

    // ASN1Object methods

    @Override
    public void writeContent(AsnCodec out) throws PgpException
    {
        AsnCodec temp = new AsnCodec();

        firstCodec.encode(temp);
        secondCodec.encode(temp);
        thirdCodec.encode(temp);

        if (firstTagHolder.isPresent())
        {
            // Optional elements are written only when present, with their tag set just before
            // encoding.
            firstTagHolder.setTag(160);
            firstTagHolder.encode(temp);
        }
        
        fourthCodec.encode(temp);
        fifthCodec.encode(temp);

        if (secondTagHolder.isPresent())
        {
            secondTagHolder.setTag(161);
            secondTagHolder.encode(temp);
        }

        temp.setTag(expectedTag);
        out.writeRaw(temp.buildOutput());
    }

    @Override
    protected int decodeContent(byte[] data, int pos)
    {
        pos = firstCodec.decode(data, pos);
        if (!firstCodec.complete) {
            return pos;
        }
        pos = secondCodec.decode(data, pos);
        if (!secondCodec.complete) {
            return pos;
        }
        pos = thirdCodec.decode(data, pos);
        if (!thirdCodec.complete) {
            return pos;
        }

        // we need to peek ahead since this tag is really optional
        if (!sawFirstTag)
        {
            // If input ends right after the third field, detection waits, leaving sawFirstTag
            // false for a later call with more data.
            if (pos >= data.length)
            {
                return pos;
            }
            
            detectFirstTag(data, pos);
        }

        if (firstTagHolder.isPresent())
        {
            pos = firstTagHolder.decode(data, pos);
            if (!firstTagHolder.complete) {
                return pos;
            }
        }

        pos = fourthCodec.decode(data, pos);
        if (!fourthCodec.complete) {
            return pos;
        }
        pos = fifthCodec.decode(data, pos);
        if (!fifthCodec.complete) {
            return pos;
        }

        // we need to peek ahead since this tag is really optional
        if (pos < data.length)
        {
            // The trailing element is examined only when bytes remain after the fifth field.
            if (!sawSecondTag)
            {
                detectSecondTag(data, pos);
            }
    
            if (secondTagHolder.isPresent())
            {
                pos = secondTagHolder.decode(data, pos);
            }
        }

        return decodeTail(data, pos);
    }

    protected void detectFirstTag(byte[] data, int pos)
    {
        int firstTag = peekTag(data, pos);
        // Only the exact tag 160 marks the first optional element; any other value sets it
        // non-explicit.
        if (firstTag == 160)
        {
            firstTagHolder.setExplicit(true);
        }
        else
        {
            firstTagHolder.setExplicit(false);
        }

        sawFirstTag = true;
    }

    protected void detectSecondTag(byte[] data, int pos)
    {
        int secondTag = peekTag(data, pos);
        // The mask accepts any tag with bits 0x80 and 0x20 set: 161 gives 0xA0 and matches, while
        // 48 gives 0x20 and does not.
        if ((secondTag & 0xA0) == 160)
        {
            secondTagHolder.setExplicit(true);
        }
        else
        {
            secondTagHolder.setExplicit(false);
        }

        sawSecondTag = true;
    }
}
