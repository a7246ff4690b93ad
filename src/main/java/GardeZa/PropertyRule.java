package GardeZa;

/**
 * Describes one known property of an RSS channel or item: the version flag (as in
 * RssFeed.VERSION_FLAGS) of the RSS version that brought it in, and whether it is required.
 */
class PropertyRule {
  int versionFlag = 0;
  boolean required = false;

  PropertyRule(int versionFlag, int required) {
    this.versionFlag = versionFlag;
    this.required = required == 1;
  }
}
