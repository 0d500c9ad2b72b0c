/*
 * Stand-in for the activation (licence) server that the registration code names. It always
 * refuses: every request gets "incorrect_serial". It serves as an HTTP proxy on this machine, so
 * the app's own URL stays as written and a run reaches the stand-in through the JVM's own setting
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 *
 * Run alone: java -cp target/classes stubs.licence.LicenceServerStandIn <port>
 */
package stubs.licence;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LicenceServerStandIn implements Closeable {

	private static final String REFUSAL = "incorrect_serial";

	private final ServerSocket serverSocket;
	private final Thread thread;

	/** The request lines received, such as "GET http://host/path?serial=... HTTP/1.1". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Listens on the loopback address; port 0 picks a free port. */
	public LicenceServerStandIn(int port) throws IOException {
		serverSocket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
		thread = new Thread(this::serve, "Licence server stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	private void serve() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
				String requestLine = in.readLine();
				if (requestLine == null) {
					continue;
				}
				requests.add(requestLine);
				String header;
				while ((header = in.readLine()) != null && !header.isEmpty()) {
					// Headers are read and dropped.
				}
				byte[] body = REFUSAL.getBytes(StandardCharsets.ISO_8859_1);
				OutputStream out = socket.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					System.err.println("Licence server stand-in: " + e);
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		try {
			thread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		LicenceServerStandIn server = new LicenceServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Licence server stand-in (always refuses) as HTTP proxy on 127.0.0.1:" + server.getPort());
		server.thread.join();
	}
}
