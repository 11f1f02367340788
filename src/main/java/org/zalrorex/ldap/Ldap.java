/*
 * Wraps one JNDI LDAP connection and offers add, delete, search and modify operations on directory
 * entries, turning JNDI naming errors into an LdapException with a short message. connect builds
 * the shared env table and opens lctx, which every other operation reads, so connect has to
 * succeed before any of them, and disConnect closes it at the end. Search results are flattened
 * into Vectors of strings, in one of several shapes chosen by the overload. The upsert and
 * value-removal forms of modify first read the entry through an object-scope search and then send
 * remove, replace or add requests, while add builds its entry from an LDAPAttributes object.
 */
package org.zalrorex.ldap;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class Ldap {
	/**
	 * Set by connect to the principal it binds as.
	 */
	protected String ROOTDN;// 超级用户名称

	/**
	 * Mode codes for the four-argument modify overloads; mode 2 (value removal) has no named
	 * constant and is tested as a literal.
	 */
	public static int MODIFY_ADD = 0;

	public static int MODIFY_REPLACE = 1;

	/**
	 * The scope codes are passed unchanged to SearchControls.setSearchScope, whose object,
	 * one-level and subtree scopes use the same numbers 0, 1 and 2.
	 */
	public static int OBJECT_SCOPE = 0;

	public static int ONELEVEL_SCOPE = 1;

	public static int SUBTREE_SCOPE = 2;

	/**
	 * Kept across calls: connect overwrites its five keys each time, while entries put through
	 * setLdapenv stay in place for every later connect.
	 */
	protected Hashtable env = new Hashtable();// 定义连接环境参数

	/**
	 * Null until connect succeeds; each operation other than connect and disConnect calls it
	 * directly, so calling them first ends in a NullPointerException.
	 */
	protected LdapContext lctx;// 定义连接

	/**
	 * A value as the search forms return it: binary values (byte[], such as userPassword) are
	 * read as UTF-8 text.
	 */
	private static String text(Object value) {
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8)
				: (String) value;
	}

	/**
	 * Adds an extra JNDI environment property; it takes effect only at the next connect, because
	 * the context is created from env there.
	 */
	protected void setLdapenv(String properties, String value) {
		env.put(properties, value);
	}

	public boolean connect(String host, int port, String rootdn,
			String authentication, String passwd) throws LdapException {
		boolean flag = false;
		// Names the JDK's built-in LDAP service provider as the initial context factory.
		String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
		String url = "ldap://" + host + ":" + port;
		ROOTDN = rootdn;
		try {
			// 设置连接环境参数
			env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
			env.put(Context.PROVIDER_URL, url);
			env.put(Context.SECURITY_PRINCIPAL, rootdn);
			env.put(Context.SECURITY_AUTHENTICATION, authentication);
			env.put(Context.SECURITY_CREDENTIALS, passwd);
			// The JNDI LDAP provider opens and authenticates the connection here, so unreachable
			// hosts and bad credentials fail at this call. A context from an earlier connect is
			// closed.
			if (lctx != null) {
				lctx.close();
			}
			lctx = new InitialLdapContext(env, null);
			if (lctx == null) {
				flag = false;
				throw new LdapException("LDAP服务器连接失败");
			}
		} catch (javax.naming.CommunicationException e) {
			// The catches run from specific to general so that an unreachable server, rejected
			// credentials and a malformed dn each get their own message, and any other naming
			// error keeps its JNDI text.
			throw new LdapException("不知名的LDAP服务器或端口错误");
		} catch (javax.naming.AuthenticationException e) {
			throw new LdapException("LDAP认证错误");
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		flag = true;
		return flag;
	}

	/**
	 * Does nothing when no connect has succeeded, since lctx is then null.
	 */
	public void disConnect() throws LdapException {
		try {
			if (lctx != null) {
				lctx.close();
			}
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
	}

	/**
	 * attribute holds two parallel rows: attribute[0] names and attribute[1] values, one value per
	 * column. Columns with a null name or a null or empty value are skipped, and repeated names
	 * are merged into one multi-valued attribute before the entry is created at dn. The caller's
	 * arrays are changed: merged duplicate columns are set to null.
	 */
	protected boolean add(String dn, String[][] attribute) throws LdapException {
		boolean flag = false;
		LDAPAttributes attri = new LDAPAttributes();
		try {
			for (int i = 0; i < attribute[0].length; i++) {
				if ((attribute[0][i] == null) || (attribute[1][i] == null)
						|| (attribute[1][i].equals(""))) {
					continue; // 判断属性的内容值是否为空
				} else {
					// Scans only columns to the right of i for the same name; each hit is
					// collected and blanked, so the outer loop later skips it by the null test and
					// each name is added once. Example: names {cn, mail, mail} and values {a, x,
					// y}: at i=1 the scan finds column 2, num becomes 1, ve holds y, and column 2
					// becomes null.
					String temp = attribute[0][i];
					int num = 0;
					boolean isExist = false;
					Vector ve = new Vector();
					for (int k = i + 1; k < attribute[0].length; k++) {
						if (attribute[0][k] == null || attribute[1][k] == null
								|| attribute[1][k].equals("")) {
							continue;
						}
						if (attribute[0][k].equals(temp)) {
							isExist = true;
							num++;
							ve.add(attribute[1][k]);
							attribute[0][k] = null;
							attribute[1][k] = null;
						}
					}
					// The value of column i is appended after those found later, so in the example
					// above mail gets the values y then x; mulvalue has num+1 slots, one for each
					// collected value.
					if (isExist) {
						ve.add(attribute[1][i]);
						String[] mulvalue = new String[num + 1];
						for (int j = 0; j < ve.size(); j++) {
							mulvalue[j] = ve.get(j).toString();
						}
						attri.setAttributes(temp, mulvalue);
					} else
						attri.setAttribute(attribute[0][i], attribute[1][i]);
				}
			}
			// The object bound is LDAPAttributes, a DirContext whose getAttributes on the empty
			// name returns the collected attributes; the JNDI LDAP provider takes a bound
			// DirContext's attributes from there.
			lctx.bind(dn, attri);
			flag = true;
		} catch (javax.naming.NameAlreadyBoundException e) {
			throw new LdapException("ENTRY已经存在");
		} catch (javax.naming.NameNotFoundException e) {
			throw new LdapException("指定dn不存在");
		} catch (javax.naming.directory.SchemaViolationException e) {
			throw new LdapException("与ldap定义的SCHEMA冲突");
		} catch (javax.naming.directory.InvalidAttributeIdentifierException e) {
			throw new LdapException("属性未定义");
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}

	/**
	 * Removes only a leaf entry; an entry that still has children is refused with
	 * ContextNotEmptyException, which gets its own message.
	 */
	protected boolean delete(String dn) throws LdapException {
		boolean flag = false;
		try {
			lctx.destroySubcontext(dn);
			flag = true;
		} catch (javax.naming.ContextNotEmptyException e) {
			throw new LdapException("删除带有子树的节点");
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}

	/**
	 * Searches the whole subtree under basedn and returns one element per matching entry: a
	 * two-element Vector of parallel Vectors, names then values. A multi-valued attribute
	 * contributes one pair per value, so an entry with cn a and mail x and y gives names [cn,
	 * mail, mail] and values [a, x, y], in the order the server returned the attributes. The
	 * entry's dn is not included.
	 */
	protected Vector search(String basedn, String filter) throws LdapException {
		Vector Re = new Vector();
		try {
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(SUBTREE_SCOPE);
			// A missing basedn is not given its own message here; it falls into the general catch
			// and keeps the JNDI text.
			NamingEnumeration results = lctx.search(basedn, filter, constraints);
			while (results != null && results.hasMore()) {
				// Created per entry so each result element holds only that entry's attributes.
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
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return Re;
	}

	/**
	 * Like the subtree search but with a caller-chosen scope, and every matching entry's pairs are
	 * appended to one pair of Vectors created once outside the loop. The result always has exactly
	 * two elements, both empty when nothing matches, which the upsert forms of modify rely on when
	 * they call get(0) and get(1). Entry boundaries are lost, so this suits reading a single entry
	 * with OBJECT_SCOPE.
	 */
	protected Vector search(String basedn, int scope, String filter)
			throws LdapException {
		Vector Re = new Vector();
		Vector attri = new Vector();
		Vector attris = new Vector();
		try {
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(scope);
			NamingEnumeration results = lctx.search(basedn, filter, constraints);
			while (results != null && results.hasMore()) {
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
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return Re;
	}

	// 检测搜索是否有结果，有则返回真，没有则返回假
	public boolean searchfield(String basedn, int scope, String filter)
			throws LdapException {
		try {
			// Unlike compare, the matches are fetched with all their attributes, and a missing
			// basedn is reported with the JNDI text rather than its own message.
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(scope);
			NamingEnumeration results = lctx.search(basedn, filter, constraints);
			// Only whether a first match exists is checked; the rest of the enumeration is not
			// read, and the search is closed.
			if (results == null || !results.hasMore()) {
				return false;
			}
			results.close();
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return true;
	}

	// 搜索返回string类型的dn或者单属性的多个属性值，returnattri为"dn"时返回dn
	// 注意每个属性值占容器vector中的一个元素
	protected Vector search(String basedn, int scope, String filter,
			String returnattri) throws LdapException {
		Vector Re = new Vector();
		try {
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(scope);
			NamingEnumeration results = lctx.search(basedn, filter, constraints);
			while (results != null && results.hasMore()) {
				SearchResult sr = (SearchResult) results.next();
				String dn = sr.getName();
				// returnattri must not be null, since equals is called on it for each result. The
				// name in a SearchResult is relative to basedn: an empty name means the base entry
				// itself, otherwise basedn is appended, so basedn o=corp and a result named cn=a
				// give cn=a,o=corp.
				if (returnattri.equals("dn")) {
					if (dn.equals("")) {
						dn = basedn;
					} else {
						dn = sr.getName() + "," + basedn;
					}
					Re.addElement(dn);
				} else {
					Attributes attrs = sr.getAttributes();
					NamingEnumeration ne = attrs.getAll();

					while (ne.hasMoreElements()) {
						Attribute attr = (Attribute) ne.next();
						String attrID = attr.getID();
						for (Enumeration vals = attr.getAll(); vals
								.hasMoreElements();) {
							Object temp = vals.nextElement();
							// Attribute ids are matched with case-sensitive equals against the id
							// the server returns, so returnattri must be spelled the same way;
							// values of all matching entries go into one flat Vector, one element
							// per value.
							if (attrID.equals(returnattri)) {
								Re.addElement(text(temp));
							}
						}
					}
				}
			}
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return Re;
	}

	/**
	 * Returns one Vector[] per matching entry, slot i holding the values of returnattri[i]. For
	 * returnattri {cn, mail} and an entry with mail x and y but no cn, the element is [[], [x,
	 * y]].
	 */
	protected Vector search(String basedn, int scope, String filter,
			String returnattri[]) throws LdapException {
		Vector Re = new Vector();
		int n = returnattri.length;
		try {
			SearchControls constraints = new SearchControls();
			constraints.setSearchScope(scope);
			NamingEnumeration results = lctx.search(basedn, filter, constraints);
			while (results != null && results.hasMore()) {
				Vector[] aa = new Vector[n];
				SearchResult sr = (SearchResult) results.next();
				Attributes attrs = sr.getAttributes();
				NamingEnumeration ne = attrs.getAll();
				while (ne.hasMoreElements()) {
					Attribute attr = (Attribute) ne.next();
					String attrID = attr.getID();
					// Each returned attribute is compared with every requested id,
					// case-sensitively as in the single-attribute form.
					for (int i = 0; i < n; i++) {
						Vector attrvector = new Vector();
						if (attrID.equals(returnattri[i])) {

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
					// Slots for ids the entry lacks are filled with empty Vectors, so callers can
					// read every slot without a null check.
					for (int k = 0; k < n; k++) {
						if (aa[k] == null) {
							aa[k] = new Vector();
						}
					}
					Re.addElement(aa);
				}
			}
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}

		return Re;
	}

	/**
	 * Removes the whole attribute named attri: a REMOVE_ATTRIBUTE item carrying no values drops
	 * all of its values. An attribute the entry lacks is reported through
	 * NoSuchAttributeException.
	 */
	protected boolean modify(String dn, String attri) throws LdapException {
		boolean flag = false;
		try {
			ModificationItem[] mods = new ModificationItem[1];
			Attribute mod = new BasicAttribute(attri);// 注意没有值
			mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod);// 删除属性
			lctx.modifyAttributes(dn, mods);
			flag = true;
		} catch (javax.naming.directory.SchemaViolationException e) {
			throw new LdapException("与ldap定义的SCHEMA冲突");
		} catch (javax.naming.NameNotFoundException e) {
			throw new LdapException("指定dn不存在");
		} catch (javax.naming.directory.NoSuchAttributeException e) {
			throw new LdapException("DN中没有指定的属性");
		} catch (javax.naming.directory.InvalidAttributeIdentifierException e) {
			throw new LdapException("属性未定义");
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}

	/**
	 * Same removal for several attributes, sent as one modify request with one item per name, in
	 * array order.
	 */
	protected boolean modify(String dn, String attri[]) throws LdapException {
		boolean flag = false;
		try {
			int n = attri.length;
			ModificationItem[] mods = new ModificationItem[n];
			for (int i = 0; i < n; i++) {
				Attribute mod = new BasicAttribute(attri[i]);// 注意没有值
				mods[i] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod);
			}
			lctx.modifyAttributes(dn, mods);
			flag = true;
		} catch (javax.naming.directory.SchemaViolationException e) {
			throw new LdapException("与ldap定义的SCHEMA冲突");
		} catch (javax.naming.NameNotFoundException e) {
			throw new LdapException("指定dn不存在");
		} catch (javax.naming.directory.NoSuchAttributeException e) {
			throw new LdapException("DN中没有指定的属性");
		} catch (javax.naming.directory.InvalidAttributeIdentifierException e) {
			throw new LdapException("属性未定义");
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}

	/**
	 * Mode 0 adds value to attri and keeps existing values; mode 1 replaces all values with value;
	 * mode 2 removes just value. Any other mode matches no branch and returns false without
	 * contacting the server.
	 */
	protected boolean modify(String dn, String attri, String value, int mode)
			throws LdapException {
		/* mode参数为0,为添加属性mode参数为1，为修改属性，mode参数为2,为删除属性值 */
		boolean flag = false;
		try {
			if (mode == MODIFY_ADD) {// 添加属性
				ModificationItem[] mods = new ModificationItem[1];
				Attribute mod = new BasicAttribute(attri, value);
				mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod);
				lctx.modifyAttributes(dn, mods);
				flag = true;
			}
			if (mode == MODIFY_REPLACE) {// 修改属性值
				ModificationItem[] mods = new ModificationItem[1];
				Attribute mod0 = new BasicAttribute(attri, value);
				mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
						mod0);
				lctx.modifyAttributes(dn, mods);
				flag = true;
			}
			// 删除一个属性的某个值：先把它的属性值都取出来，删除该属性以后，
			// 再把不需要删除的值添加回去
			if (mode == 2) {// 删除一个属性值
				// Reads the current values of attri from the entry itself; an empty result means
				// the attribute is absent.
				Vector temp = search(dn, OBJECT_SCOPE, "(objectClass=*)", attri);
				if (temp.isEmpty()) {
					throw new LdapException("DN中没有指定的属性");
				} else {
					int j = 0;
					boolean valueflag = false;
					for (j = 0; j < temp.size(); j++) {
						if (temp.get(j).toString().equals(value)) {
							valueflag = true;
							break;
						}
					}
					if (!valueflag) {
						throw new LdapException("属性中没有指定的值");
					}
					// Builds the values to keep. Example: current values [a, b, c] and value b
					// give atr [attri, attri] and atrs [a, c]. Values are compared exactly and
					// case-sensitively.
					String atr[] = new String[temp.size() - 1];
					String atrs[] = new String[temp.size() - 1];
					int k = 0;
					for (int i = 0; i < temp.size(); i++) {
						if (!temp.get(i).toString().equals(value)) {
							atr[k] = attri;
							atrs[k] = temp.get(i).toString();
							k++;
						}
					}
					// Removal and add-back are two separate modify requests, the second with one
					// ADD item per kept value, so the removal is already applied when the add-back
					// runs; the result comes from the second call.
					flag = modify(dn, attri);
					flag = modify(dn, atr, atrs, MODIFY_ADD);
				}
			}
		} catch (javax.naming.directory.SchemaViolationException e) {
			throw new LdapException("与ldap定义的SCHEMA冲突");
		} catch (javax.naming.NameNotFoundException e) {
			throw new LdapException("指定dn不存在");
		} catch (javax.naming.directory.NoSuchAttributeException e) {
			throw new LdapException("DN中没有指定的属性");
		} catch (javax.naming.directory.InvalidAttributeIdentifierException e) {
			throw new LdapException("属性未定义");
		} catch (javax.naming.directory.AttributeInUseException e) {
			// In mode 0 the server reports adding a value the attribute already has in this way.
			throw new LdapException("属性在使用");
		} catch (javax.naming.directory.InvalidAttributeValueException e) {
			throw new LdapException("属性值不合法");
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}

	/**
	 * attri and value are parallel arrays and all items go in one modify request. Only modes 0 and
	 * 1 are handled; any other mode returns false.
	 */
	protected boolean modify(String dn, String attri[], String value[], int mode)
			throws LdapException {
		boolean flag = false;
		try {
			if (mode == MODIFY_ADD) {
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
			if (mode == MODIFY_REPLACE) {
				int n = attri.length;
				ModificationItem[] mods = new ModificationItem[n];
				for (int i = 0; i < n; i++) {
					Attribute mod = new BasicAttribute(attri[i], value[i]);
					mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							mod);
				}
				lctx.modifyAttributes(dn, mods);
				flag = true;
			}

		} catch (javax.naming.directory.SchemaViolationException e) {
			throw new LdapException("与ldap定义的SCHEMA冲突");
		} catch (javax.naming.NameNotFoundException e) {
			throw new LdapException("指定dn不存在");
		} catch (javax.naming.directory.NoSuchAttributeException e) {
			throw new LdapException("DN中没有指定的属性");
		} catch (javax.naming.directory.InvalidAttributeIdentifierException e) {
			throw new LdapException("属性未定义");
		} catch (javax.naming.directory.AttributeInUseException e) {
			throw new LdapException("属性在使用");
		} catch (javax.naming.directory.InvalidAttributeValueException e) {
			throw new LdapException("属性值不合法");
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}

	/**
	 * Sets attri to a single value whatever its current state: an existing attribute is replaced,
	 * or removed when value is null or empty; an absent one is added when value is non-empty.
	 * Absent with an empty value sends nothing and returns false.
	 */
	protected boolean modify(String dn, String attri, String value)
			throws LdapException {// 当属性存在时修改，不存在时添加
		boolean flag = false;
		// Snapshot of every name/value pair of the entry; only the name row is consulted, matched
		// case-sensitively against attri.
		Vector existat = this.search(dn, OBJECT_SCOPE, "(objectClass=*)");
		Vector existattri = (Vector) existat.get(0);
		Vector existattris = (Vector) existat.get(1);
		int i = existattri.size();
		String Re[][] = new String[2][i];
		for (int j = 0; j < i; j++) {
			Re[0][j] = (existattri.get(j)).toString();
			Re[1][j] = (existattris.get(j)).toString();
		}
		boolean existflag = false;
		for (int k = 0; k < Re[0].length; k++) {
			if (attri.equals(Re[0][k])) {
				existflag = true;
				break;
			}
		}
		if (existflag) {
			if (value == null || value.equals("")) {
				flag = this.modify(dn, attri);
			} else {
				flag = this.modify(dn, attri, value, MODIFY_REPLACE);
			}
		} else if (value != null && !value.equals("")) {
			flag = this.modify(dn, attri, value, MODIFY_ADD);
		}
		return flag;
	}

	/**
	 * Applies the single-attribute rule to each pair of attri and value in order, each as its own
	 * request. The snapshot is taken once before the loop, so a name given twice is judged by the
	 * entry's original state. The returned flag reflects only the last pair that caused a request;
	 * an empty array returns false.
	 */
	protected boolean modify(String dn, String attri[], String value[])
			throws LdapException {
		boolean flag = false;
		Vector existat = this.search(dn, OBJECT_SCOPE, "(objectClass=*)");
		Vector existattri = (Vector) existat.get(0);
		Vector existattris = (Vector) existat.get(1);
		int i = existattri.size();
		String Re[][] = new String[2][i];
		for (int j = 0; j < i; j++) {
			Re[0][j] = (existattri.get(j)).toString();
			Re[1][j] = (existattris.get(j)).toString();
		}
		for (int num = 0; num < attri.length; num++) {
			boolean existflag = false;
			String tempattri = attri[num];
			String tempvalue = value[num];
			for (int k = 0; k < Re[0].length; k++) {
				if (tempattri.equals(Re[0][k])) {
					existflag = true;
					break;
				}
			}
			if (existflag) {
				if (tempvalue == null || tempvalue.equals("")) {
					flag = this.modify(dn, tempattri);
				} else {
					flag = this.modify(dn, tempattri, tempvalue, MODIFY_REPLACE);
				}
			} else if (tempvalue != null && !tempvalue.equals("")) {
				flag = this.modify(dn, tempattri, tempvalue, MODIFY_ADD);
			}
		}
		return flag;
	}

	// 检测搜索是否有结果，有则返回真，否则返回假
	protected boolean compare(String basedn, int scope, String filter)
			throws LdapException {
		boolean flag = false;
		SearchControls ctls = new SearchControls();
		// Requests no attributes, so only the existence of a match is transferred.
		ctls.setReturningAttributes(new String[0]);
		ctls.setSearchScope(scope);
		try {
			NamingEnumeration re = lctx.search(basedn, filter, ctls);
			if (re.hasMore()) {
				flag = true;
				re.close();
			}
		} catch (javax.naming.InvalidNameException e) {
			throw new LdapException("指定dn为非法格式");
		} catch (javax.naming.NameNotFoundException e) {
			throw new LdapException("指定dn不存在");
		} catch (javax.naming.NamingException ne) {
			throw new LdapException(ne.getMessage());
		}
		return flag;
	}

	/**
	 * Minimal DirContext used as the object passed to bind in add: it carries a case-insensitive
	 * attribute set, answers getAttributes for the empty name, and every other method does nothing
	 * or returns null.
	 */
	public class LDAPAttributes implements javax.naming.directory.DirContext {
		public Attributes myAttrs;

		public LDAPAttributes() {
			myAttrs = new BasicAttributes(true);// ignore case
		}

		/**
		 * Stores one attribute with all given values; putting it replaces any attribute already
		 * held under the same name, ignoring case.
		 */
		public void setAttributes(String attributeName, String attributeValue[]) {
			Attribute attr = new BasicAttribute(attributeName);
			for (int i = 0; i < attributeValue.length; i++) {
				attr.add(attributeValue[i]);
			}
			myAttrs.put(attr);
		}

		/**
		 * Single-valued variant; it also replaces an earlier attribute of that name.
		 */
		public void setAttribute(String attributeName, String attributeValue) {
			myAttrs.put(attributeName, attributeValue);
		}

		public Attributes getAttributes(String name)
				throws javax.naming.NamingException {
			// Only the empty name, meaning this object itself, exists; any other name is reported
			// as not found.
			if (!name.equals("")) {
				throw new javax.naming.NameNotFoundException();
			}
			return myAttrs;
		}

		public Attributes getAttributes(javax.naming.Name name)
				throws javax.naming.NamingException {
			return getAttributes(name.toString());
		}

		/**
		 * Returns just the requested ids that are present; unknown ids are skipped, and an empty
		 * ids array gives an empty set.
		 */
		public Attributes getAttributes(String name, String[] ids)
				throws javax.naming.NamingException {
			if (!name.equals("")) {
				throw new javax.naming.NameNotFoundException();
			}
			Attributes answer = new BasicAttributes(true);
			Attribute target;
			for (int i = 0; i < ids.length; i++) {
				target = myAttrs.get(ids[i]);
				if (target != null) {
					answer.put(target);
				}
			}
			return answer;
		}

		public Attributes getAttributes(javax.naming.Name name, String[] ids)
				throws javax.naming.NamingException {
			return getAttributes(name.toString(), ids);

		}

		/**
		 * The naming and directory operations from here on ignore their arguments; those with a
		 * result return null, except getNameInNamespace, which returns an empty string.
		 */
		public Object lookup(javax.naming.Name name)
				throws javax.naming.NamingException {
			return null;
		}

		public Object lookup(String name) throws javax.naming.NamingException {
			return null;
		}

		public void bind(javax.naming.Name name, Object obj)
				throws javax.naming.NamingException {
		}

		public void bind(String name, Object obj)
				throws javax.naming.NamingException {
		}

		public void rebind(javax.naming.Name name, Object obj)
				throws javax.naming.NamingException {
		}

		public void rebind(String name, Object obj)
				throws javax.naming.NamingException {
		}

		public void unbind(javax.naming.Name name)
				throws javax.naming.NamingException {
		}

		public void unbind(String name) throws javax.naming.NamingException {
		}

		public void rename(javax.naming.Name name, javax.naming.Name newName)
				throws javax.naming.NamingException {
		}

		public void rename(String name, String newName)
				throws javax.naming.NamingException {
		}

		public javax.naming.NamingEnumeration list(javax.naming.Name name)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NamingEnumeration list(String name)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NamingEnumeration listBindings(javax.naming.Name name)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NamingEnumeration listBindings(String name)
				throws javax.naming.NamingException {
			return null;
		}

		public void destroySubcontext(javax.naming.Name name)
				throws javax.naming.NamingException {
		}

		public void destroySubcontext(String name)
				throws javax.naming.NamingException {
		}

		public javax.naming.Context createSubcontext(javax.naming.Name name)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.Context createSubcontext(String name)
				throws javax.naming.NamingException {
			return null;
		}

		public Object lookupLink(javax.naming.Name name)
				throws javax.naming.NamingException {
			return null;
		}

		public Object lookupLink(String name)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NameParser getNameParser(javax.naming.Name name)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NameParser getNameParser(String name)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.Name composeName(javax.naming.Name name,
				javax.naming.Name prefix) throws javax.naming.NamingException {
			return null;
		}

		public String composeName(String name, String prefix)
				throws javax.naming.NamingException {
			return null;
		}

		public Object addToEnvironment(String propName, Object propVal)
				throws javax.naming.NamingException {
			return null;
		}

		public Object removeFromEnvironment(String propName)
				throws javax.naming.NamingException {
			return null;
		}

		public Hashtable getEnvironment() throws javax.naming.NamingException {
			return null;
		}

		public void close() throws javax.naming.NamingException {
		}

		public String getNameInNamespace() throws javax.naming.NamingException {
			return "";
		}

		public void modifyAttributes(javax.naming.Name name, int modOp,
				Attributes attrs) throws javax.naming.NamingException {
		}

		public void modifyAttributes(String name, int modOp,
				Attributes attrs) throws javax.naming.NamingException {
		}

		public void modifyAttributes(javax.naming.Name name,
				javax.naming.directory.ModificationItem[] mods)
				throws javax.naming.NamingException {
		}

		public void modifyAttributes(String name,
				javax.naming.directory.ModificationItem[] mods)
				throws javax.naming.NamingException {
		}

		public void bind(javax.naming.Name name, Object obj, Attributes attrs)
				throws javax.naming.NamingException {
		}

		public void bind(String name, Object obj, Attributes attrs)
				throws javax.naming.NamingException {
		}

		public void rebind(javax.naming.Name name, Object obj, Attributes attrs)
				throws javax.naming.NamingException {
		}

		public void rebind(String name, Object obj, Attributes attrs)
				throws javax.naming.NamingException {
		}

		public javax.naming.directory.DirContext createSubcontext(
				javax.naming.Name name, Attributes attrs)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.directory.DirContext createSubcontext(
				String name, Attributes attrs)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.directory.DirContext getSchema(javax.naming.Name name)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.directory.DirContext getSchema(String name)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.directory.DirContext getSchemaClassDefinition(
				javax.naming.Name name) throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.directory.DirContext getSchemaClassDefinition(
				String name) throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NamingEnumeration search(javax.naming.Name name,
				Attributes matchingAttributes, String attributesToReturn[])
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NamingEnumeration search(String name,
				Attributes matchingAttributes, String attributesToReturn[])
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NamingEnumeration search(javax.naming.Name name,
				Attributes matchingAttributes)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NamingEnumeration search(String name,
				Attributes matchingAttributes)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NamingEnumeration search(javax.naming.Name name,
				String filter, SearchControls cons)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NamingEnumeration search(String name, String filter,
				SearchControls cons) throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NamingEnumeration search(javax.naming.Name name,
				String filterExpr, Object filterArgs[], SearchControls cons)
				throws javax.naming.NamingException {
			return null;
		}

		public javax.naming.NamingEnumeration search(String name,
				String filterExpr, Object filterArgs[], SearchControls cons)
				throws javax.naming.NamingException {
			return null;
		}

	}

	/**
	 * Connects with simple authentication on port 389 to the host in the ldap.host system
	 * property, falling back to a built-in default, then disconnects; any failure only prints its
	 * message.
	 */
	public static void main(String[] args) {
		Ldap test = new Ldap();
		try {
			test.connect(System.getProperty("ldap.host", "192.168.0.82"), 389,
					"cn=root,o=corp.example,c=ch", "simple", "<password>");
			test.disConnect();
		} catch (Exception ex) {
			System.out.print(ex.getMessage());
		}
	}
}
