/*
 * Lists, pages, sorts, counts and searches bob's inbox through dirmanage. setUp sends three mails
 * with text of different lengths, so their file sizes differ. It renames the last one from an in
 * prefix to io, which marks it read. It then sets modification times 30, 20 and 10 seconds in the
 * past, fixing the date order no matter how fast the sends ran. Each sort field number is pinned
 * by the order it gives for these three mails.
 */
package org.zalrorex.services.dir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import support.Services;

/**
 * Bob's inbox holds m1 (from alice, subject "b", small, oldest), m2 (from dev, subject "A",
 * largest) and m3 (from alice, subject "c", newest, read).
 */
public class ReadTest {
	static final String AT = "@" + Services.DOMAIN;

	private dirmanage bob;
	private String m1, m2, m3;
	private Date start;

	/**
	 * Returns the name of the one new in file by comparing the inbox before and after; the text is
	 * size x characters, so size controls the file length.
	 */
	private String send(dirmanage from, String subject, int size) throws Exception {
		List<String> before = Arrays.asList(AccountAndSendTest.mails(bob.path, "in"));
		char[] text = new char[size];
		Arrays.fill(text, 'x');
		from.transfermail(subject, new String(text), new String[] { "bob" + AT }, null, null,
				null, 1);
		List<String> after = new ArrayList<>(Arrays.asList(AccountAndSendTest.mails(bob.path,
				"in")));
		after.removeAll(before);
		return after.get(0);
	}

	@Before
	public void setUp() throws Exception {
		Services.server("127.0.0.1", Services.ZALROREX, "null");
		Services.clear(Services.inbox("bob", Services.DOMAIN));
		bob = AccountAndSendTest.dm("bob");
		dirmanage alice = AccountAndSendTest.dm("alice");
		// start lies two seconds before the sends, giving slack for clock steps in the date
		// search.
		start = new Date(System.currentTimeMillis() - 2000);
		m1 = send(alice, "b", 10);
		m2 = send(AccountAndSendTest.dm("dev"), "A", 3000);
		m3 = send(alice, "c", 1000);
		// Renaming in to io is what marks m3 read for sorting and searching.
		bob.dirRename(m3, "io" + m3.substring(2));
		m3 = "io" + m3.substring(2);
		long now = System.currentTimeMillis();
		new File(bob.path, m1).setLastModified(now - 30000);
		new File(bob.path, m2).setLastModified(now - 20000);
		new File(bob.path, m3).setLastModified(now - 10000);
	}

	/**
	 * fileHeadPage returns three parallel arrays: sizes as strings, header text and file names;
	 * the loop checks every size against the file on disk.
	 */
	private String[] page(int page, int sort, boolean ascending, int count) throws Exception {
		String[][] heads = bob.fileHeadPage("", page, sort, ascending, count, "i");
		for (int i = 0; i < heads[2].length; i++) {
			assertEquals(String.valueOf(new File(bob.path, heads[2][i]).length()), heads[0][i]);
			assertTrue(heads[1][i], heads[1][i].contains("Subject: "));
		}
		return heads[2];
	}

	@Test
	public void fileheadListGivesSizesHeadersAndNames() throws Exception {
		String[][] list = bob.fileheadList("");
		assertEquals(3, list[2].length);
		int i = Arrays.asList(list[2]).indexOf(m2);
		assertEquals(String.valueOf(new File(bob.path, m2).length()), list[0][i]);
		assertTrue(list[1][i], list[1][i].contains("From: dev" + AT));
	}

