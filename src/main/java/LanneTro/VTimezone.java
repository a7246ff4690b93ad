/*
 * Holds one iCalendar VTIMEZONE as plain strings: identifier, last-modified, URL, a STANDARD and a
 * DAYLIGHT block (start, recurrence rule, offsets, name), a version and the raw start-tag text.
 * parse fills them from a PropertyList by fixed paths, setters and getters handle single values,
 * and toIcal writes them back as property lines. copy, clone and isEqual work on all fields at
 * once.
 */
package LanneTro;

public class VTimezone implements Cloneable
{
  private String tzId;
  /**
   * Set to "2.0" by reset and carried by copy and isEqual, but never parsed, set, returned or
   * written by toIcal.
   */
  private String version;
  private String lastModified;
  private String url;
  private String standardDtStart;
  private String standardRrule;
  private String standardOffsetFrom;
  private String standardOffsetTo;
  private String standardName;
  private String daylightDtStart;
  private String daylightRrule;
  private String daylightOffsetFrom;
  private String daylightOffsetTo;
  private String daylightName;


  /**
   * Start-tag text captured by parse; it counts in hasData and isEqual, but toIcal never writes
   * it.
   */
  private String rawText;




  public VTimezone()
  {
    reset();
  }


  /**
   * Leaves every field non-null; hasData, toIcal and isEqual call length() and equals() on the
   * fields without null checks, and the setters store their argument as given.
   */
  public void reset() {

    tzId = "";
    version = "2.0";
    lastModified = "";
    url = "";
    standardDtStart = "";
    standardRrule = "";
    standardOffsetFrom = "";
    standardOffsetTo = "";
    standardName = "";
    daylightDtStart = "";
    daylightRrule = "";
    daylightOffsetFrom = "";
    daylightOffsetTo = "";
    daylightName = "";
    rawText = "";
  }

  /**
   * True when any field other than version is non-empty, so an instance holding only the default
   * version counts as empty.
   */
  boolean hasData()
  {
    if ((tzId.length() > 0) || (lastModified.length() > 0)
      || (url.length() > 0) || (rawText.length() > 0)
      || (standardDtStart.length() > 0) || (standardRrule.length() > 0)
      || (standardOffsetFrom.length() > 0) || (standardOffsetTo.length() > 0)
      || (standardName.length() > 0) || (daylightDtStart.length() > 0)
      || (daylightRrule.length() > 0) || (daylightName.length() > 0)
      || (daylightOffsetTo.length() > 0) || (daylightOffsetFrom.length() > 0))
    {
      return true;
    }
    return false;
  }

  public String toIcal()
  {
    // An instance without data yields the empty string, not an empty VTIMEZONE block.
    if (!hasData()) return "";

    TextBuffer3 buf = new TextBuffer3();

    ICalPropertyWriter.writeProperty(buf, "BEGIN", "VTIMEZONE");
    // TZID, LAST-MODIFIED and URL are passed to writeProperty even when empty; how empty values
    // come out depends on ICalPropertyWriter.
    ICalPropertyWriter.writeProperty(buf, "TZID", tzId);
    ICalPropertyWriter.writeProperty(buf, "LAST-MODIFIED", lastModified);
    ICalPropertyWriter.writeProperty(buf, "URL", url);
    // The STANDARD block is written when at least one of its five fields is set; a lone TZOFFSETTO
    // still produces the whole block, with the other four passed empty.
    if ((standardDtStart.length() > 0) || (standardRrule.length() > 0)
      || (standardOffsetFrom.length() > 0) || (standardOffsetTo.length() > 0)
      || (standardName.length() > 0))
    {
      ICalPropertyWriter.writeProperty(buf, "BEGIN", "STANDARD");
      ICalPropertyWriter.writeProperty(buf, "DTSTART", standardDtStart);
      ICalPropertyWriter.writeProperty(buf, "RRULE", standardRrule);
      ICalPropertyWriter.writeProperty(buf, "TZOFFSETFROM", standardOffsetFrom);
      ICalPropertyWriter.writeProperty(buf, "TZOFFSETTO", standardOffsetTo);
      ICalPropertyWriter.writeProperty(buf, "TZNAME", standardName);
      ICalPropertyWriter.writeProperty(buf, "END", "STANDARD");
    }
    // Same rule for DAYLIGHT, so either block, both or neither may appear.
    if ((daylightDtStart.length() > 0) || (daylightRrule.length() > 0)
      || (daylightOffsetFrom.length() > 0) || (daylightOffsetTo.length() > 0)
      || (daylightName.length() > 0))
    {
      ICalPropertyWriter.writeProperty(buf, "BEGIN", "DAYLIGHT");
      ICalPropertyWriter.writeProperty(buf, "DTSTART", daylightDtStart);
      ICalPropertyWriter.writeProperty(buf, "RRULE", daylightRrule);
      ICalPropertyWriter.writeProperty(buf, "TZOFFSETFROM", daylightOffsetFrom);
      ICalPropertyWriter.writeProperty(buf, "TZOFFSETTO", daylightOffsetTo);
      ICalPropertyWriter.writeProperty(buf, "TZNAME", daylightName);
      ICalPropertyWriter.writeProperty(buf, "END", "DAYLIGHT");
    }
    ICalPropertyWriter.writeProperty(buf, "END", "VTIMEZONE");


    return buf.getText();
  }

