package LanneTro;

/**
 * The metadata of an Atom feed (its id, title, updated, author, links...), read from the feed
 * element itself with the paths of an entry.
 */
public class FeedMetadata extends FeedEntry
{
    public FeedMetadata()
    {
        super();
    }

    /** Takes the feed element as the source of the metadata. */
    public void read(XPathNode feed)
    {
        entryNode = feed;
        modified = true;
    }
}
