package GardeZa;

/**
 * Reads the name a statement addresses (ExecutionHandler): "[catalog].[schema].name", with
 * missing leading parts left null, and a procedure number (";2") kept on the name, so that
 * "sp_foreign_keys_rowset;2" stays apart from "sp_foreign_keys_rowset".
 */
final class SqlParser
{
    private SqlParser()
    {
    }

    public static TableRef parse(String text) throws Exception
    {
        String name = text.trim();
        String number = "";
        int semi = name.lastIndexOf(';');
        if (semi > 0 && name.substring(semi + 1).trim().matches("\\d+"))
        {
            number = ";" + name.substring(semi + 1).trim();
            name = name.substring(0, semi);
        }
        String[] parts = IdentifierParser.parseTableName(new SqlTokenizer(name), null);
        return new TableRef(parts[0], parts[1], parts[2] + number);
    }
}
