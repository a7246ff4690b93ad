package LanneTro;

/**
 * One link of an OData Atom entry (a navigation link): its title, href and rel attributes.
 */
class ODataLink
{
	private String title;
	private String href;
	private String rel;

	public ODataLink(String title, String href, String rel)
	{
		this.title = title;
		this.href = href;
		this.rel = rel;
	}

	public String getTitle()
	{
		return title;
	}

	public String getHref()
	{
		return href;
	}

	public String getRel()
	{
		return rel;
	}
}
