package LanneTro;

/**
 * The "_feeds" item of a request: the feeds of the script by attribute name, each value the feed's
 * URI. Scripts read it through a format prefix starting with '@'.
 */
class FeedsItem extends ODataAnnotations {

	/**
	 * Scripts reach the feeds under the "_feeds" item name.
	 */
	public static final String NAME = "_feeds";

	public FeedsItem(RequestContext context) {
		super(NAME);
	}
}
