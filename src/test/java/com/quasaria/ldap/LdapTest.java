package com.quasaria.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import support.Services;

/**
 * Both generations' Ldap classes against the stand-in; their protected members are called
 * through reflection, so one test serves the two classes of the same source.
 */
@RunWith(Parameterized.class)
public class LdapTest {
	static final String BASE = "o=corp.example,c=ch";
	/**
	 * Shorthands for getDeclaredMethod's parameter types; int.class, not Integer.class, because
	 * the methods take primitive ints.
	 */
	static final Class<?> S = String.class, SA = String[].class, I = int.class;

	@Parameters(name = "{0}")
	public static Collection<Object[]> classes() {
		// Each row is one run: its class is passed to the constructor, and name = "{0}" makes it
		// the run's label.
		return Arrays.asList(new Object[][] { { com.quasaria.ldap.Ldap.class },
				{ org.zalrorex.ldap.Ldap.class } });
	}

	private final Class<?> cls;
	private Object ldap;
	private String dn;

	public LdapTest(Class<?> cls) {
		this.cls = cls;
	}

	@Before
	public void connect() throws Exception {
		Services.base();
		// A new instance per test, so no connection state is shared between tests.
		ldap = cls.getDeclaredConstructor().newInstance();
		call("connect", new Class<?>[] { S, I, S, S, S }, "127.0.0.1", 389, "cn=root," + BASE,
				"simple", "PASSWORD");
		// System.nanoTime gives each test its own entry name, so a leftover entry from an earlier
		// run does not block add.
		dn = "ou=t" + System.nanoTime() + "," + BASE;
		// The name row repeats description, so add must merge both values into one attribute; l
		// gets "", which the first test shows leaves l absent; the ou value is dn between "ou="
		// and the first comma, "t123" for "ou=t123,o=corp.example,c=ch".
		call("add", new Class<?>[] { S, String[][].class }, dn, new String[][] {
				{ "objectClass", "ou", "description", "description", "l" },
				{ "organizationalUnit", dn.substring(3, dn.indexOf(',')), "one", "two", "" } });
	}

