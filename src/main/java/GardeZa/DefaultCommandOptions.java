package GardeZa;

/**
 * The STDEVP aggregate, with the result scale rules of AVG.
 */
class DefaultCommandOptions extends ResultCodeMapper {
  public DefaultCommandOptions() {
    super(STDEVP);
  }
}
