/*
 * Parses a server spec of the form host@domain/path into its parts. The key is built from host and
 * domain, and fullPath is the key plus the path. Equality and hashing use only the key and ignore
 * case.
 */
package LanneTro;

class ServerSpec {
	String key = "", fullPath = "", host = "", domain = "", path = "";

	ServerSpec (String dir) {
		parse(dir, "", "");
	}

	ServerSpec (String dir, String defaultDomain) {
		parse(dir, defaultDomain, "");
	}

	ServerSpec (String dir, String defaultDomain, String defaultPath) {
		parse(dir, defaultDomain, defaultPath);
	}

	public void reset () {
		// Clears every field so that a reparse keeps nothing from the previous spec.
		this.host = this.domain = this.path = this.key = this.fullPath = "";
	}

	public void parse (String dir, String defaultDomain, String defaultPath) {
		reset();

		// Splits at the first '/': "srv@corp/a/b" gives host part "srv@corp" and path "a/b"; with
		// no '/' the default path is used.
		int n = dir.indexOf("/");
		if (n >= 0) {
			this.path = dir.substring(n + 1);
			this.host = dir.substring(0, n);
		} else {
			this.path = defaultPath;
			this.host = dir;
		}

		// "srv@corp" gives host "srv" and domain "corp"; with no '@' the default domain is used.
		n = this.host.indexOf("@");
		if (n >= 0) {
			this.domain = this.host.substring(n + 1);
			this.host = this.host.substring(0, n);
		} else {
			this.domain = defaultDomain;
		}

		// An empty host or domain leaves the key as the other part alone; otherwise the key is
		// "srv@corp".
		if (this.host.length() == 0) {
			this.key = this.domain;
		} else if (this.domain.length() == 0) {
			this.key = this.host;
		} else {
			this.key = this.host + "@" + this.domain;
		}

		// For the example above, fullPath is "srv@corp/a/b".
		if (this.path.length() == 0)
			this.fullPath = this.key;
		else
			this.fullPath = this.key + "/" + this.path;
	}

	public boolean equals (Object obj) {
		if (obj instanceof ServerSpec) {
			// Only the key is compared, ignoring case, so specs with different paths can be equal.
			return this.key.equalsIgnoreCase(((ServerSpec) obj).key);
		}

		if (obj instanceof String) {
			return this.key.equalsIgnoreCase((String) obj);
		}

		return false;
	}

	public int hashCode () {
		// Lowercasing the key keeps hashes in step with the case-insensitive equals.
		return this.key.toLowerCase().hashCode();
	}
}