  public void parse(PropertyList tp)
    throws DriverException
  {
    PropertyReader pr = new PropertyReader();

    // Without a VTIMEZONE path nothing changes: fields are neither read nor reset, so values from
    // before the call remain.
    if (!tp.pathExists("/VCALENDAR/VTIMEZONE")) return;
    tp.requirePath("/VCALENDAR/VTIMEZONE");
    rawText = tp.getStartTagText();


    // Every field except version is overwritten by readValue for its fixed path, whatever it held
    // before.
    tzId = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/TZID");
    lastModified = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/LAST-MODIFIED");
    url = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/URL");

    standardDtStart = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/STANDARD/DTSTART");
    standardRrule = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/STANDARD/RRULE");
    standardOffsetFrom = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/STANDARD/TZOFFSETFROM");
    standardOffsetTo = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/STANDARD/TZOFFSETTO");
    standardName = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/STANDARD/TZNAME");
    daylightDtStart = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/DAYLIGHT/DTSTART");
    daylightRrule = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/DAYLIGHT/RRULE");
    daylightOffsetFrom = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/DAYLIGHT/TZOFFSETFROM");
    daylightOffsetTo = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/DAYLIGHT/TZOFFSETTO");
    daylightName = pr.readValue(tp, "/VCALENDAR/VTIMEZONE/DAYLIGHT/TZNAME");
  }


  public void setTzId(String anId) {
    tzId = anId;
  }

  public void setLastModified(String aLastModified) {
    lastModified = aLastModified;
  }

  public void setUrl(String anUrl)
  {
    url = anUrl;
  }

  public void setStandardDtStart(String aStandardDtStart) {
    standardDtStart = aStandardDtStart;
  }

  public void setStandardRrule(String aRrule) {
    standardRrule = aRrule;
  }

  public void setStandardOffsetFrom(String anOffsetFrom) {
    standardOffsetFrom = anOffsetFrom;
  }

  public void setStandardOffsetTo(String anOffsetTo) {
    standardOffsetTo = anOffsetTo;
  }

  public void setStandardName(String aName) {
    standardName = aName;
  }

  public void setDaylightDtStart(String aDaylightDtStart) {
    daylightDtStart = aDaylightDtStart;
  }

  public void setDaylightRrule(String aDaylightRrule) {
    daylightRrule = aDaylightRrule;
  }

  public void setDaylightOffsetFrom(String aDaylightOffsetFrom)
  {
    daylightOffsetFrom = aDaylightOffsetFrom;
  }

  public void setDaylightOffsetTo(String aDaylightOffsetTo)
  {
    daylightOffsetTo = aDaylightOffsetTo;
  }

