/*
 * StubServer: the app's web service in a small working replacement, for tests and for starting
 * the app without the real servers. Run: java stubs/server/StubServer.java 8881
 *
 * The app's JVM uses it as its HTTP proxy, so every http:// host the app names arrives here with
 * an absolute URL; requests are answered by path (and SOAP calls by method), whatever the host.
 * It answers the SOAP 1.1 .asmx methods, the question pages, the pictures, videos, apks and the
 * update file. Every reply is computed from data.txt (beside this file) and the request; new
 * users, changed user info, evaluations and paid orders are kept in memory only.
 *
 * The mail and billing parts are plain stand-ins: ForgetPassword prints the mail it would send to
 * stdout, and billing (allipay.aspx) always answers unpaid. Nothing marks an order paid except a
 * test's own call to the test-only endpoint POST /stub/pay?orderid=... on any host.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubServer {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final String ENV = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
            + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    static final String ENV_END = "</soap:Body></soap:Envelope>";
    static final List<String> TYPES = List.of("单选题", "多选题", "填空题", "解答题");
    // Placeholder bytes: the header box of an MP4 file, and an empty zip archive for the apks.
    static final byte[] MP4 = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'};
    static final byte[] APK = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static class User {
        String id, password, truename, tel, email;
        long intime, validate; // epoch seconds
    }
    record Question(String no, List<String> banks, String kp, String type, String video,
                    String stem, String answer, String analysis) {}
    record Paper(String eid, String province, String name, List<String> qnos) {}

    static Path dir;
    static String quePath, quePrefix;
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, String> banks = new LinkedHashMap<>();     // type -> name
    static final Map<String, String> points = new LinkedHashMap<>();    // id -> title
    static final Map<String, Question> questions = new LinkedHashMap<>();
    static final Map<String, String> scores = new HashMap<>();          // question type -> score
    static final List<Paper> papers = new ArrayList<>();
    static final List<String[]> hots = new ArrayList<>(), banners = new ArrayList<>(), prices = new ArrayList<>();
    static final TreeMap<Integer, String> apks = new TreeMap<>();
    // Billing stand-in: orders a test marked paid, and orders already turned into validity.
    static final Set<String> paidOrders = new HashSet<>(), usedOrders = new HashSet<>();
    static final List<String> evaluations = new ArrayList<>();
    static String note; // extra text for the current request's log line

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8881;
        String src = System.getProperty("jdk.launcher.sourcefile", "stubs/server/StubServer.java");
        dir = Path.of(src).toAbsolutePath().getParent();
        load(dir.resolve("data.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle); // default executor: one request at a time
        server.start();
        System.out.println("StubServer on 127.0.0.1:" + port + " with " + users.size() + " users, "
                + questions.size() + " questions, " + papers.size() + " papers");
    }

    // ---------------------------------------------------------------- data

    static void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "quepath" -> { quePath = f[1]; quePrefix = URI.create(f[1]).getPath(); }
                case "user" -> {
                    User u = new User();
                    u.id = f[1]; u.password = f[2]; u.truename = f[3]; u.tel = f[4]; u.email = f[5];
                    u.intime = u.validate = LocalDate.parse(f[6]).atStartOfDay(ZONE).toEpochSecond();
                    users.put(u.id, u);
                }
                case "bank" -> banks.put(f[1], f[2]);
                case "kp" -> points.put(f[1], f[2]);
                case "q" -> questions.put(f[1], new Question(f[1], List.of(f[2].split(",")), f[3], f[4], f[5], f[6], f[7], f[8]));
                case "score" -> scores.put(f[1], f[2]);
                case "paper" -> papers.add(new Paper(f[1], f[2], f[3], List.of(f[4].split(","))));
                case "hot" -> hots.add(Arrays.copyOfRange(f, 1, f.length));
                case "banner" -> banners.add(Arrays.copyOfRange(f, 1, f.length));
                case "price" -> prices.add(Arrays.copyOfRange(f, 1, f.length));
                case "apk" -> apks.put(Integer.parseInt(f[1]), f[2]);
                default -> throw new IOException("unknown data line: " + line);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    static void handle(HttpExchange ex) {
        note = "";
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int code;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (method.equals("POST") && path.endsWith(".asmx")) code = soap(ex);
            else if (method.equals("POST") && path.equals("/stub/pay")) code = pay(ex, q.getOrDefault("orderid", "").trim());
            else if (method.equals("GET") || method.equals("HEAD")) code = get(ex, path, q);
            else code = send(ex, 404, "text/plain", "not found");
        } catch (Exception e) {
            note = " " + e;
            code = send(ex, 500, "text/plain", "error: " + e);
        }
        System.out.println(method + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + code + note);
    }

    static int get(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals(quePrefix + "appquestion1.aspx")) return questionPage(ex, q);
        if (path.startsWith(quePrefix + "videos/") && path.endsWith(".mp4")) return send(ex, 200, "video/mp4", MP4);
        if (path.endsWith("/allipay.aspx")) return billingPage(ex, q.getOrDefault("je", ""));
        if (path.endsWith("/call_back_url.aspx"))
            return page(ex, 200, "返回商户", "<p>支付页面已关闭，请返回应用。</p>");
        if (path.equals("/update/version.txt"))
            return send(ex, 200, "text/plain; charset=utf-8", apks.lastKey() + " " + apks.lastEntry().getValue());
        if (path.startsWith("/update/") && apks.containsValue(path.substring(8)))
            return send(ex, 200, "application/vnd.android.package-archive", APK);
        if (path.startsWith("/videoimg/") && path.length() > 10) return picture(ex, "thumb.png");
        for (String base : List.of("/img/banner/", "/img/hot/")) {
            String name = path.startsWith(base) ? path.substring(base.length()) : "";
            if (name.matches("[\\w.-]+\\.png") && Files.isRegularFile(dir.resolve(name))) return picture(ex, name);
        }
        return send(ex, 404, "text/plain", "not found");
    }

    static int picture(HttpExchange ex, String name) throws IOException {
        return send(ex, 200, "image/png", Files.readAllBytes(dir.resolve(name)));
    }

    static int send(HttpExchange ex, int code, String type, String body) {
        return send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int code, String type, byte[] body) {
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", type);
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
            if (!head) ex.getResponseBody().write(body);
        } catch (IOException e) {
            note += " (send failed: " + e.getMessage() + ")";
        }
        return code;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
            }
        return m;
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- pages

    static int page(HttpExchange ex, int code, String title, String body) {
        return send(ex, code, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>");
    }

    /** appquestion1.aspx?questionno=..[&count=n][&ifall=1][&action=right|error][&button=0] */
    static int questionPage(HttpExchange ex, Map<String, String> q) {
        Question qu = questions.get(q.getOrDefault("questionno", ""));
        if (qu == null) return page(ex, 404, "没有试题", "<p>没有这道试题。</p>");
        String count = q.getOrDefault("count", ""), action = q.getOrDefault("action", "");
        StringBuilder b = new StringBuilder("<p>" + (count.isEmpty() ? "" : "第" + esc(count) + "题 ")
                + "【" + qu.type() + "】</p><p>" + esc(qu.stem()) + "</p>");
        if ("1".equals(q.get("ifall"))) {
            b.append("<p>【答案】").append(esc(qu.answer())).append("</p><p>【解析】").append(esc(qu.analysis())).append("</p>");
            if (action.isEmpty()) { // the student's own mark: the app catches URLs ending in right / error
                String self = "appquestion1.aspx?questionno=" + qu.no() + (count.isEmpty() ? "" : "&amp;count=" + esc(count))
                        + "&amp;ifall=1&amp;action=";
                b.append("<p><a href=\"").append(self).append("right\">我做对了</a> &nbsp; <a href=\"")
                        .append(self).append("error\">我做错了</a></p>");
            }
        }
        if (action.equals("right") || action.equals("error"))
            b.append("<p>已记录：").append(action.equals("right") ? "做对了" : "做错了").append("</p>");
        return page(ex, 200, "试题" + qu.no(), b.toString());
    }

    /** The billing stand-in's page: always unpaid. */
    static int billingPage(HttpExchange ex, String amount) {
        return page(ex, 200, "在线支付", "<h3>在线支付（测试替身）</h3><p>金额：" + esc(amount) + " 元</p>"
                + "<p>状态：未支付</p><p>这是支付服务的替身，不能在此付款。</p>"
                + "<p><a href=\"call_back_url.aspx?je=" + esc(amount) + "\">返回商户</a></p>");
    }

    /** Test-only: marks an order paid, the billing stand-in's only way to say "paid". */
    static int pay(HttpExchange ex, String orderid) {
        if (orderid.isEmpty()) return send(ex, 400, "text/plain", "orderid missing");
        paidOrders.add(orderid);
        note = " order " + orderid + " marked paid";
        return send(ex, 200, "text/plain; charset=utf-8", "paid " + orderid);
    }

    // ---------------------------------------------------------------- SOAP

    static int soap(HttpExchange ex) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element env = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
        Element body = children(env).stream().filter(e -> "Body".equals(e.getLocalName())).findFirst().orElseThrow();
        Element call = children(body).get(0);
        String m = call.getLocalName(), ns = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
        Map<String, String> p = new HashMap<>();
        for (Element e : children(call)) p.put(e.getLocalName(), e.getTextContent());
        note = " " + m;
        String r = call(m, p);
        if (r == null) {
            return send(ex, 500, "text/xml; charset=utf-8", ENV + "<soap:Fault><faultcode>soap:Client</faultcode>"
                    + "<faultstring>Unknown method " + esc(m) + "</faultstring></soap:Fault>" + ENV_END);
        }
        note += " = " + (r.length() > 60 ? r.substring(0, 60) + "..." : r);
        String result = r.isEmpty() ? "<" + m + "Result />" : "<" + m + "Result>" + esc(r) + "</" + m + "Result>";
        return send(ex, 200, "text/xml; charset=utf-8",
                ENV + "<" + m + "Response xmlns=\"" + esc(ns) + "\">" + result + "</" + m + "Response>" + ENV_END);
    }

    static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element c) l.add(c);
        return l;
    }

    /** The result text of a SOAP method ("" is the empty result), or null for an unknown method. */
    static String call(String m, Map<String, String> p) {
        String uid = p.getOrDefault("userid", "").trim(), email = p.getOrDefault("email", "").trim();
        User u = users.get(uid);
        Question qu = questions.get(p.getOrDefault(m.equals("GetVideoUrlByQno") ? "qno" : "questionno", "").trim());
        long now = System.currentTimeMillis() / 1000;
        return switch (m) {
            case "GetApkQuestionUrl" -> quePath;
            case "GetAppHotPic" -> records(banners, b -> fields('"', "type", b[0], "knwpoint", b[1], "describe", b[2], "picurl", b[3]));
            case "AppUserLog1" -> u == null ? "-1" : !u.password.equals(p.get("password")) ? "0" : u.validate > now ? "1" : "2";
            case "GetAppUserid" -> userByEmail(email).map(x -> x.id).orElse("");
            case "AppUserExsit" -> !uid.matches("\\w+") ? "-1" : u != null ? "1" : "0";
            case "AppUserEmailExsit" -> userByEmail(email).isPresent() ? "1" : "0";
            case "AddAppUser1" -> {
                if (!uid.matches("\\w+") || u != null || userByEmail(email).isPresent()) yield "0";
                User n = new User();
                n.id = uid; n.password = p.getOrDefault("password", ""); n.email = email;
                n.truename = p.getOrDefault("truename", ""); n.tel = p.getOrDefault("tel", "");
                n.intime = n.validate = now; // registered now, no paid validity
                users.put(uid, n);
                yield "1";
            }
            case "ForgetPassword" -> {
                if (u == null || u.email.isEmpty()) yield "0";
                System.out.println("MAIL to " + u.email + ": subject 找回密码: 用户 " + u.id + " 的密码是 " + u.password);
                yield "1";
            }
            case "GetAppUserInfo" -> u == null ? "" : "<records><record><truename>" + u.truename + "</truename><tel>"
                    + u.tel + "</tel><email>" + u.email + "</email><intime>" + u.intime + "</intime><validate>"
                    + u.validate + "</validate></record></records>";
            case "UpdateAppUserInfo" -> {
                if (u == null) yield "0";
                u.truename = p.getOrDefault("truename", u.truename).trim();
                u.tel = p.getOrDefault("tel", u.tel).trim();
                u.email = p.getOrDefault("email", u.email).trim();
                yield "1";
            }
            case "GetHotVideo1" -> {
                String bank = p.getOrDefault("qbank", "").trim();
                yield records(hots.stream().filter(h -> bank.isEmpty() || questions.get(h[0]).banks().contains(bank)).toList(),
                        h -> fields('"', "questionno", h[0], "qname", h[1], "purl", "img/hot/" + h[7], "describe", h[2],
                                "maker", maker(questions.get(h[0])), "duration", h[3], "clickno", h[4],
                                "evaluationno", h[5], "evaluation", h[6]));
            }
            case "GetAppQbank" -> banks.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(";"));
            case "GetAllKnownpoint1" -> {
                String type = p.getOrDefault("type", "").trim();
                yield records(banks.containsKey(type) ? List.copyOf(points.keySet()) : List.<String>of(),
                        id -> fields('"', "编号", id, "内容", points.get(id),
                                "试题数量", String.valueOf(questions.values().stream().filter(x -> inBank(x, type) && under(x, id)).count())));
            }
            case "AppQuestionSearch" -> {
                String type = p.getOrDefault("type", "").trim(), kp = p.getOrDefault("kpoint", "").trim();
                yield list(page(questions.values().stream().filter(x -> inBank(x, type) && under(x, kp)).toList(), p));
            }
            case "AppQuestionQuery" -> {
                String text = p.getOrDefault("searchContent", "").trim(), type = p.getOrDefault("questiontype", "").trim();
                if (text.isEmpty()) yield "没有输入搜索内容";
                boolean all = type.isEmpty() || type.equals("全部题型");
                yield list(page(questions.values().stream()
                        .filter(x -> x.stem().contains(text) && (all || x.type().equals(type))).toList(), p));
            }
            case "GetVideoUrlByQno" -> qu == null ? "" : qu.video();
            case "GetKnowpointByQno" -> qu == null ? "" : qu.banks().stream().map(b -> b + ":" + qu.kp()).collect(Collectors.joining(";"));
            case "GetAllExam" -> {
                String prv = p.getOrDefault("prv", "").trim();
                yield records(papers.stream().filter(x -> prv.isEmpty() || x.province().equals(prv)).toList(), StubServer::paper);
            }
            case "GetExamGroup" -> papers.stream().collect(Collectors.groupingBy(Paper::province, LinkedHashMap::new, Collectors.counting()))
                    .entrySet().stream().map(e -> e.getValue() + "," + e.getKey()).collect(Collectors.joining("|"));
            case "GetAppPrice" -> {
                List<String> kv = new ArrayList<>();
                for (int i = 0; i < prices.size(); i++)
                    kv.addAll(List.of("describe" + (i + 1), prices.get(i)[0], "price" + (i + 1), prices.get(i)[1]));
                yield "<records>" + fields('"', kv.toArray(new String[0])) + "</records>";
            }
            case "AddAppEvaluate1" -> {
                String e = uid + " " + p.getOrDefault("classname", "") + p.getOrDefault("subjectname", "") + " "
                        + java.util.stream.IntStream.rangeClosed(1, 8).mapToObj(i -> p.getOrDefault("pj" + i, "")).collect(Collectors.joining(","));
                evaluations.add(e);
                note += " evaluation #" + evaluations.size() + ": " + e.replace('\n', ' ');
                yield "1";
            }
            case "AddAppUserValidate" -> {
                String order = p.getOrDefault("orderid", "").trim();
                int months = num(p.get("months"), 0);
                // billing stand-in: an order counts only when a test marked it paid, and only once
                if (u == null || months <= 0 || !paidOrders.contains(order) || !usedOrders.add(order)) yield "0";
                u.validate = Math.max(now, u.validate) + months * 30L * 24 * 3600;
                yield String.valueOf(u.validate);
            }
            default -> null;
        };
    }

    static Optional<User> userByEmail(String email) {
        return users.values().stream().filter(x -> !email.isEmpty() && x.email.equalsIgnoreCase(email)).findFirst();
    }

    static boolean inBank(Question q, String type) {
        return q.banks().contains(type);
    }

    /** A question is under a point id when its point starts with the id less its trailing zeros (x00, xy0, xyz). */
    static boolean under(Question q, String id) {
        String prefix = id.replaceAll("0+$", "");
        return !prefix.isEmpty() && q.kp().startsWith(prefix);
    }

    /** The video's maker: the home page plays videos/<questionno>_<maker>.mp4, i.e. videos/<video>.mp4. */
    static String maker(Question q) {
        return q.video().substring(q.video().lastIndexOf('_') + 1);
    }

    /** One page of the list; iPage counts from 1 (0 is taken as 1), pageSize 0 means all. */
    static List<Question> page(List<Question> l, Map<String, String> p) {
        int size = num(p.get("pageSize"), 0), from = (Math.max(1, num(p.get("iPage"), 1)) - 1) * size;
        return size <= 0 ? l : l.subList(Math.min(from, l.size()), Math.min(from + size, l.size()));
    }

    /** questionno:type:True|False;... (True when the question has a video). */
    static String list(List<Question> l) {
        return l.stream().map(x -> x.no() + ":" + x.type() + ":" + (x.video().isEmpty() ? "False" : "True"))
                .collect(Collectors.joining(";"));
    }

    /** A paper with one field per question type present: score:questionno,questionno. */
    static String paper(Paper x) {
        List<String> kv = new ArrayList<>(List.of("eid", x.eid(), "examname", x.name()));
        for (String t : TYPES) {
            String nos = x.qnos().stream().filter(n -> questions.get(n).type().equals(t)).collect(Collectors.joining(","));
            if (!nos.isEmpty()) kv.addAll(List.of(t, scores.getOrDefault(t, "0") + ":" + nos));
        }
        return fields('\'', kv.toArray(new String[0]));
    }

    static <T> String records(List<T> items, Function<T, String> record) {
        return "<records>" + items.stream().map(record).collect(Collectors.joining()) + "</records>";
    }

    /** A record of name/value pairs; the app cuts these apart as text, so values are sent as they are. */
    static String fields(char quote, String... kv) {
        StringBuilder b = new StringBuilder("<record>");
        for (int i = 0; i < kv.length; i += 2)
            b.append("<field name=").append(quote).append(kv[i]).append(quote).append('>').append(kv[i + 1]).append("</field>");
        return b.append("</record>").toString();
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }
}
