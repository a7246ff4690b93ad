package LanneTro;

/** Holds a parameter's key, value and type. */
class ParamInfo2 {

  public String key;

  public String value;

  public ParamType type;
}
