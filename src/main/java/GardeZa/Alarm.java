/*
 * Models one calendar alarm (a VALARM): reset fills every text field with an empty string and both
 * integers with 0, and setters or parseFrom then fill it in from XML paths under a base path.
 * toICalendar checks the fields and writes them as iCalendar property lines; the action code picks
 * which properties follow the common ones. copyOf and isSameAs treat a null argument as a default,
 * reset alarm.
 */
package GardeZa;

public class Alarm implements Cloneable {
  //PROPERTIES
  private static final int NONE = 0;
  private static final int AUDIO = 1;
  private static final int DISPLAY = 2;
  private static final int EMAIL = 3;

  /**
   * reset sets each of these to an empty string, which toICalendar's length checks and isSameAs's
   * equals calls work on; the setters store whatever value they are given.
   */
  private String attachment;
  private String formatType;
  private String duration;
  private String description;
  private String attendee;
  private String summary;
  private String trigger;
  private int action = 0;
  private int repeat = 0;

  //CONSTRUCTORS
  public Alarm() {
    reset();
  }

  public Alarm(String triggerTime, int action) {
    // reset runs first so fields not covered by the two setters hold empty values rather than
    // null.
    reset();
    setTrigger(triggerTime);
    setAction(action);
  }

  public void reset() {
    attachment = "";
    formatType = "";
    duration = "";
    description = "";
    attendee = "";
    summary = "";
    trigger = "";
    action = 0;
    repeat = 0;
  }

  /**
   * Only 0 to 3 pass: for example 3 sets EMAIL, while 4 or -1 throws ProtocolException 222 and
   * leaves the previous action in place.
   */
  public void setAction(int action) throws ProtocolException {
    if(action >= NONE && action < 4) {
      this.action = action;
    }
    else {
      throw new ProtocolException(222, "Invalid value for AlarmAction.");
    }
  }

  public void setAttachment(String attachment) throws ProtocolException {
    this.attachment = attachment;
  }

  public void setFormatType(String formatType) throws ProtocolException {
    this.formatType = formatType;
  }

  public void setDuration(String duration) throws ProtocolException {
    this.duration = duration;
  }

  public void setDescription(String description) throws ProtocolException {
    this.description = description;
  }

  public void setAttendee(String attendee) throws ProtocolException {
    this.attendee = attendee;
  }

  public void setSummary(String summary) throws ProtocolException {
    this.summary = summary;
  }

  public void setTrigger(String trigger) throws ProtocolException {
    this.trigger = trigger;
  }

  public void setRepeat(int repeat) throws ProtocolException {
    this.repeat = repeat;
  }

  public int getAction() {
    return action;
  }

  public String getAttachment() {
    return attachment;
  }

  public String getFormatType() {
    return formatType;
  }

  public String getDuration() {
    return duration;
  }

  public String getDescription() {
    return description;
  }

  public String getAttendee() {
    return attendee;
  }

  public String getSummary() {
    return summary;
  }

  public String getTrigger() {
    return trigger;
  }

  public int getRepeat() {
    return repeat;
  }

  /**
   * Each value is read from basepath plus "/NAME"; REPEAT's text goes through XPathHelper.parseInt
   * before it is stored.
   */
  public void parseFrom(XmlParser xml, String basepath) throws ProtocolException {
    XPathHelper xph = new XPathHelper();
    String action = "";

    // The action text is read first but applied only after all the other fields have been set.
    action = xph.selectStringAt(xml, basepath, "/ACTION");
    setDuration(xph.selectStringAt(xml, basepath, "/DURATION"));
    setDescription(xph.selectStringAt(xml, basepath, "/DESCRIPTION"));
    setAttendee(xph.selectStringAt(xml, basepath, "/ATTENDEE"));
    setSummary(xph.selectStringAt(xml, basepath, "/SUMMARY"));
    setTrigger(xph.selectStringAt(xml, basepath, "/TRIGGER"));
    setAttachment(xph.selectStringAt(xml, basepath, "/ATTACH"));
    setRepeat(xph.parseInt(xph.selectStringAt(xml, basepath, "/REPEAT")));

    // The match is case-sensitive and exact: only AUDIO, DISPLAY or EMAIL selects an action, and
    // any other text, including an empty string, sets NONE.
    if(action.equals("AUDIO")) {
      setAction(AUDIO);
    }
    else if(action.equals("DISPLAY")) {
      setAction(DISPLAY);
    }
    else if(action.equals("EMAIL")) {
      setAction(EMAIL);
    }
    else {
      setAction(NONE);
    }

    // basepath is extended only after every child read above, so the FMTTYPE attribute is looked
    // up on the ATTACH element itself.
    basepath += "/ATTACH";
    try {
      // If requireXPath or the attribute lookup throws ProtocolException, it is swallowed and
      // formatType keeps its earlier value, so an alarm with no ATTACH still parses.
      xml.requireXPath(basepath);
      setFormatType(xml.findAttributeValue("FMTTYPE"));
    }
    catch(ProtocolException x) {
    }
  }

