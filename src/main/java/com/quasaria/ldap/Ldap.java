/*
 * Wraps one JNDI LDAP context. connect fills the environment table and binds, and every other
 * method then runs against the shared lctx until disConnect closes it, so connect must succeed
 * first. Entries are created from a two-row name/value array through the inner LDAPAttributes
 * holder, deleted by DN, searched into several result shapes, and changed with add, replace or
 * remove requests. The higher-level modify overloads first read the entry with a base-scope
 * search, then pick add, replace or remove for each attribute. JNDI failures are rethrown as
 * LdapException, with a fixed Chinese message for the common subtypes and the provider's message
 * otherwise.
 */
package com.quasaria.ldap;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class Ldap {

	// ldap连接信息
	protected String ROOTDN;

	// 修改方法标识符
	public static int MODIFY_ADD = 0;

	/**
	 * Compared against the mode argument of the modify overloads. The single-value form also
	 * handles mode 2, and any other code makes modify send nothing and return false.
	 */
	public static int MODIFY_REPLACE = 1;

	// 搜索方法标识符
	public static int OBJECT_SCOPE = 0;

	/**
	 * These scope codes equal the SearchControls constants of the same names, so they can be
	 * passed straight to the scope parameter of the search methods.
	 */
	public static int ONELEVEL_SCOPE = 1;

	public static int SUBTREE_SCOPE = 2;

	/**
	 * Raw table kept for the object's life: entries put in through setLdapenv stay for the next
	 * connect, which overwrites only the five keys it sets.
	 */
	protected Hashtable env = new Hashtable();

	/**
	 * The open context used by every operation; it stays null until connect succeeds, so an
	 * operation called before then ends in a NullPointerException.
	 */
	protected LdapContext lctx;

	/**
	 * A value as the search forms return it: binary values (byte[], such as userPassword) are
	 * read as UTF-8 text.
	 */
	private static String text(Object value) {
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8)
				: (String) value;
	}

	/**
	 * Adds or overwrites one environment property; it only affects a context built by a later
	 * connect, not the one already open.
	 */
	protected void setLdapenv(String properties, String value) {
		env.put(properties, value);
	}

	// 连接指定服务器
	public boolean connect(String host, int port, String rootdn,
			String authentication, String passwd) throws LdapException {
		ROOTDN = rootdn;
		boolean flag = false;
		String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
		String url = "ldap://" + host + ":" + port;
		try {
			// 配置访问选项
			env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
			env.put(Context.PROVIDER_URL, url);
			env.put(Context.SECURITY_PRINCIPAL, rootdn);
			env.put(Context.SECURITY_AUTHENTICATION, authentication);
			env.put(Context.SECURITY_CREDENTIALS, passwd);
			// The LDAP provider connects and binds here, so connection and credential failures
			// arrive as the exceptions caught below. A context from an earlier connect is closed.
			if (lctx != null) {
				lctx.close();
			}
			lctx = new InitialLdapContext(env, null);
			if (lctx == null) {
				flag = false;
				throw new LdapException("LDAP服务器连接失败");
			}
		} catch (CommunicationException e) {
			// The subtype catches must come before NamingException, since they extend it; an
			// unreachable host or a wrong port arrives as CommunicationException.
			throw new LdapException("不知名的LDAP服务器或端口错误");
		} catch (AuthenticationException e) {
			throw new LdapException("LDAP认证错误");
		} catch (InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		// Only reached when the bind worked, so connect returns true or throws and never returns
		// false.
		flag = true;
		return flag;
	}

	// 断开连接
	public void disConnect() throws LdapException {
		try {
			// Does nothing before the first connect; lctx keeps the closed context afterwards, and
			// a later connect replaces it.
			if (lctx != null) {
				lctx.close();
			}
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
	}

	// 添加一条目
	protected boolean add(String dn, String attribute[][]) throws LdapException {

		try {
			boolean flag = false;
			// attribute[0] holds names and attribute[1] the values at the same index, so the value
			// row must be at least as long as the name row; a row whose name or value is null, or
			// whose value is empty, is skipped.
			LDAPAttributes attri = new LDAPAttributes();
			for (int i = 0; i < attribute[0].length; i++) {
				if ((attribute[0][i] != null && attribute[1][i] != null)
						&& (!attribute[1][i].equals(""))) {
					String temp = attribute[0][i];
					int num = 0;
					boolean isExist = false;
					Vector ve = new Vector();
					// Later rows with the same name are gathered into ve and nulled in the
					// caller's array, so the outer loop skips them and the caller sees its array
					// changed.
					for (int k = i + 1; k < attribute[0].length; k++) {
						if (attribute[0][k] != null && attribute[1][k] != null
								&& !attribute[1][k].equals("")) {
							if (attribute[0][k].equals(temp)) {
								isExist = true;
								num++;
								ve.add(attribute[1][k]);
								attribute[0][k] = null;
								attribute[1][k] = null;
							}
						}
					}
					if (isExist) {
						// The first row's value goes last: names {cn, mail, mail} with values {a,
						// x, y} store cn as a and mail as {y, x}.
						ve.add(attribute[1][i]);
						String mulvalue[] = new String[num + 1];
						for (int j = 0; j < ve.size(); j++) {
							mulvalue[j] = ve.get(j).toString();
						}
						attri.setAttributes(temp, mulvalue);
					} else {
						attri.setAttribute(attribute[0][i], attribute[1][i]);
					}
				}
			}
			// The LDAPAttributes holder is passed as the bound object; its getAttributes with the
			// empty name hands back the collected set.
			lctx.bind(dn, attri);
			flag = true;
			return flag;
		} catch (NameAlreadyBoundException e) {
			throw new LdapException("ENTRY已经存在");
		} catch (NameNotFoundException e) {
			throw new LdapException("指定dn不存在");
		} catch (SchemaViolationException e) {
			throw new LdapException("与ldap定义的SCHEMA冲突");
		} catch (InvalidAttributeIdentifierException e) {
			throw new LdapException("属性未定义");
		} catch (InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
	}

	// 删除一条目
	protected boolean delete(String dn) throws LdapException {
		boolean flag = false;
		try {
			// Only a leaf can be removed; an entry with children raises ContextNotEmptyException,
			// reported with its own message.
			lctx.destroySubcontext(dn);
			flag = true;
		} catch (ContextNotEmptyException e) {
			throw new LdapException("删除带有子树的节点");
		} catch (InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}

	// 搜索方法
	protected Vector search(String basedn, String filter) throws LdapException {
		// Each matching entry becomes a two-element Vector of parallel lists, attribute IDs and
		// values, with one pair per value, so a two-valued mail gives IDs [mail, mail].
		Vector Re = new Vector();

		try {
			SearchControls constraints = new SearchControls();
			// This form always searches the whole subtree under basedn, unlike the overloads that
			// take a scope.
			constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration results = lctx.search(basedn, filter, constraints);
			while ((results != null) && (results.hasMore())) {
				Vector dnatr = new Vector();
				Vector attri = new Vector();
				Vector attris = new Vector();
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				NamingEnumeration ne = attrs.getAll();
				while (ne.hasMoreElements()) {
					Attribute attr = (Attribute) ne.next();
					String attrID = attr.getID();
					for (Enumeration vals = attr.getAll(); vals
							.hasMoreElements();) {
						Object temp = vals.nextElement();
						attri.addElement(attrID);
						attris.addElement(text(temp));
					}
				}
				dnatr.addElement(attri);
				dnatr.addElement(attris);
				Re.addElement(dnatr);

			}
		} catch (InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return Re;
	}

	// 搜索方法
	protected Vector search(String basedn, int scope, String filter)
			throws LdapException {
		// Unlike the two-argument form, the ID and value lists run across all matching entries, so
		// entry boundaries are lost; Re always holds exactly these two Vectors, empty when nothing
		// matches. The modify overloads use it with OBJECT_SCOPE to read a single entry.
		Vector Re = new Vector();
		Vector attri = new Vector();
		Vector attris = new Vector();
		try {
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(scope);
			NamingEnumeration results = lctx.search(basedn, filter, constraints);
			while ((results != null) && (results.hasMore())) {
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				NamingEnumeration ne = attrs.getAll();
				while (ne.hasMoreElements()) {
					Attribute attr = (Attribute) ne.next();
					String attrID = attr.getID();
					for (Enumeration vals = attr.getAll(); vals
							.hasMoreElements();) {
						Object temp = vals.nextElement();
						attri.addElement(attrID);
						attris.addElement(text(temp));
					}
				}

			}
			Re.addElement(attri);
			Re.addElement(attris);
		} catch (InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return Re;
	}

	// 比较方法
	public boolean searchfield(String basedn, int scope, String filter)
			throws LdapException {
		// True as soon as the search yields at least one entry. No results are read beyond that;
		// the search is closed.
		boolean flag = false;
		NamingEnumeration results;
		try {
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(scope);
			// Unlike compare, all attributes are requested and a missing base DN is reported
			// through the generic message.
			results = lctx.search(basedn, filter, constraints);
			if ((results != null) && (results.hasMore())) {
				flag = true;
				results.close();
			}
		} catch (InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}

	// 按条件搜索属性
	protected Vector search(String basedn, int scope, String filter,
			String returnattri) throws LdapException {
		// With returnattri "dn" the full DN of each entry is collected; otherwise only the values
		// of the attribute whose ID equals returnattri, flattened over all entries.
		Vector Re = new Vector();
		NamingEnumeration results;
		try {
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(scope);
			results = lctx.search(basedn, filter, constraints);
			while ((results != null) && (results.hasMore())) {
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs;
				String dn = sr.getName();
				if ((returnattri.equals("dn"))) {
					// getName is relative to basedn and empty for the base entry itself, as with
					// an OBJECT_SCOPE search; a result cn=a under base o=x gives cn=a,o=x.
					if (dn.equals("")) {
						dn = basedn;
					} else {
						dn = sr.getName() + "," + basedn;
					}
					Re.addElement(dn);
				} else {
					attrs = sr.getAttributes();
					NamingEnumeration ne = attrs.getAll();
					while (ne.hasMoreElements()) {
						Attribute attr = (Attribute) ne.next();
						String attrID = attr.getID();
						for (Enumeration vals = attr.getAll(); vals
								.hasMoreElements();) {
							Object temp = vals.nextElement();
							// Case-sensitive match, so returnattri must be spelled as the server
							// returns the ID.
							if (attrID.equals(returnattri)) {
								Re.addElement(text(temp));
							}
						}
					}
				}

			}
		} catch (InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return Re;
	}

	// 按条件搜索属性
	protected Vector search(String basedn, int scope, String filter,
			String returnattri[]) throws LdapException {
		Vector Re = new Vector();
		NamingEnumeration results;
		int n = returnattri.length;
		try {
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(scope);
			results = lctx.search(basedn, filter, constraints);
			while ((results != null) && (results.hasMore())) {
				// Each entry yields an array of Vectors aligned with returnattri: slot i holds
				// that attribute's values, or an empty Vector when the entry lacks it.
				Vector aa[] = new Vector[n];
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				NamingEnumeration ne = attrs.getAll();
				while (ne.hasMoreElements()) {
					Attribute attr = (Attribute) ne.next();
					String attrID = attr.getID();
					// A fresh Vector is made for each slot tried, and an ID named twice in
					// returnattri fills both slots with the same values.
					for (int i = 0; i < n; i++) {
						Vector attrvector = new Vector();
						if (attrID
								.equals(returnattri[i])) {
							for (Enumeration vals = attr.getAll(); vals
									.hasMoreElements();) {
								Object temp = vals.nextElement();
								attrvector.addElement(text(temp));
							}
							aa[i] = attrvector;
						}
					}
				}
				if (aa != null) {
					// Filling empty slots lets callers read every slot without null checks.
					for(int k=0;k<n;k++){
						if (aa[k] == null) {
							aa[k] = new Vector();
						}
					}
					Re.addElement(aa);
				}
			}
		} catch (InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return Re;
	}

	// 删除属性方法
	protected boolean modify(String dn, String attri) throws LdapException {
		boolean flag = false;
		try {
			ModificationItem[] mods = new ModificationItem[1];
			// An attribute with no values in a REMOVE_ATTRIBUTE request removes the whole
			// attribute with all its values; a missing attribute comes back as
			// NoSuchAttributeException.
			Attribute mod = new BasicAttribute(attri);
			mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod);
			lctx.modifyAttributes(dn, mods);
			flag = true;
		} catch (SchemaViolationException e) {
			throw new LdapException("与ldap定义的SCHEMA冲突");
		} catch (NameNotFoundException e) {
			throw new LdapException("指定dn不存在");
		} catch (NoSuchAttributeException e) {
			throw new LdapException("DN中没有指定的属性");
		} catch (InvalidAttributeIdentifierException e) {
			throw new LdapException("属性未定义");
		} catch (InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}
	// 删除属性方法
		protected boolean modify(String dn, String attri[]) throws LdapException {
			boolean flag = false;
			try {
				int n=attri.length;
				// All removals go out in a single modifyAttributes call.
				ModificationItem[] mods = new ModificationItem[n];
				for(int i=0;i<n;i++){
					Attribute mod = new BasicAttribute(attri[i]);
					mods[i] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod);
				}
				lctx.modifyAttributes(dn, mods);
				flag = true;
			} catch (SchemaViolationException e) {
				throw new LdapException("与ldap定义的SCHEMA冲突");
			} catch (NameNotFoundException e) {
				throw new LdapException("指定dn不存在");
			} catch (NoSuchAttributeException e) {
				throw new LdapException("DN中没有指定的属性");
			} catch (InvalidAttributeIdentifierException e) {
				throw new LdapException("属性未定义");
			} catch (InvalidNameException e) {
				throw new LdapException("指定dn为非法格式");
			} catch (NamingException ne) {
				throw new LdapException(ne.getMessage());
			}
			return flag;
		}

	// 添加或者替换属性方法, mode 2 删除属性中的指定值
	protected boolean modify(String dn, String attri, String value, int mode)
			throws LdapException {
		boolean flag = false;
		try {
			// 添加属性
			if (mode == MODIFY_ADD) {
				ModificationItem[] mods = new ModificationItem[1];
				Attribute mod = new BasicAttribute(attri, value);
				mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod);
				lctx.modifyAttributes(dn, mods);
				flag = true;
			}
			// 添加或替换属性
			if (mode == MODIFY_REPLACE) {
				ModificationItem[] mods = new ModificationItem[1];
				Attribute mod0 = new BasicAttribute(attri, value);
				mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
						mod0);
				lctx.modifyAttributes(dn, mods);
				flag = true;
			}
			// Mode 2 removes one value: read the current values, drop the whole attribute, then
			// add back the others.
			if (mode == 2) {
				// This calls the single-attribute search; with OBJECT_SCOPE it returns only this
				// entry's values of attri.
				Vector temp = search(dn, SearchControls.OBJECT_SCOPE, "(objectClass=*)",
						attri);
				if (temp.isEmpty()) {
					throw new LdapException("DN中没有指定的属性");
				}
				boolean valueflag = false;
				for (int j = 0; j < temp.size(); j++) {
					if (temp.get(j).toString().equals(value)) {
						valueflag = true;
					}
				}
				if (!valueflag) {
					throw new LdapException("属性中没有指定的值");
				}
				// Arrays sized for the values that remain; values {a, b, c} with value b give atr
				// {attri, attri} and atrs {a, c}.
				int num = temp.size() - 1;
				int k = 0;
				String[] atr = new String[num];
				String[] atrs = new String[num];
				for (int i = 0; i < (num + 1); i++) {
					if (!temp.get(i).toString().equals(value)) {
						atr[k] = attri;
						atrs[k] = temp.get(i).toString();
						k++;
					}
				}

				// Removal and re-add are two separate requests, so if the re-add throws the
				// attribute stays removed; flag ends as the re-add's result.
				flag = modify(dn, attri);
				// Each ADD item carries one value, so repeating the same name adds the values one
				// by one to the attribute.
				flag = modify(dn, atr, atrs, MODIFY_ADD);

			}
		} catch (SchemaViolationException e) {
			throw new LdapException("与ldap定义的SCHEMA冲突");
		} catch (NameNotFoundException e) {
			throw new LdapException("指定dn不存在");
		} catch (NoSuchAttributeException e) {
			throw new LdapException("DN中没有指定的属性");
		} catch (InvalidAttributeIdentifierException e) {
			throw new LdapException("属性未定义");
		} catch (AttributeInUseException e) {
			throw new LdapException("属性在使用");
		} catch (InvalidAttributeValueException e) {
			throw new LdapException("属性值不合法");
		} catch (InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}

	// 添加或者替换属性方法
	protected boolean modify(String dn, String attri[], String value[],
			int mode) throws LdapException {
		boolean flag = false;
		try {
			// 添加属性
			if (mode == MODIFY_ADD) {
				// value is read by the same index as attri, so it must be at least as long; all
				// items go out in one modifyAttributes call.
				int n = attri.length;
				ModificationItem[] mods = new ModificationItem[n];
				for (int i = 0; i < n; i++) {
					Attribute mod = new BasicAttribute(attri[i], value[i]);
					mods[i] = new ModificationItem(DirContext.ADD_ATTRIBUTE,
							mod);
				}
				lctx.modifyAttributes(dn, mods);
				flag = true;
			}
			// 添加或替换属性
			if (mode == MODIFY_REPLACE) {
				int n = attri.length;
				ModificationItem[] mods = new ModificationItem[n];
				for (int i = 0; i < n; i++) {
					Attribute mod = new BasicAttribute(attri[i], value[i]);
					mods[i] = new ModificationItem(
							DirContext.REPLACE_ATTRIBUTE, mod);
				}
				lctx.modifyAttributes(dn, mods);
				flag = true;
			}
		} catch (SchemaViolationException e) {
			throw new LdapException("与ldap定义的SCHEMA冲突");
		} catch (NameNotFoundException e) {
			throw new LdapException("指定dn不存在");
		} catch (NoSuchAttributeException e) {
			throw new LdapException("DN中没有指定的属性");
		} catch (InvalidAttributeIdentifierException e) {
			throw new LdapException("属性未定义");
		} catch (AttributeInUseException e) {
			throw new LdapException("属性在使用");
		} catch (InvalidAttributeValueException e) {
			throw new LdapException("属性值不合法");
		} catch (InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}

	// 修改指定属性的值方法
	protected boolean modify(String dn, String attri, String value)
			throws LdapException {
		boolean flag = false;
		// Reads the entry's current attributes to choose the action: present with a non-empty
		// value replaces it, present with null or empty removes the attribute, absent with a value
		// adds it, and absent without one sends nothing and returns false.
		Vector existat = search(dn, SearchControls.OBJECT_SCOPE, "(objectClass=*)");
		Vector existattri = (Vector) existat.get(0);
		Vector existattris = (Vector) existat.get(1);
		int i = existattri.size();
		// Copies the two parallel lists into the same two-row shape that add takes as input.
		String Re[][] = new String[2][i];
		for (int j = 0; j < i; j++) {
			Re[0][j] = existattri.get(j).toString();
			Re[1][j] = existattris.get(j).toString();
		}
		boolean existflag = false;
		for (int k = 0; k < Re[0].length; k++) {
			// Case-sensitive match against the IDs as the server returned them.
			if (attri.equals(Re[0][k])) {
				existflag = true;
			}
		}
		if (existflag) {
			if ((value != null) && (!value.equals(""))) {
				flag = modify(dn, attri, value, MODIFY_REPLACE);
			} else {
				flag = modify(dn, attri);
			}
		} else {
			if ((value != null) && (!value.equals(""))) {
				flag = modify(dn, attri, value, MODIFY_ADD);
			}
		}
		return flag;
	}

	// 修改属性的值方法
	protected boolean modify(String dn, String attri[], String value[])
			throws LdapException {
		boolean flag = false;
		// The entry is read once; each pair is then decided against that snapshot and sent as its
		// own request, so a failing pair leaves earlier changes in place.
		Vector existat = search(dn, SearchControls.OBJECT_SCOPE, "(objectClass=*)");
		Vector existattri = (Vector) existat.get(0);
		Vector existattris = (Vector) existat.get(1);
		int i = existattri.size();
		String Re[][] = new String[2][i];
		for (int j = 0; j < i; j++) {
			Re[0][j] = existattri.get(j).toString();
			Re[1][j] = existattris.get(j).toString();
		}
		for (int num = 0; num < attri.length; num++) {
			boolean existflag = false;
			String tempattri = attri[num];
			String tempvalue = value[num];
			for (int k = 0; k < Re[0].length; k++) {
				if (tempattri.equals(Re[0][k])) {
					existflag = true;
				}
			}
			
			if (existflag) {
				if ((tempvalue != null) && (!tempvalue.equals(""))) {
					flag = modify(dn, tempattri, tempvalue, MODIFY_REPLACE);
				} else {
					flag = modify(dn, tempattri);
				}
			} else {
				if ((tempvalue != null) && (!tempvalue.equals(""))) {
					flag = modify(dn, tempattri, tempvalue, MODIFY_ADD);
				}
			}
		}
		// The result comes from the last pair that sent a request; pairs that send nothing leave
		// it as it was.
		return flag;
	}

	// 比较方法
	protected boolean compare(String basedn, int scope, String filter)
			throws LdapException {
		boolean flag = false;
		NamingEnumeration re;
		SearchControls ctls = new SearchControls();
		// An empty returning list asks for no attributes, since only whether some entry matches is
		// needed.
		ctls.setReturningAttributes(new String[] {});
		ctls.setSearchScope(scope);
		try {
			re = lctx.search(basedn, filter, ctls);
			if (re.hasMore()) {
				flag = true;
				// Closed after the first match so the rest of the results are not read.
				re.close();
			}
		} catch (InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (NameNotFoundException e) {
			throw new LdapException("指定dn不存在");
		} catch (NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}

	/**
	 * Holds attributes for add's bind: only getAttributes does anything, answering just the empty
	 * name, while every other DirContext member is a no-op that returns null, or an empty string
	 * for getNameInNamespace.
	 */
	public class LDAPAttributes implements DirContext {
		public Attributes myAttrs;

		public LDAPAttributes() {
			// Case is ignored in attribute IDs, so cn and CN are the same attribute, and a later
			// put replaces the earlier one.
			myAttrs = new BasicAttributes(true);
		}

		// 添加多值属性
		public void setAttributes(String attributeName, String attributeValue[]) {
			// Builds one multi-valued attribute from all values; put replaces any earlier
			// attribute with the same ID.
			Attribute attr = new BasicAttribute(attributeName);
			for (int i = 0; i < attributeValue.length; i++) {
				attr.add(attributeValue[i]);
			}
			myAttrs.put(attr);
		}

		// 添加单值属性
		public void setAttribute(String attributeName, String attributeValue) {
			myAttrs.put(attributeName, attributeValue);
		}

		public Attributes getAttributes(String name) throws NamingException {
			// Only the empty name, meaning this object itself, resolves; any other name throws
			// NameNotFoundException.
			if (!name.equals("")) {
				throw new NameNotFoundException();
			} else {
				return myAttrs;
			}
		}

		public Attributes getAttributes(Name name) throws NamingException {
			return getAttributes(name.toString());
		}

		public Attributes getAttributes(String name, String ids[])
				throws NamingException {
			if (!name.equals("")) {
				throw new NameNotFoundException();
			}
			Attributes answer = new BasicAttributes(true);
			// Returns only the requested IDs that are present; unknown IDs are skipped, not
			// reported.
			for (int i = 0; i < ids.length; i++) {
				Attribute target = myAttrs.get(ids[i]);
				if (target != null)
					answer.put(target);
			}

			return answer;
		}

		public Attributes getAttributes(Name name, String ids[])
				throws NamingException {
			return getAttributes(name.toString(), ids);
		}

		public Object lookup(Name name) throws NamingException {
			return null;
		}

		public Object lookup(String name) throws NamingException {
			return null;
		}

		public void bind(Name name, Object obj) throws NamingException {
		}

		public void bind(String name, Object obj) throws NamingException {
		}

		public void rebind(Name name, Object obj) throws NamingException {
		}

		public void rebind(String name, Object obj) throws NamingException {
		}

		public void unbind(Name name) throws NamingException {
		}

		public void unbind(String name) throws NamingException {
		}

		public void rename(Name name, Name newName) throws NamingException {
		}

		public void rename(String name, String newName) throws NamingException {
		}

		public NamingEnumeration list(Name name) throws NamingException {
			return null;
		}

		public NamingEnumeration list(String name) throws NamingException {
			return null;
		}

		public NamingEnumeration listBindings(Name name) throws NamingException {
			return null;
		}

		public NamingEnumeration listBindings(String name)
				throws NamingException {
			return null;
		}

		public void destroySubcontext(Name name) throws NamingException {
		}

		public void destroySubcontext(String name) throws NamingException {
		}

		public Context createSubcontext(Name name) throws NamingException {
			return null;
		}

		public Context createSubcontext(String name) throws NamingException {
			return null;
		}

		public Object lookupLink(Name name) throws NamingException {
			return null;
		}

		public Object lookupLink(String name) throws NamingException {
			return null;
		}

		public NameParser getNameParser(Name name) throws NamingException {
			return null;
		}

		public NameParser getNameParser(String name) throws NamingException {
			return null;
		}

		public Name composeName(Name name, Name prefix) throws NamingException {
			return null;
		}

		public String composeName(String name, String prefix)
				throws NamingException {
			return null;
		}

		public Object addToEnvironment(String propName, Object propVal)
				throws NamingException {
			return null;
		}

		public Object removeFromEnvironment(String propName)
				throws NamingException {
			return null;
		}

		public Hashtable getEnvironment() throws NamingException {
			return null;
		}

		public void close() throws NamingException {
		}

		public String getNameInNamespace() throws NamingException {
			return "";
		}

		public void modifyAttributes(Name name, int mod_op, Attributes attrs)
				throws NamingException {
		}

		public void modifyAttributes(String name, int mod_op, Attributes attrs)
				throws NamingException {
		}

		public void modifyAttributes(Name name, ModificationItem mods[])
				throws NamingException {
		}

		public void modifyAttributes(String name, ModificationItem mods[])
				throws NamingException {
		}

		public void bind(Name name, Object obj, Attributes attrs)
				throws NamingException {
		}

		public void bind(String name, Object obj, Attributes attrs)
				throws NamingException {
		}

		public void rebind(Name name, Object obj, Attributes attrs)
				throws NamingException {
		}

		public void rebind(String name, Object obj, Attributes attrs)
				throws NamingException {
		}

		public DirContext createSubcontext(Name name, Attributes attrs)
				throws NamingException {
			return null;
		}

		public DirContext createSubcontext(String name, Attributes attrs)
				throws NamingException {
			return null;
		}

		public DirContext getSchema(Name name) throws NamingException {
			return null;
		}

		public DirContext getSchema(String name) throws NamingException {
			return null;
		}

		public DirContext getSchemaClassDefinition(Name name)
				throws NamingException {
			return null;
		}

		public DirContext getSchemaClassDefinition(String name)
				throws NamingException {
			return null;
		}

		public NamingEnumeration search(Name name, Attributes matchingAttributes,
				String attributesToReturn[]) throws NamingException {
			return null;
		}

		public NamingEnumeration search(String name,
				Attributes matchingAttributes, String attributesToReturn[])
				throws NamingException {
			return null;
		}

		public NamingEnumeration search(Name name, Attributes matchingAttributes)
				throws NamingException {
			return null;
		}

		public NamingEnumeration search(String name, Attributes matchingAttributes)
				throws NamingException {
			return null;
		}

		public NamingEnumeration search(Name name, String filter,
				SearchControls cons) throws NamingException {
			return null;
		}

		public NamingEnumeration search(String name, String filter,
				SearchControls cons) throws NamingException {
			return null;
		}

		public NamingEnumeration search(Name name, String filterExpr,
				Object filterArgs[], SearchControls cons) throws NamingException {
			return null;
		}

		public NamingEnumeration search(String name, String filterExpr,
				Object filterArgs[], SearchControls cons) throws NamingException {
			return null;
		}
	}

	public static void main(String[] args) {
		// Connects and disconnects once; the host comes from the ldap.host system property with a
		// built-in default, and any failure only prints its message.
		Ldap test = new Ldap();
		try {
			test.connect(System.getProperty("ldap.host", "192.168.0.82"), 389,
					"cn=root,o=corp.example,c=ch", "simple", "PASSWORD");
			test.disConnect();
		} catch (Exception ex) {
			System.out.print(ex.getMessage());
		}
	}

}
