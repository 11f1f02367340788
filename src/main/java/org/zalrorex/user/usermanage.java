package org.zalrorex.user;

import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.zalrorex.ldap.Ldap;
import org.zalrorex.ldap.LdapException;

/**
 * Mail users in LDAP: the entry cn=<user>,ou=<domain> under the suffix of ROOTDN (from its first
 * comma on), with the attributes mailboxpath, maxsize and userPassword. Connect first.
 */
public class usermanage extends Ldap {

	private String userdn(String username, String fieldname) {
		if (fieldname.startsWith("ou="))
			fieldname = fieldname.substring(3);
		return "cn=" + Rdn.escapeValue(username) + ",ou="
				+ Rdn.escapeValue(fieldname) + ROOTDN.substring(ROOTDN.indexOf(","));
	}

	/**
	 * The first value of returnattribute in the user's entry when the entry matches filter (its
	 * arguments passed as {0}..., so JNDI escapes them); null for no such user, no match or no
	 * value.
	 */
	private String uservalue(String username, String fieldname, String filter,
			Object[] args, String returnattribute) throws LdapException {
		if (lctx == null)
			throw new LdapException("please connect ldap first");
		SearchControls constraints = new SearchControls();
		constraints.setSearchScope(SearchControls.OBJECT_SCOPE);
		try {
			NamingEnumeration results = lctx.search(userdn(username, fieldname),
					filter, args, constraints);
			if (results == null || !results.hasMore())
				return null;
			Attribute attr = ((SearchResult) results.next()).getAttributes()
					.get(returnattribute);
			return attr == null ? null : (String) attr.get();
		} catch (NameNotFoundException e) {
			return null;
		} catch (InvalidNameException e) {
			throw new LdapException(LdapException.LDAPDN_INVALID);
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
	}

	/**
	 * The user's inbox: mailboxpath + "/inbox"; null when there is no such user.
	 */
	public String getUserRootPath(String username, String fieldname)
			throws LdapException {
		String path = uservalue(username, fieldname, "(objectClass=*)", null,
				"mailboxpath");
		return path == null ? null : path + "/inbox";
	}

	/**
	 * A missing user or maxsize throws NumberFormatException.
	 */
	public int getUserMaxSize(String username, String fieldname)
			throws LdapException {
		return Integer.parseInt(uservalue(username, fieldname,
				"(objectClass=*)", null, "maxsize"));
	}

	/**
	 * True when the user exists and password is its userPassword.
	 */
	public boolean verifyuser(String username, String password, String domain)
			throws LdapException {
		return uservalue(username, domain, "(userPassword={0})",
				new Object[] { password }, "cn") != null;
	}

	public boolean changepasswordforadmin(String username, String fieldname,
			String password) throws LdapException {
		return modify(userdn(username, fieldname), "userPassword", password,
				MODIFY_REPLACE);
	}
}
