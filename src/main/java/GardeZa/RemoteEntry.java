package GardeZa;

/**
 * Entry container holding eight text fields.
 **/
public class RemoteEntry implements Cloneable
{
	/**
	 * Every field starts as an empty buffer, so getters can be called on a new entry.
	 */
	private TextBuffer name = new TextBuffer();

	private TextBuffer email = new TextBuffer();

	private TextBuffer company = new TextBuffer();

	private TextBuffer city = new TextBuffer();

	private TextBuffer state = new TextBuffer();

	private TextBuffer zipCode = new TextBuffer();

	private TextBuffer phone = new TextBuffer();

	private TextBuffer notes = new TextBuffer();


	/**
	 * Creates new empty instance.
	 **/
	public RemoteEntry() {}


	/**
	 * Creates new instance with all fields given as text.
	 **/
	public RemoteEntry(String name, String email, String phone, String company,
		String city, String state, String zipCode, String notes)
	{
		this.name.setValue(name);
		this.email.setValue(email);
		this.phone.setValue(phone);
		this.company.setValue(company);
		this.city.setValue(city);
		this.state.setValue(state);
		this.zipCode.setValue(zipCode);
		this.notes.setValue(notes);
	}


	/**
	 * Creates new instance with the phone field given as a number.
	 **/
	public RemoteEntry(String name, String email, int phoneType, String company,
		String city, String state, String zipCode, String notes)
	{
		this.name.setValue(name);
		this.email.setValue(email);
		// The phone buffer is cleared before a numeric value is stored in it.
		this.phone.clear();
		this.phone.setValue(phoneType);
		this.company.setValue(company);
		this.city.setValue(city);
		this.state.setValue(state);
		this.zipCode.setValue(zipCode);
		this.notes.setValue(notes);
	}


	public String getName()
		{ return name.getValue(); }

	public String getKey() { return getName(); }



	public String getEmail()
		{ return email.getValue(); }


	/**
	 * Gets the phone field as a number.
	 **/
	public long getPhoneNumber()
		{ return phone.getLongValue(); }


	public String getCompany()
		{ return company.getValue(); }


	public String getCity()
		{ return city.getValue(); }


	public String getState()
		{ return state.getValue(); }


	public String getZipCode()
		{ return zipCode.getValue(); }


	/**
	 * Gets the phone field as text.
	 **/
	public String getPhone()
		{ return phone.getValue(); }


	public String getNotes()
		{ return notes.getValue(); }


	public void setName(String name)
		{ this.name.setValue(name); }


	public void setEmail(String email)
		{ this.email.setValue(email); }


	/**
	 * Sets the phone field from text.
	 * @return Result of the buffer's setter.
	 **/
	public int setPhone(String v)
		{ return phone.setValue(v); }


	public void setCompany(String company)
		{ this.company.setValue(company); }


	public void setCity(String city)
		{ this.city.setValue(city); }


	public void setState(String state)
		{ this.state.setValue(state); }


	public void setZipCode(String zipCode)
		{ this.zipCode.setValue(zipCode); }


	public void setNotes(String v)
		{ this.notes.setValue(v); }


	/**
	 * Creates a shallow copy.
	 * @return Copy of the same object.
	 **/
	@Override
	public Object clone() throws CloneNotSupportedException
		{ return super.clone(); }
}
