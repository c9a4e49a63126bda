/*
 * Stand-in for the AirGuard cloud server and for the purifiers on the phone's Wi-Fi network (a
 * server that commands other machines, and the devices, are not rebuilt here). It keeps users,
 * their devices and each purifier's state in memory and answers the app's UDP protocol from that
 * state, on this machine only:
 *  - as the server on 127.0.0.1:<serverPort>: LNGREG, LNGLOG, LNGALL, LNGADD, LNGRNM, LNGDEL,
 *    LNGNUM, and LNGXSD relayed to the purifier;
 *  - as the purifiers on 127.0.0.255:<broadcastPort>, the subnet broadcast address of a phone whose
 *    Wi-Fi address is 127.0.0.x: LNGXSD;
 *  - as a purifier's Wi-Fi module waiting for its network on 127.0.0.255:<smartlinkPort>: it
 *    answers the smartlink library's "ssid\npassword" only when the password is the network
 *    password given here.
 * Purifiers AG0001 (on), AG0002 (off) and AG0003 (offline) exist from the start, owned by no one.
 * Port 0 takes a free port. Run by hand:
 *   java stubs/server/standin/StandInServer.java <serverPort> <broadcastPort> <smartlinkPort> <wifiPassword>
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInServer implements Closeable {

	/** A purifier: who owns it, its name, and its state by status letter (B temperature … Q hours). */
	public static class Purifier {
		public final String id;
		public boolean online = true;
		public String owner;
		public String name;
		public final Map<Character, String> state = new HashMap<>();
		public String filters = "clw=300,hxd=200,hepa=100";

		public Purifier(String id, String open) {
			this.id = id;
			String[] values = { "B", "25", "C", "60", "D", "45", "E", "2", "F", "035", "H", open,
					"I", "0", "J", "0", "K", "1", "L", "0", "M", "0", "N", "0", "P", "2", "Q", "0" };
			for (int i = 0; i < values.length; i += 2) {
				state.put(values[i].charAt(0), values[i + 1]);
			}
		}

		/** The full status: letters A to R in order, G, O and R bare, then the filters' use. */
		String status() {
			StringBuilder sb = new StringBuilder("LNGXSD&A=").append(id);
			for (char c = 'B'; c <= 'R'; c++) {
				sb.append('&').append(c);
				if (state.containsKey(c)) {
					sb.append('=').append(state.get(c));
				}
			}
			return sb.append('&').append(filters).toString();
		}
	}

	public final Map<String, Purifier> purifiers = new LinkedHashMap<>();
	public final Map<String, String> users = new HashMap<>();
	private final String wifiPassword;
	private final DatagramSocket server, broadcast, smartlink;

	public StandInServer(int serverPort, int broadcastPort, int smartlinkPort, String wifiPassword)
			throws IOException {
		this.wifiPassword = wifiPassword;
		purifiers.put("AG0001", new Purifier("AG0001", "1"));
		purifiers.put("AG0002", new Purifier("AG0002", "0"));
		purifiers.put("AG0003", new Purifier("AG0003", "1"));
		purifiers.get("AG0003").online = false;
		server = serve(new InetSocketAddress("127.0.0.1", serverPort));
		broadcast = serve(new InetSocketAddress("127.0.0.255", broadcastPort));
		smartlink = serve(new InetSocketAddress("127.0.0.255", smartlinkPort));
	}

	public int serverPort() {
		return server.getLocalPort();
	}

	public int broadcastPort() {
		return broadcast.getLocalPort();
	}

	private DatagramSocket serve(InetSocketAddress address) throws IOException {
		final DatagramSocket socket = new DatagramSocket(address);
		Thread thread = new Thread(() -> {
			byte[] buf = new byte[1024];
			while (!socket.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(packet);
					String request = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8);
					String reply = answer(socket, request);
					System.out.println(request.replace('\n', ' ') + " -> " + reply);
					if (reply != null) {
						byte[] out = reply.getBytes(StandardCharsets.UTF_8);
						socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
					}
				} catch (IOException e) {
					// closed, or the sender went away
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		return socket;
	}

	/** The reply to one request on the given socket, or null for none. */
	synchronized String answer(DatagramSocket socket, String request) {
		if (socket == smartlink) {
			String[] ssidAndPassword = request.split("\n", 2);
			return ssidAndPassword.length == 2 && ssidAndPassword[1].equals(wifiPassword)
					? "SMARTLINK&OK&" + ssidAndPassword[0] : null;
		}
		String[] f = request.split("&");
		if (socket == broadcast && !f[0].equals("LNGXSD") || f.length < 2) {
			return null;
		}
		Purifier p = f.length > 2 ? purifiers.get(f[2]) : null;
		boolean owned = p != null && f[1].equals(p.owner);
		switch (f[0]) {
		case "LNGREG":
			if (f.length < 5) {
				return "LNGREG&3";
			}
			return users.putIfAbsent(f[1], f[2]) == null ? "LNGREG&2" : "LNGREG&1";
		case "LNGLOG":
			return "LNGLOG&" + (f.length > 2 && f[2].equals(users.get(f[1])) ? 1 : 2);
		case "LNGALL":
			StringBuilder sb = new StringBuilder();
			for (Purifier d : purifiers.values()) {
				if (f[1].equals(d.owner)) {
					sb.append("LNGALL&A=").append(d.id).append("&E=").append(d.state.get('E'))
							.append("&D=").append(d.state.get('D')).append("&H=")
							.append(d.state.get('H')).append(d.online ? "" : "&UN")
							.append("&U=").append(d.name).append('&');
				}
			}
			return sb.length() == 0 ? "LNGALL&0&" : sb.toString();
		case "LNGADD":
			if (owned) {
				return "LNGADD&3";
			}
			if (p == null || p.owner != null) {
				return "LNGADD&2";
			}
			p.owner = f[1];
			p.name = p.id;
			return "LNGADD&1";
		case "LNGRNM":
			if (!owned || f.length < 4) {
				return "LNGRNM&2";
			}
			p.name = f[3];
			return "LNGRNM&1";
		case "LNGDEL":
			if (!owned) {
				return "LNGDEL&2";
			}
			p.owner = null;
			return "LNGDEL&1";
		case "LNGNUM":
			p = purifiers.get(f[1]);
			return p != null && p.online ? p.status() : "LNGNUM&" + f[1] + "&1";
		case "LNGXSD":
			return purifier(f);
		}
		return null;
	}

	/** A purifier's answer to LNGXSD&A=id&Y=1& (its status) or LNGXSD&A=id&<letter>=v& (a command). */
	private String purifier(String[] f) {
		Purifier p = f.length > 2 ? purifiers.get(f[1].substring(2)) : null;
		if (p == null || !p.online) {
			return null;
		}
		if (f[2].equals("Y=1")) {
			return p.status();
		}
		String[] command = f[2].split("=");
		boolean accepted = command.length == 2 && command[0].length() == 1
				&& "HIJKNPQ".contains(command[0]);
		if (accepted) {
			p.state.put(command[0].charAt(0), command[1]);
		}
		return "LNGXSD&A=" + p.id + "&" + f[2] + "&" + (accepted ? "OK" : "FAIL");
	}

	@Override
	public void close() {
		server.close();
		broadcast.close();
		smartlink.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: StandInServer <serverPort> <broadcastPort> <smartlinkPort> <wifiPassword>");
			System.exit(2);
		}
		StandInServer standIn = new StandInServer(Integer.parseInt(args[0]),
				Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3]);
		System.out.println("stand-in server on 127.0.0.1:" + standIn.serverPort()
				+ ", purifiers on 127.0.0.255:" + standIn.broadcastPort()
				+ ", Wi-Fi module on 127.0.0.255:" + args[2]);
		Thread.currentThread().join();
	}
}
