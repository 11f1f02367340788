/*
 * Tests dirmanage's folder operations inside alice's inbox, and the raw file calls of the zalrorex
 * RMI service. dirmanage takes names relative to the inbox root, while service calls take absolute
 * paths built from root. deletedir with mode 0 moves mail to the root under a tn name (in2 becomes
 * tn2); mode 1 deletes it outright. Paths that climb out of root, and empty names, are refused
 * before anything changes.
 */
package org.zalrorex.services.dir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.rmi.Naming;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.zalrorex.services.file.FileServiceinterface;

import support.Services;

public class FolderTest {
	static final String AT = "@" + Services.DOMAIN;
	/**
	 * A minimal mail, headers then a blank line and body, written straight into folders as stored
	 * mail.
	 */
	static final String MAIL = "From: bob" + AT + "\nSubject: m\n\nbody\n";

	private FileServiceinterface service;
	private dirmanage alice;
	private String root;

	@Before
	public void setUp() throws Exception {
		Services.server("127.0.0.1", Services.ZALROREX, "null");
		service = (FileServiceinterface) Naming.lookup("//127.0.0.1/zalrorex");
		root = Services.inbox("alice", Services.DOMAIN);
		Services.clear(root);
		alice = AccountAndSendTest.dm("alice");
	}

	private boolean exists(String relative) {
		return new File(root, relative).exists();
	}

	@Test
	public void createListCopyMoveAndRename() throws Exception {
		assertTrue(alice.createdir("f1"));
		// createdir also accepts an absolute path under root.
		assertTrue(alice.createdir(root + "/f2", "abs"));
		assertEquals(new HashSet<>(Arrays.asList("f1", "f2")),
				new HashSet<>(Arrays.asList(alice.dirList(""))));
		service.write(root + "/f1/in1", MAIL);
		// dircopy copies a folder's mail into another folder under the same names.
		assertTrue(alice.dircopy("f1", "f2"));
		assertEquals(MAIL, service.read(root + "/f2/in1"));
		assertTrue(alice.createdir("f3"));
		// dirmove moves one mail into a folder, leaving nothing at the source.
		assertTrue(alice.dirmove("f1/in1", "f3"));
		assertFalse(exists("f1/in1"));
		assertTrue(exists("f3/in1"));
		assertTrue(alice.dirRename("f3", "f4"));
		assertTrue(exists("f4/in1"));
		assertFalse(exists("f3"));
	}

	@Test
	public void deletedirDeletesOrMovesToTrash() throws Exception {
		alice.createdir("f1");
		service.write(root + "/f1/in1", MAIL);
		service.write(root + "/in2", MAIL);
		service.write(root + "/in3", MAIL);
		assertTrue(alice.deletedir("in2", 0));
		assertFalse(exists("in2"));
		assertEquals(MAIL, service.read(root + "/tn2"));
		// Mode 0 on a folder moves its mail to a tn name at the root and removes the folder.
		assertTrue("a folder's mail goes to trash", alice.deletedir("f1", 0));
		assertFalse(exists("f1"));
		assertTrue(exists("tn1"));
		// Mode 1 keeps no trash copy, so only the two tn files remain.
		assertTrue(alice.deletedir("in3", 1));
		assertEquals(new HashSet<>(Arrays.asList("tn1", "tn2")),
				new HashSet<>(Arrays.asList(new File(root).list())));
		alice.createdir("f5");
		assertTrue(alice.deleteabsolutedir(root + "/f5"));
		assertFalse(exists("f5"));
	}

	@Test
	public void parentAndEmptyNamesAreRefused() throws Exception {
		try {
			// ".." segments that climb above root raise IOException before any folder is made.
			alice.createdir("f/../../x");
			fail("..");
		} catch (java.io.IOException e) {
			assertTrue(e.getMessage().startsWith("Path must stay under the user root"));
		}
		// Blank names and "/" are refused with the same message, and the root folder survives.
		for (String name : new String[] { "", " ", "/" }) {
			try {
				alice.deletedir(name, 1);
				fail("empty");
			} catch (Exception e) {
				assertEquals("Directory or file name should not be empty or /", e.getMessage());
			}
		}
		assertTrue(new File(root).isDirectory());
	}

	@Test
	public void rawCallsOverRmi() throws Exception {
		String f = root + "/raw";
		assertTrue(service.newFile(f));
		// write appends, so two writes read back as both lines in order.
		service.write(f, "one\n");
		service.write(f, "two\n");
		assertEquals("one\ntwo\n", service.read(f));
		service.write(root + "/zh", "中\n");
		// The same non-ASCII line written twice must read back identically, so write and read
		// agree on the charset.
		service.write(root + "/zh", "中\n");
		String[] zh = service.read(root + "/zh").split("\n");
		assertEquals("appended as written", zh[0], zh[1]);
		assertEquals(root, service.getParentPath(f));
		service.deliverMail(MAIL.getBytes(), root + "/in9");
		assertArrayEquals(MAIL.getBytes(), service.fileDownload(root + "/in9"));
		try {
			// newFile on an existing path fails, and the caller sees it as RemoteException.
			service.newFile(f);
			fail("exists");
		} catch (java.rmi.RemoteException expected) {
		}
	}

	@Test
	public void mainSendsFromThreadsWithTheJarAttached() throws Exception {
		String dev = Services.inbox("dev", Services.DOMAIN);
		Services.clear(dev);
		// Runs main in its own JVM under GBK; the checks expect output starting with 0 and null
		// results, and at least two mails at dev that carry a read-receipt header and the jar as
		// an attachment.
		String out = Services.run("java", "-Dfile.encoding=GBK", "-cp", Services.JAR,
				"org.zalrorex.services.dir.dirmanage", "127.0.0.1", "alice" + AT);
		assertTrue(out, out.startsWith("0\n"));
		assertTrue(out, out.contains("result[0]: null"));
		assertTrue(out, out.contains("result[1]: null"));
		String[] in = AccountAndSendTest.mails(dev, "in");
		assertTrue(out, in.length >= 2);
		String mail = new String(java.nio.file.Files.readAllBytes(new File(dev, in[0]).toPath()));
		assertTrue(mail.contains("Disposition-Notification-To: alice" + AT));
		assertTrue(mail.contains("filename=fileservice_v2.jar"));
	}
}
