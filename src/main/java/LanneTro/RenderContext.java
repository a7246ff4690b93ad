package LanneTro;

/**
 * Context that renders statements with the engine's own SQL and keeps the quoting settings it is
 * given, such as those of the connected database.
 */
class RenderContext extends ParentContext {
  private DbConnection metaSettings;

  public void setMetaSettings(DbConnection metaSettings) {
    this.metaSettings = metaSettings;
  }

  /** The settings given, or the builder's default when none were. */
  public DbConnection getMetaSettings() {
    return metaSettings == null ? DbConnection.DEFAULT : metaSettings;
  }
}
