// Stand-in for the Zebra service (203.0.113.20 /Cmds/ and the update service on 203.0.113.10 /zebravpn/),
// which can't be had here: it keeps which phones are bound to which box and the VPN servers it offers,
// and computes each answer from that state. The phone reaches it through its HTTP proxy setting.
package zebra;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class ZebraService {
    private final HttpServer server;
    private final List<String[]> servers; // id name status type ip password end
    private final Map<String, Set<String>> phones = new HashMap<>(); // box MAC -> phone uuids
    private final String verName;
    private final long verCode;
    private final Path apk;

    public ZebraService(List<String[]> servers, String verName, long verCode, Path apk) throws IOException {
        this.servers = servers;
        this.verName = verName;
        this.verCode = verCode;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Cmds/", ex -> reply(ex, cmd(ex.getRequestURI().getPath().split("/"))));
        server.createContext("/zebravpn/", this::update);
        server.start();
    }

    public static List<String[]> servers(Path file) throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : Files.readAllLines(file))
            if (!line.startsWith("#") && !line.trim().isEmpty())
                list.add(line.trim().split("\\s+"));
        return list;
    }

    /** Points the phone's HTTP proxy setting at this stand-in. */
    public ZebraService point() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Binds a phone to a box; returns the other phones bound to it. */
    public synchronized int bind(String mac, String uuid) {
        Set<String> bound = phones.computeIfAbsent(mac, k -> new LinkedHashSet<>());
        bound.add(uuid);
        return bound.size() - 1;
    }

    private synchronized String cmd(String[] p) { // "", "Cmds", command, arguments...
        switch (p[2]) {
        case "app_bind_bydev":
            return "ret=" + bind(p[3], p[4]);
        case "app_unbind_bydev":
            Set<String> bound = phones.get(p[3]);
            return bound != null && bound.remove(p[4]) ? "ret=" + bound.size() : "ret=-1";
        case "get_default_by_app_new":
            if (phones.containsKey(p[3]) && !phones.get(p[3]).isEmpty() && !servers.isEmpty()) {
                String[] s = servers.get(0);
                return "ret=0&serverid=" + s[0] + "&des=" + s[1] + "&ip=" + s[4] + "&type=" + s[3] + "&end=" + s[6];
            }
            return "ret=1";
        case "get_bigwhiteSpeed_new":
            StringBuilder list = new StringBuilder();
            for (String[] s : servers)
                list.append(s[0]).append('&').append(s[1]).append('&').append(s[2]).append('&').append(s[3]).append('\n');
            return list.toString();
        case "get_server_by_App":
            for (String[] s : servers)
                if (s[0].equals(p[3]))
                    return "ret=0&ip=" + s[4] + "&password=" + s[5] + "&port=" + p[4];
            return "ret=1";
        }
        return null;
    }

    private void update(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            String form = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            boolean check = false;
            for (String pair : form.split("&"))
                check |= URLDecoder.decode(pair, "UTF-8").equals("action=checkNewestVersion");
            reply(ex, check ? "{\"id\":1,\"verName\":\"" + verName + "\",\"verCode\":" + verCode + "}" : "{\"id\":0}");
        } else if (apk != null && ex.getRequestURI().getPath().equals("/zebravpn/update_package_new/zebra.apk")) {
            ex.sendResponseHeaders(200, 0); // streamed, with no length
            try (OutputStream os = ex.getResponseBody()) {
                Files.copy(apk, os);
            }
        } else {
            send(ex, null);
        }
    }

    private static void reply(HttpExchange ex, String answer) throws IOException {
        send(ex, answer == null ? null : answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, byte[] body) throws IOException { // null: 404
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (body != null)
                os.write(body);
        }
    }
}
