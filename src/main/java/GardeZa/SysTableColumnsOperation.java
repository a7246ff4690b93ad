package GardeZa;

/**
 * The sys_tablecolumns operation: finds the files of the connection's uri that stand for the table
 * named by TableName (every file when none is named) and has TableDescriber list the columns of
 * each, under the names the table is known by; each column it describes is pushed as a row.
 */
public class SysTableColumnsOperation extends FileDataReader implements RowConsumer, ExpressionSource
{
	@Override
	public String getName()
	{
		return "";
	}

	@Override
	public void apply(TableAccessor accessor) throws ApiException2
	{
		initialize(accessor);
		String table = this.config.get("tablename");
		String[] names = expandUris();

		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(""))
				continue;

			String withExtension;
			try
			{
				withExtension = resolveFileName(names[i]);
			}
			catch (Exception e)
			{
				continue;
			}
			String extension = StringUtil.getExtension(withExtension);
			String withoutExtension = withExtension.substring(0, withExtension.length() - extension.length());
			String withUnderscore = withExtension.replace('.', '_');

			if (table != null && !table.equalsIgnoreCase(withExtension) && !table.equalsIgnoreCase(withUnderscore)
					&& !(table.equalsIgnoreCase(withoutExtension) && extension.equalsIgnoreCase(".csv")))
				continue;

			// The describer is given an item of its own, as this operation's item is emptied by
			// every row it pushes.
			ConnectionSettings4 settings = accessor.createItem();
			settings.merge(this.config);
			settings.remove("uri");
			settings.set("uri", names[i]);
			settings.set("TableWithExtension", withExtension);
			settings.set("TableWithoutExtension", withoutExtension);
			settings.set("TableWithUnderscore", withUnderscore);
			settings.set("Extension", extension);
			accessor.invoke(new TableDescriber(), settings, this);
		}
	}

	/**
	 * Pushes one column the describer gave.
	 */
	@Override
	public void handle(ConnectionSettings4 column) throws ApiException2
	{
		String[] names = column.getNames();
		for (int i = 0; i < names.length; i++)
			this.context.setValue(names[i], column.getValue(names[i]));
		this.context.push();
	}
}
