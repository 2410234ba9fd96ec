package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The gateway stand-in from stubs/ as the tests use it: started once per test JVM on the loopback
 * address gateway.host, with its log kept for the tests to read and its console to type on.
 */
public final class Gateway {
	private static Process process;
	private static final List<String> log = new ArrayList<String>();

	/** The stand-in's host names, pointed at gateway.host, for the JVM's hosts file. */
	static void writeHostsFile() throws IOException {
		BufferedReader in = new BufferedReader(new FileReader("stubs/hosts"));
		FileWriter out = new FileWriter(System.getProperty("jdk.net.hosts.file"));
		for (String line; (line = in.readLine()) != null;) {
			out.write(line.replace("127.0.0.1", System.getProperty("gateway.host")) + "\n");
		}
		in.close();
		out.close();
	}

	public static synchronized void start() throws Exception {
		if (process != null) {
			return;
		}
		File uploads = new File(System.getProperty("fsroot")).getParentFile();
		process = new ProcessBuilder("java", "-Dgateway.host=" + System.getProperty("gateway.host"),
				"-Dgateway.uploads=" + new File(uploads, "uploads"), "stubs/server/GatewayServer.java")
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				process.destroy();
			}
		});
		new Thread() {
			public void run() {
				BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
				try {
					for (String line; (line = r.readLine()) != null;) {
						synchronized (log) {
							log.add(line);
						}
					}
				} catch (IOException e) {
				}
			}
		}.start();
		// ready once it says so on its console; a stand-in that could not bind its ports ends
		for (int i = 0; i < 200 && process.isAlive(); i++) {
			if (logged("type a line")) {
				return;
			}
			Phone.pause(100);
		}
		throw new IllegalStateException("gateway stand-in did not start: " + log);
	}

	public static void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
		process = null;
	}

	/** Types a line on the stand-in's console. */
	public static void console(String line) throws IOException {
		OutputStream out = process.getOutputStream();
		out.write((line + "\n").getBytes("UTF-8"));
		out.flush();
	}

	/** Whether a line of the stand-in's log holds the text. */
	public static boolean logged(String text) {
		synchronized (log) {
			for (String line : log) {
				if (line.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}
}
