package LanneTro;

/**
 * A SET OF encoding (tag 0x31) whose children must all be Asn1Encodable.
 */
class ValueMode extends TlvSequence
     {
     public ValueMode()
           {
           super();

           this.tag = 0x31;
           }

     @Override
     protected AbstractEncoder createChild()
           {
           return new Asn1Encodable();
           }

     @Override
     public void encodeTo(DerEncoder r) throws SshException
           {
           DerEncoder s = new DerEncoder();

           for (int i = 0; i < this.children.size(); i++)
                 {
                 if (!(this.children.get(i) instanceof Asn1Encodable))
                       {
                       throw new SshException(222, "Type validation error in SetOfAttributeValues.");
                       }

                 ((Asn1Encodable) this.children.get(i)).encodeTo(s);
                 }

           // The tag is set after the children are encoded, so the buffer is written as one
           // element wrapping their concatenation.
           s.setTag(this.tag);

           r.writeEncoded(s.buildEncoded());
           }
     }
