/*
 * Preset algorithm identifier whose parameters are a RemoteFeedBase carrying its own fixed OID and
 * no nested parameters.
 */
package LanneTro;

class DecryptCipher extends AlgorithmParser {

  RemoteFeedBase feed = new RemoteFeedBase();
  public DecryptCipher () {
    decoder.oid ="1.2.840.113549.1.1.8";
    nested = feed;
    feed.nested.setPresent(false);
    feed.decoder.oid = "1.3.14.3.2.26";
  }
}
