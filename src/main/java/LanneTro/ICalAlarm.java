/*
 * Models one calendar alarm as string properties plus an integer action code and repeat count.
 * parse reads it from a PropertyList and toICalendar writes it out as a VALARM block. Action 0
 * means none, and 1, 2 and 3 stand for AUDIO, DISPLAY and EMAIL: parse maps the ACTION text to
 * these codes, and toICalendar maps them back and picks the properties each action writes. copyOf
 * and isEqual work field by field.
 */
package LanneTro;

public class ICalAlarm implements Cloneable {
	private String attachment;
	private String formatType;
	private String duration;
	private String description;
	private String attendee;
	private String summary;
	private String trigger;
	/**
	 * Valid codes are 0 to 3, and setAction enforces that range.
	 */
	private int action = 0;
	private int repeat = 0;

	public ICalAlarm() {
		clear();
	}

	/**
	 * clear runs first so that every field left untouched is an empty string rather than null;
	 * toICalendar and isEqual call length() and equals on these fields.
	 */
	public ICalAlarm(String trigger, int action) {
		clear();
		setTrigger(trigger);
		setAction(action);
	}

	public void clear() {
		this.attachment = "";
		this.formatType = "";
		this.duration = "";
		this.description = "";
		this.attendee = "";
		this.summary = "";
		this.trigger = "";
		this.action = 0;
		this.repeat = 0;
	}

	public void setAction(int action)
	throws DriverException {
		// For example, -1 and 4 are both rejected with error 222.
		if (action < 0 || action >= 4) {
			throw new DriverException(222, "Invalid value for AlarmAction.");
		}
		this.action = action;
	}

	public void setAttachment(String attachment)
	throws DriverException {
		this.attachment = attachment;
	}

	public void setFormatType(String formatType)
	throws DriverException {
		this.formatType = formatType;
	}

	public void setRepeat(int repeat)
	throws DriverException {
		this.repeat = repeat;
	}

	public void setDuration(String duration)
	throws DriverException {
		this.duration = duration;
	}

	public void setDescription(String description)
	throws DriverException {
		this.description = description;
	}

	public void setAttendee(String attendee)
	throws DriverException {
		this.attendee = attendee;
	}

	public void setSummary(String summary)
	throws DriverException {
		this.summary = summary;
	}

	public void setTrigger(String trigger)
	throws DriverException {
		this.trigger = trigger;
	}

	public int getAction() {
		return this.action;
	}

	public String getAttachment() {
		return this.attachment;
	}

	public String getFormatType() {
		return this.formatType;
	}

	public String getDuration() {
		return this.duration;
	}

	public String getDescription() {
		return this.description;
	}

	public String getAttendee() {
		return this.attendee;
	}

	public String getSummary() {
		return this.summary;
	}

	public String getTrigger() {
		return this.trigger;
	}

	public int getRepeat() {
		return this.repeat;
	}

	/**
	 * Each property is read from the path entryPath plus "/NAME", such as entryPath + "/TRIGGER".
	 * An ACTION text that is not AUDIO, DISPLAY or EMAIL, including an empty one, becomes action
	 * 0, and toICalendar then returns an empty string.
	 */
	public void parse(PropertyList p, String entryPath)
	throws DriverException {
		PropertyReader tr = new PropertyReader();

		// ACTION is read first but only applied after the other fields have been set.
		String action = tr.readValue(p, entryPath, "/ACTION");
		setDuration(tr.readValue(p, entryPath, "/DURATION"));
		setDescription(tr.readValue(p, entryPath, "/DESCRIPTION"));
		setAttendee(tr.readValue(p, entryPath, "/ATTENDEE"));
		setSummary(tr.readValue(p, entryPath, "/SUMMARY"));
		setTrigger(tr.readValue(p, entryPath, "/TRIGGER"));
		setAttachment(tr.readValue(p, entryPath, "/ATTACH"));
		setRepeat(tr.toInt(tr.readValue(p, entryPath, "/REPEAT")));

		if (action.equals("AUDIO")) {
			setAction(1);
		} else if (action.equals("DISPLAY")) {
			setAction(2);
		} else if (action.equals("EMAIL")) {
			setAction(3);
		} else {
			setAction(0);
		}

		// If requirePath or getAttributeValue throws a DriverException, the error is swallowed and
		// formatType keeps its previous value, so an alarm without ATTACH still parses.
		String attachPath = entryPath + "/ATTACH";
		try {
			p.requirePath(attachPath);
			setFormatType(p.getAttributeValue("FMTTYPE"));
		} catch (DriverException ex) {
		}
	}

