/*
 * Builds a MIME mail in memory and hands its raw bytes to a remote service, found through RMI,
 * which does the transfer. The constructor resolves the remote object that deliver later uses.
 * deliver sets the sender, the recipients, an encoded subject and a text or multipart body,
 * serializes the message, and returns the service's result array unchanged.
 */
package com.quasaria.mail;

import com.quasaria.services.FileServiceinterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.Naming;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

public class BatchMail {
	private FileServiceinterface myServerObject = null;

	public BatchMail(String serverName) throws Exception {
		// The RMI URL is "//" plus the host name plus a fixed service name; lookup throws if the
		// binding cannot be reached, so no instance exists without a stub.
		myServerObject = (FileServiceinterface) Naming.lookup("//" + serverName
				+ "/quasaria.mailservice");
	}

	/**
	 * to must be non-null, while cc and attachs may be null; deleteSign is passed through
	 * untouched.
	 */
	public int[] deliver(String from, String[] to, String[] cc,
			String subject, String body, String[] attachs, int deleteSign)
			throws AddressException, MessagingException, IOException {
		Logger logger = Logger.getLogger("BatchMail");
		if (logger != null)
			logger.info("[" + subject + "] tranfer mail start.....");
		Session session = null;
		Properties props = System.getProperties();
		session = Session.getInstance(props, null);
		MimeMessage msg = new MimeMessage(session);
		// Set from
		msg.setFrom(new InternetAddress(from));
		if (logger != null)
			logger.info("[" + subject + "]set mail from address.");

		// Set to address
		InternetAddress[] toaddress = new InternetAddress[to.length];

		// Each address is parsed here, so one malformed entry throws AddressException before
		// anything is sent.
		for (int i = 0; i < to.length; i++) {
			toaddress[i] = new InternetAddress(to[i]);
		}

		msg.setRecipients(Message.RecipientType.TO, toaddress);
		if (logger != null)
			logger.info("[" + subject + "]set mail to addresses.");
		// Set CC
		if (cc != null) {
			InternetAddress[] ccaddress = new InternetAddress[cc.length];
			for (int i = 0; i < cc.length; i++) {
				ccaddress[i] = new InternetAddress(cc[i]);
			}
			msg.setRecipients(Message.RecipientType.CC, ccaddress);
		}
		if (logger != null)
			logger.info("[" + subject + "]set mail cc address.");
		// Subject
		msg.setSubject(MimeUtility.encodeText(new String(subject.getBytes(),
				"gb2312"), "gb2312", "B"));

		// content of message and attachment
		if (attachs != null) {
			// The text is the first part and each file a later part; an empty attachs array still
			// yields a multipart holding only the text.
			Multipart mp = new MimeMultipart();
			MimeBodyPart mbp1 = new MimeBodyPart();
			mbp1.setDataHandler(new DataHandler(body,
					"text/plain;charset=gb2312"));
			mp.addBodyPart(mbp1);

			for (int i = 0; i < attachs.length; i++) {
				FileDataSource fds = new FileDataSource(attachs[i]);
				MimeBodyPart bmp = new MimeBodyPart();
				bmp.setDataHandler(new DataHandler(fds));
				// Like the subject, the file name's default-charset bytes are read as gb2312 and
				// then written as a Base64 encoded word.
				bmp.setFileName(MimeUtility.encodeText(new String(fds.getName()
						.getBytes(), "gb2312"), "gb2312", "B"));
				mp.addBodyPart(bmp);
			}
			msg.setContent(mp);
			if (logger != null)
				logger.info("[" + subject + "]set mail attachments.");
		} else
			msg.setText(body);

		msg.setSentDate(new java.util.Date());

		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		// Serializing reads every attachment into this in-memory buffer before the remote call.
		msg.writeTo(ba);
		byte[] content = ba.toByteArray();

		// The returned array may be null, as main checks.
		int[] ret = myServerObject.transfermail(content, from, to, cc,
				deleteSign);
		ba.flush();
		ba.close();
		content = null;
		if (logger != null)
			logger.info("[" + subject + "] mail send success.");
		return ret;
	}

	public static void main(String args[]) {

		try {
			BatchMail bm = new BatchMail("mail.example");

			String[] to = { "someone@mail.example" };
			int[] ret = bm.deliver("someone@mail.example", to, null,
					"Test from BatchMail", "中文 OK?", null, 1);
			if (ret != null)
				for (int i = 0; i < ret.length; i++)
					System.out.println(to[i] + " result is " + ret[i]);
			else
				System.out.println("Null returned.");
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
