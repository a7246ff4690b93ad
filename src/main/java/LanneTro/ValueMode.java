/*
 * Encodes a DER set with tag 0x31 whose children must all be AbstractEncoder items. Each child
 * writes into a temporary encoder, which is then tagged and written to the target as one element.
 * createChild supplies new children of that type.
 */
package LanneTro;

class ValueMode extends TlvSequence
     {
     public ValueMode()
           {
           super();

           this.expectedTag = 0x31;
           }

     @Override
     protected AbstractEncoder createChild()
           {
           return new AbstractEncoder();
           }

     @Override
     public void encodeTo(DerEncoder r) throws SshException
           {
           DerEncoder s = new DerEncoder();

           for (int i = 0; i < this.children.size(); i++)
                 {
                 // Any other child type aborts with SshException 222 before anything reaches r.
                 if (!(this.children.get(i) instanceof AbstractEncoder))
                       {
                       throw new SshException(222, "Type validation error in SetOfAttributeValues.");
                       }

                 ((AbstractEncoder) this.children.get(i)).encodeTo(s);
                 }

           s.setTag(this.expectedTag);

           r.writeEncoded(s.buildEncoded());
           }
     }
