package LanneTro;

/**
 * The sort directions of an ORDER BY item, kept as the type of its ColumnRef.
 */
public final class BoxUser
{
	public static final Integer Asc = Integer.valueOf(0);
	public static final Integer Desc = Integer.valueOf(1);

	private BoxUser()
	{
	}
}
