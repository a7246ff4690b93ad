/*
 * Single-value codec options whose command type is fixed to TTL.
 */
package LanneTro;

class TtlCacheOptions extends SingleValueCodec {

	public TtlCacheOptions (String[] args) {
		super(args);
		commandType = CommandType.TTL;
	}
}
