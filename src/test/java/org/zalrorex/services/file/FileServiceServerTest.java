/*
 * Starts the zalrorex FileServiceServer and checks two cases: with the argument "null" it answers
 * RMI lookups and reports no pending flush, and with no arguments it prints a usage line and
 * exits.
 */
package org.zalrorex.services.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.rmi.Naming;

import org.junit.Test;

import support.Services;

public class FileServiceServerTest {

	@Test
	public void startsWithNullRebunderAndStaysUp() throws Exception {
		Services.server("127.0.0.1", Services.ZALROREX, "null");
		FileServiceinterface service = (FileServiceinterface) Naming.lookup("//127.0.0.1/zalrorex");
		// with no rebunder nothing asks for a flush
		assertFalse(service.needFlush(Services.inbox("dev", Services.DOMAIN)));
	}

	@Test
	public void wrongArgumentCountPrintsUsageAndExits() throws Exception {
		String out = Services.run("java", "-cp", Services.JAR, Services.ZALROREX);
		// run puts the exit code and a newline before the output, so this checks for exit status
		// 255.
		assertTrue(out, out.startsWith("255\n"));
		assertTrue(out, out.contains("Please input rebunder server IP as argument"));
	}
}
