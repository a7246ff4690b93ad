package LanneTro;

/**
 * Walks the elements of a collection. isDone moves to the next element and getResult returns
 * it; hasNext/hasMore and next do the same in iterator form.
 */
interface AsyncResult
{
  public abstract boolean isDone();

  public abstract Object getResult();

  public abstract boolean hasNext();

  public abstract boolean hasMore();

  public abstract Object next();
}