  public void setDaylightName(String aDaylightName)
  {
    daylightName = aDaylightName;
  }


  public String getTzId() {
    return tzId;
  }

  public String getLastModified() {
    return lastModified;
  }

  public String getUrl() {
    return url;
  }

  public String getStandardDtStart() {
    return standardDtStart;
  }

  public String getStandardRrule() {
    return standardRrule;
  }

  public String getStandardOffsetFrom() {
    return standardOffsetFrom;
  }

  public String getStandardOffsetTo() {
    return standardOffsetTo;
  }

  public String getStandardName() {
    return standardName;
  }

  public String getDaylightDtStart() {
    return daylightDtStart;
  }

  public String getDaylightRrule() {
    return daylightRrule;
  }

  public String getDaylightOffsetFrom() {
    return daylightOffsetFrom;
  }

  public String getDaylightOffsetTo() {
    return daylightOffsetTo;
  }

  public String getDaylightName() {
    return daylightName;
  }

  /**
   * Object.clone copies each field reference; since every field is a String, the clone shares
   * those strings with the original.
   */
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }

  /**
   * Returns null for null, and a fresh default instance for any object that is not a VTimezone.
   * For a VTimezone every field, version and rawText included, is copied into the new instance.
   */
  public static VTimezone copy(Object oldStruct)
  {
    if (oldStruct == null) return null;

    VTimezone newStruct = new VTimezone();

    if ((oldStruct instanceof VTimezone)) {
      VTimezone old = (VTimezone)oldStruct;
      newStruct.tzId = old.tzId;
      newStruct.version = old.version;
      newStruct.lastModified = old.lastModified;
      newStruct.url = old.url;
      newStruct.standardDtStart = old.standardDtStart;
      newStruct.standardRrule = old.standardRrule;
      newStruct.standardOffsetFrom = old.standardOffsetFrom;
      newStruct.standardOffsetTo = old.standardOffsetTo;
      newStruct.standardName = old.standardName;
      newStruct.daylightDtStart = old.daylightDtStart;
      newStruct.daylightRrule = old.daylightRrule;
      newStruct.daylightOffsetFrom = old.daylightOffsetFrom;
      newStruct.daylightOffsetTo = old.daylightOffsetTo;
      newStruct.daylightName = old.daylightName;
      newStruct.rawText = old.rawText;
    }
    return newStruct;
  }

  /**
   * Null stands for a fresh default instance, so isEqual(null, new VTimezone()) is true; an object
   * of another type throws ClassCastException at the cast. All fifteen fields, version and rawText
   * included, must match exactly, with case counting.
   */
  public static boolean isEqual(Object obj1, Object obj2)
  {
    VTimezone obj_1 = obj1 == null ? new VTimezone() : (VTimezone)obj1;
    VTimezone obj_2 = obj2 == null ? new VTimezone() : (VTimezone)obj2;

    return (obj_1.tzId.equals(obj_2.tzId)) && 
      (obj_1.version.equals(obj_2.version)) && 
      (obj_1.lastModified.equals(obj_2.lastModified)) && 
      (obj_1.url.equals(obj_2.url)) && 
      (obj_1.standardDtStart.equals(obj_2.standardDtStart)) && 
      (obj_1.standardRrule.equals(obj_2.standardRrule)) && 
      (obj_1.standardOffsetFrom.equals(obj_2.standardOffsetFrom)) && 
      (obj_1.standardOffsetTo.equals(obj_2.standardOffsetTo)) && 
      (obj_1.standardName.equals(obj_2.standardName)) && 
      (obj_1.daylightDtStart.equals(obj_2.daylightDtStart)) && 
      (obj_1.daylightRrule.equals(obj_2.daylightRrule)) && 
      (obj_1.daylightOffsetFrom.equals(obj_2.daylightOffsetFrom)) && 
      (obj_1.daylightOffsetTo.equals(obj_2.daylightOffsetTo)) && 
      (obj_1.daylightName.equals(obj_2.daylightName)) && 
      (obj_1.rawText.equals(obj_2.rawText));
  }
}
