package com.quasaria.mail;

import com.quasaria.ldap.Ldap;
import com.quasaria.ldap.LdapException;

import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

/**
 * Every lookup needs an open lctx, otherwise LdapException is thrown.
 */
public class User extends Ldap {

	/**
	 * Get user max mail box size
	 * @param username username
	 * @param fieldname1 organize 
	 * @return user max mail box size
	 * @throws LdapException
	 */
	public int getUserMaxSize(String username, String fieldname1)
			throws LdapException {

		if (lctx == null)
			throw new LdapException("please connect ldap first");

		String fieldname = "";
		// A leading "ou=" is dropped before escaping, so "sales" and "ou=sales" give the same RDN.
		if (!fieldname1.startsWith("ou=")) {
			fieldname = "ou=" + Rdn.escapeValue(fieldname1);
		} else {
			fieldname = "ou=" + Rdn.escapeValue(fieldname1.substring(3));
		}
		// Everything in ROOTDN from its first comma onward is kept. With ROOTDN
		// "cn=admin,dc=example,dc=com" and "sales" this gives "ou=sales,dc=example,dc=com".
		String basedn = fieldname + ROOTDN.substring(ROOTDN.indexOf(","));

		String maxsize = searchvalue(basedn, username, "maxsize");

		// A missing user or maxsize returns null from searchvalue, so parseInt throws
		// NumberFormatException.
		return Integer.parseInt(maxsize);
	}

	/**
	 * Check if exist a  user.
	 * @param basedn . --->   "ou=" +  organization  + rootdn's substring
	 * after first ","
	 * @param username username to be checked 
	 * @return true or false
	 * @throws LdapException
	 */
	boolean searchuser(String basedn, String username) throws LdapException {

		if (lctx == null)
			throw new LdapException("please connect ldap first");

		try {

			SearchControls constraints = new SearchControls();

			// Only the user's own entry cn=<username>,basedn is examined. The filter argument is
			// passed as {0}, so JNDI escapes it.
			constraints.setSearchScope(SearchControls.OBJECT_SCOPE);

			NamingEnumeration results = lctx.search("cn="
					+ Rdn.escapeValue(username) + "," + basedn, "cn={0}",
					new Object[] { username }, constraints);

			if (results == null || !results.hasMore())
				return false;

			else
				return true;

		} catch (InvalidNameException e) {
			throw new LdapException(LdapException.LDAPDN_INVALID);
		} catch (NamingException ne) {
			// A missing entry means "no such user" rather than an error.
			if (ne instanceof NameNotFoundException)
				return false;
			throw new LdapException(ne.getMessage());
		}
	}

	/**
	 * get mail root path
	 * @param username 
	 * @param fieldname1 organize
	 * @return mail root path
	 * @throws LdapException
	 */
	public String getUserRootPath(String username, String fieldname1)
			throws LdapException {
		String path = null;

		if (lctx == null)
			throw new LdapException("please connect ldap first");

		String fieldname = "";
		if (!fieldname1.startsWith("ou=")) {
			fieldname = "ou=" + Rdn.escapeValue(fieldname1);
		} else {
			fieldname = "ou=" + Rdn.escapeValue(fieldname1.substring(3));
		}
		String basedn = fieldname + ROOTDN.substring(ROOTDN.indexOf(","));

		// A missing user or mailboxpath gives null.
		path = searchvalue(basedn, username, "mailboxpath");

		return path == null ? null : path + "/inbox";
	}

	/**
	 * search attribute 's appoint field 
	 * @param basedn . --->   "ou=" +  organization  + rootdn's substring
	 * after first ","
	 * @param username
	 * @param returnattribute attribute that you looked forward to
	 * @return return string
	 * @throws LdapException
	 */
	private String searchvalue(String basedn, String username,
			String returnattribute) throws LdapException {
		if (lctx == null)
			throw new LdapException("please connect ldap first");

		try {

			SearchControls constraints = new SearchControls();

			constraints.setSearchScope(SearchControls.OBJECT_SCOPE);

			NamingEnumeration results = lctx.search("cn="
					+ Rdn.escapeValue(username) + "," + basedn, "cn={0}",
					new Object[] { username }, constraints);

			if (results == null || !results.hasMore())
				return null;

			SearchResult sr = (SearchResult) results.next();
			Attributes attrs = sr.getAttributes();

			NamingEnumeration ne = attrs.getAll();

			while (ne.hasMoreElements()) {
				Attribute attr = (Attribute) ne.next();

				String attrID = attr.getID();

				// The ID match is exact and case-sensitive. Only the first value is returned, and
				// an attribute with no values is skipped.
				if (attrID.equals(returnattribute)) {
					NamingEnumeration value = attr.getAll();

					if (!value.hasMoreElements())
						continue;

					// Non-string attribute values throw ClassCastException here.
					return (String) value.nextElement();
				}
			}

			return null;
		} catch (InvalidNameException e) {
			throw new LdapException(LdapException.LDAPDN_INVALID);
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
	}
}
