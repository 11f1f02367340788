package com.quasaria.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.junit.Before;
import org.junit.Test;

import support.Services;

public class BatchMailTest {
	static final String LOCAL = "@" + Services.DOMAIN;

	@Before
	public void setUp() throws Exception {
		Services.server("127.0.0.1", Services.QUASARIA);
		Services.clear(Services.inbox("dev", Services.DOMAIN));
		Services.clear(Services.inbox("alice", Services.DOMAIN));
	}

	@Test
	public void deliverBuildsTheMimeMailWithAttachmentAndCc() throws Exception {
		// A non-ASCII file name checks that the attachment name survives MIME encoding.
		File attach = new File("target/附件.txt");
		Files.write(attach.toPath(), "attached".getBytes());
		// One result per recipient, to-list then cc; 0 marks a local delivery.
		int[] ret = new BatchMail("127.0.0.1").deliver("bob" + LOCAL,
				new String[] { "dev" + LOCAL }, new String[] { "alice" + LOCAL }, "中文主题", "正文",
				new String[] { attach.getPath() }, 1);
		assertArrayEquals(new int[] { 0, 0 }, ret);
		File[] fs = new File(Services.inbox("alice", Services.DOMAIN)).listFiles();
		assertEquals(1, fs.length);
		MimeMessage msg;
		try (FileInputStream in = new FileInputStream(fs[0])) {
			msg = new MimeMessage(Session.getInstance(new Properties()), in);
			assertEquals("中文主题", msg.getSubject());
			assertEquals("alice" + LOCAL, msg.getRecipients(MimeMessage.RecipientType.CC)[0]
					.toString());
			Multipart mp = (Multipart) msg.getContent();
			assertEquals("正文", mp.getBodyPart(0).getContent());
			Part part = mp.getBodyPart(1);
			// The stored file name is MIME-encoded, so it is decoded before comparing.
			assertEquals("附件.txt", MimeUtility.decodeText(part.getFileName()));
			assertEquals("attached", new String(part.getInputStream().readAllBytes()));
		}
	}

	@Test
	public void mainSendsItsTestMailThroughMailExample() throws Exception {
		// Runs main in its own JVM with GBK as the default charset; the captured output doubles as
		// the failure message.
		String out = Services.run("java", "-Dfile.encoding=GBK", "-cp", Services.JAR,
				"com.quasaria.mail.BatchMail");
		assertTrue(out, out.contains("someone@mail.example result is 1"));
	}
}
