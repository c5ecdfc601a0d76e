/*
 * Stand-in for the vehicle API at https://api-vehiculo.example, which can't be had here: one
 * process on port 443 of this machine, over TLS, serving the REST calls and the control WebSocket.
 * Accounts and their vehicles come from stubs/server/cuentas.json; each message that reaches a
 * vehicle is printed on standard output, one line each. launch() runs it as a child process of the
 * app's JVM, for the start and the tests.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer extends Handler.Abstract {
    private static final Set<Integer> CODES = Set.of(0, 1, 2, 3, 4, 10, 11, 12, 13, 5, 6, 7, 9);
    private static final Map<String, Integer> WORDS = Map.of("avanza", 2, "retrocede", 3, "izquierda", 10, "derecha", 13, "agarra", 11, "suelta", 12);
    private final JSONArray accounts;
    /** Live sessions: token to account. */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private ApiServer(JSONArray accounts) { this.accounts = accounts; }

    /** Arguments: the accounts file and the PKCS12 key store that holds the certificate. */
    public static void main(String[] arguments) throws Exception {
        ApiServer api = new ApiServer(new JSONArray(Files.readString(Path.of(arguments[0]))));
        Server server = new Server();
        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(arguments[1]); tls.setKeyStorePassword("stand-in"); tls.setKeyStoreType("PKCS12");
        HttpConfiguration http = new HttpConfiguration(); http.addCustomizer(new SecureRequestCustomizer());
        ServerConnector connector = new ServerConnector(server, tls, new HttpConnectionFactory(http));
        connector.setHost("127.0.0.1"); connector.setPort(443); server.addConnector(connector);
        WebSocketUpgradeHandler sockets = WebSocketUpgradeHandler.from(server, container ->
            container.addMapping("/ws/vehiculos/*", (request, response, callback) -> {
                String path = request.getHttpURI().getPath();
                int vehicle = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                String token = null;
                for (String protocol : request.getSubProtocols())
                    if (protocol.startsWith("token.")) token = new String(Base64.getUrlDecoder().decode(protocol.substring(6)), StandardCharsets.UTF_8);
                if (!"https://panel-vehiculo.example".equals(request.getHeaders().get(HttpHeader.ORIGIN)) || !request.hasSubProtocol("iot-control")
                        || token == null || !api.owns(api.sessions.get(token), vehicle)) {
                    System.out.println("vehiculo " + vehicle + " conexion rechazada");
                    Response.writeError(request, response, callback, 403);
                    return null;
                }
                response.setAcceptedSubProtocol("iot-control");
                System.out.println("vehiculo " + vehicle + " conectado");
                return api.new Control(vehicle);
            }));
        sockets.setHandler(api);
        server.setHandler(sockets);
        server.start();
        System.out.println("API lista en https://api-vehiculo.example");
        server.join();
    }

    private boolean owns(JSONObject account, int vehicle) throws Exception {
        if (account == null) return false;
        JSONArray vehicles = account.getJSONArray("vehiculos");
        for (int index = 0; index < vehicles.length(); index++)
            if (vehicles.getJSONObject(index).getInt("id_vehiculo") == vehicle) return true;
        return false;
    }

    @Override public boolean handle(Request request, Response response, Callback callback) throws Exception {
        String route = request.getMethod() + " " + request.getHttpURI().getPath();
        String authorization = request.getHeaders().get(HttpHeader.AUTHORIZATION);
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        JSONObject account = sessions.get(token);
        if (route.equals("POST /comercial/acceso")) {
            JSONObject body = new JSONObject(Content.Source.asString(request));
            for (int index = 0; index < accounts.length(); index++) {
                JSONObject candidate = accounts.getJSONObject(index);
                if (candidate.getString("correo").equals(body.optString("correo")) && candidate.getString("clave").equals(body.optString("clave"))) {
                    byte[] bytes = new byte[24]; random.nextBytes(bytes);
                    String fresh = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                    sessions.put(fresh, candidate);
                    return answer(response, callback, 200, new JSONObject().put("token", fresh).put("rol", candidate.getString("rol")).toString());
                }
            }
            return answer(response, callback, 401, "{\"error\":\"Credenciales incorrectas\"}");
        }
        if (account == null) return answer(response, callback, 401, "{\"error\":\"Sesión no válida\"}");
        switch (route) {
            case "GET /comercial/mis-vehiculos": return answer(response, callback, 200, account.getJSONArray("vehiculos").toString());
            case "DELETE /comercial/sesion": sessions.remove(token); return answer(response, callback, 200, "{}");
            case "POST /ia/plan": return answer(response, callback, 200, new JSONObject().put("pasos", plan(new JSONObject(Content.Source.asString(request)))).toString());
            default: return answer(response, callback, 404, "{}");
        }
    }

    /** One step per known word of the phrase, in its order; "repite" repeats the previous codes. */
    private static JSONArray plan(JSONObject body) throws Exception {
        JSONArray steps = new JSONArray();
        String phrase = Normalizer.normalize(body.optString("frase"), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
        JSONArray previous = body.optJSONArray("codigos_anteriores");
        for (String word : phrase.split("[^a-z]+")) {
            List<Integer> codes = new ArrayList<>();
            if (WORDS.containsKey(word)) codes.add(WORDS.get(word));
            else if (word.equals("repite") && previous != null) for (int index = 0; index < previous.length(); index++) codes.add(previous.getInt(index));
            for (int code : codes) steps.put(new JSONObject().put("codigo", code).put("duracion_ms", 1000).put("pausa_ms", 300));
        }
        return steps;
    }

    private static boolean answer(Response response, Callback callback, int status, String json) {
        response.setStatus(status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json; charset=utf-8");
        response.write(true, StandardCharsets.UTF_8.encode(json), callback);
        return true;
    }

    /** The control socket of one vehicle: prints each message and answers each entrada. */
    public final class Control implements Session.Listener.AutoDemanding {
        private final int vehicle;
        private Session session;

        Control(int vehicle) { this.vehicle = vehicle; }

        @Override public void onWebSocketOpen(Session session) { this.session = session; }

        @Override public void onWebSocketText(String text) {
            System.out.println("vehiculo " + vehicle + " recibe " + text);
            try {
                JSONObject message = new JSONObject(text);
                if (!"entrada".equals(message.optString("accion"))) return;
                int code = message.getJSONObject("datos").optInt("codigo", -1);
                JSONObject answer = new JSONObject().put("tipo", "respuesta").put("id", message.opt("id")).put("ok", CODES.contains(code));
                if (CODES.contains(code)) answer.put("datos", new JSONObject().put("recibida", true));
                else answer.put("error", "Código " + code + " no permitido.");
                session.sendText(answer.toString(), org.eclipse.jetty.websocket.api.Callback.NOOP);
            } catch (org.json.JSONException error) { System.out.println("vehiculo " + vehicle + " mensaje invalido"); }
        }
    }

    /** Each line that the running stand-in printed. */
    public static final List<String> OUTPUT = new CopyOnWriteArrayList<>();
    private static Process process;

    /**
     * Starts the stand-in as a child process of this JVM, from the project folder, and waits until
     * it listens; its lines go to OUTPUT and to this JVM's output. A second call does nothing.
     */
    public static synchronized Process launch() throws Exception {
        if (process != null) return process;
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
            ApiServer.class.getName(), "stubs/server/cuentas.json", "target/api.p12").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = lines.readLine()) != null && !line.startsWith("API lista")) System.out.println(line);
        if (line == null) throw new IllegalStateException("The API stand-in did not start.");
        Thread reader = new Thread(() -> lines.lines().forEach(each -> { OUTPUT.add(each); System.out.println("  [API] " + each); }));
        reader.setDaemon(true); reader.start();
        return process;
    }
}
