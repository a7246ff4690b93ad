/*
 * Works as a visitor that fills in column metadata for referenced objects. For each reference it
 * finds the first ChannelHandler whose name matches, or falls back to a default handler. Width,
 * height and flag bits 0x20 and 0x80 go to TypeMapper to get a bit count and type name, and these
 * are wrapped in a SessionConfig attached to the reference. The other element kinds are ignored.
 */
package LanneTro;

final class FileEntryHandler implements ElementVisitor {
  private final ChannelHandler[] entries;

  public FileEntryHandler(ChannelHandler[] entries) {
    this.entries = entries;
  }

  private ChannelHandler findEntry(String name) {
    for (int i = 0; i < entries.length; i++) {
      ChannelHandler entry = entries[i];
      // The array is searched in order, so when more than one entry matches, the first one wins.
      if (StringUtil.matches(name, entry.getName())) {
        return entry;
      }
    }
    return null;
  }

  @Override
  public void visit(QualifiedObject ref) throws FunctionException {
    String name = ref.getName();
    ChannelHandler entry = findEntry(name);
    if (null == entry) {
      entry = new ChannelHandler(null, name, 33, 1024, 15, 0, 0);
    }
    int width = entry.getWidth();
    int height = entry.getHeight();
    int bits = TypeMapper.getBits(width, height, (entry.getFlags()&0x20) > 0, (entry.getFlags()&0x80) > 0);
    String typeName = TypeMapper.getTypeName(width, height, (entry.getFlags()&0x20) > 0, (entry.getFlags()&0x80) > 0);
    SessionConfig config = new SessionConfig(new Column(-1, "", "", "", "", name, bits, height, height, 0, typeName, false, false, false, true, true, false, false, null, null, null));
    ref.setInfo(config);
    // These fields are set after setInfo, which works because the reference holds this same
    // SessionConfig object.
    config.enabled = false;
    config.flag = false;
    config.label = ref.getName();
  }

  @Override
  public void visit(SqlIdentifier statement) throws FunctionException {
  }

  @Override
  public void visit(AbstractStatement expr) throws FunctionException {
  }

  @Override
  public void visit(Expression statement) throws FunctionException {
  }
}