	@Test
	public void fileHeadPageSortsByEachFieldBothWays() throws Exception {
		// Field 0 follows the modification times set in setUp; field 1 follows size, with texts of
		// 10, 1000 and 3000 characters.
		assertArrayEquals(new String[] { m1, m2, m3 }, page(1, 0, true, 10));
		assertArrayEquals(new String[] { m3, m2, m1 }, page(1, 0, false, 10));
		assertArrayEquals(new String[] { m1, m3, m2 }, page(1, 1, true, 10));
		assertArrayEquals(new String[] { m2, m3, m1 }, page(1, 1, false, 10));
		assertArrayEquals("read first", new String[] { m3, m1, m2 }, page(1, 2, true, 10));
		assertArrayEquals("new first", new String[] { m2, m1, m3 }, page(1, 2, false, 10));
		// Field 3 orders by sender: dev comes after alice, and m1 and m3 share a sender, so only
		// m2's place is fixed.
		assertEquals(m2, page(1, 3, true, 10)[2]);
		assertEquals(m2, page(1, 3, false, 10)[0]);
		// Field 4 orders by subject: A, b, c for m2, m1, m3.
		assertArrayEquals(new String[] { m2, m1, m3 }, page(1, 4, true, 10));
		assertArrayEquals(new String[] { m3, m1, m2 }, page(1, 4, false, 10));
	}

	@Test
	public void fileHeadPageCutsPages() throws Exception {
		// Pages count from 1; with 2 per page the three mails split 2 and 1, and a page past the
		// end throws, seen as RemoteException.
		assertArrayEquals(new String[] { m1, m2 }, page(1, 0, true, 2));
		assertArrayEquals(new String[] { m3 }, page(2, 0, true, 2));
		try {
			page(5, 0, true, 2);
			throw new AssertionError("page past the end");
		} catch (java.rmi.RemoteException expected) {
		}
	}

	@Test
	public void getTotalMailsCountsInboxSentAndDrafts() throws Exception {
		// Flags 5 and 0 add a sent copy and a draft without changing the three inbox mails.
		bob.transfermail("s", "t", new String[] { "alice" + AT }, null, null, null, 5);
		bob.transfermail("d", "t", new String[] { "alice" + AT }, null, null, null, 0);
		assertEquals(3, bob.getTotalMails("", "i"));
		assertEquals(1, bob.getTotalMails("", "s"));
		assertEquals(1, bob.getTotalMails("", "d"));
	}

	@Test
	public void searchmailBySubjectFromDateAndReadTag() throws Exception {
		// Arguments are folder, subject, sender, a date switch, start, end and read tag; each hit
		// is a String[] whose first element is the file name.
		assertEquals(m2, ((String[]) bob.searchmail("", "A", "", false, null, null, "").get(0))[0]);
		assertEquals(2, bob.searchmail("", "", "alice" + AT, false, null, null, "").size());
		Date end = new Date(System.currentTimeMillis() + 2000);
		// All three fall between start and two seconds ahead, although their file times lie before
		// start, so the search does not use those times.
		assertEquals(3, bob.searchmail("", "", "", true, start, end, "").size());
		assertEquals(0, bob.searchmail("", "", "", true, new Date(0), start, "").size());
		// Tag o keeps read mail (m3), and n keeps unread mail (m1 and m2).
		List<?> read = bob.searchmail("", "", "", false, null, null, "o");
		assertEquals(1, read.size());
		assertEquals(m3, ((String[]) read.get(0))[0]);
		assertEquals(2, bob.searchmail("", "", "", false, null, null, "n").size());
	}

	@Test
	public void getDirSizeForOneAndForMany() throws Exception {
		long one = new File(bob.path, m1).length(), two = new File(bob.path, m2).length();
		long all = one + two + new File(bob.path, m3).length();
		// "" stands for the whole inbox, the sum of the three files.
		assertEquals(all, bob.getDirSize(""));
		assertEquals(one, bob.getDirSize(m1));
		// The array form returns one size per name, in order.
		assertArrayEquals(new long[] { one, two, all }, bob.getDirSize(new String[] { m1, m2,
				"" }));
	}

	@Test
	public void aMailWithNoBlankLineNorSubjectIsListedSortedAndSearched() throws Exception {
		// A mail with only a From line must still work: checkre gives "", it is listed, it sorts
		// first by subject, and it does not match a subject search.
		Files.write(new File(bob.path, "in-bare").toPath(), ("From: dev" + AT + "\n").getBytes());
		assertEquals("", bob.checkre("in-bare"));
		assertEquals(4, bob.fileheadList("")[2].length);
		assertEquals("in-bare", bob.fileHeadPage("", 1, 4, true, 10, "i")[2][0]);
		assertEquals(1, bob.searchmail("", "A", "", false, null, null, "").size());
	}
}