	/**
	 * Action 0 returns "" before any checks are made. For any other action a trigger is required,
	 * and duration and repeat must be set together: for example, duration "PT5M" with repeat 0
	 * throws error 703, and so does an empty duration with repeat 2.
	 */
	public String toICalendar() {
		TextBuffer3 calWriter = new TextBuffer3();

		if (getAction() == 0)
			return "";
		if (this.trigger.length() == 0) {
			throw new DriverException(702, "A Trigger is required for each alarm.");
		}
		if (this.duration.length() > 0 && this.repeat == 0) {
			throw new DriverException(703, "Alarm Duration and Repeat must both have a value, or both be 0.");
		}
		if (this.duration.length() == 0 && this.repeat > 0) {
			throw new DriverException(703, "Alarm Duration and Repeat must both have a value, or both be 0.");
		}

		// The FMTTYPE parameter is built only when a format type is set, and only the ATTACH lines
		// of the AUDIO and EMAIL cases use it.
		String formatType = "";
		if (getFormatType().length() > 0) {
			formatType = "FMTTYPE=" + getFormatType().trim();
		}

		ICalPropertyWriter.writeProperty(calWriter, "BEGIN", "VALARM");
		ICalPropertyWriter.writeProperty(calWriter, "TRIGGER", getTrigger());
		ICalPropertyWriter.writeProperty(calWriter, "DURATION", getDuration());
		ICalPropertyWriter.writeIntProperty(calWriter, "REPEAT", getRepeat());

		switch (getAction()) {
			case 1:
				ICalPropertyWriter.writeProperty(calWriter, "ACTION", "AUDIO");
				ICalPropertyWriter.writePropertyWithParams(calWriter, "ATTACH", getAttachment(), formatType);
				break;
			case 2:
				ICalPropertyWriter.writeProperty(calWriter, "ACTION", "DISPLAY");
				ICalPropertyWriter.writeProperty(calWriter, "DESCRIPTION", getDescription());
				break;
			case 3:
				ICalPropertyWriter.writeProperty(calWriter, "ACTION", "EMAIL");
				ICalPropertyWriter.writeProperty(calWriter, "SUMMARY", getSummary());
				ICalPropertyWriter.writeProperty(calWriter, "DESCRIPTION", getDescription());
				ICalPropertyWriter.writeProperty(calWriter, "ATTENDEE", getAttendee());
				ICalPropertyWriter.writePropertyWithParams(calWriter, "ATTACH", getAttachment(), formatType);
				break;
			// Action 0 has already returned above, so this branch handles any code outside 1 to 3.
			default:
				throw new DriverException(222, "Invalid action encountered when building an alarm.");
		}

		ICalPropertyWriter.writeProperty(calWriter, "END", "VALARM");
		return calWriter.getText();
	}

	@Override
	public Object clone()
	throws CloneNotSupportedException {
		// All the fields are Strings and ints, so the field-by-field copy from Object.clone shares
		// nothing that can be changed.
		return super.clone();
	}

	/**
	 * A null source gives null, while a source that is not an ICalAlarm gives a cleared alarm
	 * rather than an error.
	 */
	public static ICalAlarm copyOf(Object srcObj) {
		if (srcObj == null)
			return null;
		ICalAlarm copyObj = new ICalAlarm();
		if (srcObj instanceof ICalAlarm) {
			ICalAlarm src = (ICalAlarm)srcObj;
			copyObj.attachment = src.attachment;
			copyObj.formatType = src.formatType;
			copyObj.duration = src.duration;
			copyObj.description = src.description;
			copyObj.attendee = src.attendee;
			copyObj.summary = src.summary;
			copyObj.trigger = src.trigger;
			copyObj.action = src.action;
			copyObj.repeat = src.repeat;
		}
		return copyObj;
	}

	public static boolean isEqual(Object obj1, Object obj2) {
		// A null argument is compared as a cleared alarm, so isEqual(null, new ICalAlarm()) is
		// true; an argument of any other type throws ClassCastException at the cast.
		ICalAlarm alarm1 = (obj1 == null) ? new ICalAlarm() : (ICalAlarm)obj1;
		ICalAlarm alarm2 = (obj2 == null) ? new ICalAlarm() : (ICalAlarm)obj2;
		return (alarm1.attachment.equals(alarm2.attachment) && alarm1.formatType.equals(alarm2.formatType) && alarm1.duration
				.equals(alarm2.duration) && alarm1.description
				.equals(alarm2.description) && alarm1.attendee
				.equals(alarm2.attendee) && alarm1.summary
				.equals(alarm2.summary) && alarm1.trigger
				.equals(alarm2.trigger) && alarm1.action == alarm2.action && alarm1.repeat == alarm2.repeat);
	}
}
