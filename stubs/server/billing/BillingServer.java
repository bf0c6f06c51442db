/*
 * Stand-in for the billing centre's server, which can't be had here. It speaks the protocol the
 * app's parsers read (../shared/JOBS.md): login with the account's menu and balances, meter
 * readings and their saving, reading history and the documents list. Its answers are computed
 * from the request and the accounts in accounts.tsv beside it; saved readings live in memory.
 *
 * Start: java stubs/server/billing/BillingServer.java [port] [accounts file]
 * (port 18080 and stubs/server/billing/accounts.tsv by default, as the app's strings expect).
 */
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingServer {
    public static final int PORT = 18080;
    public static final Path ACCOUNTS = Path.of("stubs", "server", "billing", "accounts.tsv");
    /** The input kind of a reading the resident sends (the app's R.string.txt_user). */
    static final String USER_INPUT = "Абонент";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    static final class Address {
        String lic, dop, check, checkcounter, open, title, saldo, dateBalans, paid, dataPaid, qr, currentSaldo, warning;
        final List<Meter> meters = new ArrayList<>();
    }

    static final class Meter {
        String id, tip, title, checkDate;
        final List<String[]> readings = new ArrayList<>(); // date, input, value
    }

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<Address>> addresses = new HashMap<>();
    private final Map<String, Meter> meters = new HashMap<>();
    private final Map<String, List<String[]>> docs = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final HttpServer http;

    public BillingServer(int port, Path accounts) throws IOException {
        load(accounts);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/login.php", exchange -> answer(exchange, this::login));
        http.createContext("/vvod.php", exchange -> answer(exchange, this::vvod));
        http.createContext("/history.php", exchange -> answer(exchange, this::history));
        http.createContext("/docs.php", exchange -> answer(exchange, this::docs));
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new BillingServer(port, args.length > 1 ? Path.of(args[1]) : ACCOUNTS);
        System.out.println("Billing server stand-in on http://localhost:" + port);
    }

    public void stop() {
        http.stop(0);
    }

    /** The push token the account's app sent last, or null. */
    public synchronized String token(String lic) {
        return tokens.get(lic);
    }

    private void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "account":
                    passwords.put(f[1], f[2]);
                    addresses.put(f[1], new ArrayList<>());
                    docs.put(f[1], new ArrayList<>());
                    break;
                case "address":
                    Address a = new Address();
                    a.lic = f[1]; a.dop = f[2]; a.check = f[3]; a.checkcounter = f[4]; a.open = f[5];
                    a.title = f[6]; a.saldo = f[7]; a.dateBalans = f[8]; a.paid = f[9]; a.dataPaid = f[10];
                    a.qr = f[11]; a.currentSaldo = f[12]; a.warning = f[13];
                    addresses.get(a.lic).add(a);
                    break;
                case "meter":
                    Meter m = new Meter();
                    m.id = f[3]; m.tip = f[4]; m.title = f[5]; m.checkDate = f[6];
                    find(f[1], f[2]).meters.add(m);
                    meters.put(m.id, m);
                    break;
                case "reading":
                    meters.get(f[1]).readings.add(new String[] {f[2], f[3], f[4]});
                    break;
                case "doc":
                    docs.get(f[1]).add(new String[] {f[2], f[3]});
                    break;
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
    }

    private Address find(String lic, String dop) {
        for (Address a : addresses.get(lic)) {
            if (a.dop.equals(dop)) return a;
        }
        return null;
    }

    interface Handler {
        String handle(String lic, Map<String, String> params);
    }

    private synchronized void answer(HttpExchange exchange, Handler handler) throws IOException {
        Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
        String lic = params.getOrDefault("lic", "");
        String reply;
        if (!passwords.containsKey(lic)) {
            reply = error("Лицевой счёт " + lic + " не найден");
        } else if (!passwords.get(lic).equals(params.get("password"))) {
            reply = error("Неверный пароль");
        } else {
            if (params.containsKey("token")) tokens.put(lic, params.get("token"));
            reply = handler.handle(lic, params);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The app sends the form URL-encoded, as a browser does. */
    static Map<String, String> parse(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String tag(String name, String text) {
        return "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    static String error(String reason) {
        return "<x><info>" + tag("error", reason) + "</info></x>";
    }

    private static String info(String error, Address a) {
        return "<info>" + tag("error", error) + tag("lic", a.lic) + tag("adress", a.title);
    }

    private String login(String lic, Map<String, String> params) {
        List<Address> list = addresses.get(lic);
        StringBuilder menu = new StringBuilder("<menu>");
        StringBuilder balans = new StringBuilder("<balans>");
        for (Address a : list) {
            if (a != list.get(0)) {
                menu.append("<item>").append(tag("title", a.title)).append(tag("dop", a.dop))
                        .append(tag("check", a.check)).append(tag("checkcounter", a.checkcounter)).append("</item>");
            }
            balans.append("<item>").append(tag("title", a.title)).append(tag("saldo", a.saldo))
                    .append(tag("date_balans", a.dateBalans)).append(tag("paid", a.paid))
                    .append(tag("data_paid", a.dataPaid)).append(tag("QR", a.qr))
                    .append(tag("current_saldo", a.currentSaldo)).append(tag("lic", a.lic)).append("</item>");
        }
        return "<x>" + info("", list.get(0)) + tag("checkcounter", list.get(0).checkcounter) + "</info>"
                + menu + "</menu>" + balans + "</balans></x>";
    }

    /** The address the readings query names: no dop is the main one; another needs its check code. */
    private Address address(String lic, Map<String, String> params) {
        Address a = find(lic, params.getOrDefault("dop", ""));
        return a != null && (a.dop.isEmpty() || a.check.equals(params.get("check"))) ? a : null;
    }

    private String vvod(String lic, Map<String, String> params) {
        Address a = address(lic, params);
        if (a == null) {
            return "<x><info>" + tag("error", "Адрес не найден") + "<open>2</open></info></x>";
        }
        if ("1".equals(params.get("end"))) {
            if (!"1".equals(a.open)) return "<x>" + info(a.warning, a) + "</info></x>";
            StringBuilder save = new StringBuilder("<save>");
            for (Meter m : a.meters) {
                String value = params.getOrDefault("new_" + m.id, "");
                if (value.matches("\\d+([.,]\\d+)?")) {
                    m.readings.add(new String[] {LocalDate.now().format(DATE), USER_INPUT, value});
                    save.append("<item>").append(tag("id", m.id)).append("</item>");
                }
            }
            return "<x>" + info("", a) + "</info>" + save + "</save></x>";
        }
        StringBuilder counter = new StringBuilder("<counter>");
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        for (Meter m : a.meters) {
            // old: the last reading before this month; new: the one sent this month, if any
            String[] old = {"", "", ""};
            String current = "";
            for (String[] r : m.readings) {
                if (LocalDate.parse(r[0], DATE).isBefore(month)) old = r;
                else current = r[2];
            }
            counter.append("<item>").append(tag("id", m.id)).append(tag("tip", m.tip)).append(tag("title", m.title))
                    .append(tag("old", old[2])).append(tag("new", current)).append(tag("check_date", m.checkDate))
                    .append(tag("last_vvod_date", old[0])).append("</item>");
        }
        String open = "1".equals(a.open) ? "1" : "0";
        return "<x>" + info("1".equals(a.open) ? "" : a.warning, a) + "<open>" + open + "</open></info>"
                + counter + "</counter></x>";
    }

    private String history(String lic, Map<String, String> params) {
        for (Address a : addresses.get(lic)) {
            for (Meter m : a.meters) {
                if (m.id.equals(params.get("counter"))) {
                    StringBuilder counter = new StringBuilder("<counter>");
                    for (String[] r : m.readings) {
                        counter.append("<item>").append(tag("date", r[0])).append(tag("input", r[1]))
                                .append(tag("value", r[2])).append("</item>");
                    }
                    return "<x>" + info("", a) + "</info>" + counter + "</counter></x>";
                }
            }
        }
        return error("Счётчик не найден");
    }

    private String docs(String lic, Map<String, String> params) {
        StringBuilder json = new StringBuilder("{\"menu\":[");
        for (String[] d : docs.get(lic)) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"title\":\"").append(jsonText(d[0])).append("\",\"url\":\"").append(jsonText(d[1])).append("\"}");
        }
        return json.append("]}").toString();
    }

    static String jsonText(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
