package GardeZa;

import java.util.Locale;

/**
 * The edition a connection was opened for, the driver class that replaces the provider's driver,
 * and the two locales values are formatted with.
 */
public class EditionSettings {
  private String edition = null;
  private Class driverClass = null;
  private Locale currentLocale;
  private Locale cultureLocale;

  public String getEdition() {
    return this.edition;
  }

  public String getDriverName() { return getEdition(); }

  public void setEdition(String edition) {
    this.edition = edition;
  }

  public Class getDriverClass() {
    return this.driverClass;
  }

  public Locale getCurrentLocale() {
    if (this.currentLocale == null) {
      return Locale.getDefault();
    }
    return this.currentLocale;
  }

  public void setCurrentLocale(Locale locale) {
    this.currentLocale = locale;
  }

  public Locale getCultureLocale() {
    if (this.cultureLocale == null) {
      return Locale.US;
    }
    return this.cultureLocale;
  }

  public void setCultureLocale(Locale locale) {
    this.cultureLocale = locale;
  }
}
