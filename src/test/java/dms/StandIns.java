package dms;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-ins of stubs/ and the updater as its users start it, and drives windows of
 * other processes with xdotool. The test JVM runs in stubs/netns with stubs/bin first on PATH.
 */
public class StandIns {

	public static final File PROJECT = new File(System.getProperty("basedir", "../..")).getAbsoluteFile();
	public static final File JAR = new File(PROJECT, "target/updater.jar");

	/** The server stand-in and its file host over one folder. */
	public static class Server implements AutoCloseable {
		public final int port = freePort();
		public final int fileHostPort = freePort();
		public final File records;
		private final Process process;

		public Server(File folder, File records, String... properties) throws Exception {
			this.records = records;
			List<String> command = new ArrayList<>(List.of("java", "-cp", PROJECT + "/target/classes"));
			command.addAll(Arrays.asList(properties));
			command.addAll(List.of(PROJECT + "/stubs/UpdateServer.java", folder.getPath(), "" + port, "" + fileHostPort, records.getPath()));
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null && !line.startsWith("Serving")) {
				System.out.println(line);
			}
		}

		public String url() {
			return "http://localhost:" + port;
		}

		public String requests() throws IOException {
			return read(new File(records, "requests.txt"));
		}

		@Override
		public void close() {
			process.destroy();
		}
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts "java [options] -jar updater.jar args" in folder, with user.home and the records set. */
	public static Process updater(File folder, File home, File records, List<String> options, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of("java", "-Duser.home=" + home));
		command.addAll(options);
		if (!options.contains(StandIns.class.getName())) {
			command.addAll(List.of("-jar", JAR.getPath()));
		}
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
				.redirectOutput(new File(records, "process.txt"));
		builder.environment().put("STUBS_RECORDS", records.getPath());
		return builder.start();
	}

	/** Options that start the updater through main below, with os.name set to os. */
	public static List<String> onWindows(String os) {
		return List.of("-cp", JAR + ":" + PROJECT + "/target/test-classes", StandIns.class.getName(), os);
	}

	/**
	 * Updater.main with os.name set to args[0] once the graphics and processes have loaded as this
	 * system needs.
	 */
	public static void main(String[] args) throws Exception {
		java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment();
		new ProcessBuilder("true").start().waitFor();
		new java.net.MulticastSocket().close();
		System.setProperty("os.name", args[0]);
		dms.utility.updater.Updater.main(Arrays.copyOfRange(args, 1, args.length));
	}

	public static int waitFor(Process process) throws InterruptedException {
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IllegalStateException("still running");
		}
		return process.exitValue();
	}

	public static String read(File file) throws IOException {
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	public static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/** Empties the test JVM's working folder, which the in-process updater works in. */
	public static File cleanWorkingFolder() throws IOException {
		File cwd = new File("").getAbsoluteFile();
		for (File file : cwd.listFiles()) {
			new dms.shared.tools.file.FileDeleter().delete(file);
		}
		return cwd;
	}

	/** Waits for a window of that title, then clicks at x, y inside it. */
	public static void click(String title, int x, int y) throws Exception {
		xdotool("search", "--sync", "--onlyvisible", "--name", "^" + title + "$", "windowraise", "mousemove", "--window", "%1", "" + x, "" + y, "click", "1");
	}

	/** Waits for a window of that title, clicks at x, y inside it and types the text. */
	public static void type(String title, int x, int y, String text) throws Exception {
		click(title, x, y);
		xdotool("type", "--delay", "20", text);
	}

	private static void xdotool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("timeout", "60", "xdotool"));
		command.addAll(Arrays.asList(args));
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("xdotool " + Arrays.toString(args));
		}
	}
}
