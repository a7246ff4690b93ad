/*
 * Formats and parses SQL column definitions. formatColumn writes a quoted name, a type with
 * optional size and scale, and then PRIMARY KEY and NOT NULL clauses; parseColumn reads the same
 * pieces back from tokens.
 */
package LanneTro;

public class DefaultSqlTypeMapper extends ParentContext {
  private static final DbConnection quoter = new DbConnection("\"%s\"", "@{0}", true, false, true, false, false);

  @Override
  public String formatColumn(ColumnSpec spec) throws Exception {
    StringBuilder sb = new StringBuilder();
    sb.append(" ").append(quoter.quoteIdentifier(spec.name));
    sb.append(" ").append(DialectUtilities.formatType(spec.typeName, spec.size, spec.scale));

    if (spec.primaryKey) {
      sb.append(" PRIMARY KEY");
    }

    // A primary key always gets NOT NULL even when nullable is true, so such a column ends in "
    // PRIMARY KEY NOT NULL".
    if (spec.nullable == false || spec.primaryKey) {
      sb.append(" NOT NULL");
    }

    // extra must be non-null; an empty string adds nothing.
    if (!spec.extra.equals("")) {
      sb.append(" ").append(spec.extra);
    }

    return sb.toString();
  }

  @Override
  public ColumnSpec parseColumn(KeyedHasher tok) throws Exception {
    SqlToken columnNameToks = tok.getSecondResult();
    ColumnSpec spec = new ColumnSpec();
    spec.name = readName(columnNameToks);

    FunctionCall fc = DialectUtilities.parseDataType(tok, null);

    spec.typeName = fc.getName();
    // a missing type argument is not an error
    if (fc.getArguments().length >= 1) {
      spec.size = fc.getArguments()[0];
    }

    if (fc.getArguments().length >= 2) {
      spec.scale = fc.getArguments()[1];
    }

    // Each clause is checked once after the type, so only the order PRIMARY KEY followed by NOT
    // NULL is recognised.
    if (tok.getFirstResult().equals("PRIMARY")) {
      tok.getSecondResult();
      tok.updateText("KEY");
      spec.primaryKey = true;
    }

    if (tok.getFirstResult().equals("NOT")) {
      tok.getSecondResult();
      tok.updateText("NULL");
      spec.nullable = false;
    }

    return spec;
  }

}
