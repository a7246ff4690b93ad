package LanneTro;

class DefaultSettings2 extends AbstractParamSet {
  
  public DefaultSettings2() {
    // Mode is assigned after setDefaults, so 3 holds regardless of what setDefaults sets.
    setDefaults(25, 5, false);
    mode = 3;
  }
  
}
