package GardeZa;

/**
 * Builds a JSON document from path and value pairs. The first step of a path names the document
 * itself, so "/json/name" sets the member "name" of the root object; each further step, as in
 * "/json/parent/id", opens the nested object of that name, or reuses it when it is already there.
 */
class JsonBuilder
{
	private FormatOptions root;

	public JsonBuilder() throws ApiException2
	{
		root = new FormatOptions(FormatOptions.TYPE_OBJECT, "json");
	}

	/**
	 * Sets the value at path; valueType is one of the FormatOptions value types, so
	 * FormatOptions.VALUE_STRING writes the value quoted. A value already at path is replaced.
	 */
	public void put(String path, String value, int valueType) throws ApiException2
	{
		String[] steps = path.split("/");
		int first = 0;
		while (first < steps.length && steps[first].length() == 0)
			first++;

		FormatOptions node = root;
		for (int i = first + 1; i < steps.length; i++)
		{
			if (steps[i].length() == 0)
				continue;
			boolean last = (i == steps.length - 1);
			FormatOptions child = null;
			for (int c = 0; c < node.getChildren().size(); c++)
			{
				FormatOptions existing = node.getChild(c);
				if (existing.getName().equals(steps[i]))
				{
					child = existing;
					break;
				}
			}
			if (last)
			{
				if (child == null)
				{
					child = new FormatOptions(FormatOptions.TYPE_VALUE, steps[i], value, valueType);
					child.setParent(node);
					node.addChild(child);
				}
				else
				{
					child.setValue(value);
					child.setValueType(valueType);
				}
			}
			else
			{
				if (child == null)
				{
					child = new FormatOptions(FormatOptions.TYPE_OBJECT, steps[i]);
					child.setParent(node);
					node.addChild(child);
				}
				node = child;
			}
		}
	}

	public void set(String path, String value, int valueType) throws ApiException2 { put(path, value, valueType); }

	/**
	 * The document as compact JSON text, such as {"name":"a.txt","parent":{"id":"0"}}.
	 */
	@Override
	public String toString()
	{
		StringBuilder json = new StringBuilder();
		root.appendJson("", json, false);
		return json.toString();
	}
}
