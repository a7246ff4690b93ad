/*
 * Package-private subclass of Asn1Object2 that adds no members.
 */
package LanneTro;

class YodAdapter extends Asn1Object2
{

}
