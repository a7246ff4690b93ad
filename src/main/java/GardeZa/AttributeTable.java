package GardeZa;

/**
 * Holds primary and secondary key/value mappings together with a description,
 * an enabled flag and a position.
 */
class AttributeTable {
  /**
   * Keys and values are parallel lists: the value for a key sits at the same index, so both must
   * always be added together.
   */
  private StringList primaryKeys = new StringList();
  private StringList primaryValues = new StringList();
  private StringList secondaryKeys = new StringList();
  private StringList secondaryValues = new StringList();
  private ByteBuffer2 description = new ByteBuffer2();
  private boolean enabled;
  private int position;

  /**
   * Constructor for <code>AttributeTable</code>.
   */
  public AttributeTable() {
    // Sets the defaults, so a new table starts disabled with position -1.
    clear();
  }

  /**
   * Clear all mappings and reset all values to their defaults.
   */
  public void clear() {
    primaryKeys.clear();
    primaryValues.clear();
    secondaryKeys.clear();
    secondaryValues.clear();
    description.clear();
    enabled = false;
    // -1 marks a table whose position has not been set.
    position = -1;
  }

  /**
   * Read the description of this table.
   * @return the description.
   */
  public String getDescription() {
    return this.description.getText();
  }

  /**
   * Set the description of this table.
   */
  public void setDescription(String description) {
    this.description.setText(description);
  }

  /**
   * Check if this table is enabled.
   * @return true if enabled.
   */
  public boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Set if this table is enabled.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Add a mapping of an attribute key to the value.
   */
  public void addPrimary(String attributeKey, String attributeValue) {
    // Duplicate keys are kept; lookups return the value of the first match.
    primaryKeys.add(attributeKey);
    primaryValues.add(attributeValue);
  }

  /**
   * Add a secondary mapping of an attribute key to the value.
   */
  public void addSecondary(String attributeKey, String attributeValue) {
    secondaryKeys.add(attributeKey);
    secondaryValues.add(attributeValue);
  }

  /**
   * Find the value specified by the attribute name.
   * @param attributeKey the attribute to lookup.
   * @param attributeValue a <code>ByteBuffer2</code> to store the result.
   * @return true if the <code>attributeKey</code> was found, values are updated.
   */
  public boolean findPrimary(String attributeKey, ByteBuffer2 attributeValue) {
    // Compares the whole key through ByteBuffer2.equals, including any prefix before a ':'.
    return lookup(primaryKeys, primaryValues, attributeKey, attributeValue);
  }

  /**
   * Look up any key/value pair in the map and return the value.
   * @param keys the name list to search.
   * @param values the value list (parallel to keys).
   * @param attributeKey the attribute to lookup.
   * @param attributeValue a <code>ByteBuffer2</code> to store the result.
   * @return true if the <code>attributeKey</code> was found, values are updated.
   */
  public static boolean lookup(StringList keys, StringList values, String attributeKey, ByteBuffer2 attributeValue) {
    // Linear scan that stops at the first matching key, so an earlier duplicate hides later ones.
    // The result buffer is left unchanged when nothing matches.
    ByteBuffer2 tempAttribute = new ByteBuffer2();
    tempAttribute.setText(attributeKey);

    for (int i = 0; i < keys.size(); i++) {
      if (tempAttribute.equals(keys.get(i))) {
        attributeValue.setText(values.get(i));
        return true;
      }
    }

    return false;
  }

  /**
   * Find the secondary value of the given attribute.
   * @param attributeKey the attribute to lookup.
   * @param attributeValue a <code>ByteBuffer2</code> to store the result.
   * @return true if the <code>attributeKey</code> was found, values are updated.
   */
  public boolean findSecondary(String attributeKey, ByteBuffer2 attributeValue) {
    // Same search as lookup, but over the secondary lists.
    ByteBuffer2 tempAttribute = new ByteBuffer2();
    tempAttribute.setText(attributeKey);

    for (int i = 0; i < secondaryKeys.size(); i++) {
      if (tempAttribute.equals(secondaryKeys.get(i))) {
        attributeValue.setText(secondaryValues.get(i));
        return true;
      }
    }

    return false;
  }

  /**
   * Find the secondary value of the given attribute, comparing the keys
   * without any part up to and including the first ':'.
   * @param attributeKey the attribute to lookup.
   * @param attributeValue a <code>ByteBuffer2</code> to store the result.
   * @return true if the <code>attributeKey</code> was found, values are updated.
   */
  public boolean findSecondaryByName(String attributeKey, ByteBuffer2 attributeValue) {
    ByteBuffer2 tempAttribute = new ByteBuffer2();
    ByteBuffer2 nameAttribute = new ByteBuffer2();
    tempAttribute.setText(attributeKey);

    // Only the part after the first ':' is compared, so "a:name" and "b:name" both match "name". A
    // key with no ':' is compared whole.
    int pos = tempAttribute.indexOf(":");

    if (pos >= 0) {
      tempAttribute.deleteLeading(pos + 1);
    }

    for (int i = 0; i < secondaryKeys.size(); i++) {
      // The stored key is copied into a scratch buffer, so the secondary keys themselves are never
      // trimmed.
      nameAttribute.setText(secondaryKeys.get(i));

      pos = nameAttribute.indexOf(":");

      if (pos >= 0) {
        nameAttribute.deleteLeading(pos + 1);
      }

      if (tempAttribute.equals(nameAttribute.getText())) {
        attributeValue.setText(secondaryValues.get(i));
        return true;
      }
    }

    return false;
  }

  /**
   * Get the stored position.
   * @return The position.
   */
  public int getPosition() {
    return this.position;
  }

  /**
   * Set the stored position.
   */
  public void setPosition(int position) {
    this.position = position;
  }

  /**
   * Copy the internal primary keys to <code>target</code>.
   */
  public void copyKeysTo(StringList target) {
    // Unconditional copy; duplicates already in the target are added again.
    copyKeysConditionally(target, false);
  }

  /**
   * Add the internal primary values that <code>target</code> does not contain yet.
   */
  public void mergeValuesInto(StringList target) {
    for (int i = 0; i < primaryValues.size(); i++) {
      // Values already present in the target, including ones added earlier in this loop, are
      // skipped, so each value appears once.
      if (target.indexOf(primaryValues.get(i)) == -1) {
        target.add(primaryValues.get(i));
      }
    }
  }

  /**
   * Copy the internal primary keys to <code>target</code>; when <code>scrubTableNames</code>
   * is set, keys already in <code>target</code> are skipped.
   */
  public void copyKeysConditionally(StringList target, boolean scrubTableNames) {
    for (int i = 0; i < primaryKeys.size(); i++) {
      // When scrubTableNames is false every key is added; when true, only keys not yet in the
      // target are added.
      if (!(scrubTableNames) || (target.indexOf(primaryKeys.get(i)) == -1)) {
        target.add(primaryKeys.get(i));
      }
    }
  }

  /**
   * Copies the secondary keys to <code>target</code>.
   */
  public void copySecondaryKeysTo(StringList target) {
    for (int i = 0; i < secondaryKeys.size(); i++) {
      target.add(secondaryKeys.get(i));
    }
  }

  /**
   * Output the description and primary keys of this table.
   * @return a <code>String</code> version.
   */
  @Override
  public String toString() {
    ByteBuffer2 result = new ByteBuffer2();

    // Produces "description: keys", with the keys rendered by StringList.toString.
    result.setText(description.toString());
    result.append(": ");
    result.append(primaryKeys.toString());

    return result.toString();
  }
}
