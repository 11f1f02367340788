/*
 * Tests mirroring between server A, run in this namespace, and its rebunder B, run in namespace zb
 * with target/hostb bound over /mailbox. Before each test, setUp empties both trees, restarts B,
 * and then starts A with B's address as its argument. The tests check three things: changes made
 * while B is up reach B at once; changes made while B is down are appended to .flushlog and make
 * needFlush true; and flush makes both trees equal and removes the log, including a log that sits
 * on B's side. Trees are compared as sorted sets of relative paths.
 */
package org.zalrorex.services.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zalrorex.services.dir.AccountAndSendTest;
import org.zalrorex.services.dir.dirmanage;

import support.Services;

/**
 * A mirror pair: A here (10.77.0.1) and B (10.77.0.2) on a test host of its own, a network
 * namespace with its own registry and its own mount namespace, where target/hostb is /mailbox.
 */
public class MirrorTest {
	/**
	 * A and B sit on the /24 of the veth pair made in hostB; AT turns a user name into an address.
	 */
	static final String A = "10.77.0.1", B = "10.77.0.2", AT = "@" + Services.DOMAIN;
	static final String INBOX = Services.inbox("dev", Services.DOMAIN);
	static final File HOSTB = new File("target/hostb").getAbsoluteFile();
	/**
	 * For the dev inbox this is /mailbox/DOMAIN/dev/.flushlog, beside the inbox rather than in it.
	 */
	static final File FLUSHLOG = new File(new File(INBOX).getParent(), ".flushlog");
	static final String MAIL = "From: bob" + AT + "\nSubject: m\n\nbody\n";

	private dirmanage dev;

	/** A path of the mailbox tree as host B has it. */
	static File onB(String path) {
		// The path must begin with /mailbox: for example, "/mailbox/mailtemp" becomes
		// target/hostb/mailtemp.
		return new File(HOSTB, path.substring("/mailbox".length()));
	}

	static void sh(String script) throws Exception {
		String out = Services.run("bash", "-c", script);
		// Exit code 0 is required; the full output becomes the failure message.
		assertTrue(out, out.startsWith("0\n"));
	}

	@BeforeClass
	public static void hostB() throws Exception {
		Services.base();
		sh("ip netns del zb 2>/dev/null; ip netns add zb && ip link add veth-za type veth peer"
				+ " name veth-zb && ip link set veth-zb netns zb && ip addr add " + A + "/24 dev"
				+ " veth-za && ip link set veth-za up && ip netns exec zb sh -c 'ip addr add " + B
				+ "/24 dev veth-zb && ip link set veth-zb up && ip link set lo up'");
	}

	@AfterClass
	public static void removeHostB() throws Exception {
		// B's processes must be gone before its namespace is deleted.
		stopB();
		sh("ip netns del zb");
	}

	static void startB() throws Exception {
		// The private mount namespace keeps the bind of HOSTB over /mailbox visible to B alone.
		// The loop polls port 1099 through bash's /dev/tcp until the registry accepts connections.
		// exec then replaces the shell with the server, which is given A as its argument.
		Process p = Services.start("hostb", null, "ip", "netns", "exec", "zb", "unshare",
				"--mount", "--propagation", "private", "bash", "-c", "mount --bind " + HOSTB
						+ " /mailbox && (CLASSPATH=" + Services.JAR + " rmiregistry &) && until"
						+ " (: </dev/tcp/127.0.0.1/1099) 2>/dev/null; do sleep 0.2; done && exec"
						+ " java -Djava.rmi.server.hostname=" + B + " -cp " + Services.JAR + " "
						+ Services.ZALROREX + " " + A);
		// A dead process fails at once with B's log instead of waiting out await's 300 tries of
		// 100 ms each.
		Services.await(() -> {
			if (!p.isAlive())
				throw new IllegalStateException(Services.read(new File("target/hostb.log")));
			return Services.read(new File("target/hostb.log")).contains("zalrorex ready");
		}, "host B");
	}

	static void stopB() throws Exception {
		// Waiting until zb holds no pids ensures a later start or namespace deletion finds it
		// empty; xargs -r skips kill when the list is empty.
		sh("ip netns pids zb | xargs -r kill -9; while [ -n \"$(ip netns pids zb)\" ]; do sleep 0.1;"
				+ " done");
	}

