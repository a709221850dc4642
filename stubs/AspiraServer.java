/*
 * Stand-in for the refrigeration monitoring server that serves the Compressor Rack Optimizer
 * applet and answers its CGI scripts. The real server, which also runs the regulation engine and
 * commands the controllers, is not here: this one serves the page and the language table, keeps
 * what the applet saves in memory and computes every answer from that and from
 * stubs/data/records.txt. Run from the project root: java stubs/AspiraServer.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AspiraServer {
	final Path root;
	/** Recorded values by "uid;name": times and values, ascending in time. */
	final Map<String, List<String[]>> records = new HashMap<>();
	long t0 = Long.MAX_VALUE, t1 = Long.MIN_VALUE;
	String config = "", engineBlock = "", engineInEffect = "", active = "0";
	/** The script and first body line of each request, in order. */
	final List<String> requests = new ArrayList<>();
	HttpServer http;

	public AspiraServer(Path root) throws IOException {
		this.root = root;
		for (String line : Files.readAllLines(root.resolve("data/records.txt"))) {
			String f[] = line.split(";");
			if (f.length < 4)
				continue;
			records.computeIfAbsent(f[0] + ";" + f[2], k -> new ArrayList<>()).add(new String[] {f[1], f[3]});
			t0 = Math.min(t0, Long.parseLong(f[1]));
			t1 = Math.max(t1, Long.parseLong(f[1]));
		}
	}

	public static void main(String args[]) throws IOException {
		new AspiraServer(Path.of("stubs")).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}

	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		System.out.println("stand-in server on http://127.0.0.1:" + http.getAddress().getPort() + "/aspira.html");
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\r", "");
		int nl = body.indexOf('\n');
		String first = nl < 0 ? body : body.substring(0, nl);
		String rest = nl < 0 ? "" : body.substring(nl + 1);
		System.out.println(path + " " + first);
		String reply;
		synchronized (this) {
			requests.add(path + " " + first);
			reply = answer(path, first, rest);
		}
		byte out[] = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	String answer(String path, String first, String rest) throws IOException {
		switch (path) {
		case "/aspira.html":
			return Files.readString(root.resolve("www/aspira.html"));
		case "/cgi-bin/getlang.cgi":
			return lang(first.substring(first.indexOf('=') + 1).split("\\|"));
		case "/cgi-bin/aspira_load.cgi":
			return first.equals("aspira.active") ? active + "\n" : first.equals("aspira") ? config : "";
		case "/cgi-bin/aspira_save.cgi":
			if (first.equals("aspira"))
				config = rest;
			else if (first.equals("aspira.active"))
				active = rest.trim();
			else if (first.equals("aspira.motore"))
				engineBlock = rest;
			else if (first.equals("reload-config") || first.equals("restart-engine"))
				engineInEffect = engineBlock;
			return "";
		case "/cgi-bin/aspira-lastdata.cgi":
			return lastData(Integer.parseInt(first.substring(first.indexOf('=') + 1).trim()));
		case "/cgi-bin/aspira-getgraphdata.cgi":
			return graphData(params(first));
		case "/cgi-bin/nph-graphdata.cgi":
			return recordedValues(first.split(" "));
		case "/cgi-bin/aspira-calc.cgi":
			return calc(params(first));
		default:
			return "";
		}
	}

	/** LANGTEXT=lang|section|K1|K2|...: the text of section.K for each key, the key where none. */
	String lang(String f[]) throws IOException {
		Path file = root.resolve("lang/" + f[0] + ".txt");
		if (!Files.exists(file))
			file = root.resolve("lang/en.txt");
		Map<String, String> table = new HashMap<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (eq > 0)
				table.put(line.substring(0, eq), line.substring(eq + 1));
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 2; i < f.length; i++)
			if (!f[i].isEmpty())
				sb.append(table.getOrDefault(f[1] + "." + f[i], f[i])).append('\n');
		return sb.toString();
	}

	static Map<String, String> params(String line) {
		Map<String, String> p = new HashMap<>();
		for (String kv : line.trim().split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				p.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		return p;
	}

	static long number(String s, long fallback) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	static double decimal(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String two(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	List<String[]> series(String uid, String name) {
		return records.getOrDefault(uid + ";" + name, List.of());
	}

	/** The value of its last record at or before t, 0 before the first. */
	double valueAt(String uid, String name, long t) {
		double v = 0;
		for (String r[] : series(uid, name)) {
			if (Long.parseLong(r[0]) > t)
				break;
			v = decimal(r[1]);
		}
		return v;
	}

	/** Time-weighted share of (a, b] with COOL = 1, times 100. */
	double share(String uid, long a, long b) {
		if (b <= a)
			return 0;
		double v = valueAt(uid, "COOL", a);
		long from = a, on = 0;
		for (String r[] : series(uid, "COOL")) {
			long t = Long.parseLong(r[0]);
			if (t <= a)
				continue;
			if (t > b)
				break;
			if (v == 1)
				on += t - from;
			from = t;
			v = decimal(r[1]);
		}
		if (v == 1)
			on += b - from;
		return 100.0 * on / (b - a);
	}

	/** The ON share of each uid over (a, b], computed once. */
	Map<String, Double> shares(List<String> uids, long a, long b) {
		Map<String, Double> m = new HashMap<>();
		for (String u : uids)
			m.put(u, share(u, a, b));
		return m;
	}

	/** COOL records in (a, b] whose value differs from the value before them. */
	int changes(String uid, long a, long b) {
		int n = 0;
		double before = 0;
		for (String r[] : series(uid, "COOL")) {
			long t = Long.parseLong(r[0]);
			double v = decimal(r[1]);
			if (t > a && t <= b && v != before)
				n++;
			before = v;
		}
		return n;
	}

	boolean defrosted(String uid, long a, long b) {
		for (String r[] : series(uid, "DEF")) {
			long t = Long.parseLong(r[0]);
			if (t > a && t <= b && decimal(r[1]) == 1)
				return true;
		}
		return false;
	}

	/** The engine's results for one class slot of the engine block in effect. */
	String lastData(int slot) {
		if (active.equals("0"))
			return "";
		String devices[] = null, other[] = null, defch[] = null, regulation[] = null;
		boolean inSlot = false;
		for (String line : engineInEffect.split("\n")) {
			String f[] = line.split("\\|");
			if (f[0].equals("CLASS"))
				inSlot = number(f[1], -1) == slot;
			if (f[0].equals("REGULATION"))
				regulation = f;
			else if (inSlot && f[0].equals("CLASS"))
				devices = f;
			else if (inSlot && f[0].equals("OTHERCLASS"))
				other = f;
			else if (inSlot && f[0].equals("DEFCH"))
				defch = f;
		}
		if (devices == null || other == null)
			return "";
		long back = number(other[1], 0), exec = number(other[2], 0), defchk = number(other[3], 0);
		List<String> lines = new ArrayList<>();
		List<String> uids = new ArrayList<>();
		for (int i = 6; i < devices.length; i++)
			uids.add(devices[i]);
		for (long t = t1; t - back >= t0 && lines.size() < 24; t -= exec) {
			Map<String, Double> shares = shares(uids, t - back, t);
			List<String> ranked = new ArrayList<>(uids);
			ranked.sort((x, y) -> Double.compare(shares.get(y), shares.get(x)));
			StringBuilder sb = new StringBuilder().append(t);
			double top = ranked.isEmpty() ? 0 : shares.get(ranked.get(0));
			for (int k = 0; k < 3; k++) {
				double s = k < ranked.size() ? shares.get(ranked.get(k)) : 0;
				if (s == 0)
					sb.append("|0|0.00|0|0");
				else
					sb.append('|').append(ranked.get(k)).append('|').append(two(s)).append('|').append(t - back).append('|').append(changes(ranked.get(k), t - back, t));
			}
			for (int i = 6; i < devices.length; i++)
				if (defch != null && i - 5 < defch.length && defch[i - 5].equals("1") && !defrosted(devices[i], t - defchk, t)) {
					sb.append('|').append(devices[i]);
					break;
				}
			sb.append('/').append(two(set(regulation, top)));
			lines.add(0, sb.toString());
			if (exec <= 0)
				break;
		}
		return String.join("\n", lines) + (lines.isEmpty() ? "" : "\n");
	}

	/** The set point from the REGULATION line for the highest share. */
	static double set(String reg[], double top) {
		double r[] = new double[8];
		for (int i = 1; i < 8 && reg != null && i < reg.length; i++)
			r[i] = decimal(reg[i]);
		double worst = r[1], band = r[2], set = r[3];
		if (top > worst + band)
			set = r[3] - r[7] / 1000 * (top - worst);
		else if (top < worst - band)
			set = r[3] + r[6] / 1000 * (worst - top);
		return Math.max(r[4], Math.min(r[5], set));
	}

	/** UID=u&INTE=i&RTIME=r&START=s: t/COOL value/ON share for t = s, s+r, ... up to T1. */
	String graphData(Map<String, String> p) {
		String uid = p.getOrDefault("UID", "");
		long inte = number(p.getOrDefault("INTE", ""), 0), step = Math.max(1, number(p.getOrDefault("RTIME", ""), 1));
		StringBuilder sb = new StringBuilder();
		for (long t = number(p.getOrDefault("START", ""), t0); t <= t1; t += step)
			sb.append(t).append('/').append((long) valueAt(uid, "COOL", t)).append('/').append(two(share(uid, t - inte, t))).append('\n');
		return sb.toString();
	}

	/** xjstat 61 2 uid from to 200 name - - - - max 1: the records of (uid, name) in [from, to]. */
	String recordedValues(String f[]) {
		StringBuilder sb = new StringBuilder("Content-type: text/plain\n\n");
		if (f.length > 12) {
			long from = number(f[4], 0), to = number(f[5], 0), max = number(f[12], 0), n = 0;
			for (String r[] : series(f[3], f[7])) {
				long t = Long.parseLong(r[0]);
				if (t >= from && t <= to && n++ < max)
					sb.append(t).append("/0/").append(r[1]).append('\n');
			}
		}
		return sb.append("LOADOK\n").toString();
	}

	/** UIDS=u|..&DFTIME=d&DEFCHK=f|..&INTE=i[&ENDH=e]: shares lowest first, then undefrosted uids. */
	String calc(Map<String, String> p) {
		long end = number(p.getOrDefault("ENDH", ""), t1), inte = number(p.getOrDefault("INTE", ""), 0);
		long dftime = number(p.getOrDefault("DFTIME", ""), 0);
		List<String> uids = new ArrayList<>();
		for (String u : p.getOrDefault("UIDS", "").split("\\|"))
			if (!u.isEmpty())
				uids.add(u);
		String flags[] = p.getOrDefault("DEFCHK", "").split("\\|");
		StringBuilder noDefrost = new StringBuilder();
		for (int i = 0; i < uids.size(); i++)
			if (i < flags.length && flags[i].equals("1") && !defrosted(uids.get(i), end - dftime, end))
				noDefrost.append(uids.get(i)).append('|');
		Map<String, Double> shares = shares(uids, end - inte, end);
		List<String> sorted = new ArrayList<>(uids);
		sorted.sort((x, y) -> Double.compare(shares.get(x), shares.get(y)));
		StringBuilder sb = new StringBuilder();
		for (String u : sorted)
			sb.append(u).append('|').append(two(shares.get(u))).append('|').append(end - inte).append('|').append(changes(u, end - inte, end)).append('|');
		return sb.append('\n').append(noDefrost).append('\n').toString();
	}
}
