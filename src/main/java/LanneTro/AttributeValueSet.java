/*
 * Encodes its children in stored order into a scratch DER buffer, then tags that buffer with
 * expectedTag (49, set in the constructor) and copies the built bytes into the caller's buffer.
 */
package LanneTro;

class AttributeValueSet extends BaseSequence{

   public AttributeValueSet(){
        this.expectedTag = 49;
    }

    @Override
    public void encodeTo(DerEncoder buf) throws Asn1Exception {
        DerEncoder encodedValues = new DerEncoder();

        for(int index = 0; index < this.children.size(); index++) {
            // A child of another type aborts with error 222, and the caller's buffer receives
            // nothing.
            if(!(this.children.get(index) instanceof AbstractEncoder)) {
                throw new Asn1Exception(222, "Type validation error in SetOfAttributeValues.");
            }

            ((AbstractEncoder)this.children.get(index)).encodeTo(encodedValues);
        }

        encodedValues.setTag(this.expectedTag);
        buf.writeRawBytes(encodedValues.buildEncoded());
    }

    @Override
    protected AbstractEncoder createChild() {
        return new AbstractEncoder();
    }

}
