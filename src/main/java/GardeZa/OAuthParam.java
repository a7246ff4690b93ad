package GardeZa;

/**
 * A named value of an OAuth exchange: either a parameter to send with the token request, or one
 * read from the server's response.
 */
public class OAuthParam {
	private String name;
	private String value;
	private boolean requestParam;

	/** A parameter to send with the request. */
	public OAuthParam(String name, String value) {
		this(name, value, true);
	}

	public OAuthParam(String name, String value, boolean requestParam) {
		this.name = name;
		this.value = value;
		this.requestParam = requestParam;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isRequestParam() {
		return requestParam;
	}
}
