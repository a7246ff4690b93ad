/**
 * One CSV row as read into memory, holding each column as text before it is bound to the Redis
 * insert.
 */
class Key {
  public String redisKey;
  public String value;
  public String valueIndex;
  public String redisType;
}
