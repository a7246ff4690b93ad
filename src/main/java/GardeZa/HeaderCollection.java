package GardeZa;

/**
 * The metadata of an Atom feed (its id, title, updated, author, links...), read from the feed
 * element itself with the paths of an entry.
 */
class HeaderCollection extends AtomEntry
{
	public HeaderCollection()
	{
		super();
	}

	/** Takes the feed element as the source of the metadata. */
	public void load(XmlElement feed)
	{
		root = feed;
		dirty = true;
	}
}
