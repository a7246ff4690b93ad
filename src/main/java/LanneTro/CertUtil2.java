package LanneTro;

/**
 * A hash table that interns substrings of a StringBuffer, returning the same
 * String instance for equal text.
 *
 *
 */
class CertUtil2
{
	private Entry[] table;
	private int count;
	private int m = 31;
	private int s;

	
	public CertUtil2()
		{
		table = new Entry[m+1];
		// The time-based seed makes hash values differ between instances and runs, so they must
		// never be stored or compared across tables.
		s = (int)SystemHelper.currentMillis();
		}
	

	public String read(StringBuffer buff, int first, int last) { return intern(buff, first, last); }

	public String intern(StringBuffer buff, int first, int last)
		{
	    int l = last-first;
	    // Empty or reversed ranges return "" without touching the table.
	    if(l<=0)
	    	return "";
	    
		int seed=s+l;
		int h = seed+(buff.charAt(first)^(seed<<7));
		for (int i=first+1;i<last;i++) h+=buff.charAt(i)^(h<<7);
		// Mixes high bits down, since the bucket is chosen from the low bits through the mask.
		h-=(h>>17);
		h-=(h>>11);
		h-=(h>>5);
		
		// find it - we check the hash, then the string itself for collisions.
		for (Entry e = table[h&m]; e != null; e = e.next)
			if (e.hash==h&&matches(e.text,buff,first,last)) return e.text;
	    return insert(buff.substring(first,last),h);
	}

	
	private String insert(String s, int h)
		{
		int hm=h&m;
		Entry e=new Entry(s,h,table[hm]);
		table[hm]=e;
		// Grows once the entry count passes the mask; m stays of the form 2^k - 1, so 31 becomes
		// 63, then 127.
		if (count++==m) rehash();
		return s;
		}
	

	private void rehash()
		{
		int m2 = (m<<1)+1;
		Entry[] a2 = new Entry[m2+1];
		
		// re-insert all entries using new index mask:
		for (Entry entry:table)
			while (entry!=null)
				{
				// The full hash is kept per entry so rehashing needs no recomputation from the
				// text.
				int nhm=entry.hash&m2;
				Entry next=entry.next;
				entry.next=a2[nhm];
				a2[nhm]=entry;
				entry=next;
				}
		
		table = a2;
		m = m2;
		}
	

	public static boolean matches(String match, StringBuffer buff, int offset,int end)
		{
		final int l = end - offset;
		if (l != match.length()) return false;
		
		for (int i=0;i<l;i++)
			if (match.charAt(i)!=buff.charAt(offset+i)) return false;
		
		return true;
		}
	

	class Entry
	{
	    public String text;
	    public int hash;
	    public Entry next;

	    public Entry(String t, int h, Entry e)
	    	{
	    	text = t;
	    	hash = h;
	    	next = e;
	    	}
	    
	}
}
