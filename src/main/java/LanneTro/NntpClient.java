/*
 * Implements an NNTP news client on top of ProtocolClient. Each public operation maps to a
 * numbered action that runAction executes one at a time: commands go out through sendCommand, and
 * multi-line replies are read by readResponse, which pumps events while onData parses incoming
 * bytes according to readState. Parsed headers, article bodies, group ranges, overview entries and
 * XPAT matches are stored in fields and vectors and also forwarded to an optional ServerEventSink.
 * busyAction keeps actions from overlapping, and resetState and clearFields restore the defaults.
 */
package LanneTro;

import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class NntpClient extends ProtocolClient
{
  /**
   * Running total of body bytes received, counting 2 extra for each line end that was stripped;
   * readResponse zeroes it and onBlock reports it.
   */
  private int byteCount;
  /**
   * Id of the action runAction is executing, 0 when idle; any other action is refused with error
   * 187 while this is nonzero.
   */
  private int busyAction;
  /**
   * Selects the parser onData applies: 0 hands data to the superclass, 1 is article headers, 2 and
   * 3 are body lines, 4 group lists, 5 overview lines and 6 XPAT lines; readResponse waits until
   * this returns to 0.
   */
  private int readState;
  /**
   * 0 means no cap; otherwise only the first this many body lines are kept in articleBuffer, while
   * the output file or stream still receives every line.
   */
  private long maxBodyLines;
  /**
   * Width handed to the codec when encoding or folding header lines.
   */
  private int maxHeaderLength;

  /**
   * Set from the GROUP reply in selectGroup.
   */
  private long firstArticle;
  private long lastArticle;
  private long articleCount;
  private long bodyLineCount;

  /**
   * These header fields serve both directions: setters fill them for posting, and onData appends
   * to them while reading an article's headers.
   */
  private String fromHeader;
  private String replyToHeader;
  private String subjectHeader;
  private String newsgroupsHeader;
  private String referencesHeader;
  private String organizationHeader;
  private String extraHeaders;
  private String rawCommand;

  /**
   * Rebuilt header text of the last fetched article; created only when bufferLimit is nonzero,
   * otherwise null.
   */
  private StringBuffer responseBuffer;
  /**
   * Body bytes of the fetched article, or the body to post when set through setArticleText.
   */
  private ByteAccumulator articleBuffer;

  private String userName;
  private String password;
  private String currentGroup;
  private String articleId;
  /**
   * Name of the most recent header line that had a name, so continuation lines (empty name) are
   * routed to the same field.
   */
  private String lastHeaderName;
  /**
   * Argument sent verbatim after NEWGROUPS.
   */
  private String newGroupsDate;
  /**
   * Argument sent verbatim after XOVER.
   */
  private String xoverRange;
  private String xpatHeader;
  private String xpatPattern;
  private String xpatRange;
  /**
   * Holds partial line fragments until the piece carrying the line end arrives.
   */
  private ByteAccumulator lineBuffer;
  /**
   * True when the next data starts a new line, so only a leading '.' at line start is treated as a
   * terminator or stuffing.
   */
  private boolean endOfBlock;
  private String dateHeader;
  private String messageIdHeader;

  private ServerEventSink listener;
  /**
   * Result lists are filled by onHeader, onArticleOverview and onGroupRange and capped by the
   * limits below.
   */
  private Vector headerList;
  private Vector articleList;
  private Vector groupRangeList;

  /**
   * -1 means unlimited and 0 stores nothing; the listener is notified regardless.
   */
  private int headerLimit;
  private int articleLimit;
  private int groupLimit;

  /**
   * eventSink goes to the superclass and is also kept as the typed listener when it implements
   * ServerEventSink.
   */
  public NntpClient(Object eventSink, Object messageSink)
  {
    super(eventSink, messageSink);

    byteCount = 0;
    busyAction = 0;
    readState = 0;

    maxBodyLines = 0L;
    maxHeaderLength = 80;

    headerList = new Vector();
    articleList = new Vector();
    groupRangeList = new Vector();

    headerLimit = -1;
    articleLimit = -1;
    groupLimit = -1;

    if (eventSink instanceof ServerEventSink)
      listener = (ServerEventSink)eventSink;

    // Failures setting the default timeout and port are ignored, so construction cannot fail here.
    try
    {
      setTimeout(5000);
      setPort(119);
    }
    catch (DriverException e)
    {
    }

    resetState();
  }

  @Override
  public void reset()
  {
    resetState();
  }

  /**
   * Restores every field to its default; new vectors are created, so lists obtained earlier from
   * getHeaders and similar are no longer updated.
   */
  private void resetState()
  {
    byteCount = 0;
    busyAction = 0;
    readState = 0;

    maxBodyLines = 0L;
    maxHeaderLength = 80;

    firstArticle = 0L;
    lastArticle = 0L;
    articleCount = 0L;
    bodyLineCount = 0L;

    fromHeader = "";
    replyToHeader = "";
    subjectHeader = "";
    newsgroupsHeader = "";
    referencesHeader = "";
    organizationHeader = "";
    extraHeaders = "";
    rawCommand = "";

    responseBuffer = null;
    articleBuffer = null;

    userName = "";
    password = "";
    currentGroup = "";
    articleId = "";
    lastHeaderName = "";
    newGroupsDate = "000101 000000";
    xoverRange = "-";
    xpatHeader = "";
    xpatPattern = "";
    xpatRange = "";

    lineBuffer = new ByteAccumulator();
    endOfBlock = false;
    dateHeader = "";
    messageIdHeader = "";

    headerList = new Vector();
    articleList = new Vector();
    groupRangeList = new Vector();

    headerLimit = -1;
    articleLimit = -1;
    groupLimit = -1;

    defaultPort = 119;
    // NNTP lines end with CR LF.
    setLineTerminator(CRLF);
    clearFields();
  }

  @Override
  public void setSink(Object eventSink)
  {
    if (eventSink instanceof ServerEventSink)
      listener = (ServerEventSink)eventSink;

    super.setSink(eventSink);
  }

  /**
   * Serves both reads and writes: a query returns the current value as text, otherwise the
   * attribute's int value is stored and "" is returned; unknown names go to the superclass.
   */
  @Override
  protected String getProperty(Attribute5 attr)
    throws DriverException
  {
    String ret = "";

    if (attr.matches("MaxHeaderLength"))
    {
      if (attr.isQuery()) ret = "" + getMaxHeaderLength();
      else setMaxHeaderLength(attr.intValue());
    }
    else if (attr.matches("ArticleInfoLimit"))
    {
      if (attr.isQuery()) ret = "" + articleLimit;
      else articleLimit = attr.intValue();
    }
    else if (attr.matches("GroupInfoLimit"))
    {
      if (attr.isQuery()) ret = "" + groupLimit;
      else groupLimit = attr.intValue();
    }
    else if (attr.matches("HeaderLimit"))
    {
      if (attr.isQuery()) ret = "" + headerLimit;
      else headerLimit = attr.intValue();
    }
    else
    {
      ret = super.getProperty(attr);
    }

    return(ret);
  }

  /**
   * Each public operation just starts its action id; these numbers must match the cases in
   * runAction.
   */
  public void connect()
    throws DriverException
  {
    startAction(1);
  }

  @Override
  public void disconnect()
    throws DriverException
  {
    startAction(2);
  }

  public void fetchArticle()
    throws DriverException
  {
    startAction(6);
  }

  public void fetchBody()
    throws DriverException
  {
    startAction(8);
  }

  public void fetchHead()
    throws DriverException
  {
    startAction(7);
  }

  public void fetchOverview()
    throws DriverException
  {
    startAction(5);
  }

  public void queryXpat()
    throws DriverException
  {
    startAction(11);
  }

  public void listGroups()
    throws DriverException
  {
    startAction(3);
  }

  public void listNewGroups()
    throws DriverException
  {
    startAction(4);
  }

  public void postArticle()
    throws DriverException
  {
    startAction(9);
  }

  public void clearArticle()
    throws DriverException
  {
    startAction(10);
  }

  /**
   * Encodes text as a header word with no prefix, using the same width as posted headers.
   */
  public String encodeText(String text)
    throws DriverException
  {
    return(codec.encodeWord("", text, maxHeaderLength));
  }

  /**
   * With a stream attached, localFile is cleared so BODY output goes to the stream instead of a
   * file.
   */
  public void writeTo(OutputStream stream)
    throws DriverException
  {
    attachDownloadStream(stream);

    if (downloadStream != null) localFile = "";
  }

  /**
   * A null command sends no text to the listener; ensureConnected uses that form to read the
   * greeting.
   */
  private void sendCommand(String command)
    throws DriverException
  {
    if (command != null) onMessage(0, command);

    sendLine(command, "\r\n");

    boolean error = false;
    int length;

    // Continuation lines and 1xx replies are followed by further reply lines.
    while (true)
    {
      // The loop relies on lastLine holding the first reply line once sendLine returns, and on
      // readLine replacing it.
      onMessage(1, lastLine);
      length = lastLine.length();

      // A fourth character of '-' marks a continuation line, which is skipped. Otherwise 1xx keeps
      // reading, 2xx or 3xx returns, and anything else or an empty line throws 181. Example: "211
      // 5 1 5 misc" returns, while "480 auth required" throws.
      if ((length <= 3) || (lastLine.charAt(3) != '-'))
      {
        if (length > 0)
        {
          switch (lastLine.charAt(0))
          {
            case '1':
              break;

            case '2':
            case '3':
              return;

            default:
              error = true;
          }
        }
        else
        {
          error = true;
        }
      }

      if (error)
        throw(new DriverException(181, "NNTP protocol error. " + lastLine + "."));

      readLine();
    }
  }

  /**
   * Clears only the list the new state fills (4 is used by both LIST and NEWGROUPS), arms the
   * parser, then pumps doEvents until onData sets readState back to 0.
   */
  private void readResponse(int newReadState)
    throws DriverException
  {
    switch (newReadState)
    {
      case 1:
        headerList.clear();
        break;

      case 5:
        articleList.clear();
        break;

      case 4:
        groupRangeList.clear();
    }

    readState = newReadState;
    byteCount = 0;
    lineBuffer.clear();

    setAcceptData(true);

    while (readState != 0)
    {
      // Without this check a dropped connection would leave the loop waiting for a terminator that
      // never comes.
      if (!isConnected())
        throw(new DriverException(32000, "Connection closed."));

      doEvents();
    }

    setAcceptData(false);
  }

  /**
   * Clears only per-article data, including the attached file; the group, article id, credentials
   * and ranges are kept.
   */
  private void clearFields()
  {
    lastHeaderName = "";
    xpatRange = "";
    xpatPattern = "";
    xpatHeader = "";
    rawCommand = "";
    attachedFile = "";
    extraHeaders = "";
    organizationHeader = "";
    referencesHeader = "";
    newsgroupsHeader = "";
    subjectHeader = "";
    messageIdHeader = "";
    dateHeader = "";
    replyToHeader = "";
    fromHeader = "";
    responseBuffer = null;
    articleBuffer = null;
    bodyLineCount = 0L;
  }

  /**
   * Opens the link, reads the greeting, then sends AUTHINFO USER and AUTHINFO PASS when set. Any
   * failure closes the link, ignoring secondary errors, and rethrows the original error.
   */
  private void ensureConnected()
    throws DriverException
  {
    if (!isConnected())
    {
      onMessage(2, "Connecting to news server.");
      openConnection();

      try
      {
        // Wait for the welcome message.
        sendCommand(null);

        if (userName.length() > 0) sendCommand("AUTHINFO USER " + userName);
        if (password.length() > 0) sendCommand("AUTHINFO PASS " + password);
      }
      catch (DriverException e)
      {
        try { disconnectQuietly(); } catch (DriverException e2) { }

        throw(e);
      }
    }
  }

  /**
   * Sends QUIT, but the finally block marks the client disconnected even when QUIT fails.
   */
  private void disconnectQuietly()
    throws DriverException
  {
    if (isConnected())
    {
      try
      {
        onMessage(2, "Forcing disconnection from NNTP server.");
        sendCommand("QUIT");
      }
      finally
      {
        setConnected(false);
      }
    }
  }

  /**
   * Checks From, Subject and a target group in that order, then sends POST; sendCommand returns on
   * the 3xx prompt. The header block, a blank line and the body follow, and a final "." is sent
   * whose reply must be 2xx or 3xx.
   */
  private void sendPost()
    throws DriverException
  {
    if (fromHeader.length() == 0)
      throw(new DriverException(184, "Please specify a sender (From)."));

    if (subjectHeader.length() == 0)
      throw(new DriverException(185, "Please specify a subject (Subject)."));

    if (newsgroupsHeader.length() == 0 && currentGroup.length() == 0)
      throw(new DriverException(186, "Please specify at least a newsgroup to post to (CurrentGroup or Newsgroups)."));

    // A Newsgroups value set by the caller takes precedence over the selected group.
    String targetGroup = (newsgroupsHeader.length() > 0) ?
      newsgroupsHeader : currentGroup;

    sendCommand("POST");

    StringBuffer headers = new StringBuffer();
    headers.append(codec.encodeWord("From: ", fromHeader, maxHeaderLength) + "\r\n");
    headers.append(codec.encodeWord("Subject: ", subjectHeader, maxHeaderLength) + "\r\n");

    headers.append(codec.foldHeader("Newsgroups: " + targetGroup, maxHeaderLength) +
      "\r\n");

    if (codec.getFallbackCharset().length() > 0)
    {
      // A Content-Type line naming the fallback charset is added unless extraHeaders already has
      // "content-type:" at a line start. Example: "X-A: 1\r\nContent-Type: x" gives k=8 and
      // lastIndexOf("\r\n", 8)=6, and 6+2 equals 8, so nothing is added; k=0 also skips it.
      int k = extraHeaders.toLowerCase().indexOf("content-type:");

      if ((k == -1) || ((k > 0) &&
          (extraHeaders.lastIndexOf("\r\n", k) + 2 != k)))
      {
        headers.append(codec.foldHeader(
          "Content-Type: text/plain; charset=" +
          codec.getFallbackCharset(), maxHeaderLength) + "\r\n");
      }
    }

    if (replyToHeader.length() > 0)
    {
      headers.append(codec.encodeWord("Reply-To: ", replyToHeader,
        maxHeaderLength) + "\r\n");
    }

    if (referencesHeader.length() > 0)
    {
      headers.append(codec.foldHeader("References: " + referencesHeader,
        maxHeaderLength) + "\r\n");
    }

    if (organizationHeader.length() > 0)
    {
      headers.append(codec.encodeWord("Organization: ", organizationHeader,
       maxHeaderLength) + "\r\n");
    }

    if (extraHeaders.length() > 0) headers.append(extraHeaders);
    // The empty line separates headers from body.
    headers.append("\r\n");

    sendString(headers.toString());

    // The progress total is the attached file size plus the buffered body; when both are zero no
    // start or end events fire and no body is sent.
    long fileSize = getUploadSize();
    long total = fileSize;

    if (articleBuffer != null) total = total + articleBuffer.size();
    if (total != 0L)
    {
      transferProgress[0].total = total;
      uploadedBytes = 0L;

      onStart(0);

      // Buffered text is sent before the attached file.
      if (articleBuffer != null)
        sendStream(ByteSource.of(articleBuffer).stream(), 2);

      if (fileSize != 0L)
        sendFile(attachedFile, 2, 1, false);

      onEnd(0);
    }

    sendBytes(CRLF);
    sendCommand(".");
  }

  /**
   * Sends header, range and pattern separated by single spaces; readResponse(6) then collects the
   * matches.
   */
  private void sendXpat()
    throws DriverException
  {
    String args = xpatHeader + " " + xpatRange + " " + xpatPattern;
    sendCommand("XPAT " + args);
  }

  /**
   * Parses the GROUP reply after skipping the status code: count, first, then last. Example: "211
   * 1234 3000 4233 misc.test" gives articleCount 1234, firstArticle 3000 and lastArticle 4233.
   */
  private void selectGroup()
    throws DriverException
  {
    try
    {
      sendCommand("GROUP " + currentGroup);

      String s = lastLine;
      SimpleTokenizer t = new SimpleTokenizer(s, " ");

      t.next();
      articleCount = Long.parseLong(t.next());
      firstArticle = Long.parseLong(t.next());
      lastArticle = Long.parseLong(t.next());
    }
    catch (NumberFormatException e)
    {
      // On any failure the group name is cleared so it does not look selected.
      currentGroup = "";
      throw(new DriverException(181, "NNTP protocol error."));
    }
    catch (DriverException e1)
    {
      currentGroup = "";
      throw(e1);
    }
  }

  /**
   * Starts each fetch with empty header fields; buffers exist only when bufferLimit is nonzero, so
   * nothing is captured in memory otherwise.
   */
  private void prepareArticle()
  {
    clearFields();

    if (bufferLimit != 0L)
    {
      responseBuffer = new StringBuffer();
      articleBuffer = new ByteAccumulator();
    }
  }

  /**
   * LIST lines read "name last first flag", so the maximum comes before the minimum. Example:
   * "comp.lang.java 5000 1000 y" gives min 1000, max 5000 and posting true, since the flag check
   * ignores case.
   */
  private void parseGroupLine(String line)
    throws DriverException
  {
    SimpleTokenizer st = new SimpleTokenizer(line, " ");

    String name = st.next();
    String maxString = st.next();
    String minString = st.next();
    boolean postingAllowed = StringUtil5.equalsIgnoreCase(st.next(), "Y");
    long min = 0L, max = 0L;

    // min is parsed first: a bad min leaves both at 0, while a bad max leaves the parsed min and
    // max 0.
    try
    {
      min = Long.parseLong(minString);
      max = Long.parseLong(maxString);
    }
    catch (NumberFormatException e) { }

    onGroupRange(name, min, max, postingAllowed);
  }

  /**
   * XOVER fields are tab separated in the order read below, and everything after line count is
   * passed on as extraData; only subject and from are charset-decoded.
   */
  private void parseOverviewLine(String line)
    throws DriverException
  {
    SimpleTokenizer st = new SimpleTokenizer(line, "\t");
    long articleNumber = 0L, byteCount = 0L, lineCount = 0L;

    String artnum = st.next();
    String subject = codec.decodeHeader(st.next());
    String from = codec.decodeHeader(st.next());
    String date = st.next();
    String messageId = st.next();
    String references = st.next();
    String byteCountStr = st.next();
    String lineCountStr = st.next();

    // Numbers are parsed in order, so one bad value leaves it and the later ones at 0.
    try
    {
      articleNumber = Long.parseLong(artnum);
      byteCount = Long.parseLong(byteCountStr);
      lineCount = Long.parseLong(lineCountStr);
    }
    catch (NumberFormatException e) { }

    onArticleOverview(articleNumber, subject, from, date,
      messageId, references, byteCount, lineCount, st.rest());
  }

  private void parseXpatLine(String line)
    throws DriverException
  {
    try
    {
      // The first whitespace token is the article number; nextToken("") switches to an empty
      // delimiter set and returns the rest of the line, which trim cleans. Example: "3012 Re:
      // hello" gives 3012 and "Re: hello".
      StringTokenizer st = new StringTokenizer(line);

      onArticleLine(Long.parseLong(st.nextToken()), st.nextToken("").trim());
    }
    catch (Exception e) { throw(new DriverException(e)); }
  }

  /**
   * Resets the codec so charset state from the previous article does not carry over.
   */
  @Override
  void beforeAction()
  {
    super.beforeAction();
    codec.reset();
  }

  public boolean isIdle()
  {
    return(busyAction == 0);
  }

  public void startAction(int action)
    throws DriverException
  {
    runAction(action);
  }

  /**
   * Action 0 interrupts and skips the busy check. Other actions connect first unless they are
   * connect (1) or disconnect (2); that step runs before busyAction is set and outside the try, so
   * its error reaches the caller directly.
   */
  private void runAction(int actionID)
    throws DriverException
  {
    if (actionID == 0)
    {
      interrupt();
      return;
    }

    if (busyAction != 0)
      throw(new DriverException(187, "Busy performing current action."));

    beforeAction();

    if (!isConnected() && actionID != 1 && actionID != 2)
      ensureConnected();

    busyAction = actionID;

    try
    {
      switch (actionID)
      {
        case 1:
          ensureConnected();
          break;

        case 2:
          disconnectQuietly();
          break;

        case 3:
          sendCommand("LIST");
          readResponse(4);
          break;

        case 4:
          sendCommand("NEWGROUPS " + newGroupsDate);
          readResponse(4);
          break;

        case 5:
          // In codec mode 1, overview and body input is read as ISO-2022-JP.
          if (codec.getMode() == 1) codec.setInputCharset("ISO-2022-JP");
          sendCommand("XOVER " + xoverRange);
          readResponse(5);
          break;

        case 6:
          prepareArticle();
          // ARTICLE and HEAD start in header state 1; a blank line switches to body parsing, while
          // a "." ends the reply.
          sendCommand("ARTICLE " + articleId);
          readResponse(1);
          break;

        case 7:
          prepareArticle();
          sendCommand("HEAD " + articleId);
          readResponse(1);
          break;

        case 8:
          prepareArticle();

          if (codec.getMode() == 1) codec.setInputCharset("ISO-2022-JP");

          sendCommand("BODY " + articleId);

          // The output file is opened before reading, because BODY replies skip header state 1,
          // where this otherwise happens.
          if (localFile.length() != 0) openOutput(0L);

          // Ensures a '.' at the start of the first body line is recognized.
          endOfBlock = true;
          readResponse(2);
          break;

        case 9:
          sendPost();
          break;

        case 10:
          clearFields();
          break;

        case 11:
          sendXpat();
          readResponse(6);
          break;

        case 12:
          // An empty raw command sends nothing; the reply's status line reaches the listener
          // through onMessage.
          if (rawCommand.length() > 0) sendCommand(rawCommand);
          break;

        case 13:
          selectGroup();
      }
    }
    catch (DriverException e)
    {
      // Errors are recorded rather than thrown, so the finally block can report them after
      // cleanup.
      setError(e);
    }
    finally
    {
      try
      {
        if (lastError != null)
        {
          // Error 201 also marks the client disconnected.
          if (lastError.getCode() == 201) setConnected(false);

          raiseError();
        }
      }
      finally
      {
        // Reset in an inner finally so the client becomes idle even when raiseError throws.
        busyAction = 0;
      }
    }
  }

  public String getRemoteHost()
  {
    return(getHost());
  }

  public void setRemoteHost(String host)
    throws DriverException
  {
    try
    {
      setHost(host);
    }
    catch (DriverException e)
    {
      throw(e);
    }
  }

  public int getRemotePort()
  {
    return(getPort());
  }

  public void setRemotePort(int port)
    throws DriverException
  {
    try
    {
      setPort(port);
    }
    catch (DriverException e)
    {
      throw(e);
    }
  }

  public String getUserName()
  {
    return(userName);
  }

  /**
   * Setters in this class turn null into "".
   */
  public void setUserName(String userName)
  {
    this.userName = (userName != null) ? userName : "";
  }

  public String getPassword()
  {
    return(password);
  }

  public void setPassword(String password)
  {
    this.password = (password != null) ? password : "";
  }

  public String getFrom()
  {
    return(fromHeader);
  }

  public void setFrom(String from)
  {
    fromHeader = StringUtil5.singleLine(from);
  }

  public String getReplyTo()
  {
    return(replyToHeader);
  }

  public void setReplyTo(String replyTo)
  {
    replyToHeader = (replyTo != null) ? replyTo : "";
  }

  public String getSubject()
  {
    return(subjectHeader);
  }

  public void setSubject(String subject)
  {
    subjectHeader = StringUtil5.singleLine(subject);
  }

  public String getNewsgroups()
  {
    return(newsgroupsHeader);
  }

  public void setNewsgroups(String newsgroups)
  {
    newsgroupsHeader = (newsgroups != null) ? newsgroups : "";
  }

  public String getReferences()
  {
    return(referencesHeader);
  }

  public void setReferences(String references)
  {
    referencesHeader = StringUtil5.singleLine(references);
  }

  public String getOrganization()
  {
    return(organizationHeader);
  }

  public void setOrganization(String orgHeader)
  {
    organizationHeader = (orgHeader != null) ? orgHeader : "";
  }

  public String getExtraHeaders()
  {
    return(extraHeaders);
  }

  public void setExtraHeaders(String headers)
  {
    extraHeaders = StringUtil5.normalizeLines(headers);
  }

  /**
   * Returns "" when no buffer was created for the last fetch.
   */
  public String getResponseText()
  {
    return((responseBuffer == null) ? "" : responseBuffer.toString());
  }

  /**
   * Decodes with the buffer's encoding, taken from the article's Content-Type during header
   * parsing or from the fallback charset in setArticleText.
   */
  public String getArticleText()
  {
    String s;

    if (articleBuffer != null) s = articleBuffer.decode();
    else s = "";

    return(s);
  }

  /**
   * Converts text to bytes with the codec and tags them with the fallback charset; null removes
   * any body to post.
   */
  public void setArticleText(String text)
    throws DriverException
  {
    if (text == null)
    {
      articleBuffer = null;
    }
    else
    {
      articleBuffer = new ByteAccumulator(codec.toBytesInCharset(text));
      articleBuffer.setEncoding(codec.getFallbackCharset());
    }
  }

  public String getNewGroupsDate()
  {
    return(newGroupsDate);
  }

  public void setNewGroupsDate(String newGroupsDate)
  {
    this.newGroupsDate = (newGroupsDate != null) ? newGroupsDate: "";
  }

  public String getCurrentGroup()
  {
    return(currentGroup);
  }

  /**
   * A non-empty name is selected at once through action 13, refreshing the article counts; an
   * empty name just clears it.
   */
  public void setCurrentGroup(String groupName)
    throws DriverException
  {
    currentGroup = (groupName != null) ? groupName : "";
    if (currentGroup.length() > 0) runAction(13);
  }

  public long getFirstArticle()
  {
    if (firstArticle > Long.MAX_VALUE)
      return(-1L);

    return(firstArticle);
  }

  public long getLastArticle()
  {
    if (lastArticle > Long.MAX_VALUE)
      return(-1L);

    return(lastArticle);
  }

  public long getArticleCount()
  {
    if (articleCount > Long.MAX_VALUE)
      return(-1L);

    return(articleCount);
  }

  public String getArticleId()
  {
    return(articleId);
  }

  public void setArticleId(String messageId)
    throws DriverException
  {
    if (messageId == null) messageId = "";
    if (messageId.equals(articleId)) return;

    articleId = messageId;
  }

  public String getXoverRange()
  {
    return(xoverRange);
  }

  public void setXoverRange(String xoverRange)
  {
    this.xoverRange = (xoverRange != null) ? xoverRange : "";
  }

  public int getMaxHeaderLength()
  {
    return(maxHeaderLength);
  }

  public void setMaxHeaderLength(int maxHeaderLength)
  {
    // Negative widths are stored as 0.
    this.maxHeaderLength = (maxHeaderLength > 0) ? maxHeaderLength : 0;
  }

  /**
   * Stores the command and runs action 12 at once; 4xx and 5xx replies raise errors.
   */
  public void sendRawCommand(String command)
    throws DriverException
  {
    rawCommand = (command != null) ? command : "";
    runAction(12);
  }

  public long getMaxBodyLines()
  {
    return(maxBodyLines);
  }

  public void setMaxBodyLines(long maxBodyLines)
    throws DriverException
  {
    this.maxBodyLines = maxBodyLines;
  }

  public String getXpatHeader()
  {
    return(xpatHeader);
  }

  public void setXpatHeader(String xpatHeader)
    throws DriverException
  {
    this.xpatHeader = (xpatHeader == null) ? "" : xpatHeader;
  }

  public String getXpatPattern()
  {
    return(xpatPattern);
  }

  public void setXpatPattern(String xpatPattern)
    throws DriverException
  {
    this.xpatPattern = (xpatPattern != null) ? xpatPattern : "";
  }

  public String getXpatRange()
  {
    return(xpatRange);
  }

  public void setXpatRange(String xpatRange)
    throws DriverException
  {
    this.xpatRange = (xpatRange != null) ? xpatRange : "";
  }

  public String getDate()
  {
    return(dateHeader);
  }

  public String getMessageId()
  {
    return(messageIdHeader);
  }

  /**
   * These return the live vectors: readResponse clears them in place at the next matching read,
   * and resetState replaces them.
   */
  public Vector getHeaders()
  {
    return(headerList);
  }

  public Vector getArticles()
  {
    return(articleList);
  }

  public Vector getGroupRanges()
  {
    return(groupRangeList);
  }

  @Override
  public void onStart(String host, int port, String hostIP, String ownIP)
  {
    if (listener != null) listener.onConnecting(host, port, hostIP);
  }

  /**
   * A nonzero code is reported as error 182.
   */
  @Override
  public void onConnected(int code, String desc)
  {
    if (code == 0) onMessage(2, "Connected.");
    else fireError(new DriverException(182, "Error communicating with server."));
  }

  @Override
  public void onDisconnected(int code, String desc)
  {
    if (code == 0) onMessage(2, "Disconnected.");
    else fireError(new DriverException(182, "Error communicating with server."));
  }

  @Override
  public void onData(byte[] data, boolean newline)
  {
    switch (readState)
    {
      case 0:
        super.onData(data, newline);
        break;

      case 1:
        // A fragment without a line end is held until the rest of the line arrives.
        if (!newline)
        {
          lineBuffer.write(data);
          break;
        }

        // Joins held fragments with the final piece so the whole line is parsed at once.
        if (lineBuffer.size() != 0)
        {
          lineBuffer.write(data);
          data = StringUtil5.subArray(lineBuffer.getBytes(), 0, lineBuffer.size());
          lineBuffer.clear();
        }

        if (newline)
        {
          String line, headerName, headerSubject;

          // The blank line after the headers opens the output file when one is set and switches to
          // body parsing with endOfBlock set.
          if (data.length == 0)
          {
            if (localFile.length() != 0)
            {
              try
              {
                openOutput(0L);
              }
              catch (DriverException e)
              {
                setError(e);
                fireError(e);
              }
            }

            endOfBlock = true;
            readState = 2;
          }
          else
          {
            // A lone '.' ends the reply; HEAD replies end this way with no blank line.
            if ((data.length == 1) && (data[0] == '.'))
            {
              readState = 0;
              return;
            }

            line = StringUtil5.bytesToString(data);
            headerName = HeaderUtil2.headerName(line);
            headerSubject = HeaderUtil2.headerValue(line);

            onHeader(headerName, headerSubject);

            if (headerName.length() > 0)
              lastHeaderName = headerName;

            // Rebuilds the header as "Name:" then a space and the value plus CR LF; continuation
            // lines get only the space and the value.
            if (responseBuffer != null)
            {
              if (headerName.length() > 0)
                responseBuffer.append(headerName).append(":");

              responseBuffer.append(" ").append(headerSubject);
              responseBuffer.append("\r\n");
            }

            // Uses lastHeaderName, so continuation lines follow the header they extend.
            // Content-Type sets the codec and the buffer encoding before body bytes arrive.
            if (lastHeaderName.equalsIgnoreCase("Content-Type"))
            {
              codec.setContentType(headerSubject);

              if (articleBuffer != null)
                articleBuffer.setEncoding(codec.getInputCharset());
            }
            else if (lastHeaderName.equalsIgnoreCase("Subject") ||
                     lastHeaderName.equalsIgnoreCase("From") ||
                     lastHeaderName.equalsIgnoreCase("Reply-To"))
            {
              // Only Subject, From and Reply-To are decoded; other fields are kept as received.
              headerSubject = codec.decodeHeader(headerSubject);
            }

            // Values are appended rather than assigned so continuation lines extend the field;
            // prepareArticle cleared them first.
            if (lastHeaderName.equalsIgnoreCase("from"))
              fromHeader += headerSubject;
            else if (lastHeaderName.equalsIgnoreCase("reply-to"))
              replyToHeader += headerSubject;
            else if (lastHeaderName.equalsIgnoreCase("newsgroups"))
              newsgroupsHeader += headerSubject;
            else if (lastHeaderName.equalsIgnoreCase("references"))
              referencesHeader += headerSubject;
            else if (lastHeaderName.equalsIgnoreCase("organization"))
              organizationHeader += headerSubject;
            else if (lastHeaderName.equalsIgnoreCase("subject"))
              subjectHeader += headerSubject;
            else if (lastHeaderName.equalsIgnoreCase("message-id"))
              messageIdHeader += headerSubject;
            else if (lastHeaderName.equalsIgnoreCase("date"))
              dateHeader += headerSubject;
          }
        }
        break;

      // First body data: fires the start event, moves to state 3 and zeroes the line count. Empty
      // data stops here, and anything else falls through to be handled as a body line.
      case 2:
        onStart(1);
        readState = 3;
        bodyLineCount = 0L;

        if (data.length == 0) break;

      case 3:
        // At a line start, a lone "." ends the body, closes output and returns to state 0; any
        // other leading dot is removed, so "..foo" becomes ".foo".
        if (endOfBlock && (data.length > 0) && (data[0] == '.'))
        {
          if (data.length == 1)
          {
            closeOutput();
            onEnd(1);
            readState = 0;

            return;
          }
          else
          {
            data = StringUtil5.subArray(data, 1, data.length - 1);
          }
        }

        // A fragment without a line end means the next data continues this line, so its leading
        // dot is kept.
        endOfBlock = newline;

        try
        {
          writeOutput(data, 0, data.length, newline ? CRLF : NO_EOL);
        }
        catch (DriverException e)
        {
          setError(e);
          fireError(e);
        }

        if (newline) ++bodyLineCount;

        if (articleBuffer != null)
        {
          if ((maxBodyLines == 0L || bodyLineCount <= maxBodyLines))
          {
            articleBuffer.write(data);
            if (newline) articleBuffer.append(CRLF);
          }
        }

        // Adds 2 for the stripped CR LF so the count reflects wire size.
        byteCount += data.length + (newline ? 2 : 0);
        onBlock(1, byteCount, data, newline);

        break;

      default:
        // States 4 to 6 collect the line and parse it once it is complete; an empty buffer or a
        // lone "." ends the list by returning to state 0.
        lineBuffer.write(data);

        if (lineBuffer.size() != 0 &&
            (lineBuffer.size() != 1 || lineBuffer.getBytes()[0] != '.'))
        {
          if (newline)
          {
            try
            {
              switch (readState)
              {
                case 4:
                  parseGroupLine(lineBuffer.toString());
                  break;

                case 5:
                  parseOverviewLine(lineBuffer.toString());
                  break;

                case 6:
                  parseXpatLine(lineBuffer.toString());
              }
            }
            catch (DriverException e)
            {
              // A bad line is reported and skipped, and reading continues with the next line.
              fireError(e);
            }

            lineBuffer.clear();
          }
        }
        else
        {
          readState = 0;
        }
    }
  }

  @Override
  public void onStart(int maxBlockSize)
  {
    if (listener != null) listener.onStart(maxBlockSize);
  }

  @Override
  public void onEnd(int byteCount)
  {
    if (listener != null) listener.onEnd(byteCount);
  }

  /**
   * The percentage comes from transferProgress at the given index.
   */
  public void onBlock(int busyAction, int byteCount, byte[] data,
    boolean newline)
  {
    if (listener != null)
      listener.onBlock(busyAction, byteCount, transferProgress[busyAction].percent(byteCount),
        data, newline);
  }

  @Override
  public void onArticleBlock(int busyAction, long byteCount, byte[] data)
  {
    if (listener != null)
      listener.onBlock(busyAction, byteCount, transferProgress[busyAction].percent(byteCount),
        data, false);
  }

  @Override
  public void onStatus(int statusID, String statusMessage)
  {
    if (listener != null) listener.onStatus(statusID, statusMessage);
  }

  /**
   * An empty name marks a continuation, which is appended to the last pair; <= lets the last pair
   * admitted under the limit still grow. Example: with headerLimit 2 and 2 pairs stored, a
   * continuation extends the second pair but a new header is dropped.
   */
  public void onHeader(String name, String value)
  {
    if ((name.length() == 0) && (headerLimit != 0) &&
        (headerLimit == -1 || headerList.size() <= headerLimit))
    {
      ((TextPair)headerList.lastElement()).appendValue(value);
    }
    else if (headerLimit == -1 || headerList.size() < headerLimit)
    {
      headerList.addElement(new TextPair(name, value));
    }

    if (listener != null) listener.onHeader(name, value);
  }

  /**
   * Stored only while under groupLimit, but the listener receives every group.
   */
  public void onGroupRange(String name, long min, long max, boolean postOk)
  {
    if (groupLimit == -1 || groupRangeList.size() < groupLimit)
    {
      GroupInfo range = new GroupInfo(name, min, max, postOk);
      groupRangeList.addElement(range);
    }

    if (listener != null) listener.onGroupRange(name, min, max, postOk);
  }

  /**
   * Stored only while under articleLimit, but the listener receives every entry.
   */
  public void onArticleOverview(long articleNumber, String subject,
    String from, String date, String messageId, String references,
    long byteCount, long lineCount, String extraData)
  {
    if (articleLimit == -1 || articleList.size() < articleLimit)
    {
      ArticleInfo overview =  new ArticleInfo(articleNumber, subject, from, date,
         messageId, references, byteCount, lineCount, extraData);

      articleList.addElement(overview);
    }

    if (listener != null) listener.onArticleOverview(articleNumber, subject, from, date,
       messageId, references, byteCount, lineCount, extraData);
  }

  /**
   * XPAT matches are not stored, only forwarded.
   */
  public void onArticleLine(long articleNumber, String articleText)
  {
    if (listener != null) listener.onArticleLine(articleNumber, articleText);
  }

  /**
   * Message ids used in this class: 0 for a command sent, 1 for a reply line, and 2 for status
   * text.
   */
  @Override
  public void onMessage(int messageID, String param)
  {
    if (listener != null) listener.onMessage(messageID, param);
  }
}
