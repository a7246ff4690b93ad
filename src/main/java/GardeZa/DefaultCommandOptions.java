package GardeZa;

/**
 * Built with the mapper's DEFAULT setting.
 */
class DefaultCommandOptions extends ResultCodeMapper {
  public DefaultCommandOptions() {
    super(DEFAULT);
  }
}
