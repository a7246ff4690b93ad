package LanneTro;

/**
 * The overview of one article of a newsgroup.
 */
class ArticleInfo
{
  public final long articleNumber;
  public final String subject;
  public final String from;
  public final String date;
  public final String messageId;
  public final String references;
  public final long byteCount;
  public final long lineCount;
  public final String extraData;

  ArticleInfo(long articleNumber, String subject, String from, String date, String messageId,
      String references, long byteCount, long lineCount, String extraData)
  {
    this.articleNumber = articleNumber;
    this.subject = subject;
    this.from = from;
    this.date = date;
    this.messageId = messageId;
    this.references = references;
    this.byteCount = byteCount;
    this.lineCount = lineCount;
    this.extraData = extraData;
  }
}
