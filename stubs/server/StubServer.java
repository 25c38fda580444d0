// Stand-in for the app's server, which can't be had here: a small working replacement on the JDK's HttpServer
// with just the pages the app calls. News and plan tasks come from data.txt beside it.
// Run from the project root: java stubs/server/StubServer.java PORT [VERSION]
// then type "ID ROLE" lines to approve registrations (the administrator's part).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    public String version;// current app version; another one gets status 10
    public final Map<String, Map<String, String>> clients = new ConcurrentHashMap<>();// id -> form fields, status, role
    public final Map<String, String> tokens = new ConcurrentHashMap<>();// id -> push token
    public final List<String> chat = new CopyOnWriteArrayList<>();
    public final Map<String, List<byte[]>> pictures = new ConcurrentHashMap<>();// task id -> uploaded pictures
    final List<String> news = new ArrayList<>();
    final Map<String, String> tasks = new LinkedHashMap<>();
    final HttpServer http;
    int lastId = 0;

    public StubServer(int port, String version) throws IOException {
        this.version = version;
        for (String line : Files.readAllLines(Paths.get("stubs/server/data.txt"))) {
            String[] f = line.split("\\|", 3);
            if (f[0].equals("news")) news.add(f[1]);
            if (f[0].equals("task")) tasks.put(f[1], f[2]);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void approve(String id, String role) {
        clients.get(id).put("status", "3");
        clients.get(id).put("role", role);
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String id = q.getOrDefault("uId", "");
        Map<String, String> me = clients.getOrDefault(id, Map.of());
        String answer;
        switch (page) {
            case "regforms.aspx":
                answer = regforms(q, id, me);
                break;
            case "cmp.aspx":
                if (ex.getRequestMethod().equals("POST")) {
                    if (!tasks.containsKey(q.get("idTask"))) {
                        ex.sendResponseHeaders(404, -1);// no such task: an error status with no body
                        ex.close();
                        return;
                    }
                    byte[] body = ex.getRequestBody().readAllBytes();
                    String text = new String(body, StandardCharsets.ISO_8859_1);
                    String boundary = ex.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
                    int start = text.indexOf("\r\n\r\n") + 4;
                    pictures.computeIfAbsent(q.get("idTask"), k -> new CopyOnWriteArrayList<>())
                            .add(Arrays.copyOfRange(body, start, text.indexOf("\r\n--" + boundary, start)));
                    answer = "ok";
                } else {
                    String status = !version.equals(q.get("ver")) ? "10" : me.getOrDefault("status", "0");
                    answer = "status=" + status + "&role=" + me.getOrDefault("role", "");
                }
                break;
            case "news.aspx":
                answer = html("Новости", "<p>" + String.join("</p><p>", news) + "</p>");
                break;
            case "planesCreate.aspx":
                StringBuilder plan = new StringBuilder();
                tasks.forEach((k, v) -> plan.append("<p><a href='#' onclick=\"AndroidFunction.openTask('")
                        .append(k).append("')\">").append(v).append("</a></p>"));
                answer = html("Планы", plan.toString());
                break;
            case "planesReport.aspx":
                StringBuilder report = new StringBuilder("<p>Снимков: ");
                List<byte[]> pics = pictures.getOrDefault(q.get("id"), List.of());
                report.append(pics.size()).append("</p>");
                for (byte[] pic : pics) {
                    report.append("<img src='data:image/png;base64,").append(Base64.getEncoder().encodeToString(pic)).append("'>");
                }
                answer = html(tasks.get(q.get("id")), report
                        + "<p id='load'></p><button onclick='AndroidFunction.addImage()'>Из галереи</button>"
                        + "<button onclick='AndroidFunction.addImageCam()'>Камера</button><script>"
                        + "function startLoadPic(){document.getElementById('load').innerHTML='загрузка снимка...';}"
                        + "function endLoadPic(idPic){document.getElementById('load').innerHTML='снимок загружен';}</script>");
                break;
            case "users.aspx":
                StringBuilder users = new StringBuilder();
                clients.forEach((k, c) -> users.append("<p><a href='#' onclick=\"AndroidFunction.openUser('").append(k)
                        .append("','").append(c.get("userDepo")).append("')\">").append(name(k)).append("</a></p>"));
                answer = html("Пользователи", users.toString());
                break;
            case "usersView.aspx":
                Map<String, String> user = clients.getOrDefault(q.get("id"), Map.of());
                answer = html(name(q.get("id")), "<p>" + user.get("userMail") + "</p><p>" + user.get("userPhone")
                        + "</p><p>Табельный номер " + user.get("userTabN") + ", депо " + user.get("userDepo") + "</p>");
                break;
            case "chatCmp.aspx":
                chat.add(name(id) + ": " + q.get("newmess"));
            case "chat.aspx":
                answer = html("Чат", "<p>" + String.join("</p><p>", chat) + "</p><input id='t'><button onclick=\""
                        + "AndroidFunction.sendMess(document.getElementById('t').value)\">Отправить</button>");
                break;
            case "helpcontact.html":
                answer = html("Помощь и контакты", "<p>Вопросы по работе приложения направляйте администратору.</p>");
                break;
            case "messwork.html":
                answer = html("Сообщения", "<p>Новых сообщений нет.</p>");
                break;
            case "catalog.aspx":
                answer = html("Каталог", "<p>Каталог пуст.</p>");
                break;
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
        }
        byte[] b = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    String regforms(Map<String, String> q, String id, Map<String, String> me) {
        if (q.containsKey("e")) { // new registration, waiting for approval
            Map<String, String> fields = new ConcurrentHashMap<>(q);
            fields.put("status", "1");
            fields.put("role", "");
            synchronized (this) {
                id = String.valueOf(++lastId);
            }
            clients.put(id, fields);
            return "id_client=" + id;
        }
        if (q.containsKey("userToken")) {
            tokens.put(id, q.get("userToken"));
            return "ok";
        }
        return "3".equals(me.get("status")) ? "REG_USER_ACCESS" : "REG_USER_WAIT";
    }

    String name(String id) {
        Map<String, String> c = clients.get(id);
        return c == null ? id : c.get("userF") + " " + c.get("userI") + " " + c.get("userO");
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "1.13");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] f = line.trim().split("\\s+");
            server.approve(f[0], f.length > 1 ? f[1] : "");
            System.out.println("approved " + f[0]);
        }
    }
}