	/** The files and folders below a folder, relative to it. */
	static Set<String> tree(File dir) throws Exception {
		// The root itself is included as the empty string "".
		Set<String> names = new TreeSet<>();
		try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
			s.forEach(p -> names.add(dir.toPath().relativize(p).toString()));
		}
		return names;
	}

	@Before
	public void setUp() throws Exception {
		stopB();
		Services.clear(HOSTB.getPath());
		onB(INBOX).mkdirs();
		onB("/mailbox/mailtemp").mkdirs();
		Services.clear(INBOX);
		FLUSHLOG.delete();
		startB();
		Services.server(A, Services.ZALROREX, B);
		dev = AccountAndSendTest.dm("dev");
	}

	@Test
	public void changesAndDeliveriesReachTheRebunder() throws Exception {
		assertTrue(dev.createdir("f1"));
		assertNull(dev.transfermail("s", "t", new String[] { "dev" + AT }, null, null, null,
				1));
		assertTrue(dev.dirRename("f1", "f2"));
		assertEquals(tree(new File(INBOX)), tree(onB(INBOX)));
		assertTrue(onB(INBOX + "/f2").isDirectory());
		assertFalse(dev.needFlush());
	}

	@Test
	public void whileDownChangesAreLoggedThenFlushBringsThemOver() throws Exception {
		// in-old is written straight to A's disk, not through the service.
		dev.createdir("gone");
		Files.write(new File(INBOX, "in-old").toPath(), MAIL.getBytes());
		dev.createdir("keep");
		stopB();
		// While B is down, B gets in-old directly; in-old is later removed from A, so flush must
		// reconcile this difference.
		Files.write(onB(INBOX + "/in-old").toPath(), MAIL.getBytes());
		assertTrue(dev.createdir("f2"));
		assertTrue(dev.deletedir("gone", 1));
		Files.write(new File(INBOX, "in-moved").toPath(), MAIL.getBytes());
		assertTrue(dev.dirmove("in-moved", "keep"));
		assertNull(dev.transfermail("s", "t", new String[] { "dev" + AT }, null, null, null,
				1));
		String log = Services.read(FLUSHLOG);
		// Log entries end in CRLF; a delete entry carries the same number that was passed to
		// deletedir.
		assertTrue(log, log.contains("newDir " + INBOX + "/f2\r\n"));
		assertTrue(log, log.contains("delete " + INBOX + "/gone 1\r\n"));
		assertTrue(log, log.contains("newFile " + INBOX + "/in"));
		assertTrue(dev.needFlush());
		startB();
		// These disk-only edits after B's restart must also be matched on B once flush runs.
		Files.write(new File(INBOX, "f2/x").toPath(), MAIL.getBytes());
		new File(INBOX, "in-old").delete();
		dev.flush();
		assertEquals(tree(new File(INBOX)), tree(onB(INBOX)));
		assertEquals(MAIL, Services.read(onB(INBOX + "/f2/x")));
		assertEquals(MAIL, Services.read(new File(INBOX, "f2/x")));
		assertFalse(FLUSHLOG.exists());
		assertFalse(dev.needFlush());
	}

	@Test
	public void aDeliveryWhileOnlyTheRebunderServiceIsDownIsLogged() throws Exception {
		// Kills only the FileServiceServer process in zb, leaving its registry running; the
		// trailing true keeps the exit code 0.
		sh("for p in $(ip netns pids zb); do grep -qa FileServiceServer /proc/$p/cmdline && kill -9"
				+ " $p && while [ -e /proc/$p ]; do sleep 0.1; done; done; true");
		Services.clear("/mailbox/mailtemp");
		assertNull(dev.transfermail("s", "t", new String[] { "dev" + AT }, null, null, null,
				5));
		String log = Services.read(FLUSHLOG);
		assertTrue(log, log.contains("newFile " + INBOX + "/in"));
		assertTrue(log, log.contains("newFile " + INBOX + "/sn"));
		// Three entries: the root "" plus the in and sn files.
		assertEquals(3, tree(new File(INBOX)).size());
		assertEquals(0, new File("/mailbox/mailtemp").list().length);
		startB();
		dev.flush();
		assertEquals(tree(new File(INBOX)), tree(onB(INBOX)));
	}

	@Test
	public void flushFollowsTheLogOnTheRebunder() throws Exception {
		// in-deleted-on-b exists only on A, and r1 exists only on B, so the assertion after flush
		// shows A taking B's tree as the reference.
		Files.write(new File(INBOX, "in-deleted-on-b").toPath(), MAIL.getBytes());
		onB(INBOX + "/r1").mkdirs();
		Files.write(onB(INBOX + "/r1/in-y").toPath(), MAIL.getBytes());
		Files.write(onB(INBOX + "/in-z").toPath(), MAIL.getBytes());
		File logB = new File(onB(INBOX).getParentFile(), ".flushlog");
		Files.write(logB.toPath(), ("newDir " + INBOX + "/r1\r\n").getBytes());
		assertTrue(dev.needFlush());
		dev.flush();
		assertEquals(tree(onB(INBOX)), tree(new File(INBOX)));
		assertEquals(MAIL, Services.read(new File(INBOX, "r1/in-y")));
		assertFalse(logB.exists());
		assertFalse(dev.needFlush());
	}
}
