package dms;

import dms.shared.tools.file.FileCopier;
import dms.shared.tools.file.FileDeleter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Starts the stand-ins of stubs/ and the updater as its users start it, and drives windows of
 * other processes with xdotool. The test JVM runs in stubs/netns with stubs/bin first on PATH.
 */
public class StandIns {

	public static final File PROJECT = new File(System.getProperty("basedir", "../..")).getAbsoluteFile();
	public static final File JAR = new File(PROJECT, "target/updater.jar");

	/** A stand-in of stubs/ run with java, up once it prints its first line. */
	public static class Stub implements AutoCloseable {
		private final Process process;

		public Stub(List<String> properties, String source, String... args) throws Exception {
			List<String> command = new ArrayList<>(List.of("java", "-cp", PROJECT + "/target/classes"));
			command.addAll(properties);
			command.add(PROJECT + "/stubs/" + source);
			command.addAll(Arrays.asList(args));
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			System.out.println(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
		}

		@Override
		public void close() throws Exception {
			process.destroy();
			process.waitFor();
		}
	}

	/** The server stand-in and its file host over one folder. */
	public static class Server extends Stub {
		public final int port;
		public final int fileHostPort;
		public final File records;

		public Server(File folder, File records, String... properties) throws Exception {
			this(freePort(), freePort(), folder, records, properties);
		}

		private Server(int port, int fileHostPort, File folder, File records, String... properties) throws Exception {
			super(Arrays.asList(properties), "UpdateServer.java", folder.getPath(), "" + port, "" + fileHostPort, records.getPath());
			this.port = port;
			this.fileHostPort = fileHostPort;
			this.records = records;
		}

		public String url() {
			return "http://localhost:" + port;
		}

		public String requests() throws IOException {
			return read(new File(records, "requests.txt"));
		}
	}

	/**
	 * The certificate service stand-in on port 443, with one dealer, INT5, whose server is the
	 * HTTPS server stand-in that it starts over folder and that asks for the client key.
	 */
	public static class Certificates extends Stub {
		public static final String PASSWORD = "day's password";
		public final File keys;
		public final Server server;

		public Certificates(File dir, File folder) throws Exception {
			this(dir, freePort(), folder);
		}

		private Certificates(File dir, int port, File folder) throws Exception {
			super(List.of(), "CertService.java", write(new File(dir, "dealers.txt"), "INT5|" + PASSWORD + "|localhost:" + port + "\n").getPath(),
					new File(dir, "keys").getPath(), "443");
			keys = new File(dir, "keys");
			System.setProperty("javax.net.ssl.trustStore", keys + "/trust.p12");
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			server = new Server(port, 0, folder, new File(dir, "records"), "-Dhttps=" + keys + "/server.p12", "-Dhttps.password=changeit",
					"-Dhttps.clientAuth=true", "-Djavax.net.ssl.trustStore=" + keys + "/trust.p12", "-Djavax.net.ssl.trustStorePassword=changeit");
		}

		/** Options for a JVM that trusts the stand-ins. */
		public List<String> trust() {
			return List.of("-Djavax.net.ssl.trustStore=" + keys + "/trust.p12", "-Djavax.net.ssl.trustStorePassword=changeit");
		}

		@Override
		public void close() throws Exception {
			server.close();
			super.close();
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

	/** Waits for a restarted process to write file, and reads it. */
	public static String awaitFile(File file) throws Exception {
		for (int i = 0; i < 120 && !file.exists(); i++) {
			Thread.sleep(500);
		}
		Thread.sleep(500);
		return read(file);
	}

	/** Copies a stand-in from stubs/ into folder at the same path, with its attributes. */
	public static void copyStub(String path, File folder) throws IOException {
		copy(new File(PROJECT, "stubs/" + path), new File(folder, path));
	}

	/** Copies target/updater.jar into folder as updater.jar. */
	public static void copyJar(File folder) throws IOException {
		copy(JAR, new File(folder, "updater.jar"));
	}

	private static void copy(File source, File target) throws IOException {
		target.getParentFile().mkdirs();
		new FileCopier().copy(source, target);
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
			new FileDeleter().delete(file);
		}
		return cwd;
	}

	/** Waits for a showing window of this process with that title. */
	public static Window await(String title) throws InterruptedException {
		while (true) {
			for (Window window : Window.getWindows()) {
				if (window.isShowing() && title.equals(window instanceof Dialog ? ((Dialog) window).getTitle() : ((Frame) window).getTitle())) {
					return window;
				}
			}
			Thread.sleep(100);
		}
	}

	/** The first component of that type under container whose text is text (any text when null). */
	public static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(textOf(component)))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String textOf(Component component) {
		return component instanceof AbstractButton ? ((AbstractButton) component).getText()
				: component instanceof JLabel ? ((JLabel) component).getText()
				: component instanceof JTextComponent ? ((JTextComponent) component).getText() : null;
	}

	/** What a user does in a window. */
	public interface Steps {
		void in(Window window) throws Exception;
	}

	/** On another thread, waits for a showing window of this process with that title and does the steps in it. */
	public static CompletableFuture<Window> user(String title, Steps steps) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				Window window = await(title);
				steps.in(window);
				return window;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Runs on the event thread and waits. */
	public static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/**
	 * Waits for a window of that title, gives it a second to settle its first focus (a click before
	 * that can lose the typing that follows), then clicks at x, y inside it.
	 */
	public static void click(String title, int x, int y) throws Exception {
		xdotool("search", "--sync", "--onlyvisible", "--name", "^" + title + "$", "sleep", "1", "windowraise", "mousemove", "--window", "%1", "" + x, "" + y, "click", "1");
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
