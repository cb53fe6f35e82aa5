/*
 * Stand-in for the SICESE app's server, for tests. It is not the real server: it was written from
 * the app's own calls (FuncionesGenerales.getJSONFromUrl / updateTable / sendToServer /
 * cerrarVisita, UploadFileToServer, main.onActivityResult) and answers them the
 * way those callers expect. Its catalogues and cases come from a plain text file (stubs/data.txt);
 * what the app sends is kept in memory for the tests to check.
 *
 * Paths (the host part is a setting of the app; here it is url()):
 *   /app/mobile.php/sicese/update_table[_ubicaciones]  rows of a table as URL-encoded INSERTs
 *   /app/mobile.php/sicese/guarda_detalle              stores the rows sent, moves the case on
 *   /fida/mobile.php/sicese/upload_file                multipart (UploadFileToServer), answers OK
 *   /fida/sicese.php/Publico/get_report_all_mobile/    HTML report of the case named by "code"
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

    /** Visit that each table of guarda_detalle closes, as in FuncionesGenerales.cerrarVisita. */
    private static final Map<String, Integer> VISIT = new LinkedHashMap<>();
    static {
        String[][] visits = {
            {"origen_semillas", "semilla_producir", "seleccion_terreno", "seleccion_terreno_ciclo"},
            {"inspeccion_siembra", "inspeccion_datos_siembra", "inspeccion_datos_tecnicos",
                "rel_datos_tecnicos_quimicos"},
            {"evaluacion_tecnica", "resumen_estacion", "detalles_evaluacion_tecnica"},
            {"estimacion_cosecha", "resumen_estacion_cosecha", "detalles_estimacion_cosecha"},
            {"inspeccion_cosecha"},
            {"inspeccion_cosecha_final"}};
        for (int v = 0; v < visits.length; v++) for (String t : visits[v]) VISIT.put(t, v + 1);
        VISIT.put("descartes", 10);
    }
    /** Parameters of guarda_detalle that are not tables. */
    private static final Set<String> NOT_TABLES = Set.of("IMEI", "APP", "STARTED", "caso_id");
    private static final String CASES = "casos_local";

    private final Map<String, List<String>> columns = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> data = new LinkedHashMap<>();
    /** Rows received by guarda_detalle: table, then IMEI|local id, then the row and its case. */
    private final Map<String, Map<String, Received>> received = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> uploadFields = new LinkedHashMap<>();
    private HttpServer server;
    private volatile int port;

    private static final class Received {
        final String casoId;
        final Map<String, String> row;
        Received(String casoId, Map<String, String> row) { this.casoId = casoId; this.row = row; }
    }

    /** Reads the data file: "[table]", a header line of columns, then rows, cells split by "|". */
    public StubServer(Path dataFile) {
        List<String> lines;
        try {
            lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String table = null;
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.trim().endsWith("]")) {
                table = line.trim().substring(1, line.trim().length() - 1).trim();
                data.put(table, new ArrayList<>());
            } else if (table != null && !columns.containsKey(table)) {
                columns.put(table, Arrays.asList(line.trim().split("\\|", -1)));
            } else if (table != null) {
                String[] cells = line.split("\\|", -1);
                Map<String, String> row = new LinkedHashMap<>();
                List<String> cols = columns.get(table);
                for (int i = 0; i < cols.size(); i++) {
                    String v = i < cells.length ? cells[i].trim() : "";
                    row.put(cols.get(i), v.isEmpty() ? null : v);
                }
                data.get(table).add(row);
            }
        }
    }

    /** Listens on 127.0.0.1 at a free port and returns the port. */
    public synchronized int start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** Rows of a table received by guarda_detalle, as sent (column to value, null for null). */
    public synchronized List<Map<String, String>> stored(String table) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Received r : received.getOrDefault(table, Map.of()).values()) out.add(new LinkedHashMap<>(r.row));
        return out;
    }

    /** Uploaded files by file name. */
    public synchronized Map<String, byte[]> uploads() {
        return new LinkedHashMap<>(uploads);
    }

    /** Form fields (IMEI, APP, ...) sent with each uploaded file, by file name. */
    public synchronized Map<String, Map<String, String>> uploadFields() {
        return new LinkedHashMap<>(uploadFields);
    }

    /** Current estatus_caso_id of a case in casos_local, or null for an unknown case. */
    public synchronized String status(String casoId) {
        Map<String, String> c = findCase(casoId);
        return c == null ? null : c.get("estatus_caso_id");
    }

    // ------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            synchronized (this) {
                switch (path) {
                    case "/app/mobile.php/sicese/update_table":
                    case "/app/mobile.php/sicese/update_table_ubicaciones":
                        json(ex, updateTable(form(body, type)));
                        break;
                    case "/app/mobile.php/sicese/guarda_detalle":
                        json(ex, guardaDetalle(form(body, type)));
                        break;
                    case "/fida/mobile.php/sicese/upload_file":
                        boolean ok = upload(body, type);
                        send(ex, ok ? 200 : 400, "text/plain", ok ? "OK" : "ERROR");
                        break;
                    case "/fida/sicese.php/Publico/get_report_all_mobile":
                        json(ex, report(form(body, type)));
                        break;
                    default:
                        send(ex, 404, "text/plain", "Not found");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "ERROR " + e);
        } finally {
            ex.close();
        }
    }

    /** updateTable: the stand-in's rows of "tabla", asked columns only, as URL-encoded INSERTs. */
    private JSONObject updateTable(Map<String, String> p) throws Exception {
        String table = p.get("tabla");
        List<Map<String, String>> rows = table == null ? null : data.get(table);
        if (rows == null) return fail(-1, "Tabla desconocida: " + table);
        List<String> cols = new ArrayList<>();
        for (String c : p.getOrDefault("columns", "").split(",")) {
            if (columns.get(table).contains(c.trim()) && !cols.contains(c.trim())) cols.add(c.trim());
        }
        if (p.getOrDefault("columns", "").isBlank()) cols.addAll(columns.get(table));
        if (cols.isEmpty()) return fail(-1, "Ninguna columna pedida existe en " + table);
        StringJoiner qry = new StringJoiner("||");
        for (Map<String, String> row : rows) {
            if (table.equals(CASES) && !String.valueOf(row.get("imei")).equals(p.get("imei"))) continue;
            StringJoiner vals = new StringJoiner(",");
            for (String c : cols) vals.add(row.get(c) == null ? "NULL" : "'" + row.get(c).replace("'", "''") + "'");
            qry.add(enc("INSERT INTO " + table + " (" + String.join(",", cols) + ") VALUES (" + vals + ")"));
        }
        // The app runs every piece of qry and fails on an empty one, so an empty answer is a
        // statement that changes nothing (the app has just emptied the table itself).
        if (qry.length() == 0) qry.add(enc("DELETE FROM " + table));
        return new JSONObject().put("success", 1).put("msg", "OK").put("qry", qry.toString());
    }

    /** sendToServer: each table parameter is {"local id": {column: value}}. */
    private JSONObject guardaDetalle(Map<String, String> p) throws Exception {
        String imei = p.getOrDefault("IMEI", "");
        String caso = p.get("caso_id");
        JSONObject out = new JSONObject().put("success", 1).put("msg", "OK");
        int visit = 0;
        boolean descarte = false;
        String seleccion = null, ultimaVisita = null;
        for (Map.Entry<String, String> e : p.entrySet()) {
            String table = e.getKey();
            if (NOT_TABLES.contains(table) || !e.getValue().trim().startsWith("{")) continue;
            JSONObject rows = new JSONObject(e.getValue());
            JSONArray acks = new JSONArray();
            for (Iterator<String> it = rows.keys(); it.hasNext(); ) {
                String localId = it.next();
                JSONObject r = rows.optJSONObject(localId);
                if (r == null || !localId.matches("\\d+")) continue;
                Map<String, String> row = new LinkedHashMap<>();
                for (Iterator<String> c = r.keys(); c.hasNext(); ) {
                    String col = c.next();
                    row.put(col, r.isNull(col) ? null : String.valueOf(r.get(col)));
                }
                if (caso == null) caso = row.get("caso_id");
                received.computeIfAbsent(table, k -> new LinkedHashMap<>())
                        .put(imei + "|" + localId, new Received(caso, row));
                acks.put(new JSONObject().put("local_id", Integer.parseInt(localId)));
                // A row with status 3 is a draft ("abierto"): stored, but it closes no visit.
                Integer v = VISIT.get(table);
                if (v == null || "3".equals(row.get("status"))) continue;
                if (v == 10) descarte = true; else visit = Math.max(visit, v);
                if (table.equals("seleccion_terreno")) seleccion = row.get("estatus_seleccion");
                if (table.equals("inspeccion_cosecha")) ultimaVisita = row.get("ultima_visita");
            }
            if (acks.length() > 0) out.put(table, acks);
        }
        moveCase(caso, visit, descarte, seleccion, ultimaVisita);
        return out;
    }

    /**
     * A case at status s waits for visit s (Seleccion opens a11 for 1 ... a51 for 6). Closing visit
     * v gives v + 1, except: visit 1 with seleccion_terreno.estatus_seleccion 2 (rejected, a14) gives
     * 8 and 3 (pending) gives 9; visit 5 with ultima_visita 0 (another harvest visit needed, a41)
     * stays 5; visit 6 gives 7 (finished); descartes gives 10. Cases at 7 to 10 are final, and rows
     * of a visit older than the case's status (a resend) change nothing.
     */
    private void moveCase(String caso, int visit, boolean descarte, String seleccion, String ultimaVisita) {
        Map<String, String> c = findCase(caso);
        if (c == null) return;
        int current;
        try {
            current = Integer.parseInt(c.get("estatus_caso_id"));
        } catch (NumberFormatException e) {
            return;
        }
        if (current < 1 || current > 6) return;
        int next;
        if (descarte) next = 10;
        else if (visit < current) return;
        else if (visit == 1) next = "2".equals(seleccion) ? 8 : "3".equals(seleccion) ? 9 : 2;
        else if (visit == 5 && "0".equals(ultimaVisita)) next = 5;
        else next = visit + 1;
        c.put("estatus_caso_id", String.valueOf(next));
        for (Map<String, String> s : data.getOrDefault("estatus_casos", List.of())) {
            if (String.valueOf(next).equals(s.get("id"))) c.put("estatus_caso", s.get("name"));
        }
    }

    /** Multipart body: fields first, then the file part(s); every part with a filename is kept. */
    private boolean upload(byte[] body, String type) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) return false;
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Integer> at = new ArrayList<>();
        for (int i = indexOf(body, delim, 0); i >= 0; i = indexOf(body, delim, i + delim.length)) at.add(i);
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Parts are read leniently: UploadFileToServer leaves an empty part with no headers and
        // a stray ";" after the field names.
        for (int k = 0; k + 1 < at.size(); k++) {
            int from = at.get(k) + delim.length, to = at.get(k + 1);
            if (from + 1 < to && body[from] == '-' && body[from + 1] == '-') break;
            if (from + 1 < to && body[from] == '\r' && body[from + 1] == '\n') from += 2;
            int head = indexOf(Arrays.copyOfRange(body, from, to), "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (head < 0) continue;
            String headers = new String(body, from, head, StandardCharsets.ISO_8859_1);
            int start = from + head + 4, end = to;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            Matcher name = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            byte[] content = Arrays.copyOfRange(body, start, end);
            if (file.find()) files.put(file.group(1), content);
            else if (name.find()) fields.put(name.group(1), new String(content, StandardCharsets.ISO_8859_1));
        }
        if (files.isEmpty()) return false;
        fields.remove("metadata");
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            uploads.put(f.getKey(), f.getValue());
            uploadFields.put(f.getKey(), new LinkedHashMap<>(fields));
        }
        return true;
    }

    /**
     * main.onActivityResult posts the scanned text as "code". The app's QR text is
     * "caso_id&caso_id&lote_id&finca_id&finca&lote&codigo_caso&...&productor&lat&lon" (see
     * getValues of the capture screens); a bare caso_id or codigo_caso is accepted too. An unknown
     * code gets no "view", so the app shows nothing.
     */
    private JSONObject report(Map<String, String> p) throws Exception {
        String code = p.getOrDefault("code", "").trim();
        String[] parts = code.split("&");
        Map<String, String> c = findCase(code);
        for (int i : new int[] {0, 1, 6}) if (c == null && i < parts.length) c = findCase(parts[i].trim());
        if (c == null || code.isEmpty()) return fail(0, "Código no encontrado");
        String caso = c.get("caso_id");
        Map<String, String> shown = new LinkedHashMap<>(c);
        shown.remove("imei");
        StringBuilder html = new StringBuilder("<h3>Caso ").append(esc(c.get("codigo_caso"))).append("</h3>")
                .append(table(List.of(shown)));
        for (Map.Entry<String, List<Map<String, String>>> t : data.entrySet()) {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> r : t.getValue()) if (!t.getKey().equals(CASES) && caso.equals(r.get("caso_id"))) rows.add(r);
            if (!rows.isEmpty()) html.append("<h4>").append(esc(t.getKey())).append("</h4>").append(table(rows));
        }
        for (Map.Entry<String, Map<String, Received>> t : received.entrySet()) {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Received r : t.getValue().values()) if (caso.equals(r.casoId)) rows.add(r.row);
            if (!rows.isEmpty()) html.append("<h4>").append(esc(t.getKey())).append("</h4>").append(table(rows));
        }
        return new JSONObject().put("success", 1).put("msg", "OK").put("view", html.toString());
    }

    // ------------------------------------------------------------------------------------------

    /** The casos_local row whose caso_id or codigo_caso is the given text. */
    private Map<String, String> findCase(String key) {
        if (key == null) return null;
        for (Map<String, String> r : data.getOrDefault(CASES, List.of())) {
            if (key.equals(r.get("caso_id")) || key.equals(r.get("codigo_caso"))) return r;
        }
        return null;
    }

    private static String table(List<Map<String, String>> rows) {
        Set<String> cols = new LinkedHashSet<>();
        for (Map<String, String> r : rows) cols.addAll(r.keySet());
        StringBuilder h = new StringBuilder("<table border=\"1\"><tr>");
        for (String c : cols) h.append("<th>").append(esc(c)).append("</th>");
        h.append("</tr>");
        for (Map<String, String> r : rows) {
            h.append("<tr>");
            for (String c : cols) h.append("<td>").append(esc(r.get(c))).append("</td>");
            h.append("</tr>");
        }
        return h.append("</table>").toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String sql) {
        return URLEncoder.encode(sql, StandardCharsets.UTF_8);
    }

    private static JSONObject fail(int success, String msg) throws Exception {
        return new JSONObject().put("success", success).put("msg", msg);
    }

    /** application/x-www-form-urlencoded; HttpClient's UrlEncodedFormEntity encodes ISO-8859-1. */
    private static Map<String, String> form(byte[] body, String type) {
        Matcher m = Pattern.compile("(?i)charset=\"?([^\";\\s]+)").matcher(type);
        Charset cs = m.find() ? Charset.forName(m.group(1)) : StandardCharsets.ISO_8859_1;
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
            p.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
        }
        return p;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The app reads answers as ISO-8859-1, so every non-ASCII character is sent as \\uXXXX. */
    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        StringBuilder s = new StringBuilder();
        for (char ch : o.toString().toCharArray()) {
            if (ch < 0x80) s.append(ch); else s.append(String.format("\\u%04x", (int) ch));
        }
        send(ex, 200, "application/json; charset=ISO-8859-1", s.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
