package billingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the billing server behind MTrussSDK.sURL, for runs and tests: a small HTTP server
 * on 127.0.0.1 with a free port. It answers the SDK's form POSTs by their "mtpg" page with
 * Base64 text: MTrussOp without a purchase gives the catalogue it holds; the payment and poll
 * pages answer unpaid ("NOK") until the app (apid) is marked paid, by markPaid or by a purchase
 * reported OK to MTrussExternBilling. A GET of the gateway page redirects to an address that
 * carries the reply as "mtresp"; files added with serveFile are served under /files/.
 */
public class BillingServer {

    /** The parameters every SDK request carries; any other one on MTrussOp is a purchase. */
    private static final Set<String> REQUEST_PARAMS = new HashSet<String>(Arrays.asList("UIDMSN", "apid", "cid",
            "smsc", "ver", "build", "platform", "mcc", "mnc", "imei", "imsi", "uuid", "PIN", "ctname", "ctpkg",
            "ctvern", "ctverid", "cttarver", "tplver", "lang", "iaptxn", "conn", "mtpg"));

    private final HttpServer server;
    private final String catalogue;
    private final Set<String> paidApps = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
    /** Every request's parameters, in the order they came. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public BillingServer(String... catalogueLines) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line : catalogueLines) {
            text.append(line).append('\n');
        }
        catalogue = text.toString().trim();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answerApi(exchange);
            }
        });
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] file = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            }
        });
        server.start();
    }

    /** host:port/api, the form MTrussSDK.sURL takes (without the scheme). */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public String fileAddress(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    public void markPaid(String appId) {
        paidApps.add(appId);
    }

    public void serveFile(String name, byte[] data) {
        files.put(name, data);
    }

    public void stop() {
        server.stop(0);
    }

    private void answerApi(HttpExchange exchange) throws IOException {
        String form = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            form = new String(readAll(exchange.getRequestBody()), "UTF-8");
        }
        Map<String, String> params = parse(form);
        requests.add(params);
        String page = String.valueOf(params.get("mtpg"));
        boolean paid = paidApps.contains(params.get("apid"));
        String paidReply = params.containsKey("iaptxn") ? "Y" : "SYS";
        if (params.containsKey("mtresp")) {
            send(exchange, 200, "<html><body>Done</body></html>".getBytes("UTF-8"));
            return;
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            // The gateway page: the payment's reply goes back in the address it redirects to.
            String reply = URLEncoder.encode(encode(paid ? "SYS" : "NOK"), "UTF-8");
            exchange.getResponseHeaders().add("Location", "http://" + address() + "?mtresp=" + reply);
            send(exchange, 302, new byte[0]);
            return;
        }
        String reply;
        if (page.equals("MTrussOp")) {
            boolean purchase = !REQUEST_PARAMS.containsAll(params.keySet());
            reply = !purchase ? catalogue : paid ? paidReply : "NOK";
        } else if (page.equals("MTrussPin") || page.equals("mtrussepin")) {
            reply = paid ? paidReply : "NOK";
        } else if (page.equals("MTrussGetLicense")) {
            reply = paid ? "MSI" : "NOK";
        } else if (page.equals("MTrussIAP")) {
            reply = paid ? catalogue : "NOK";
        } else if (page.equals("MTrussExternBilling")) {
            if ("OK".equals(params.get("gpstatus"))) {
                markPaid(params.get("apid"));
                reply = "SYS";
            } else {
                reply = "NOK";
            }
        } else {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, encode(reply).getBytes("UTF-8"));
    }

    private static String encode(String text) throws IOException {
        return Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