	/**
	 * getDeclaredMethod sees only methods declared on cls itself; setAccessible opens the
	 * protected ones, and the target's own exception replaces InvocationTargetException.
	 */
	private Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = cls.getDeclaredMethod(name, types);
		m.setAccessible(true);
		try {
			return m.invoke(ldap, args);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	/**
	 * fail() throws an AssertionError, which is not an Exception, so the catch cannot swallow a
	 * call that did not throw.
	 */
	private void fails(String message, String name, Class<?>[] types, Object... args)
			throws Exception {
		try {
			call(name, types, args);
			fail("no exception");
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	/** The values of attri in the entry, as a set. */
	private HashSet<Object> values(String attri) throws Exception {
		// Searches at scope 0 on the test entry's own dn, so only that entry's values come back.
		return new HashSet<>((Vector<?>) call("search", new Class<?>[] { S, I, S, S }, dn, 0,
				"(objectClass=*)", attri));
	}

	private static HashSet<Object> set(Object... o) {
		return new HashSet<>(Arrays.asList(o));
	}

	@Test
	public void connectFailuresGiveTheirMessages() throws Exception {
		Class<?>[] t = { S, I, S, S, S };
		// Replaces the instance connect() made with an unconnected one, so each connect below
		// starts from nothing.
		ldap = cls.getDeclaredConstructor().newInstance();
		// A wrong password and a port with no server each give their own message.
		fails("LDAP认证错误", "connect", t, "127.0.0.1", 389, "cn=root," + BASE, "simple", "wrong");
		fails("不知名的LDAP服务器或端口错误", "connect", t, "127.0.0.1", 1, "cn=root," + BASE,
				"simple", "PASSWORD");
	}

	@Test
	public void mainIsSilentWhenItConnects() throws Exception {
		// System.out is swapped for a buffer; the finally block restores it and clears ldap.host
		// even when main throws, so later tests are not affected.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setProperty("ldap.host", "127.0.0.1");
		try {
			System.setOut(new PrintStream(buf));
			// The cast to Object makes invoke pass the empty array as main's single argument
			// instead of spreading it as varargs.
			cls.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(out);
			System.clearProperty("ldap.host");
		}
		assertEquals("", buf.toString());
	}

	@Test
	public void addFoldsRepeatedNamesAndEachSearchFormFindsTheEntry() throws Exception {
		assertEquals(set("one", "two"), values("description"));
		assertEquals(set(), values("l"));
		// The filter for the test entry, e.g. (ou=t123).
		String ou = "(ou=" + dn.substring(3, dn.indexOf(',')) + ")";
		// The two-argument search gives one Vector per entry whose first element is the name list;
		// description is listed twice there, once per value.
		List<?> entries = (Vector<?>) call("search", new Class<?>[] { S, S }, BASE, ou);
		assertEquals(1, entries.size());
		List<?> names = (Vector<?>) ((Vector<?>) entries.get(0)).get(0);
		assertEquals(2, names.stream().filter("description"::equals).count());
		// Scope 2 returns a merged result whose second element holds the values.
		List<?> merged = (Vector<?>) call("search", new Class<?>[] { S, I, S }, BASE, 2, ou);
		assertTrue(((Vector<?>) merged.get(1)).containsAll(set("one", "two")));
		// With "dn" as the attribute, search returns just the matching entries' names.
		assertEquals(Arrays.asList(dn), call("search", new Class<?>[] { S, I, S, S }, BASE, 1,
				ou, "dn"));
		// The String[] form returns, per entry, one Vector per requested attribute in request
		// order; the absent l gives an empty one.
		Vector<?>[] slots = (Vector<?>[]) ((Vector<?>) call("search", new Class<?>[] { S, I, S,
				SA }, dn, 0, "(objectClass=*)", new String[] { "description", "l" })).get(0);
		assertEquals(set("one", "two"), new HashSet<>(slots[0]));
		assertTrue(slots[1].isEmpty());
		Class<?>[] t = { S, I, S };
		// searchfield tells whether any entry under the base matches; compare tells whether the
		// filter holds on the given entry.
		assertTrue((Boolean) call("searchfield", t, BASE, 2, ou));
		assertFalse((Boolean) call("searchfield", t, BASE, 2, "(ou=none)"));
		assertTrue((Boolean) call("compare", t, dn, 0, "(description=two)"));
		assertFalse((Boolean) call("compare", t, dn, 0, "(description=three)"));
	}

	@Test
	public void addLeavesOutRepeatedSlotsWithoutAValue() throws Exception {
		// dn now names a child of the per-test entry, so values() below reads the child.
		dn = "ou=c," + dn;
		// Of the three description slots only "one" is stored; null and "" are dropped.
		call("add", new Class<?>[] { S, String[][].class }, dn, new String[][] {
				{ "objectClass", "ou", "description", "description", "description" },
				{ "organizationalUnit", "c", "one", null, "" } });
		assertEquals(set("one"), values("description"));
	}

	@Test
	public void modifyFormsAddReplaceAndRemove() throws Exception {
		// The trailing int picks the operation; as the checks show, 0 adds, 1 replaces and 2
		// removes a value.
		Class<?>[] one = { S, S, S, I }, many = { S, SA, SA, I };
		call("modify", one, dn, "l", "a", 0);
		call("modify", one, dn, "l", "b", 1);
		assertEquals(set("b"), values("l"));
		call("modify", one, dn, "description", "one", 2);
		assertEquals(set("two"), values("description"));
		// Removing a value that is already gone throws with its own message.
		fails("属性中没有指定的值", "modify", one, dn, "description", "one", 2);
		call("modify", many, dn, new String[] { "st", "street" }, new String[] { "s", "x" }, 0);
		call("modify", many, dn, new String[] { "st" }, new String[] { "t" }, 1);
		assertEquals(set("t"), values("st"));
		// The forms without values remove the named attributes whole.
		call("modify", new Class<?>[] { S, S }, dn, "l");
		assertEquals(set(), values("l"));
		call("modify", new Class<?>[] { S, SA }, dn, new String[] { "st", "street" });
		assertEquals(set(), values("st"));
		assertEquals(set(), values("street"));
	}

	@Test
	public void modifySetsByExistence() throws Exception {
		Class<?>[] one = { S, S, S };
		// This form picks the operation from the entry: it replaces a present attribute, adds an
		// absent one, and removes the attribute on "".
		assertTrue((Boolean) call("modify", one, dn, "userPassword", "pw"));
		assertEquals("a binary attribute", set("pw"), values("userPassword"));
		assertTrue((Boolean) call("modify", one, dn, "description", "three"));
		assertEquals("present: replaced", set("three"), values("description"));
		assertTrue((Boolean) call("modify", one, dn, "l", "here"));
		assertEquals("absent: added", set("here"), values("l"));
		assertTrue((Boolean) call("modify", one, dn, "l", ""));
		assertEquals("empty: removed", set(), values("l"));
		// "" for an attribute that is already absent returns false.
		assertFalse((Boolean) call("modify", one, dn, "st", ""));
		call("modify", new Class<?>[] { S, SA, SA }, dn, new String[] { "description", "st" },
				new String[] { "four", "s" });
		assertEquals(set("four"), values("description"));
		assertEquals(set("s"), values("st"));
	}

	@Test
	public void deleteRemovesALeafAndRefusesAnEntryWithChildren() throws Exception {
		// The child makes dn a non-leaf, so deleting dn is refused until the child is gone.
		String child = "ou=c," + dn;
		call("add", new Class<?>[] { S, String[][].class }, child, new String[][] {
				{ "objectClass", "ou" }, { "organizationalUnit", "c" } });
		fails("删除带有子树的节点", "delete", new Class<?>[] { S }, dn);
		assertTrue((Boolean) call("delete", new Class<?>[] { S }, child));
		assertTrue((Boolean) call("delete", new Class<?>[] { S }, dn));
		// A one-level search under BASE no longer finds the deleted entry.
		assertFalse((Boolean) call("searchfield", new Class<?>[] { S, I, S }, BASE, 1,
				"(ou=" + dn.substring(3, dn.indexOf(',')) + ")"));
	}
}
