/*
 * Stand-in for the app's server, which can't be had: a small HTTP server on the JDK's built-in
 * HttpServer that answers the paths of qsbk.app.core.b.ApiUrls as the app reads them. Its state lives in
 * memory, seeded at start from data.json beside it; images it serves are plain placeholders.
 *
 * Start: mvn -B test-compile exec:java@server   (port 8900, or -Dserver.port=N)
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The constructor has each API class add its routes to one list, in order, and start binds serve
 * to every path. serve builds a Req from the exchange, with params from a form-urlencoded body
 * overwriting query params of the same name, answers any /img/ path with a generated PNG before
 * routing, and otherwise runs dispatch while holding the Store's monitor, so handlers run one at a
 * time. dispatch turns a non-empty qbtoken header into the viewer or an ApiError -20, runs the
 * first route whose method and full-path pattern match, and adds err 0 to a JsonObject answer; an
 * ApiError becomes {err, err_msg}, still sent with status 200. Byte arrays go out as octet-stream,
 * strings as HTML and anything else as JSON; any other exception gives a 500 with its text.
 */
public class Server {

    /** err: no user, or the token is not (or no longer) valid. */
    public static final int ERR_TOKEN = -20;

    /** A request as a handler sees it. */
    public static class Req {
        public String method;
        public String path;
        public Matcher match;
        public Map<String, String> params = new HashMap<>();
        public JsonObject viewer;
        public String token;
        public String base;
        public byte[] body;

        public String param(String key) {
            return params.get(key);
        }

        public long longParam(String key, long def) {
            try {
                return Long.parseLong(params.get(key));
            } catch (RuntimeException ex) {
                return def;
            }
        }

        public long id(int group) {
            return Long.parseLong(match.group(group));
        }

        /** The logged-in user, or an ApiError -20. */
        public JsonObject me() {
            if (viewer == null) {
                throw new ApiError(ERR_TOKEN, "请先登录");
            }
            return viewer;
        }
    }

    /** Ends a request with an err and its message. */
    public static class ApiError extends RuntimeException {
        final int err;

        public ApiError(int err, String msg) {
            super(msg);
            this.err = err;
        }
    }

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.handler = handler;
        }
    }

    public static final Gson GSON = new Gson();

    public final Store store;
    private final List<Route> mRoutes = new ArrayList<>();
    private HttpServer mHttp;

    public Server(Store store) {
        this.store = store;
        Api.register(this);
        SettingsApi.register(this);
        UserApi.register(this);
        MusicApi.register(this);
        FeedApi.register(this);
        MessageApi.register(this);
        LiveApi.register(this);
        PayApi.register(this);
        LiveAdminApi.register(this);
    }

    public void route(String method, String pattern, Handler handler) {
        mRoutes.add(new Route(method, pattern, handler));
    }

    /** Starts on loopback; port 0 takes a free one. */
    public Server start(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mHttp.createContext("/", this::serve);
        mHttp.start();
        return this;
    }

    public void stop() {
        mHttp.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Req req = new Req();
            req.method = exchange.getRequestMethod();
            req.path = exchange.getRequestURI().getPath();
            req.base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            req.body = exchange.getRequestBody().readAllBytes();
            parse(exchange.getRequestURI().getRawQuery(), req.params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(req.body, StandardCharsets.UTF_8), req.params);
            }
            if (req.path.startsWith("/img/")) {
                send(exchange, 200, "image/png", placeholder(req.path));
                return;
            }
            Object answer;
            synchronized (store) {
                answer = dispatch(req, exchange.getRequestHeaders().getFirst("qbtoken"));
            }
            if (answer instanceof byte[]) {
                send(exchange, 200, "application/octet-stream", (byte[]) answer);
            } else if (answer instanceof String) {
                send(exchange, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Object dispatch(Req req, String token) throws Exception {
        JsonObject answer;
        try {
            if (token != null && !token.isEmpty()) {
                req.token = token;
                req.viewer = store.userByToken(token);
                if (req.viewer == null) {
                    throw new ApiError(ERR_TOKEN, "登录已失效，请重新登录");
                }
            }
            Object result = null;
            for (Route route : mRoutes) {
                Matcher m = route.pattern.matcher(req.path);
                if (route.method.equals(req.method) && m.matches()) {
                    req.match = m;
                    result = route.handler.handle(req);
                    break;
                }
            }
            if (req.match == null) {
                throw new ApiError(-404, "没有这个接口: " + req.method + " " + req.path);
            }
            if (!(result instanceof JsonObject)) {
                return result;
            }
            answer = (JsonObject) result;
            answer.addProperty("err", 0);
        } catch (ApiError e) {
            answer = new JsonObject();
            answer.addProperty("err", e.err);
            answer.addProperty("err_msg", e.getMessage());
        }
        return answer;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A plain image of one colour, taken from its name: covers (/img/v..) upright, others square. */
    static byte[] placeholder(String path) throws IOException {
        String name = path.substring(5);
        boolean cover = name.startsWith("v");
        BufferedImage img = new BufferedImage(cover ? 90 : 64, cover ? 160 : 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.55f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    public static Store seed() throws IOException {
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(System.getProperty("server.data", "stubs/server/data.json")), StandardCharsets.UTF_8)) {
            return new Store(GSON.fromJson(reader, JsonObject.class));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("server.port", 8900);
        Server server = new Server(seed()).start(port);
        System.out.println("server at " + server.url());
    }
}
