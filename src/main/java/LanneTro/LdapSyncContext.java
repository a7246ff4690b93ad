/*
 * Runs directory operations on a Users or Computers container through a ListenerAdapter. When
 * configuration has not set those containers, it finds them from the server's default naming
 * context. Each public operation first calls prepareSearchDN, which fills in the needed container
 * name or throws, and then resets the search. It then runs the request between beginBatch and
 * endBatch with the base DN set to that container. Configuration reads and sets the container
 * names through resolveProperty.
 */
package LanneTro;

public class LdapSyncContext extends LdapContextBase {
	private ListenerAdapter m_connection = null;
	private DataEventListener m_listener = null;

	private TextBuilder m_sbUsersDN = new TextBuilder();
	private TextBuilder m_sbComputersDN = new TextBuilder();

	private int m_nPageCount = 0;

	public LdapSyncContext(Object settings, Object properties) {
		super(settings, properties);

		// Events are forwarded only when the settings object is itself a DataEventListener.
		// Otherwise the notify methods drop them.
		if (settings instanceof DataEventListener) {
			m_listener = (DataEventListener) settings;
		}

		m_connection = new ListenerAdapter(settings, properties);
		m_connection.setListener(this);
	}

	public void setTimeLimit(int nValue) {
		setLimitValue(nValue);
	}

	public int getTimeLimit() {
		return getLimitValue();
	}

	public void setBaseDn(String dn) {
		setBaseDnValue(dn);
	}

	public String getBaseDn() {
		return getBaseDnValue();
	}

	public void fail(int id, String message) {
		m_connection.setError(new ConfigException(id, message));
	}

	/**
	 * Resets the adapter and applies the root, search base, attributes and a timeout of 60. Paging
	 * and the time limit are set only for paged requests.
	 */
	private void prepareSearch(boolean bPageResult) {
		m_connection.resetSearch();
		m_connection.setTimeout(60);

		m_connection.setRoot(getBaseDn());
		m_connection.setBaseDn(getSearchBase());
		m_connection.setAttributes(getSearchAttributes());

		if (bPageResult) {
			m_connection.setPaging(true);
			m_connection.setTimeLimit(getTimeLimit());
		}
	}

	// Derives the Users and Computers containers from the server's default naming context
	private void requestDefaultDN(boolean bPageResult) {
		prepareSearch(bPageResult);

		m_connection.beginBatch();

		try {
			// An empty base with scope 0 and filter objectClass=* reads the server's root entry,
			// which carries defaultNamingContext. For example, DC=example,DC=com gives
			// CN=Users,DC=example,DC=com for the users container.
			m_connection.setBaseDn("");
			m_connection.setScope(0);
			m_connection.setFilter("objectClass=*");

			// Only empty builders are filled, so names already set through configuration are kept.
			if (m_sbUsersDN.size() == 0) {
				m_sbUsersDN.append("CN=Users," + m_connection.getAttribute("defaultNamingContext"));
			}

			if (m_sbComputersDN.size() == 0) {
				m_sbComputersDN.append("CN=Computers," + m_connection.getAttribute("defaultNamingContext"));
			}
		} finally {
			m_connection.endBatch();
		}
	}

	private void prepareSearchDN(boolean bPageResult, boolean isUsers) throws ConfigException {
		if (m_sbUsersDN.size() == 0 && isUsers) {
			requestDefaultDN(bPageResult);

			if (m_sbUsersDN.size() == 0) {
				throw new ConfigException(-1,
						"Failed to find Users DN, please initialize it by config 'UsersDN'");
			}
		}

		if (m_sbComputersDN.size() == 0 && !isUsers) {
			requestDefaultDN(bPageResult);

			if (m_sbComputersDN.size() == 0) {
				throw new ConfigException(-1,
						"Failed to find Computers DN, please initialize it by config 'ComputersDN'");
			}
		}

		// Needed again because requestDefaultDN leaves the base DN, scope and filter set for the
		// root-entry read.
		prepareSearch(bPageResult);
	}

	@Override
	protected String resolveProperty(ConnectionOption option) throws ConfigException {
		// A key given without a value reads back the current container name. With a value, the
		// value is appended to the builder's existing text and an empty string is returned.
		if (option.matchesKey("UsersDN")) {
			if (option.isKeyOnly()) {
				return m_sbUsersDN.text();
			}

			m_sbUsersDN.append(option.getValue());
		} else if (option.matchesKey("ComputersDN")) {
			if (option.isKeyOnly()) {
				return m_sbComputersDN.text();
			}

			m_sbComputersDN.append(option.getValue());
		} else if (option.matchesKey("ListGroupsFilter") || option.matchesKey("ListGroupMembersFilter")
				|| option.matchesKey("ListComputersFilter")) {
			return m_connection.resolveSetting(option);
		} else {
			// If the base class throws any exception, the adapter resolves the option instead.
			try {
				return super.resolveProperty(option);
			} catch (Exception e) {
				return m_connection.resolveSetting(option);
			}
		}

		return "";
	}

	public void deleteUsers() {
		prepareSearchDN(false, true);
		m_connection.beginBatch();

		try {
			m_connection.setBaseDn(m_sbUsersDN.text());
			m_connection.deleteUsers();
		} finally {
			m_connection.endBatch();
		}
	}

	public void addUserToGroup(String groupDN) {
		prepareSearchDN(false, true);
		m_connection.beginBatch();

		try {
			m_connection.setBaseDn(m_sbUsersDN.text());
			m_connection.addMember(groupDN);
		} finally {
			m_connection.endBatch();
		}
	}

	public void removeUserFromGroup(String groupDN) {
		prepareSearchDN(false, true);
		m_connection.beginBatch();

		try {
			m_connection.setBaseDn(m_sbUsersDN.text());
			m_connection.removeMember(groupDN);
		} finally {
			m_connection.endBatch();
		}
	}

	public void deleteComputers() {
		prepareSearchDN(false, false);
		m_connection.beginBatch();

		try {
			m_connection.setBaseDn(m_sbComputersDN.text());
			m_connection.deleteComputers();
		} finally {
			m_connection.endBatch();
		}
	}

	public void addEntry(String fileName, String path, String name) {
		// Unlike the other operations, adding an entry prepares a paged search, so the time limit
		// applies.
		prepareSearchDN(true, true);
		m_connection.beginBatch();

		try {
			m_connection.setBaseDn(m_sbUsersDN.text());
			m_connection.addEntry(fileName, path, name);
		} finally {
			m_connection.endBatch();
		}
	}

	public void notifyEntryChanged(String fileName, String path, String name) {
		if (m_listener != null) {
			m_listener.onMessage(fileName, path, name);
		}
	}

	public void notifyEntryAdded(String fileName, String path, String name, String grab, String selector) {
		if (m_listener != null) {
			m_listener.onDetailedMessage(fileName, path, name, grab, selector);
		}
	}

	public void notifyEntryModified(String value, String keyword, String message, int recId, String selector) {
		if (m_listener != null) {
			m_listener.onNumberedMessage(value, keyword, message, recId, selector);
		}
	}
}
