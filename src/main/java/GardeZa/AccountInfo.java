package GardeZa;

/**
 * The current Dropbox account as users/get_current_account returns it: its id, country, email,
 * names, team and type (0 basic, 1 pro, 2 business).
 */
public class AccountInfo {
    private String accountId;
    private String country;
    private String email;
    private String givenName;
    private String surname;
    private String displayName;
    private String teamId;
    private String teamName;
    private int accountType;

    public AccountInfo() {
        clear();
    }

    public void clear() {
        accountId = "";
        country = "";
        email = "";
        givenName = "";
        surname = "";
        displayName = "";
        teamId = "";
        teamName = "";
        accountType = 0;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    // SecureTransferClient reads the account under the names of its own properties, in the order
    // of the fields: host is the account id, user name the country, password the email, domain the
    // given name, base directory the surname, temp path the display name, proxy URL the team id,
    // log file the team name and the proxy type code the account type (its product edition).

    public String getHost() {
        return accountId;
    }

    public void setHost(String value) {
        setAccountId(value);
    }

    public String getUserName() {
        return country;
    }

    public String getPassword() {
        return email;
    }

    public String getDomain() {
        return givenName;
    }

    public String getBaseDirectory() {
        return surname;
    }

    public String getTempPath() {
        return displayName;
    }

    public String getProxyUrl() {
        return teamId;
    }

    public String getLogFile() {
        return teamName;
    }

    public int getProxyTypeCode() {
        return accountType;
    }
}
