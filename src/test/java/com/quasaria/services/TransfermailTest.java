/*
 * Calls transfermail on the RMI service bound as quasaria.mailservice and checks where the bytes
 * land. Local users get the mail in their inboxes; other domains get a kept copy in /mailtemp plus
 * an entry in /queue/eq. The call returns one result code per recipient. The users' inboxes are
 * emptied before each test; /mailtemp and /queue/eq may hold other files, so they are compared
 * before and after instead.
 */
package com.quasaria.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import support.Services;

public class TransfermailTest {
	/**
	 * The mail is longer than 100 bytes, so the user full cannot take it while the quota is
	 * enforced.
	 */
	static final byte[] MAIL = ("From: bob@local-domain.example\r\nSubject: t\r\n\r\n"
			+ "a body longer than the hundred bytes of the full user's quota, "
			+ "so that it cannot be delivered there\r\n").getBytes();
	static final String LOCAL = "@" + Services.DOMAIN;

	private FileServiceinterface service;

	@Before
	public void setUp() throws Exception {
		Services.server("127.0.0.1", Services.QUASARIA);
		service = (FileServiceinterface) Naming.lookup("//127.0.0.1/quasaria.mailservice");
		for (String u : new String[] { "dev", "alice", "full" })
			Services.clear(Services.inbox(u, Services.DOMAIN));
		Services.clear(Services.inbox("carol", "local-domain-alt.example"));
	}

	private static byte[] onlyMail(String inbox) throws Exception {
		File[] fs = new File(inbox).listFiles();
		assertEquals(Arrays.toString(fs), 1, fs.length);
		return Files.readAllBytes(fs[0].toPath());
	}

	private static Set<String> names(String dir) {
		return new HashSet<>(Arrays.asList(new File(dir).list()));
	}

	@Test
	public void localRecipientsGetTheMailInTheirInbox() throws Exception {
		// Snapshot to show later that no temporary file is left behind after local delivery.
		Set<String> temp = names("/mailtemp");
		int[] ret = service.transfermail(MAIL, "bob" + LOCAL, new String[] { "dev" + LOCAL },
				new String[] { "carol@local-domain-alt.example" }, 1);
		// One 0 per recipient, to-list then cc; carol's mail is also delivered to an inbox, under
		// its own domain.
		assertArrayEquals(new int[] { 0, 0 }, ret);
		assertArrayEquals(MAIL, onlyMail(Services.inbox("dev", Services.DOMAIN)));
		assertArrayEquals(MAIL, onlyMail(Services.inbox("carol", "local-domain-alt.example")));
		assertEquals("the temp mail is removed", temp, names("/mailtemp"));
	}

	@Test
	public void otherDomainsGoToTheOutgoingQueue() throws Exception {
		Set<String> temp = names("/mailtemp");
		// A remote recipient gives 1: a new file holding the mail appears in /mailtemp, and the
		// queue entry is named recipient, sender and that file name, each followed by a carriage
		// return.
		Set<String> queue = names("/queue/eq");
		assertArrayEquals(new int[] { 1 }, service.transfermail(MAIL, "bob" + LOCAL,
				new String[] { "x@remote.example" }, null, 1));
		Set<String> links = names("/mailtemp");
		links.removeAll(temp);
		assertEquals(1, links.size());
		String link = links.iterator().next();
		assertArrayEquals(MAIL, Files.readAllBytes(new File("/mailtemp", link).toPath()));
		Set<String> entries = names("/queue/eq");
		entries.removeAll(queue);
		assertEquals(new HashSet<>(Arrays.asList("x@remote.example\rbob" + LOCAL + "\r" + link
				+ "\r")), entries);
	}

	@Test
	public void oneResultPerRecipientInOrder() throws Exception {
		int[] ret = service.transfermail(MAIL, "bob" + LOCAL, new String[] { "nobody" + LOCAL,
				"full" + LOCAL, "y@remote.example" }, new String[] { "alice" + LOCAL }, 1);
		// Codes follow recipient order, to-list then cc: -2 unknown user, -1 full mailbox, 1
		// remote, 0 delivered.
		assertArrayEquals(new int[] { -2, -1, 1, 0 }, ret);
		assertEquals(0, new File(Services.inbox("full", Services.DOMAIN)).list().length);
	}

	@Test
	public void overQuotaIsDeliveredWhenDeleteSignIsZero() throws Exception {
		// With a last argument of 0 the quota is not enforced, so full accepts the mail.
		assertArrayEquals(new int[] { 0 }, service.transfermail(MAIL, "bob" + LOCAL,
				new String[] { "full" + LOCAL }, null, 0));
		assertTrue(onlyMail(Services.inbox("full", Services.DOMAIN)).length > 100);
	}
}
