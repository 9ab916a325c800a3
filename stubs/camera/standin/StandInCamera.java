/*
 * Stand-in for the Wi-Fi IP camera that the app drives (the real one is a device that can't be had
 * here). It serves, on one address, what the app's code asks of the camera: config tags and
 * settings on HTTP port 80, MJPEG video, snapshots and register commands on 8088, WAV audio on
 * 8089, and the discovery answer on UDP 10000. Its state starts from a data file
 * (stubs/camera.properties) and changes with what the app sends. It prints a line for each request.
 *
 *   java -cp target/test-classes standin.StandInCamera ADDRESS [DATA_FILE]
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.imageio.ImageIO;

public class StandInCamera {
	public static final int HTTP_PORT = 80, VIDEO_PORT = 8088, AUDIO_PORT = 8089, QUERY_PORT = 10000, ANSWER_PORT = 9999;
	private static final int SAMPLE_RATE = 8000, TONE_HZ = 400;

	/**
	 * Config tags (GetCfg, GetFileCfg, SetFileCfg share them), the access points AP.n with AP.n.key, TONE,
	 * and DELAY_MS, how long it waits before it answers a request.
	 */
	public final Properties state;
	/** Each SystemCommand2 command, in order. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	/** Each request served: "port path?query". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final Map<Integer, Integer> i2c = Collections.synchronizedMap(new HashMap<Integer, Integer>());
	public final Map<Integer, Integer> ipassion = Collections.synchronizedMap(new HashMap<Integer, Integer>());
	public volatile int pan, tilt;

	private final InetAddress address;
	private final List<Closeable> sockets = new ArrayList<Closeable>();
	private final long startedAt = System.currentTimeMillis();
	private volatile boolean running;
	private volatile List<String> lastScan = new ArrayList<String>();

	public StandInCamera(InetAddress address, Properties state) {
		this.address = address;
		this.state = state;
		scan();
	}

	public static Properties load(String dataFile) throws IOException {
		Properties state = new Properties();
		try (FileReader reader = new FileReader(dataFile)) {
			state.load(reader);
		}
		return state;
	}

	/** Listens on the three HTTP ports and, with udp, answers discovery queries on UDP 10000 (on any address, for broadcasts). */
	public void start(boolean udp) throws IOException {
		running = true;
		serve(HTTP_PORT);
		serve(VIDEO_PORT);
		serve(AUDIO_PORT);
		if (udp) {
			final DatagramSocket query = new DatagramSocket(QUERY_PORT);
			sockets.add(query);
			background(new Runnable() {
				public void run() {
					byte[] buf = new byte[255];
					while (running) {
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						try {
							query.receive(packet);
						} catch (IOException e) {
							return;
						}
						String text = new String(buf, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
						log(QUERY_PORT + " udp " + text.trim() + " from " + packet.getAddress().getHostAddress());
						if (text.startsWith("TFTECHQUERY"))
							answer(packet.getAddress());
					}
				}
			});
		}
	}

	public void stop() {
		running = false;
		for (Closeable socket : sockets) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		sockets.clear();
	}

	/** Sends the discovery record to port 9999 of the given host. */
	public void answer(InetAddress to) {
		byte[] record = answerRecord().getBytes(StandardCharsets.ISO_8859_1);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(record, record.length, to, ANSWER_PORT));
		} catch (IOException e) {
			log("answer failed: " + e);
		}
	}

	/** MAC at 2, ip:port at 3, firmware version at 9, UID at 10, sensor at 11. */
	public String answerRecord() {
		return String.join(",", "TFTECHANSWER", "1", tag("MAC"), address.getHostAddress() + ":" + HTTP_PORT,
				tag("SSID1"), "", "", "", "", tag("FW_VER"), tag("UID"), tag("SENSOR"), "");
	}

	private String tag(String name) {
		return state.getProperty(name, "");
	}

	/** The access point records channel,ssid,bssid,security,signal it sees now. */
	private List<String> accessPoints() {
		List<String> aps = new ArrayList<String>();
		for (int i = 1; state.getProperty("AP." + i) != null; i++)
			aps.add(state.getProperty("AP." + i));
		return aps;
	}

	private void scan() {
		lastScan = accessPoints();
	}

	private void log(String line) {
		System.out.println("[camera " + address.getHostAddress() + "] " + line);
	}

	private void background(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(final int port) throws IOException {
		final ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, port));
		sockets.add(server);
		background(new Runnable() {
			public void run() {
				while (running) {
					final Socket client;
					try {
						client = server.accept();
					} catch (IOException e) {
						return;
					}
					background(new Runnable() {
						public void run() {
							try (Socket c = client) {
								handle(port, c);
							} catch (IOException e) {
								// the app closed the connection
							}
						}
					});
				}
			}
		});
	}

	private void handle(int port, Socket client) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
		String requestLine = in.readLine();
		if (requestLine == null)
			return;
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
		}
		String[] parts = requestLine.trim().split("\\s+");
		String target = parts.length > 1 ? parts[1] : "/";
		requests.add(port + " " + target);
		log(port + " " + target);
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> query = new HashMap<String, String>();
		if (q >= 0) {
			for (String pair : target.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		OutputStream out = client.getOutputStream();
		pause(Long.parseLong(state.getProperty("DELAY_MS", "0")));
		if (port == HTTP_PORT)
			handleConfig(path, query, out);
		else if (port == VIDEO_PORT)
			handleVideo(query, out);
		else
			handleAudio(query, out);
	}

	private static void reply(OutputStream out, String contentType, String body) throws IOException {
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private void handleConfig(String path, Map<String, String> query, OutputStream out) throws IOException {
		String tag = query.get("tag");
		switch (path) {
		case "/goform/SetFileCfg":
			state.setProperty(tag, query.get("newval"));
			// fall through: answers with the new value
		case "/goform/GetCfg":
		case "/goform/GetFileCfg":
			reply(out, "text/plain", tag + "=\"" + tag(tag) + "\"\n");
			break;
		case "/goform/setIpcamWIFI":
			state.setProperty("SSID1", query.get("SSID1"));
			state.setProperty("apKey", query.get("apKey"));
			reply(out, "text/plain", "OK\n");
			break;
		case "/goform/setIpcamApClient":
			joinAccessPoint(query);
			reply(out, "text/plain", "OK\n");
			break;
		case "/goform/SystemCommand2":
			commands.add(query.get("command"));
			reply(out, "text/plain", "OK\n");
			break;
		case "/goform/GetUpTime":
			reply(out, "text/plain", "UpTime=\"" + (System.currentTimeMillis() - startedAt) / 1000 + "\"\n");
			break;
		case "/utility/apcli.asp":
			scan();
			// fall through: answers with the new scan
		case "/utility/apcliNoScan.asp":
		case "/goform/ApcliGetSSID.asp":
			StringBuilder table = new StringBuilder("<table>\n<tr><td class=\"head\">AP</td>\n");
			for (String ap : lastScan)
				table.append("<td>").append(ap).append("</td>\n");
			reply(out, "text/html", table.append("</tr>\n</table>\n").toString());
			break;
		default:
			out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/** Joins the access point when it sees one of that name and the key is its key. */
	private void joinAccessPoint(Map<String, String> query) {
		String ssid = query.get("apcli_ssid");
		state.setProperty("ApCliSsid", ssid);
		for (Map.Entry<String, String> param : query.entrySet()) {
			if (param.getKey().startsWith("wan"))
				state.setProperty(param.getKey(), param.getValue());
		}
		boolean joined = false;
		for (int i = 1; state.getProperty("AP." + i) != null; i++) {
			if (state.getProperty("AP." + i).split(",")[1].equals(ssid))
				joined = tag("AP." + i + ".key").equals(query.get("apCliKey"));
		}
		state.setProperty("TRY_FAIL", joined ? "0" : "10");
		state.setProperty("LAN_IP_ADDRESS", joined ? tag("DHCP_ADDRESS") : "");
		for (String status : new String[] { "INTERNET", "TUTK", "LOGIN" })
			state.setProperty(status, joined ? "YES" : "NO");
	}

	private void handleVideo(Map<String, String> query, OutputStream out) throws IOException {
		String action = String.valueOf(query.get("action"));
		if (action.equals("snapshot")) {
			out.write("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.write(frame(0));
		} else if (action.equals("stream")) {
			String boundary = "boundarydonotcross";
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=" + boundary + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			for (int n = 0; running; n++) {
				byte[] jpeg = frame(n);
				out.write(("--" + boundary + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				pause(100);
			}
		} else if (action.equals("command")) {
			int reg = Integer.parseInt(query.get("reg"));
			int value = Integer.parseInt(query.get("value"));
			String command = query.get("command");
			switch (command) {
			case "writei2c":
				i2c.put(reg, value);
				break;
			case "writeipassion":
				ipassion.put(reg, value);
				break;
			case "ipassionpan":
				pan += reg == 0 ? -value : value;
				break;
			case "ipassiontile":
				tilt += reg == 0 ? -value : value;
				break;
			}
			Integer current = command.endsWith("i2c") ? i2c.get(reg) : ipassion.get(reg);
			reply(out, "text/plain", "reg=" + reg + " value=" + current + " pan=" + pan + " tilt=" + tilt + "\n");
		}
		out.flush();
	}

	/** A 320x240 picture with a bar that moves one step each frame. */
	private static byte[] frame(int n) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(30, 60, 90));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.ORANGE);
		g.fillRect((n * 8) % 320, 100, 40, 40);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	/** A 44-byte WAV header, then 8 kHz 16-bit mono PCM of a tone whose amplitude is TONE, in real time. */
	private void handleAudio(Map<String, String> query, OutputStream out) throws IOException {
		if (!"audio".equals(query.get("action")))
			return;
		out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		byte[] header = new byte[44];
		putAscii(header, 0, "RIFF");
		putLittle(header, 4, 0xFFFFFFFF, 4);
		putAscii(header, 8, "WAVEfmt ");
		putLittle(header, 16, 16, 4);
		putLittle(header, 20, 1, 2);
		putLittle(header, 22, 1, 2);
		putLittle(header, 24, SAMPLE_RATE, 4);
		putLittle(header, 28, SAMPLE_RATE * 2, 4);
		putLittle(header, 32, 2, 2);
		putLittle(header, 34, 16, 2);
		putAscii(header, 36, "data");
		putLittle(header, 40, 0xFFFFFFFF, 4);
		out.write(header);
		byte[] chunk = new byte[SAMPLE_RATE / 10 * 2];
		for (long n = 0; running;) {
			int amplitude = Integer.parseInt(tag("TONE").isEmpty() ? "0" : tag("TONE"));
			for (int i = 0; i < chunk.length; i += 2, n++) {
				int sample = (int) Math.round(amplitude * Math.sin(2 * Math.PI * TONE_HZ * n / SAMPLE_RATE));
				putLittle(chunk, i, sample, 2);
			}
			out.write(chunk);
			out.flush();
			pause(100);
		}
	}

	private static void putAscii(byte[] buf, int at, String text) {
		System.arraycopy(text.getBytes(StandardCharsets.ISO_8859_1), 0, buf, at, text.length());
	}

	private static void putLittle(byte[] buf, int at, int value, int bytes) {
		for (int i = 0; i < bytes; i++)
			buf[at + i] = (byte) (value >> (8 * i));
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		StandInCamera camera = new StandInCamera(InetAddress.getByName(args[0]),
				load(args.length > 1 ? args[1] : "stubs/camera.properties"));
		camera.start(true);
		camera.log("stand-in camera serving HTTP 80, 8088, 8089 and UDP 10000");
		Thread.currentThread().join();
	}
}
