/*
 * Exercises dirmanage as one user's session against the service bound as zalrorex and the
 * directory. It covers the constructor's inbox lookup, login, password change, logoff, and
 * transfermail with its flag bits. Bit 1 sends, bit 2 asks for a read receipt and bit 4 keeps a
 * sent copy; without bit 1 the mail is stored as a draft. Mail files are told apart by name
 * prefix: in for received, sn for sent and dn for drafts. Inboxes are emptied before each test,
 * and tests that change bob's password or quota restore them in finally blocks.
 */
package org.zalrorex.services.dir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.zalrorex.services.file.FileServiceinterface;

import support.Services;

public class AccountAndSendTest {
	static final String D = Services.DOMAIN, AT = "@" + D;

	private FileServiceinterface service;
	private dirmanage alice, bob;

	/** A dirmanage for a user, as dirmanage.main makes it. */
	public static dirmanage dm(String user) throws Exception {
		return new dirmanage("127.0.0.1", user, D, "127.0.0.1", 389,
				"cn=root,o=mail.example,c=ch", "simple", "CHANGE_ME");
	}

	/** The names of the mails in a folder whose names start with prefix. */
	static String[] mails(String dir, String prefix) {
		// Counts only plain files, so a sub-folder with a matching name is left out; sorting gives
		// a fixed order.
		String[] names = new File(dir).list((d, n) -> n.startsWith(prefix)
				&& new File(d, n).isFile());
		Arrays.sort(names);
		return names;
	}

