// Stand-in for the app's server, which can't be had here: a small working replacement on the
// JDK's own HTTP server, serving on a loopback port only what the app calls. Its data (users, their
// channel packages, notifications and device limits) comes from stubs/server/datos.json and its
// channel logos from stubs/server/logos/; what changes lives in memory.
// Run alone: java -cp <test class path> es.ralbetia.opentv.server.Servidor [port]
package es.ralbetia.opentv.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Servidor {
    private final File dir;
    private final JSONObject paquetes = new JSONObject();
    private final Map<String, Usuario> usuarios = new HashMap<>();
    private int ultimoMovil;
    private HttpServer http;

    static class Movil {
        int id;
        String uuid, osVercion;
    }

    static class Usuario {
        JSONObject datos;
        List<Movil> moviles = new ArrayList<>();
        Map<String, String> tokens = new HashMap<>();
        Set<String> entregadas = new HashSet<>();
        LocalDate dia = LocalDate.now();
        int cambios;
    }

    public Servidor(File dir) throws IOException, JSONException {
        this.dir = dir;
        JSONObject datos = new JSONObject(new String(Files.readAllBytes(new File(dir, "datos.json").toPath()), StandardCharsets.UTF_8));
        JSONArray lista = datos.getJSONArray("paquetes");
        for (int i = 0; i < lista.length(); i++) {
            paquetes.put(lista.getJSONObject(i).getString("id"), lista.getJSONObject(i));
        }
        lista = datos.getJSONArray("usuarios");
        for (int i = 0; i < lista.length(); i++) {
            Usuario usuario = new Usuario();
            usuario.datos = lista.getJSONObject(i);
            JSONArray moviles = usuario.datos.getJSONArray("moviles");
            for (int j = 0; j < moviles.length(); j++) {
                anadirMovil(usuario, moviles.getJSONObject(j).getString("uuid"), moviles.getJSONObject(j).getString("os_vercion"));
            }
            usuarios.put(usuario.datos.getString("email"), usuario);
        }
    }

    /** Starts on a free loopback port (or the given one) and answers the address to use as `host`. */
    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return host();
    }

    public String host() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The push token that the device uuid of user email left, or null. */
    public synchronized String token(String email, String uuid) {
        return usuarios.get(email).tokens.get(uuid);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            p.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/inicio_sesion.php")) {
                send(exchange, 200, "text/plain", inicioSesion(p));
            } else if (path.equals("/functiones_app_get.php") || path.equals("/functiones_app_post.php")) {
                Usuario usuario = usuario(p);
                String form = path.contains("get") ? "get" + p.get("formid") : "post" + p.get("formid");
                if (form.equals("get3")) {
                    File logo = new File(dir, "logos/" + p.get("id") + ".png");
                    if (usuario == null || !canales(usuario).has(String.valueOf(p.get("id"))) || !logo.isFile()) {
                        send(exchange, 404, "text/plain", "");
                    } else {
                        send(exchange, 200, "image/png", Files.readAllBytes(logo.toPath()));
                    }
                } else if (usuario == null || p.get("uuid") == null && !form.equals("get2")) {
                    send(exchange, 200, "text/plain", "0");
                } else {
                    send(exchange, 200, "application/json", formulario(form, usuario, p));
                }
            } else if (path.equals("/animacion_app/index.php")) {
                send(exchange, 200, "text/html", "<html><body style=\"margin:0;background:#0d47a1;color:#fff\"><h1 style=\"text-align:center\">OpenTV</h1></body></html>");
            } else {
                send(exchange, 404, "text/plain", "");
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    private String inicioSesion(Map<String, String> p) throws JSONException {
        if (p.get("email") == null || p.get("password") == null) {
            return "0";
        }
        if (!usuarios.containsKey(p.get("email"))) {
            return "3";
        }
        return usuario(p) != null ? "1" : "2";
    }

    private Usuario usuario(Map<String, String> p) throws JSONException {
        Usuario usuario = usuarios.get(p.get("email"));
        return usuario != null && usuario.datos.getString("password").equals(p.get("password")) ? usuario : null;
    }

    private String formulario(String form, Usuario usuario, Map<String, String> p) throws JSONException {
        String uuid = p.get("uuid");
        if (!usuario.dia.equals(LocalDate.now())) {
            usuario.dia = LocalDate.now();
            usuario.cambios = 0;
        }
        boolean limite = usuario.cambios >= usuario.datos.getInt("cambios_dia");
        switch (form) {
            case "get1": { // the device check
                JSONArray moviles = new JSONArray();
                if (movil(usuario, uuid) == null) {
                    if (usuario.moviles.size() < usuario.datos.getInt("plazas")) {
                        anadirMovil(usuario, uuid, p.get("os_vercion"));
                    } else if (limite) {
                        return new JSONObject().put("check_sesion", 0).toString();
                    } else {
                        for (Movil movil : usuario.moviles) {
                            moviles.put(new JSONObject().put("id", String.valueOf(movil.id)).put("os_vercion", movil.osVercion));
                        }
                    }
                }
                return new JSONObject().put("check_sesion", 1).put("moviles", moviles).toString();
            }
            case "get2": { // the user's packages
                JSONArray lista = new JSONArray();
                JSONArray suyos = usuario.datos.getJSONArray("paquetes");
                for (int i = 0; i < suyos.length(); i++) {
                    JSONObject paquete = paquetes.getJSONObject(suyos.getString(i));
                    JSONArray canales = new JSONArray();
                    for (int j = 0; j < paquete.getJSONArray("canales").length(); j++) {
                        String id = paquete.getJSONArray("canales").getString(j);
                        canales.put(new JSONObject().put("id", id).put("stream", host() + "stream/" + id + ".m3u8"));
                    }
                    lista.put(new JSONObject().put("id", paquete.getString("id")).put("titulo", paquete.getString("titulo")).put("canales", canales));
                }
                return lista.toString();
            }
            case "get4": { // notifications this device has not been given yet
                JSONArray lista = new JSONArray();
                JSONArray todas = usuario.datos.getJSONArray("notificaciones");
                for (int i = 0; i < todas.length(); i++) {
                    if (usuario.entregadas.add(uuid + "#" + i)) {
                        lista.put(todas.getJSONObject(i));
                    }
                }
                return lista.toString();
            }
            case "post1": { // this device takes the place of device id
                for (Movil movil : usuario.moviles) {
                    if (String.valueOf(movil.id).equals(p.get("id")) && !limite) {
                        movil.uuid = uuid;
                        movil.osVercion = p.get("os_vercion");
                        usuario.cambios++;
                        return "1";
                    }
                }
                return "0";
            }
            case "post2": // the device's push token
                usuario.tokens.put(uuid, p.get("id_token"));
                return "1";
            default:
                return "0";
        }
    }

    private JSONObject canales(Usuario usuario) throws JSONException {
        JSONObject canales = new JSONObject();
        JSONArray suyos = usuario.datos.getJSONArray("paquetes");
        for (int i = 0; i < suyos.length(); i++) {
            JSONArray lista = paquetes.getJSONObject(suyos.getString(i)).getJSONArray("canales");
            for (int j = 0; j < lista.length(); j++) {
                canales.put(lista.getString(j), true);
            }
        }
        return canales;
    }

    private Movil movil(Usuario usuario, String uuid) {
        for (Movil movil : usuario.moviles) {
            if (movil.uuid.equals(uuid)) {
                return movil;
            }
        }
        return null;
    }

    private void anadirMovil(Usuario usuario, String uuid, String osVercion) {
        Movil movil = new Movil();
        movil.id = ++ultimoMovil;
        movil.uuid = uuid;
        movil.osVercion = osVercion;
        usuario.moviles.add(movil);
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        Servidor servidor = new Servidor(new File("stubs/server"));
        System.out.println("Servidor en " + servidor.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }
}
