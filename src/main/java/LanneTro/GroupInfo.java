package LanneTro;

/**
 * One newsgroup of a LIST reply: its name, its first and last article numbers and whether posting
 * is allowed.
 */
class GroupInfo
{
  final String name;
  final long first;
  final long last;
  final boolean postingAllowed;

  GroupInfo(String name, long first, long last, boolean postingAllowed)
  {
    this.name = name;
    this.first = first;
    this.last = last;
    this.postingAllowed = postingAllowed;
  }
}
