/*
 * Classifies a LIKE-style pattern by its % wildcards and keeps the text with those wildcards
 * removed.
 */
package GardeZa;

final class WildcardPattern
{
	public final int mode; // 0, 1, 2, 3, 4
	public final String text;

	private WildcardPattern(final int mode, final String text)
	{
		this.mode = mode;
		this.text = text;
	}




	public static WildcardPattern parse(String pattern)
	{
		// Null or a lone "%" gives mode 0; "%ab%" gives 4 with text "ab"; "ab%" gives 2; "%ab"
		// gives 3; no % gives 1. "%%" gives 4 with empty text.
		int mode = -1;

		if(pattern == null)
			mode = 0;
		else if(pattern.equals("%")) //$NON-NLS-1$
			mode = 0;
		else if(pattern.startsWith("%") && pattern.endsWith("%")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			mode = 4;
			pattern = pattern.substring(1, pattern.length() - 1);
		}
		else if(pattern.endsWith("%")) //$NON-NLS-1$
		{
			mode = 2;
			pattern = pattern.substring(0, pattern.length() - 1);
		}
		else if(pattern.startsWith("%")) //$NON-NLS-1$
		{
			mode = 3;
			pattern = pattern.substring(1);
		}
		else
			mode = 1;

		return new WildcardPattern(mode, pattern);
	}
	




}
