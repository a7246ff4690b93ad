/*
 * Sets the parser's OID and a nested parameter source with its own OID, marked not present.
 */
package LanneTro;

class RsaPssParams extends SignatureAlgorithmParser
{
	PassThroughSource v_params = new PassThroughSource();

	public RsaPssParams()
	{
		this.parser.oid = "1.2.840.113549.1.1.8";
		this.delegate = this.v_params;

		this.v_params.delegate.setPresent(false);
		this.v_params.parser.oid = "1.3.14.3.2.26";
	}
}
