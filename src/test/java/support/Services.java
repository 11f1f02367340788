package support;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Runs the programs the way the README does, as root: the LDAP stand-in and rmiregistry (unless
 * already listening), the servers from the built jar, and the directories and files they use.
 * Whatever it starts is stopped when the test JVM ends.
 */
public final class Services {
	public static final String JAR = "target/fileservice_v2.jar";
	public static final String ZALROREX = "org.zalrorex.services.file.FileServiceServer";
	public static final String QUASARIA = "com.quasaria.services.FileServiceServer";
	public static final String DOMAIN = "local-domain.example";

	private static final List<Process> started = new ArrayList<>();
	private static final Map<String, Process> servers = new HashMap<>();
	private static final Map<String, String> configs = new HashMap<>();
	private static boolean ready;

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (Process p : started) {
				p.descendants().forEach(ProcessHandle::destroy);
				p.destroy();
			}
		}));
	}

	private Services() {
	}

	/** The inbox of a user of the stand-in, created as the README does. */
	public static String inbox(String user, String domain) {
		return "/mailbox/" + domain + "/" + user + "/inbox";
	}

	/** The LDAP stand-in, the registry, the directories, the settings and /fileservice_v2.jar. */
	public static synchronized void base() throws Exception {
		if (ready)
			return;
		for (String d : new String[] { "/mailbox/mailtemp", "/mailtemp", "/queue/eq",
				"/fileservice", inbox("dev", DOMAIN), inbox("alice", DOMAIN), inbox("bob", DOMAIN),
				inbox("full", DOMAIN), inbox("carol", "local-domain-alt.example") })
			new File(d).mkdirs();
		Files.copy(Paths.get("src/main/resources/log4j.properties"),
				Paths.get("/fileservice/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get(JAR), Paths.get("/fileservice_v2.jar"),
				StandardCopyOption.REPLACE_EXISTING);
		if (!listening("127.0.0.1", 389)) {
			start("ldap", null, "stubs/ldap-standin");
			await(() -> listening("127.0.0.1", 389), "LDAP stand-in on 389");
		}
		if (!listening("127.0.0.1", 1099)) {
			start("rmiregistry", JAR, "rmiregistry");
			await(() -> listening("127.0.0.1", 1099), "rmiregistry on 1099");
		}
		ready = true;
	}

	/**
	 * Makes sure the server mainClass runs with these arguments (restarting it if it runs with
	 * others) and has printed its ready line.
	 */
	public static synchronized void server(String hostname, String mainClass, String... args)
			throws Exception {
		base();
		String config = hostname + " " + Arrays.toString(args);
		Process p = servers.get(mainClass);
		if (p != null && p.isAlive() && config.equals(configs.get(mainClass)))
			return;
		if (p != null)
			p.destroyForcibly().waitFor();
		List<String> cmd = new ArrayList<>(Arrays.asList("java",
				"-Djava.rmi.server.hostname=" + hostname, "-cp", JAR, mainClass));
		cmd.addAll(Arrays.asList(args));
		File log = new File("target/" + mainClass + ".log");
		p = start(log, null, cmd.toArray(new String[0]));
		Process q = p;
		String line = mainClass.equals(ZALROREX) ? "zalrorex ready" : "quasaria.mailservice ready";
		await(() -> {
			if (!q.isAlive())
				throw new IllegalStateException(mainClass + " ended: " + read(log));
			return read(log).contains(line);
		}, line);
		servers.put(mainClass, p);
		configs.put(mainClass, config);
	}

	/** Starts a command with its output in target/NAME.log; CLASSPATH set when classpath isn't null. */
	public static Process start(String name, String classpath, String... cmd) throws IOException {
		return start(new File("target/" + name + ".log"), classpath, cmd);
	}

	private static Process start(File log, String classpath, String... cmd) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(log);
		if (classpath != null)
			pb.environment().put("CLASSPATH", classpath);
		Process p = pb.start();
		started.add(p);
		return p;
	}

	/** Runs a command to its end; returns its exit code followed by its output. */
	public static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor() + "\n" + out;
	}

	public static boolean listening(String host, int port) {
		try (Socket s = new Socket(host, port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void await(Check check, String what) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (check.ok())
				return;
			Thread.sleep(100);
		}
		throw new IllegalStateException("timed out waiting for " + what);
	}

	public static String read(File f) throws IOException {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** Empties a folder (the folder stays). */
	public static void clear(String dir) throws IOException {
		Path root = Paths.get(dir);
		Files.createDirectories(root);
		try (Stream<Path> s = Files.walk(root)) {
			s.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root))
					.forEach(p -> p.toFile().delete());
		}
	}
}
