package LanneTro;

public class DefaultSqlTypeMapper extends ParentContext {
  private static final DbConnection quoter = new DbConnection("\"%s\"", "@{0}", true, false, true, false, false);

  @Override
  public String formatColumn(ColumnSpec spec) throws Exception {
    StringBuilder sb = new StringBuilder();
    // The name is formatted and then quoted in double quotes by the quoter pattern.
    sb.append(" ").append(quoter.quote(ObjectValue.format(spec.name, quoter)));
    sb.append(" ").append(DialectUtilities.typeClause(spec.typeName, spec.size, spec.scale));

    if (spec.primaryKey) {
      sb.append(" PRIMARY KEY");
    }

    // A primary key always gets NOT NULL, even if nullable is set.
    if (spec.nullable == false || spec.primaryKey) {
      sb.append(" NOT NULL");
    }

    // extra must not be null, or this throws.
    if (!spec.extra.equals("")) {
      sb.append(" ").append(spec.extra);
    }

    return sb.toString();
  }

  @Override
  public ColumnSpec parseColumn(Request tok) throws Exception {
    SqlToken columnNameToks = tok.next();
    ColumnSpec spec = new ColumnSpec();
    spec.name = readName(columnNameToks);

    FunctionCall fc = DialectUtilities.parseFunction(tok, null);

    spec.typeName = fc.getName();
    // a missing type argument is not an error
    if (fc.getArguments().length >= 1) {
      spec.size = fc.getArguments()[0];
    }

    if (fc.getArguments().length >= 2) {
      spec.scale = fc.getArguments()[1];
    }

    // PRIMARY KEY must come before NOT NULL; the reverse order leaves tokens unread.
    if (tok.peek().equals("PRIMARY")) {
      tok.next();
      tok.expect("KEY");
      spec.primaryKey = true;
    }

    if (tok.peek().equals("NOT")) {
      tok.next();
      tok.expect("NULL");
      spec.nullable = false;
    }

    return spec;
  }

}