  /**
   * Returns the VALARM block as text, or throws ProtocolException 702 or 703 when the fields break
   * the checks below.
   */
  public String toICalendar() {
    ByteBuffer2 ical = new ByteBuffer2();
    String formatType = "";

    // An alarm with no action returns "" before any validation, so a NONE alarm never fails for a
    // missing trigger.
    if(getAction() == NONE) {
      return "";
    }

    if(trigger.length() == 0) {
      throw new ProtocolException(702, "A Trigger is required for each alarm.");
    }
    // Duration and repeat must both be set or both be unset: duration "PT5M" with repeat 0 fails,
    // and an empty duration with repeat 2 fails; an empty duration with repeat 0 passes.
    if(((duration.length() > 0) && (repeat == 0)) || ((duration.length() == 0) && (repeat > 0))) {
      throw new ProtocolException(703, "Alarm Duration and Repeat must both have a value, or both be 0.");
    }

    // This local shadows the field and holds the ATTACH parameter text "FMTTYPE=" plus the trimmed
    // type; it stays empty when no format type is set.
    if(getFormatType().length() > 0) {
      formatType = "FMTTYPE=" + (getFormatType()).trim();
    }

    // BEGIN, TRIGGER, DURATION and REPEAT come first for every action; the switch then adds the
    // properties for that action before END.
    CalendarWriter.writeProperty(ical, "BEGIN", "VALARM");
    CalendarWriter.writeProperty(ical, "TRIGGER", getTrigger());
    CalendarWriter.writeProperty(ical, "DURATION", getDuration());
    CalendarWriter.writeIntProperty(ical, "REPEAT", getRepeat());

    // AUDIO writes only ATTACH; DISPLAY writes DESCRIPTION; EMAIL writes SUMMARY, DESCRIPTION,
    // ATTENDEE and ATTACH.
    switch(getAction()) {
      case AUDIO :
        CalendarWriter.writeProperty(ical, "ACTION", "AUDIO");
        CalendarWriter.writePropertyWithParams(ical, "ATTACH", getAttachment(), formatType);
        break;
      case DISPLAY :
        CalendarWriter.writeProperty(ical, "ACTION", "DISPLAY");
        CalendarWriter.writeProperty(ical, "DESCRIPTION", getDescription());
        break;
      case EMAIL :
        CalendarWriter.writeProperty(ical, "ACTION", "EMAIL");
        CalendarWriter.writeProperty(ical, "SUMMARY", getSummary());
        CalendarWriter.writeProperty(ical, "DESCRIPTION", getDescription());
        CalendarWriter.writeProperty(ical, "ATTENDEE", getAttendee());
        CalendarWriter.writePropertyWithParams(ical, "ATTACH", getAttachment(), formatType);
        break;
      default :
        throw new ProtocolException(222, "Invalid action encountered when building an alarm.");
    }
    CalendarWriter.writeProperty(ical, "END", "VALARM");

    return ical.getText();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /**
   * A null argument returns null, a non-Alarm returns a fresh reset Alarm, and an Alarm is copied
   * field by field into a new object.
   */
  public static Alarm copyOf(Object original) {
    if(original == null) {
      return null;
    }

    Alarm newobj = new Alarm();
    if(original instanceof Alarm) {
      Alarm alarm = (Alarm)original;
      newobj.attachment = alarm.attachment;
      newobj.formatType = alarm.formatType;
      newobj.duration = alarm.duration;
      newobj.description = alarm.description;
      newobj.attendee = alarm.attendee;
      newobj.summary = alarm.summary;
      newobj.trigger = alarm.trigger;
      newobj.action = alarm.action;
      newobj.repeat = alarm.repeat;
    }

    return newobj;
  }

  /**
   * A null argument counts as a default Alarm, so isSameAs(null, new Alarm()) is true; otherwise
   * all nine fields must match, with strings compared by equals.
   */
  public static boolean isSameAs(Object a, Object b) {
    Alarm A, B;
    if(a == null) {
      A = new Alarm();
    }
    else {
      A = (Alarm)a;
    }
    if(b == null) {
      B = new Alarm();
    }
    else {
      B = (Alarm)b;
    }

    return (A.attachment.equals(B.attachment) &&
            A.formatType.equals(B.formatType) &&
            A.duration.equals(B.duration) &&
            A.description.equals(B.description) &&
            A.attendee.equals(B.attendee) &&
            A.summary.equals(B.summary) &&
            A.trigger.equals(B.trigger) &&
            A.action == B.action &&
            A.repeat == B.repeat);
  }

}