	static MimeMessage parse(byte[] mail) throws Exception {
		return new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(mail));
	}

	@Before
	public void setUp() throws Exception {
		Services.server("127.0.0.1", Services.ZALROREX, "null");
		service = (FileServiceinterface) Naming.lookup("//127.0.0.1/zalrorex");
		for (String u : new String[] { "alice", "bob", "dev", "full" })
			Services.clear(Services.inbox(u, D));
		alice = dm("alice");
		bob = dm("bob");
	}

	@Test
	public void constructorFindsTheUsersInbox() throws Exception {
		assertEquals(Services.inbox("alice", D), alice.path);
		// An unknown user leaves path null rather than throwing.
		assertNull("no such user", dm("nobody").path);
	}

	@Test
	public void loginChecksThePassword() throws Exception {
		assertTrue(alice.login("alice", D, "alice-pass"));
		assertFalse(alice.login("alice", D, "bob-pass"));
		// "*" would match any value if it were raw filter text, so it must be refused as a
		// password.
		assertFalse(alice.login("alice", D, "*"));
		assertFalse(alice.login("nobody", D, "alice-pass"));
	}

	@Test
	public void changepasswordThenLoginWithTheNewOne() throws Exception {
		assertTrue(bob.changepassword("bob", D, "new-pass"));
		try {
			assertTrue(bob.login("bob", D, "new-pass"));
			assertFalse(bob.login("bob", D, "bob-pass"));
		} finally {
			// Restores bob's password even when an assertion fails, so later tests find it
			// unchanged.
			bob.changepassword("bob", D, "bob-pass");
		}
	}

	@Test
	public void disconnectLogsOff() throws Exception {
		// After disconnect, path is null, so createdir throws NullPointerException before touching
		// the disk; the last check confirms nothing was created.
		alice.disconnect();
		assertNull(alice.path);
		try {
			alice.createdir("after");
			fail("still acting for the user");
		} catch (NullPointerException expected) {
		}
		assertFalse(new File(Services.inbox("alice", D), "after").exists());
	}

	@Test
	public void serviceLoginChecksTheMailAddressAndPassword() throws Exception {
		// The service login takes a full mail address rather than user and domain.
		assertTrue(service.login("alice" + AT, "alice-pass"));
		assertFalse(service.login("alice" + AT, "wrong"));
		assertFalse(service.login("nobody" + AT, "alice-pass"));
	}

	@Test
	public void sendReturnsUnknownAndFullUsers() throws Exception {
		// Arguments are subject, text, to, cc, bcc, attachments and flag; ret[0] lists unknown
		// recipients and ret[1] full ones.
		String[][] ret = alice.transfermail("s", "text", new String[] { "bob" + AT, "nobody" + AT },
				new String[] { "full" + AT }, new String[] { "dev" + AT }, null, 1);
		assertArrayEquals(new String[] { "nobody" + AT }, ret[0]);
		assertArrayEquals(new String[] { "full" + AT }, ret[1]);
		assertEquals(1, mails(bob.path, "in").length);
		// The bcc recipient gets a copy too.
		assertEquals("bcc", 1, mails(Services.inbox("dev", D), "in").length);
		assertEquals(0, new File(Services.inbox("full", D)).list().length);
		assertEquals("no sent copy without bit 4", 0, mails(alice.path, "s").length);
		// When every recipient is delivered, the result is null rather than empty lists.
		assertNull(alice.transfermail("s", "text", new String[] { "bob" + AT }, null, null, null,
				1));
	}

	@Test
	public void flagFourKeepsASentCopy() throws Exception {
		// Flag 5 is bits 1 and 4: sent, with a copy kept under an sn name.
		alice.transfermail("kept", "text", new String[] { "bob" + AT }, null, null, null, 5);
		String[] sent = mails(alice.path, "sn");
		assertEquals(1, sent.length);
		assertEquals("kept", parse(alice.viewmail(sent[0])).getSubject());
		// Type s counts the sent copies.
		assertEquals(1, alice.getTotalMails("", "s"));
	}

	@Test
	public void flagTwoAsksForAReceipt() throws Exception {
		// Flag 3 is bits 1 and 2; checkre on the receiver's file gives the address to notify, or
		// "" when no receipt was asked for.
		alice.transfermail("r", "text", new String[] { "bob" + AT }, null, null, null, 3);
		alice.transfermail("n", "text", new String[] { "bob" + AT }, null, null, null, 1);
		String[] in = mails(bob.path, "in");
		String receipt = "", none = "";
		for (String m : in) {
			// The subject tells which of the two files is which.
			if (parse(bob.viewmail(m)).getSubject().equals("r"))
				receipt = bob.checkre(m);
			else
				none = bob.checkre(m);
		}
		assertEquals("alice" + AT, receipt.trim());
		assertEquals("", none);
	}

	@Test
	public void withoutBitOneItIsADraft() throws Exception {
		// Flag 0 delivers nothing, returns null and stores a dn draft that keeps the bcc list in
		// its header.
		assertNull(alice.transfermail("draft", "text", new String[] { "bob" + AT }, null,
				new String[] { "dev" + AT }, null, 0));
		String[] drafts = mails(alice.path, "dn");
		assertEquals(1, drafts.length);
		assertEquals(0, new File(bob.path).list().length);
		MimeMessage draft = parse(alice.viewmail(drafts[0]));
		assertEquals("draft", draft.getSubject());
		assertEquals("dev" + AT, draft.getRecipients(MimeMessage.RecipientType.BCC)[0].toString());
		assertEquals(1, alice.getTotalMails("", "d"));
	}

	@Test
	public void attachmentAndChineseSubjectComeBackIntact() throws Exception {
		// Seeded random bytes give a binary attachment that must come back byte for byte; the
		// Chinese subject and text check charset handling.
		byte[] data = new byte[5000];
		new Random(1).nextBytes(data);
		File attach = new File("target/附件.bin");
		Files.write(attach.toPath(), data);
		alice.transfermail("中文主题", "中文内容", new String[] { "bob" + AT }, null, null,
				new String[] { attach.getPath() }, 1);
		String name = mails(bob.path, "in")[0];
		MimeMessage msg = parse(bob.viewmail(name));
		assertEquals("中文主题", msg.getSubject());
		Multipart mp = (Multipart) msg.getContent();
		// isAttachPart separates the text part from the file part.
		assertFalse(bob.isAttachPart(mp.getBodyPart(0)));
		assertEquals("中文内容", mp.getBodyPart(0).getContent());
		assertTrue(bob.isAttachPart(mp.getBodyPart(1)));
		assertArrayEquals(data, mp.getBodyPart(1).getInputStream().readAllBytes());
		assertEquals(1, bob.searchmail("", "中文主题", "", false, null, null, "").size());
	}

	@Test
	public void sendreceiptMailsTheSender() throws Exception {
		// Mails bob's receipt to the given address with the given subject.
		bob.sendreceipt("alice" + AT, "已读", "Subject: s", null);
		String[] in = mails(alice.path, "in");
		assertEquals(1, in.length);
		MimeMessage msg = parse(alice.viewmail(in[0]));
		assertEquals("已读", msg.getSubject());
		assertEquals("bob" + AT, msg.getFrom()[0].toString());
	}

	@Test
	public void transmitMailForwardsAStoredMail() throws Exception {
		alice.transfermail("原件", "text", new String[] { "bob" + AT }, null, null, null, 1);
		// Forwards a stored mail by file name; the copy arrives from bob with "Fw: " before the
		// subject.
		bob.TransmitMail(mails(bob.path, "in")[0], new String[] { "dev" + AT });
		String[] fw = mails(Services.inbox("dev", D), "in");
		assertEquals(1, fw.length);
		MimeMessage msg = parse(Files.readAllBytes(new File(Services.inbox("dev", D), fw[0])
				.toPath()));
		assertEquals("Fw: 原件", msg.getSubject());
		assertEquals("bob" + AT, msg.getFrom()[0].toString());
	}

	@Test
	public void updateUserSizeChangesTheCachedQuota() throws Exception {
		assertNull(alice.transfermail("s", "t", new String[] { "bob" + AT }, null, null, null, 1));
		// A quota of 10 makes the next send report bob as full; finally puts the large quota back
		// even on failure.
		service.updateUserSize("bob", D, 10);
		try {
			assertArrayEquals(new String[] { "bob" + AT }, alice.transfermail("s", "t",
					new String[] { "bob" + AT }, null, null, null, 1)[1]);
		} finally {
			service.updateUserSize("bob", D, 10000000);
		}
		// Sending works again right after the reset, so the service applies the size change at
		// once.
		assertNull(alice.transfermail("s", "t", new String[] { "bob" + AT }, null, null, null, 1));
	}
}
