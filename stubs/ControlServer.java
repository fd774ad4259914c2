/*
 * ControlServer: a plain stand-in for the PC server program that the myControl app controls
 * (the real one moves the PC's mouse and presses its keys; it is not rebuilt here), and for the
 * header check URL service (a plain stand-in for an advertising service). It moves and presses
 * nothing: it logs every command it receives (stdout and commands()) and answers the protocol
 * the way UdpClient reads it.
 *
 * Run: java stubs/ControlServer.java [udpPort] [password]   (default 9444, no password)
 * From tests: new ControlServer(0, null, new File("stubs/scripts")).start(), then udpPort(),
 * httpPort(), commands(), stop(). Port 0 picks a free port. Tests bind 127.0.0.1, main() all
 * interfaces.
 *
 * UDP, one command per datagram, replies to the sender's address and port:
 *   CONNECT, CONNECT[pwd]         -> "ACK!" (no password set, or pwd matches) or "DENIED!"
 *   REQ_SCRIPTS                   -> "SCRIPTS", per script "name <bytes>" then its PNG in
 *                                    1024-byte datagrams, then "ACK!"
 *   ADD_SCRIPT[~name or _name]    -> "ACK!", the script becomes visible
 *   REMOVE_SCRIPT[name]           -> "ACK!", the script is hidden again (~name or _name)
 *   SCRIPT[name], SCRIPT[name|p]  -> "ACK!", nothing is run
 *   SCREEN_SHOT_TAKE              -> "ACK!"
 *   SCREEN_SHOT_LOAD              -> "SCREEN[httpPort]", then "ACK!"
 *   anything else (mouse, keys, text, RESET_LOCKS, DISCONNECT): no reply, only logged.
 * HTTP (TCP port = the UDP port number when free, else any free port):
 *   GET /image*.png  -> the screen shot PNG;  GET /header.png -> the header icon PNG;
 *   any other GET (e.g. /php/checkip.php?app=myControl) -> one line
 *   [icon="http://host/header.png"][text="..."][link="..."][color="#RRGGBB"]
 *
 * Scripts folder: each PNG file is one script icon, its name the script name. The file name's
 * first character says the script's kind at start:
 *   Name.png   a visible script (a user script: removed, it is listed as "_Name")
 *   ~Name.png  a default script that can be added (listed as "~Name")
 *   _Name.png  a hidden user script (listed as "_Name")
 * ADD_SCRIPT / REMOVE_SCRIPT change only this server's memory, never the files.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlServer {

	private final String bindHost;
	private final int requestedPort;
	private final String password;
	/** script name (no prefix) -> its listing prefix: "" visible, "~" default, "_" hidden user */
	private final Map<String, String> kinds = new LinkedHashMap<>();
	/** script name -> "~" or "_": the prefix it gets back when removed */
	private final Map<String, String> hiddenKinds = new LinkedHashMap<>();
	private final Map<String, byte[]> icons = new LinkedHashMap<>();
	private final List<String> commands = new ArrayList<>();
	private final byte[] screenPng = solidPng(320, 200, 0x37474f);
	private final byte[] headerPng = solidPng(48, 48, 0xf9a825);
	private DatagramSocket udp;
	private HttpServer http;

	/** Binds 127.0.0.1; udpPort 0 picks a free port; password null or "" means none. */
	public ControlServer(int udpPort, String password, File scriptsDir) throws IOException {
		this("127.0.0.1", udpPort, password, scriptsDir);
	}

	public ControlServer(String bindHost, int udpPort, String password, File scriptsDir) throws IOException {
		this.bindHost = bindHost;
		this.requestedPort = udpPort;
		this.password = password == null ? "" : password;
		File[] files = scriptsDir == null ? null : scriptsDir.listFiles((d, n) -> n.endsWith(".png"));
		if (files == null) files = new File[0];
		Arrays.sort(files);
		for (File f : files) {
			String n = f.getName().substring(0, f.getName().length() - 4);
			String prefix = n.startsWith("~") || n.startsWith("_") ? n.substring(0, 1) : "";
			n = n.substring(prefix.length());
			kinds.put(n, prefix);
			hiddenKinds.put(n, prefix.equals("~") ? "~" : "_");
			icons.put(n, Files.readAllBytes(f.toPath()));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9444;
		String pwd = args.length > 1 ? args[1] : "";
		File dir = new File("stubs/scripts").isDirectory() ? new File("stubs/scripts") : new File("scripts");
		ControlServer server = new ControlServer("0.0.0.0", port, pwd, dir);
		server.start();
		System.out.println("ControlServer: udp " + server.udpPort() + ", http " + server.httpPort()
				+ ", check URL http://127.0.0.1:" + server.httpPort() + "/php/checkip.php?app=myControl"
				+ ", scripts " + server.scriptNames() + (pwd.isEmpty() ? "" : ", password set"));
	}

	public synchronized void start() throws IOException {
		InetAddress addr = InetAddress.getByName(bindHost);
		udp = new DatagramSocket(new InetSocketAddress(addr, requestedPort));
		try {
			http = HttpServer.create(new InetSocketAddress(addr, udp.getLocalPort()), 0);
		} catch (BindException e) {
			http = HttpServer.create(new InetSocketAddress(addr, 0), 0);
		}
		http.createContext("/", this::serveHttp);
		http.start();
		Thread t = new Thread(this::receiveLoop, "ControlServer-udp");
		t.setDaemon(true);
		t.start();
	}

	public synchronized void stop() {
		if (udp != null) udp.close();
		if (http != null) http.stop(0);
	}

	public int udpPort() {
		return udp.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/** A copy of every command received so far, oldest first. */
	public List<String> commands() {
		synchronized (commands) {
			return new ArrayList<>(commands);
		}
	}

	public void clearCommands() {
		synchronized (commands) {
			commands.clear();
		}
	}

	/** The script names as REQ_SCRIPTS lists them now, e.g. [Notepad, ~Calculator, _Backup]. */
	public synchronized List<String> scriptNames() {
		List<String> names = new ArrayList<>();
		for (String prefix : new String[] {"", "~", "_"}) {
			for (Map.Entry<String, String> e : kinds.entrySet()) {
				if (e.getValue().equals(prefix)) names.add(prefix + e.getKey());
			}
		}
		return names;
	}

	private void receiveLoop() {
		byte[] buf = new byte[4096];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				String cmd = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				cmd = cmd.replaceAll("[\\r\\n\\x00]+$", "");
				System.out.println("ControlServer <- " + cmd);
				synchronized (commands) {
					commands.add(cmd);
				}
				answer(cmd, p.getSocketAddress());
			} catch (IOException e) {
				if (!udp.isClosed()) System.out.println("ControlServer: " + e);
			}
		}
	}

	private void answer(String cmd, SocketAddress to) throws IOException {
		if (cmd.equals("CONNECT") || cmd.startsWith("CONNECT[") || cmd.startsWith("CONNECT<")) {
			String given = cmd.startsWith("CONNECT[") && cmd.indexOf(']') > 0
					? cmd.substring(8, cmd.lastIndexOf(']')) : "";
			send(to, password.isEmpty() || password.equals(given) ? "ACK!" : "DENIED!");
		} else if (cmd.equals("REQ_SCRIPTS")) {
			send(to, "SCRIPTS");
			for (String name : scriptNames()) {
				byte[] png = icons.get(name.replaceFirst("^[~_]", ""));
				send(to, name + " <" + png.length + ">");
				for (int i = 0; i < png.length; i += 1024) {
					send(to, Arrays.copyOfRange(png, i, Math.min(png.length, i + 1024)));
				}
			}
			send(to, "ACK!");
		} else if (cmd.startsWith("ADD_SCRIPT[") && cmd.endsWith("]")) {
			setKind(cmd.substring(11, cmd.length() - 1), true);
			send(to, "ACK!");
		} else if (cmd.startsWith("REMOVE_SCRIPT[") && cmd.endsWith("]")) {
			setKind(cmd.substring(14, cmd.length() - 1), false);
			send(to, "ACK!");
		} else if (cmd.startsWith("SCRIPT[") || cmd.equals("SCREEN_SHOT_TAKE")) {
			send(to, "ACK!");
		} else if (cmd.equals("SCREEN_SHOT_LOAD")) {
			send(to, "SCREEN[" + httpPort() + "]");
			send(to, "ACK!");
		}
	}

	private synchronized void setKind(String name, boolean visible) {
		name = name.replaceFirst("^[~_]", "");
		if (kinds.containsKey(name)) kinds.put(name, visible ? "" : hiddenKinds.get(name));
	}

	private void send(SocketAddress to, String text) throws IOException {
		send(to, text.getBytes(StandardCharsets.UTF_8));
	}

	private void send(SocketAddress to, byte[] data) throws IOException {
		udp.send(new DatagramPacket(data, data.length, to));
	}

	private void serveHttp(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) host = "127.0.0.1:" + httpPort();
		System.out.println("ControlServer <- HTTP " + ex.getRequestMethod() + " " + ex.getRequestURI());
		byte[] body;
		String type = "image/png";
		if (path.startsWith("/image") && path.endsWith(".png")) {
			body = screenPng;
		} else if (path.equals("/header.png")) {
			body = headerPng;
		} else {
			type = "text/plain; charset=utf-8";
			body = ("[icon=\"http://" + host + "/header.png\"][text=\"Stand-in header: <b>myControl</b>\"]"
					+ "[link=\"http://" + host + "/link\"][color=\"#1565c0\"]\n").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] solidPng(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			javax.imageio.ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}
}
