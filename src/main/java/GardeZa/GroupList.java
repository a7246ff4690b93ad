/*
 * Keeps an ordered list of GroupInfo entries, identified by key, plus a state flag. setNames fills
 * the list and sets state 3, setPosition sets state 1, and setMode picks 3 or 2 unless the state
 * is already 3. getNamesAt returns names only in state 3 at an unexpired position, so calling
 * setPosition after setNames hides the names again.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: A list of name metadata for groups.
 * 
 **/
class GroupList extends ExpiringResource
{
	private int state;
	private List<GroupInfo> groups = new ArrayList<GroupInfo>();
	
	public GroupList(RemoteFileService parent)
	{
		super(parent);
	}

	public void setPosition(int pos)
	{
		// An expired position discards every group; otherwise each group is moved to the new
		// position.
		if (isExpired(pos))
		{
			groups.clear();
		}
		else
		{
			for (int i = 0; i < groups.size(); i++)
			{
				GroupInfo group = groups.get(i);
				group.setPosition(pos);
			}
		}
		
		state = 1;
	}
	
	public int countValues()
	{
		int count = 0;
		for (int i = 0; i < groups.size(); i++)
		{		
			GroupInfo g = groups.get(i);
			for (int i2 = 0; i2 < g.getEntries().size(); i2++)			
				count += g.getEntries().get(i2).columns.size();
		}
		return count;
	}
	
	public int countKeys()
	{
		int count = 0;
		for (int i = 0; i < groups.size(); i++)
		{		
			GroupInfo g = groups.get(i);
			for (int i2 = 0; i2 < g.getEntries().size(); i2++)			
				count += g.getEntries().get(i2).tables.size();
		}
		return count;
	}
	
	public int countGroups()
	{
		int count = 0;
		for (int i = 0; i < groups.size(); i++)
		{
			GroupInfo g = groups.get(i);
			// This counts entries across all groups, not the groups themselves; two groups with
			// three entries each give 6.
			for (int i2 = 0; i2 < g.getEntries().size(); i2++)			
				count++;
		}
		return count;
	}	

	public List<GroupInfo> getGroups()
	{
		return groups;
	}

	public String[] getNamesAt(int pos)
	{
		if (isExpired(pos) || state != 3)
			return null;
		
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < groups.size(); i++)
		{
			GroupInfo group = groups.get(i);
			list.add(group.getName());
		}
		
		// An empty list is reported as null rather than as an empty array.
		return list.size() == 0 ? null : list.toArray(new String[list.size()]);				
	}	

	/**
	 * Returns the index of the item in the list, or -1 if it is not located there.
	 * 
	 */
	public int indexOf(GroupInfo group)
	{
		if (group == null)
			return -1;
		
		// Matching uses key equality, so a group without a key never matches any entry.
		if (group.key == null)
			return -1;
		
		for (int i = 0; i < groups.size(); i++)
		{
			if (group.key.equals(groups.get(i).key))
				return i;
		}
		
		return -1;
	}
	
	public GroupInfo find(String name)
	{
		int index = indexOf(new GroupInfo(name, parent));
		if (index > -1)
			return groups.get(index);
		
		return null;
	}
	
	public void setMode(String mode)
	{
		if (state != 3)
			state = mode == null ? 3 : 2;
	}
	
	public int getState()
	{
		return state;
	}
	
	public void setNames(String[] names)
	{
		groups.clear();
		state = 3;
		
		for (int i = 0; i < names.length; i++)
			groups.add(new GroupInfo(names[i], parent));
	}
	
	public GroupInfo addOrReplace(String groupName)
	{
		GroupInfo group = new GroupInfo(groupName, parent);
		int index = indexOf(group);
		
		// An existing entry with the same key is replaced in its slot, which keeps the list order;
		// a new one is appended.
		if (index > -1)
			groups.set(index, group);
		else
			groups.add(group);
		
		return group;
	}
}
