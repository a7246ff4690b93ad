/*
 * Holds a binary trie of the codes from BitStringCodec, in which each code's path of bits ends at
 * a node carrying its symbol. The constructor builds the whole trie once from every code. decode
 * walks one code, given as one byte per bit, and appends the symbol only when the walk stops on a
 * leaf.
 */
package LanneTro;

class CodeTrie
    {
    private TrieNode root = null;

    CodeTrie()
         {
         this.root = new TrieNode(null, null, null);

         buildTrie();
         }

    private void buildTrie()
         {
         for (int i = 0; i < BitStringCodec.getCodeCount(); i++)
               {
               insert(BitStringCodec.getCode(i), BitStringCodec.getSymbol(i));
               }
         }

    private void insert(byte[] code, char c)
         {
         TrieNode p = this.root;

         for (int i = 0; i < code.length; i++)
               {
               // Any byte other than 1 is taken as a 0 bit, the same rule decode uses.
               if (code[i] != 1)
                    { //Bit 0
                    if (p.zero == null)
                          {
                          p.zero = new TrieNode(p, null, null);
                          }

                    p = p.zero;
                    }
               else
                    { //Bit 1
                    if (p.one == null)
                          {
                          p.one = new TrieNode(p, null, null);
                          }

                    p = p.one;
                    }
               }

         // If one code were a prefix of another, its node would have children and decode would
         // refuse it, so the codes are expected to be prefix-free.
         p.symbol = c;
         }

    public boolean decode(byte[] b, java.lang.StringBuffer sb)
         {
         TrieNode p = this.root;

         for (int i = 0; i < b.length; i++)
               {
               if (b[i] == 1)
                    { //Bit 1
                    p = p.one;
                    }
               else
                    { //Bit 0
                    p = p.zero;
                    }
               }

         // Bits that stop on an inner node, such as a prefix of a longer code, return false and
         // append nothing; an empty array stops at the root and also fails.
         if (p.zero == null && p.one == null)
               {
               sb.append(p.symbol);

               return true;
               }
         else
               {
               return false;
               }
         }
    }
