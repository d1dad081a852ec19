// Stand-in for the app's server: answers the app's endpoints on this machine from stubs/server/data.json.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.util.AppConfig;
import app.util.SignUtils;

public final class StubServer {

    /** 一个请求：路径中的分组、查询与表单参数（含请求头） */
    static final class Req {
        String method;
        String path;
        Matcher m;
        final Map<String, String> params = new HashMap<>();

        String group(int i) {
            return m.group(i);
        }

        String param(String name, String def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        int intParam(String name, int def) {
            try {
                return Integer.parseInt(param(name, String.valueOf(def)).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** 非 JSON 的应答：类型与字节 */
    static final class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    /** 图片与文件地址的主机；请求经 AppConfig.serverUrl 改写后到达本服务 */
    private static final String IMG = "http://img.bookstore.example";
    private static final String FILES = "http://files.bookstore.example";
    /** 路径的第一段（reader、app、api、ireader ...），各主机写法不同，不影响匹配 */
    private static final String P = "/[\\w.]+";

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private volatile boolean paid;

    // 运行中的状态：账户余额、已购、会员、签到、评论、书签、笔记、订单
    private final JsonObject account;
    /** 运行中的账户：数据中的账户与注册的账户；密码以应用发来的摘要保存 */
    private final JsonArray accounts = new JsonArray();
    private final Set<String> orders = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Boolean> payOrders = Collections.synchronizedMap(new HashMap<String, Boolean>());
    private final JsonArray comments;
    private final JsonArray orderedBooks;
    private final JsonArray rechargeRecords;
    private final JsonArray rewardRecords;
    private final JsonArray marks = new JsonArray();
    private final JsonArray groups = new JsonArray();
    private final JsonArray notes = new JsonArray();
    private final JsonArray userTags = new JsonArray();
    private final AtomicInteger ids = new AtomicInteger(9000);
    private boolean vip;

    private StubServer(int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        account = data.getAsJsonObject("account").deepCopy();
        account.addProperty("password", SignUtils.encrypt(str(account, "password")));
        accounts.add(account);
        comments = data.getAsJsonArray("comments").deepCopy();
        orderedBooks = data.getAsJsonArray("orderedBooks").deepCopy();
        rechargeRecords = data.getAsJsonArray("rechargeRecords").deepCopy();
        rewardRecords = data.getAsJsonArray("rewardRecords").deepCopy();
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** 在空闲端口启动，并把应用的服务器设置指向它 */
    public static StubServer start() {
        return start(0);
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            System.setProperty(AppConfig.SERVER_PROPERTY, s.url());
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty(AppConfig.SERVER_PROPERTY);
        http.stop(0);
    }

    /** 计费默认不付款；只有测试自己调用 setPaid(true) 时才按已付款应答 */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer " + s.url() + "  (-D" + AppConfig.SERVER_PROPERTY + "=" + s.url() + ")");
    }

    private static File dataFile() {
        File f = new File("stubs/server/data.json");
        if (!f.exists()) {
            // 由类所在目录（target/classes/server）向上找项目根
            try {
                File dir = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                f = new File(dir.getParentFile().getParentFile(), "stubs/server/data.json");
            } catch (Exception ignored) {
            }
        }
        return f;
    }

    // ---------------------------------------------------------------- dispatch

    private void on(String method, String regex, Handler h) {
        routes.add(new Route(method, regex, h));
    }

    private void serve(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) {
                r.params.put(h.getKey(), h.getValue().get(0));
                r.params.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            parseMultipart(body, type, r.params);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        Object out = null;
        int status = 404;
        try {
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(r.path);
                if ((route.method == null || route.method.contains(r.method)) && m.matches()) {
                    r.m = m;
                    out = route.handler.handle(r);
                    status = 200;
                    break;
                }
            }
        } catch (Exception e) {
            status = 500;
            out = e.toString();
        }
        Raw raw;
        if (out instanceof Raw) {
            raw = (Raw) out;
        } else if (out instanceof JsonElement) {
            raw = new Raw("application/json; charset=utf-8", gson.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
        } else {
            raw = new Raw("text/plain; charset=utf-8", String.valueOf(out == null ? "" : out).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(status, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** 只取文本字段；文件字段跳过 */
    private static void parseMultipart(byte[] body, String type, Map<String, String> into) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !m.find() || part.substring(0, head).contains("filename=")) {
                continue;
            }
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            into.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- data helpers

    private JsonArray arr(String name) {
        return data.getAsJsonArray(name);
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        try {
            return e == null || e.isJsonNull() ? 0 : Integer.parseInt(e.getAsString());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static JsonArray page(JsonArray all, Req r) {
        int start = Math.max(0, r.intParam("start", 0));
        int count = r.intParam("count", all.size());
        JsonArray out = new JsonArray();
        for (int i = start; i < all.size() && out.size() < count; i++) {
            out.add(all.get(i));
        }
        return out;
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : arr(list)) {
            if (value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** 推荐或专题的书号；不存在时为空 */
    private JsonArray bookIds(String list, String key, String id) {
        JsonObject o = find(list, key, id);
        return o == null ? new JsonArray() : o.getAsJsonArray("bookIds");
    }

    private JsonObject rawBook(String id) {
        JsonObject b = find("books", "bookId", id);
        if (b == null) {
            throw new IllegalArgumentException("no book " + id);
        }
        return b;
    }

    private String user(Req r) {
        return r.param("userId", str(account, "userId"));
    }

    private boolean ordered(String userId, String bookId) {
        return orders.contains(userId + ":" + bookId);
    }

    /** BookInfo 形状：去掉章节等内部字段，补上封面、文件地址与当前用户的购买状态 */
    private JsonObject book(JsonObject raw, String userId) {
        JsonObject b = raw.deepCopy();
        for (String k : new String[]{"chapters", "tagIds", "typeId", "channel", "epub"}) {
            b.remove(k);
        }
        String id = str(raw, "bookId");
        b.addProperty("coverPath", IMG + "/cover/" + id + ".png");
        b.addProperty("filePath", raw.has("epub") ? FILES + "/book/" + id + ".epub" : "");
        b.addProperty("outBookId", str(raw, "outBookId"));
        b.addProperty("subjectId", "");
        b.addProperty("isOrder", ordered(userId, id));
        // 更新时间以毫秒数给出（BookInfo.updateTime）
        b.addProperty("updateTime", millis(str(raw, "updateTime")));
        return b;
    }

    private static long millis(String time) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    private JsonArray books(Iterable<JsonElement> ids, Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            out.add(book(rawBook(id.getAsString()), user(r)));
        }
        return out;
    }

    private JsonArray allBooks(Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr("books")) {
            out.add(book(e.getAsJsonObject(), user(r)));
        }
        return out;
    }

    private JsonArray booksWhere(String key, String value, Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr("books")) {
            JsonObject b = e.getAsJsonObject();
            JsonElement v = b.get(key);
            boolean hit = v != null && (v.isJsonArray() ? v.getAsJsonArray().contains(new JsonPrimitive(Integer.parseInt(value)))
                    : value.equals(v.getAsString()));
            if (hit) {
                out.add(book(b, user(r)));
            }
        }
        return out;
    }

    /** 按字段从大到小排序的书目（榜单） */
    private JsonArray sorted(JsonArray list, final String key) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : list) {
            l.add(e.getAsJsonObject());
        }
        Collections.sort(l, (a, b) -> key.endsWith("Time") ? str(b, key).compareTo(str(a, key)) : Integer.compare(num(b, key), num(a, key)));
        JsonArray out = new JsonArray();
        for (JsonObject o : l) {
            out.add(o);
        }
        return out;
    }

    private JsonArray withBooks(JsonArray list, Req r, int max) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            JsonArray bs = books(o.remove("bookIds").getAsJsonArray(), r);
            JsonArray cut = new JsonArray();
            for (int i = 0; i < bs.size() && i < max; i++) {
                cut.add(bs.get(i));
            }
            o.add("bookList", cut);
            out.add(o);
        }
        return out;
    }

    private JsonArray filter(JsonArray list, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            if (value.equals(str(e.getAsJsonObject(), key))) {
                out.add(e);
            }
        }
        return out;
    }

    private static JsonArray newestFirst(JsonArray list) {
        JsonArray out = new JsonArray();
        synchronized (list) {
            for (int i = list.size() - 1; i >= 0; i--) {
                out.add(list.get(i));
            }
        }
        return out;
    }

    private String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else {
                o.addProperty((String) kv[i], v == null ? null : String.valueOf(v));
            }
        }
        return o;
    }

    private JsonArray chapters(String bookId) {
        return rawBook(bookId).getAsJsonArray("chapters");
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        books();
        comments();
        accounts();
        billing();
        marks();
        unicom();
        files();
    }

    private void books() {
        // 书城首页、频道：推荐模块与书单
        on(null, P + "/bookRecommend/listBooks/platform/1/module/(\\d+)", r ->
                page(withBooks(filter(arr("recommends"), "module", r.group(1)), r, 12), r));
        on(null, P + "/bookRecommend/(\\d+)", r -> page(books(bookIds("recommends", "id", r.group(1)), r), r));
        on(null, P + "/bookSubject/list/platform/1/module/(\\d+)", r ->
                page(withBooks(filter(arr("subjects"), "module", r.group(1)), r, Integer.MAX_VALUE), r));
        on(null, P + "/bookSubject/monthlyDetail/(\\d+)", r -> {
            JsonObject m = find("monthly", "subjectId", r.group(1));
            m = m == null ? obj("subjectId", r.group(1), "bookIds", new JsonArray()) : m.deepCopy();
            JsonArray list = books(m.remove("bookIds").getAsJsonArray(), r);
            m.add("bookList", page(list, r));
            m.addProperty("bookNum", list.size());
            // 包月经话费下单（unifiedOrder/65、66）或支付宝、微信下单（monthlyOrder）开通；2 为已订阅
            boolean on = ordered(user(r), "monthly:65") || ordered(user(r), "monthly:66") || ordered(user(r), "monthly:" + r.group(1));
            m.addProperty("isPayment", on ? 2 : 0);
            m.addProperty("endDate", on ? "2099-12-31 23:59:59" : "");
            return m;
        });
        // 包月书单列表（包月专区）
        on(null, P + "/bookSubject/monthlyList", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : arr("monthly")) {
                JsonObject m = e.getAsJsonObject();
                boolean on = ordered(user(r), "monthly:65") || ordered(user(r), "monthly:66") || ordered(user(r), "monthly:" + str(m, "subjectId"));
                out.add(obj("subjectId", str(m, "subjectId"), "subjectName", str(m, "subjectName"), "subjectPic", str(m, "subjectPic"),
                        "bookNum", m.getAsJsonArray("bookIds").size(), "memo", str(m, "subjectIntro"), "endDate", on ? "2099-12-31" : ""));
            }
            return page(out, r);
        });
        on(null, P + "/bookSubject/(\\d+)/books", r -> {
            JsonObject s = find("subjects", "subjectId", r.group(1));
            s = s == null ? obj("subjectId", r.group(1), "bookIds", new JsonArray()) : s.deepCopy();
            s.add("bookList", page(books(s.remove("bookIds").getAsJsonArray(), r), r));
            return s;
        });
        on(null, P + "/limit/limitPrice/today/\\d+", r -> page(booksWhere("channel", r.param("module", "2").equals("4") ? "130000" : "120000", r), r));
        // 榜单
        on(null, P + "/bookRank/listBooks/platform/1/?", r -> {
            JsonArray list = filter(arr("ranks"), "moduleId", r.param("moduleId", "1"));
            JsonArray out = new JsonArray();
            for (JsonElement e : list) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                JsonArray bs = page(sorted(allBooks(r), str(o, "sort")), r);
                o.remove("sort");
                o.remove("moduleId");
                o.addProperty("bookNum", String.valueOf(bs.size()));
                o.add("bookList", bs);
                out.add(o);
            }
            return out;
        });
        on(null, P + "/bookRank/(\\d+)/books", r -> {
            JsonObject rank = find("ranks", "rankId", r.group(1));
            return rank == null ? new JsonArray() : page(sorted(allBooks(r), str(rank, "sort")), r);
        });
        on(null, P + "/book/type/readerList/1/(\\d*)", r -> page(sorted(booksWhere("channel", r.group(1), r), "readerCount"), r));
        on(null, P + "/book/type/updateList/1/(\\d*)", r -> page(sorted(booksWhere("channel", r.group(1), r), "updateTime"), r));
        on(null, P + "/book/type/rewardList/1/(\\d*)/(\\d+)", r -> {
            String key = r.group(2).equals("1") ? "rewardValue" : r.group(2).equals("2") ? "monthTotal" : "flowerTotal";
            JsonArray out = page(sorted(r.group(1).isEmpty() || r.group(1).equals("0") ? allBooks(r) : booksWhere("channel", r.group(1), r), key), r);
            // 各榜以本榜的数值作rewardValue（DaShangBangFragment显示）
            for (JsonElement e : out) {
                e.getAsJsonObject().add("rewardValue", e.getAsJsonObject().get(key));
            }
            return out;
        });
        // 分类与标签
        on(null, P + "/book/type/list/1", r -> {
            JsonArray out = arr("categories").deepCopy();
            for (JsonElement e : out) {
                JsonObject c = e.getAsJsonObject();
                c.addProperty("bookNum", String.valueOf(booksWhere("channel", str(c, "id"), r).size()));
                for (JsonElement t : c.getAsJsonArray("bookTypeConfigs")) {
                    t.getAsJsonObject().addProperty("bookNum", String.valueOf(booksWhere("typeId", str(t.getAsJsonObject(), "id"), r).size()));
                }
            }
            return out;
        });
        on(null, P + "/book/type/booklist/(\\d+)", r -> {
            JsonArray list = booksWhere("typeId", r.group(1), r);
            return page(list.size() > 0 ? list : booksWhere("channel", r.group(1), r), r);
        });
        on(null, P + "/bookTag/queryList", r -> page(arr("tags"), r));
        on(null, P + "/bookTag/tagId/(\\d+)/bookList", r -> page(booksWhere("tagIds", r.group(1), r), r));
        on(null, P + "/bookTag/(\\d+)/tags", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement id : rawBook(r.group(1)).getAsJsonArray("tagIds")) {
                out.add(find("tags", "tagId", id.getAsString()));
            }
            return out;
        });
        on(null, P + "/bookTag/relactionBooks", r -> {
            JsonObject self = rawBook(r.param("bookId", "0"));
            JsonArray out = new JsonArray();
            for (JsonElement e : arr("books")) {
                JsonObject b = e.getAsJsonObject();
                boolean shared = false;
                for (JsonElement t : b.getAsJsonArray("tagIds")) {
                    shared |= self.getAsJsonArray("tagIds").contains(t);
                }
                if (shared && b != self) {
                    out.add(book(b, user(r)));
                }
            }
            return page(out, r);
        });
        // 搜索
        on(null, P + "/search/hotwords", r -> {
            JsonArray out = new JsonArray();
            int i = 0;
            for (JsonElement w : arr("hotWords")) {
                i++;
                out.add(obj("id", i, "sourceType", 0, "searchType", 0, "searchContent", w.getAsString(), "searchCount", 100 - i,
                        "sequence", i, "createTime", "2026-12-01 00:00:00", "updateTime", "2026-12-01 00:00:00"));
            }
            return page(out, r);
        });
        on(null, P + "/search/bookstotal", r -> {
            String word = r.param("word", "");
            JsonArray hits = new JsonArray();
            for (JsonElement e : arr("books")) {
                JsonObject b = e.getAsJsonObject();
                if (!word.isEmpty() && (str(b, "bookName").contains(word) || str(b, "author").contains(word) || str(b, "keyword").contains(word))) {
                    hits.add(book(b, user(r)));
                }
            }
            return obj("data", page(hits, r), "total", hits.size());
        });
        // 书籍详情、目录、正文
        on(null, P + "/book/(\\d+)/catalogueListBuy", r -> {
            JsonObject b = rawBook(r.group(1));
            JsonArray out = new JsonArray();
            JsonArray cs = b.getAsJsonArray("chapters");
            for (int i = 0; i < cs.size(); i++) {
                int seq = i + 1;
                if (chapterPaid(b, seq) && !ordered(user(r), r.group(1) + ":" + seq)) {
                    out.add(obj("sequence", seq, "name", str(cs.get(i).getAsJsonObject(), "name"),
                            "priceCoin", num(b, "priceCoin"), "promotionPriceCoin", num(b, "promotionPriceCoin")));
                }
            }
            return page(out, r);
        });
        on(null, P + "/book/(\\d+)/cataloguesCharged", r -> {
            String id = r.group(1);
            JsonObject b = rawBook(id);
            JsonArray out = new JsonArray();
            JsonArray cs = b.getAsJsonArray("chapters");
            for (int i = 0; i < cs.size(); i++) {
                int seq = i + 1;
                boolean locked = chapterPaid(b, seq) && !ordered(user(r), id) && !ordered(user(r), id + ":" + seq);
                out.add(obj("id", id + "-" + seq, "bookId", id, "name", str(cs.get(i).getAsJsonObject(), "name"), "sequence", seq,
                        "pid", 0, "price", num(b, "priceCoin"), "calpoint", locked ? "1" : "0",
                        "path", FILES + "/book/" + id + "/" + seq + ".txt", "priceCoin", String.valueOf(num(b, "priceCoin")),
                        "promotionPriceCoin", String.valueOf(num(b, "promotionPriceCoin")), "introduce", "", "status", "1",
                        "auditStatus", "1", "filterStatus", "0", "createDate", str(b, "updateTime"), "updateDate", str(b, "updateTime")));
            }
            return page(out, r);
        });
        on(null, P + "/book/(\\d+)/(\\d+)/bookContents", r -> {
            String id = r.group(1);
            int seq = Integer.parseInt(r.group(2));
            JsonObject b = rawBook(id);
            if (chapterPaid(b, seq) && !ordered(user(r), id) && !ordered(user(r), id + ":" + seq)) {
                return obj("bookContents", "", "readFlg", false);
            }
            // 在线 epub 阅读（EpubReadView，带 preload）读 HTML 章节；文本阅读（NetReadTxtView）读按行分开的纯文本
            JsonObject c = chapters(id).get(seq - 1).getAsJsonObject();
            return obj("bookContents", r.params.containsKey("preload") ? chapterHtml(c) : chapterText(c), "readFlg", true);
        });
        on(null, P + "/encrypt/book/(\\d+)/SecretKey", r -> obj("bookId", r.group(1), "userID", user(r), "encodeSecretKey", secretKey(r.group(1))));
        // 阅读页广告：普通广告位（type 1）与激励视频（type 2）的规则，激励视频的广告位id，点击上报
        on(null, P + "/ad/rules", r -> arr("ads"));
        on(null, P + "/ad/rewardConfig", r -> obj("codeId", data.get("adRewardCodeId").getAsString()));
        on("POST", P + "/ad/click", r -> obj("code", 0));
        on(null, P + "/book/(\\d+)", r -> book(rawBook(r.group(1)), user(r)));
        on(null, P + "/app/version/update", r -> data.get("update"));
        on(null, "/share/(\\w+)", r -> new Raw("text/html; charset=utf-8",
                ("<html><body><h1>" + (r.group(1).matches("\\d+") ? str(rawBook(r.group(1)), "bookName") : "活动")
                        + "</h1></body></html>").getBytes(StandardCharsets.UTF_8)));
        on(null, "/rate/index.html", r -> new Raw("text/html; charset=utf-8",
                "<html><body><h1>话费支付充值</h1></body></html>".getBytes(StandardCharsets.UTF_8)));
    }

    /** 按章收费的书从 feeStart 章起收费；整本收费的书由购买整本解锁 */
    private static boolean chapterPaid(JsonObject b, int seq) {
        if (num(b, "isFee") == 0 || num(b, "limitType") == 1) {
            return false;
        }
        int start = str(b, "feeStart").isEmpty() ? 1 : num(b, "feeStart");
        return seq >= start;
    }

    /** 在线文本：章名与各段，按行分开 */
    private static String chapterText(JsonObject chapter) {
        StringBuilder sb = new StringBuilder(str(chapter, "name"));
        for (JsonElement p : chapter.getAsJsonArray("text")) {
            sb.append('\n').append(p.getAsString());
        }
        return sb.toString();
    }

    private static String chapterHtml(JsonObject chapter) {
        StringBuilder sb = new StringBuilder("<h3>").append(str(chapter, "name")).append("</h3>");
        for (JsonElement p : chapter.getAsJsonArray("text")) {
            sb.append("<p>").append(p.getAsString()).append("</p>");
        }
        return sb.toString();
    }

    private void comments() {
        on(null, P + "/book/comment/newList/(\\d+)", r -> page(commentsWhere("bookId", r.group(1), r), r));
        on(null, P + "/book/comment/mycomments/(\\w+)", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : commentsWhere("userId", r.group(1), r)) {
                JsonObject c = e.getAsJsonObject();
                JsonObject b = rawBook(str(c, "bookId"));
                out.add(obj("bookComment", c, "coverPath", IMG + "/cover/" + str(b, "bookId") + ".png",
                        "bookInfoVo", obj("bookId", num(b, "bookId"), "bookName", str(b, "bookName"), "coverPath", IMG + "/cover/" + str(b, "bookId") + ".png")));
            }
            return page(out, r);
        });
        on(null, P + "/book/comment/detail/(\\d+)", r -> {
            JsonObject c = comment(r.group(1));
            JsonArray replies = new JsonArray();
            for (JsonElement e : c.getAsJsonArray("replies")) {
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.addProperty("commentId", num(c, "id"));
                replies.add(o);
            }
            JsonObject d = commentView(c, user(r));
            d.add("commentReplys", page(replies, r));
            return d;
        });
        on("POST", P + "/book/comment/add", r -> {
            synchronized (comments) {
                int id = ids.incrementAndGet();
                comments.add(obj("id", id, "bookId", r.intParam("bookId", 0), "userId", user(r),
                        "username", r.param("username", str(account, "nickname")), "userIcon", str(account, "photoUrl"), "isVip", vip ? 1 : 0,
                        "title", r.param("title", ""), "content", r.param("content", ""), "starsNum", r.intParam("starsNum", 10),
                        "supportNum", 0, "manualSupportNum", 0, "commentSource", 0, "createTime", now(), "replies", new JsonArray()));
                return obj("result", true, "id", id, "replyId", 0);
            }
        });
        on("POST", P + "/book/comment/reply", r -> {
            JsonObject c = comment(r.param("commentId", "0"));
            int id = ids.incrementAndGet();
            String parent = r.param("parentReplyId", "0");
            JsonObject reply = obj("replyId", id, "replyUserId", r.intParam("replyUserId", 0),
                    "account", r.param("account", str(account, "nickname")), "userIcon", str(account, "photoUrl"),
                    "replyContent", r.param("replyContent", ""), "createTime", now(), "parentReplyId", Integer.parseInt(parent));
            for (JsonElement e : c.getAsJsonArray("replies")) {
                JsonObject p = e.getAsJsonObject();
                if (parent.equals(str(p, "replyId"))) {
                    reply.add("parentUser", obj("userId", num(p, "replyUserId"), "userName", str(p, "account"), "userPhotoUrl", str(p, "userIcon")));
                }
            }
            c.getAsJsonArray("replies").add(reply);
            return obj("result", true, "id", num(c, "id"), "replyId", id);
        });
        on(null, P + "/book/comment/(\\d+)/user/(\\w+)/support", r -> {
            // support=1 点赞，-1 取消
            JsonObject c = comment(r.group(1));
            String key = "support:" + r.group(2) + ":" + r.group(1);
            boolean changed = "-1".equals(r.param("support", "1")) ? orders.remove(key) : orders.add(key);
            if (changed) {
                c.addProperty("supportNum", num(c, "supportNum") + ("-1".equals(r.param("support", "1")) ? -1 : 1));
            }
            return obj("result", changed, "supportNum", num(c, "supportNum"), "msg", changed ? "操作成功" : "已经赞过了");
        });
    }

    private JsonObject comment(String id) {
        for (JsonElement e : comments) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("no comment " + id);
    }

    /** EbookCommentBaen 形状 */
    private JsonObject commentView(JsonObject c, String userId) {
        JsonObject o = c.deepCopy();
        o.remove("replies");
        o.addProperty("commentReplyNum", c.getAsJsonArray("replies").size());
        o.addProperty("isSupport", orders.contains("support:" + userId + ":" + str(c, "id")) ? 1 : 0);
        return o;
    }

    private JsonArray commentsWhere(String key, String value, Req r) {
        JsonArray out = new JsonArray();
        synchronized (comments) {
            for (int i = comments.size() - 1; i >= 0; i--) {
                JsonObject c = comments.get(i).getAsJsonObject();
                if (value.equals(str(c, key))) {
                    out.add(commentView(c, user(r)));
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- account

    private JsonObject accountView(JsonObject stored) {
        JsonObject a = stored.deepCopy();
        a.remove("password");
        a.addProperty("photoUrl", str(stored, "photoUrl"));
        return a;
    }

    /** 字段为 value 的账户；没有时为 null */
    private JsonObject accountBy(String key, String value) {
        synchronized (accounts) {
            for (JsonElement e : accounts) {
                if (value.equals(str(e.getAsJsonObject(), key))) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** userId 的账户；未知的 userId 按数据中的账户 */
    private JsonObject accountOf(String userId) {
        JsonObject a = accountBy("userId", userId);
        return a == null ? account : a;
    }

    private JsonObject status(boolean ok, String desc, JsonElement data) {
        JsonObject o = obj("code", ok ? "0" : "1", "desc", desc);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    private void accounts() {
        // 登录与注册：账户须存在且密码相符，验证码须是发出的（数据中的）验证码；短信登录以数据中的账户应答
        on("POST", P + "/login", r -> {
            String name = r.param("account", r.param("userName", ""));
            JsonObject a = accountBy("account", name);
            return name.isEmpty() ? new JsonObject() : a != null && str(a, "password").equals(r.param("password", ""))
                    ? accountView(a) : obj("error", "账号或密码错误");
        });
        on("POST", P + "/user/third", r -> obj("userId", str(account, "userId"), "isUpdated", false));
        // 注册：新账户，手机号为账号与昵称
        on("POST", P + "/user", r -> {
            if (r.param("account", "").isEmpty()) {
                return new JsonObject();
            }
            int id = ids.incrementAndGet();
            synchronized (accounts) {
                accounts.add(obj("userId", String.valueOf(id), "account", r.param("account", ""), "nickname",
                        r.param("nickname", r.param("account", "")), "password", r.param("password", "")));
            }
            return obj("id", id, "userId", String.valueOf(id), "isUpdated", false);
        });
        on("POST", P + "/sms/sendSMS/add", r -> r.param("phoneNum", "").isEmpty() ? status(false, "请输入手机号", null) : status(true, "验证码已发送", null));
        on("POST", P + "/sms/sendSMS/check", r -> {
            if (!str(data, "smsCode").equals(r.param("smsCode", ""))) {
                return status(false, "验证码错误", null);
            }
            // 绑定手机（type 3）：手机号记为该账户的手机
            JsonObject a = account;
            if ("3".equals(r.param("type", ""))) {
                a = accountOf(r.param("userId", ""));
                a.addProperty("mobile", r.param("phoneNum", ""));
            }
            return status(true, "验证成功", accountView(a));
        });
        on("POST", P + "/user/findPwd", r -> {
            JsonObject a = accountBy("account", r.param("phoneNum", ""));
            if (!str(data, "smsCode").equals(r.param("smsCode", ""))) {
                return status(false, "验证码错误", null);
            } else if (a == null) {
                return status(false, "该手机号未注册", null);
            }
            a.addProperty("password", r.param("newPwd", ""));
            return status(true, "密码已重置", null);
        });
        on("POST", P + "/user/changePwd/(\\w+)", r -> {
            JsonObject a = accountOf(r.group(1));
            if (!str(a, "password").equals(r.param("oldPwd", ""))) {
                return status(false, "原密码错误", null);
            }
            a.addProperty("password", r.param("newPwd", ""));
            return status(true, "密码已修改", null);
        });
        on("POST", P + "/user/icon", r -> obj("photoId", "10001", "photoUrl", str(account, "photoUrl")));
        on("GET", P + "/user/(\\w+)", r -> accountView(accountOf(r.group(1))));
        on("POST", P + "/user/(\\w+)", r -> {
            // 资料字段：uploadAccountInfo 以 "map:" 前缀发送
            for (String k : new String[]{"nickname", "sex", "photoUrl", "location"}) {
                String v = r.params.containsKey(k) ? r.params.get(k) : r.params.get("map:" + k);
                if (v != null) {
                    account.addProperty(k, v);
                }
            }
            return obj("result", true);
        });
        // QQ Connect's own oauth2.0/me endpoint looks up the openid that belongs to the
        // access_token in the request, and answers with an error when that token is missing or
        // unknown. Here the token is never read. Every call, with or without a token, gets the
        // client_id echoed back from the request. It also gets an openid and a unionid built from
        // the data file's account userId: a userId of 1001 would give openid "QQ1001" and unionid
        // "U1001". The reply keeps the same callback( ... ); wrapper that QQ uses.
        on(null, "/oauth2.0/me", r -> new Raw("text/plain", ("callback( {\"client_id\":\"" + r.param("client_id", "") + "\",\"openid\":\"QQ"
                + str(account, "userId") + "\",\"unionid\":\"U" + str(account, "userId") + "\"} );").getBytes(StandardCharsets.UTF_8)));
        // 积分与签到
        on(null, P + "/score/signin/user/(\\w+)", r -> {
            // 只查询签到状态；签到本身经 postscore（规则 7）完成
            JsonObject s = data.getAsJsonObject("signin").deepCopy();
            synchronized (account) {
                int today = num(account, "isSigninToday");
                s.addProperty("signinNum", num(account, "signinNum"));
                s.addProperty("isSigninToday", today);
                s.addProperty("signinScoreToday", signinScore(num(account, "signinNum") + (today == 1 ? 0 : 1)));
            }
            return s;
        });
        on("POST", P + "/score/postscore", r -> {
            // recordStatus：0 记上，2 今日已达上限
            int got = 0;
            int status = 2;
            synchronized (account) {
                for (JsonElement e : JsonParser.parseString(r.param("scorelist", "[]")).getAsJsonArray()) {
                    String rule = str(e.getAsJsonObject(), "ruleId");
                    JsonObject limit = data.getAsJsonObject("scoreRules").getAsJsonObject(rule);
                    int add = 0;
                    if ("7".equals(rule)) {
                        if (num(account, "isSigninToday") == 0) {
                            account.addProperty("signinNum", num(account, "signinNum") + 1);
                            account.addProperty("isSigninToday", 1);
                            add = signinScore(num(account, "signinNum"));
                        }
                    } else if (limit != null && orders.add(user(r) + ":score:" + rule + ":" + str(e.getAsJsonObject(), "objectId"))) {
                        add = num(limit, "score");
                    }
                    if (add > 0) {
                        status = 0;
                        got += add;
                        account.addProperty("score", num(account, "score") + add);
                    }
                }
            }
            return obj("historytotalscore", num(account, "score"), "recordStatus", status, "alllimitscore", num(data.getAsJsonObject("signin"), "scoreLimit"),
                    "dayscore", got, "thisscore", got, "rulelimit", new JsonArray());
        });
        on("POST", P + "/score/rechargecard", r -> {
            boolean ok = r.param("cardId", "").length() > 0 && paid;
            return obj("score", num(account, "score"), "result", ok, "msg", ok ? "兑换成功" : "兑换码无效");
        });
        on("POST", P + "/feedback/process/add", r -> obj("code", "0", "desc", "提交成功"));
        // 会员
        on(null, P + "/vip/vipOrder/isVip/(\\w+)", r -> new JsonPrimitive(vip));
        on(null, P + "/vip/vipOrder/vipStatuteList/(\\w*)", r -> {
            JsonArray out = arr("vipStatutes").deepCopy();
            for (JsonElement e : out) {
                e.getAsJsonObject().addProperty("isOrder", vip);
            }
            return out;
        });
        on(null, P + "/vip/vipOrder/userVipInfo/(\\w*)", r -> {
            JsonObject v = data.getAsJsonObject("vip").deepCopy();
            v.addProperty("userId", r.group(1));
            v.addProperty("data", vip);
            v.addProperty("isPayment", vip ? 1 : 0);
            if (vip) {
                v.addProperty("statuteId", 1);
                v.addProperty("startDate", "2026-12-01");
                v.addProperty("endDate", "2099-12-31 23:59:59");
                v.addProperty("endDays", "27000");
            }
            return v;
        });
        // 记录
        on(null, P + "/pay/recharge/query/(\\w+)", r -> page(newestFirst(rechargeRecords), r));
        on(null, P + "/order/user/(\\w+)/newOrderedBooks", r -> page(newestFirst(orderedBooks), r));
        on(null, P + "/pay/leCoin/reward/query/(\\w+)", r -> page(filter(newestFirst(rewardRecords), "purchaseType", r.param("purchaseType", "1")), r));
        on(null, P + "/pay/recharge/code/(\\d+)", r -> arr("rechargeCombos"));
    }

    // ---------------------------------------------------------------- billing

    private int signinScore(int day) {
        JsonObject s = data.getAsJsonObject("signin");
        return Math.min(num(s, "scoreLimit"), num(s, "startScore") + num(s, "increaseScore") * (day - 1));
    }

    private int balance() {
        return num(account, "balance");
    }

    private void billing() {
        Handler buy = r -> {
            String bookId = r.param("bookId", "0");
            JsonObject b = rawBook(bookId);
            String seqs = r.param("sequences", "");
            List<String> keys = new ArrayList<>();
            if (seqs.isEmpty()) {
                keys.add(bookId);
            } else {
                for (String s : seqs.split(",")) {
                    keys.add(bookId + ":" + s.trim());
                }
            }
            String uid = user(r);
            boolean all = true;
            for (String k : keys) {
                all &= ordered(uid, k);
            }
            if (ordered(uid, bookId) || all) {
                return obj("code", 2, "msg", "已购买过", "isPayed", true, "lecoins", 0, "deductionCoins", balance(), "score", num(account, "score"));
            }
            int price = r.intParam("lecoins", seqs.isEmpty() ? num(b, "priceCoin") : num(b, "priceCoin") * keys.size());
            synchronized (account) {
                if (!paid) {
                    return obj("code", 1, "msg", "乐豆不足,请充值", "isPayed", false, "lecoins", price, "deductionCoins", balance(),
                            "score", num(account, "score"));
                }
                for (String k : keys) {
                    orders.add(uid + ":" + k);
                }
                account.addProperty("balance", Math.max(0, balance() - price));
                synchronized (orderedBooks) {
                    orderedBooks.add(obj("bookId", num(b, "bookId"), "bookName", str(b, "bookName"), "charge", price, "orderTime", now(), "price", price));
                }
                return obj("code", 0, "msg", "购买成功", "orderId", ids.incrementAndGet(), "isPayed", true, "lecoins", price,
                        "deductionCoins", balance(), "score", num(account, "score"));
            }
        };
        on("POST", P + "/pay/leCoin/buy", buy);
        on("POST", P + "/pay/leCoin/buyChapters", buy);
        // 打赏、鲜花、月票
        on("POST", P + "/pay/leCoin/reward", r -> {
            int coins = r.intParam("lecoins", 0);
            synchronized (account) {
                if (!paid) {
                    return obj("code", 1, "msg", "乐豆不足,请充值", "isPayed", false, "lecoins", coins, "deductionCoins", balance(),
                            "lackCoins", String.valueOf(coins));
                }
                account.addProperty("balance", Math.max(0, balance() - coins));
                synchronized (rewardRecords) {
                    rewardRecords.add(obj("id", ids.incrementAndGet(), "userId", user(r), "calObj", r.param("calObj", ""),
                            "calObjName", r.param("calObjName", ""), "charge", coins, "quantity", r.intParam("quantity", 1),
                            "purchaseType", r.param("purchaseType", "1"), "createTime", now()));
                }
                return obj("code", 0, "msg", "打赏成功", "orderId", ids.incrementAndGet(), "isPayed", true, "lecoins", coins,
                        "deductionCoins", balance(), "lackCoins", "0");
            }
        });
        // 充值与会员下单：下单总能成功，付款只在 setPaid(true) 时完成
        on("POST", P + "/vip/vipOrder/vipDownOrder", r -> {
            String orderId = newOrder();
            if (paid) {
                vip = true;
            }
            return obj("code", 0, "msg", "下单成功", "orderId", orderId,
                    "data", obj("payCode", orderId, "payData", payData(orderId)));
        });
        on("POST", P + "/pay/recharge/order/(\\d+)", r -> {
            String orderId = newOrder();
            if (paid) {
                double money = Double.parseDouble(r.param("money", "0"));
                synchronized (account) {
                    account.addProperty("balance", balance() + (int) (money * 100));
                }
                synchronized (rechargeRecords) {
                    String way = "2".equals(r.group(1)) ? "支付宝" : "11".equals(r.group(1)) ? "微信" : "银联";
                    rechargeRecords.add(obj("faceValue", (int) (money * 100), "createTime", now(), "money", money, "type", way));
                }
            }
            return obj("code", 0, "msg", "下单成功", "rechargeRecordId", orderId, "tn", orderId, "data", payData(orderId));
        });
        // 包月经支付宝（purchaseType 2）、微信（11）下单
        on("POST", P + "/pay/monthlyOrder/downOrder", r -> {
            String orderId = newOrder();
            if (paid) {
                orders.add(user(r) + ":monthly:" + r.param("bookId", ""));
            }
            return obj("code", 0, "msg", "下单成功", "orderId", orderId,
                    "data", obj("payCode", orderId, "payData", payData(orderId)));
        });
        Handler unified = r -> {
            String orderId = newOrder();
            return obj("returnCode", 0, "orderId", orderId, "returnMsg", "下单成功", "paycode", orderId,
                    "confirmUrl", "http://pay.bookstore.example:8082/rate/index.html?orderId=" + orderId);
        };
        on("POST", P + "/pay/leCoin/sdkUnifiedOrder", unified);
        on("POST", P + "/pay/unifiedOrder/(\\d+)", r -> {
            if (paid) {
                orders.add(user(r) + ":monthly:" + r.group(1));
            }
            return unified.handle(r);
        });
        on(null, P + "/pay/orderDetail/(\\w+)", r -> {
            Boolean known = payOrders.get(r.group(1));
            return obj("code", known == null ? 4 : paid ? 1 : 0, "orderId", r.group(1));
        });
        // 旧的充值订单查询：code "1" 为已支付
        on(null, P + "/pay/recharge/query/order/(\\w+)", r -> obj("code", payOrders.containsKey(r.group(1)) && paid ? "1" : "0",
                "desc", paid ? "支付成功" : "未支付"));
        // 包月退订：先发验证码，再凭验证码退订；returnMsg 内是联通的应答
        on(null, P + "/pay/unsubscribeOrder/(\\d+)", r -> obj("returnCode", 0,
                "returnMsg", obj("returnCode", "000000", "description", "验证码已发送").toString()));
        on(null, P + "/pay/checkAuth/(\\d+)", r -> {
            if (!paid || r.param("verifyCode", "").isEmpty()) {
                return obj("returnCode", 1, "returnMsg", "退订未完成");
            }
            orders.remove(user(r) + ":monthly:" + r.group(1));
            return obj("returnCode", 0, "returnMsg", obj("returnCode", "000000", "description", "退订成功").toString());
        });
    }

    private String newOrder() {
        String id = String.valueOf(ids.incrementAndGet());
        payOrders.put(id, paid);
        return id;
    }

    /**
     * WeChat Pay and Alipay accept only payment data that their own servers issued and that is
     * signed with the merchant's key. payData instead builds every field from the order id and
     * fixed strings. Order 9005, for example, gives prepayid "wx9005", noncestr "n9005", sign
     * "S9005" and orderInfo "out_trade_no=9005&total_fee=0". A real WeChat or Alipay client would
     * refuse this data. The WXAPIFactory stub in this program never reads these fields and answers
     * from its own errCode.
     */
    private JsonObject payData(String orderId) {
        return obj("orderInfo", "out_trade_no=" + orderId + "&total_fee=0", "prepayid", "wx" + orderId, "partnerid", "1900000000",
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "noncestr", "n" + orderId, "appid", "wx000000",
                "sign", "S" + orderId);
    }

    // ---------------------------------------------------------------- bookmarks, groups, notes

    private void marks() {
        // 书架同步（系统书签）：按用户保存，书的字段取自数据
        on(null, P + "/systemMark/query", r -> page(byUser(marks, user(r)), r));
        on("POST", P + "/systemMark/addOrUpdate", r -> {
            synchronized (marks) {
                JsonObject m = null;
                for (JsonElement e : byUser(marks, user(r))) {
                    if (r.param("bookId", "").equals(str(e.getAsJsonObject(), "bookId"))) {
                        m = e.getAsJsonObject();
                    }
                }
                if (m == null) {
                    JsonObject b = rawBook(r.param("bookId", "0"));
                    m = obj("bookMarkId", String.valueOf(ids.incrementAndGet()), "userId", user(r), "bookId", str(b, "bookId"),
                            "bookName", str(b, "bookName"), "author", str(b, "author"), "coverPath", IMG + "/cover/" + str(b, "bookId") + ".png",
                            "bookKey", "", "feeType", str(b, "feeType"), "feeStart", str(b, "feeStart"), "isFee", num(b, "isFee"),
                            "limitType", num(b, "limitType"), "sourceType", num(b, "sourceType"), "outBookId", "",
                            "filePath", b.has("epub") ? FILES + "/book/" + str(b, "bookId") + ".epub" : "",
                            "probationFlg", false, "updateStatus", 0, "groupId", 0);
                    marks.add(m);
                }
                m.addProperty("chapterId", r.intParam("chapterId", num(m, "chapterId")));
                m.addProperty("sequence", r.intParam("sequence", num(m, "sequence")));
                m.addProperty("position", r.intParam("position", num(m, "position")));
                m.addProperty("groupId", r.intParam("groupId", num(m, "groupId")));
                m.addProperty("updateTime", now());
                return obj("code", 0, "desc", "成功", "bookMarkId", str(m, "bookMarkId"), "groupId", num(m, "groupId"));
            }
        });
        on(null, P + "/systemMark/batchDelete", r -> {
            List<String> del = new ArrayList<>();
            for (String s : r.param("systemIds", "").split(",")) {
                del.add(s.trim());
            }
            synchronized (marks) {
                for (int i = marks.size() - 1; i >= 0; i--) {
                    JsonObject m = marks.get(i).getAsJsonObject();
                    if (del.contains(str(m, "bookMarkId")) && user(r).equals(str(m, "userId"))) {
                        marks.remove(i);
                    }
                }
            }
            // 书架删除（DELETE）只认 "true"；书签同步（GET）解析 CommonResultInfo
            return "DELETE".equals(r.method) ? "true" : obj("code", "0", "desc", "成功");
        });
        // 书架分组
        on("POST", P + "/systemMarkGroup", r -> {
            int id = ids.incrementAndGet();
            synchronized (groups) {
                groups.add(obj("groupId", id, "groupName", r.param("groupName", ""), "userId", user(r), "isDefault", 0,
                        "bookTotal", 0, "createTime", now()));
            }
            return obj("code", 0, "desc", "成功", "groupId", id);
        });
        on(null, P + "/systemMarkGroup/queryAll", r -> {
            JsonArray out = byUser(groups, user(r)).deepCopy();
            for (JsonElement g : out) {
                g.getAsJsonObject().addProperty("bookTotal", inGroup(user(r), str(g.getAsJsonObject(), "groupId")).size());
            }
            return out;
        });
        on(null, P + "/systemMarkGroup/(\\d+)", r -> obj("groupId", Integer.parseInt(r.group(1)), "systemMarks", inGroup(user(r), r.group(1))));
        // 书内书签
        on("POST", P + "/userBookTag", r -> {
            String id = String.valueOf(ids.incrementAndGet());
            JsonObject t = obj("userTagId", id, "userBookTagId", id, "userId", user(r), "bookId", r.param("bookId", ""),
                    "tagName", r.param("tagName", ""), "chapterId", r.intParam("chapterId", 0), "chapterName", chapterName(r),
                    "position", r.intParam("position", 0), "createTime", now());
            userTags.add(t);
            return t;
        });
        on("POST", P + "/userBookTag/delete/(\\w+)", r -> {
            removeWhere(userTags, "userBookTagId", r.group(1));
            return obj("code", "0", "desc", "成功");
        });
        on(null, P + "/userBookTag/bookTags", r -> filter(byUser(userTags, user(r)), "bookId", r.param("bookId", "")));
        on(null, P + "/userBookTag/userTags", r -> page(byUser(userTags, user(r)), r));
        on("POST", P + "/userBookTag/sync", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : JsonParser.parseString(r.param("list", "[]")).getAsJsonArray()) {
                JsonObject t = e.getAsJsonObject().deepCopy();
                if ("delete".equals(str(t, "action"))) {
                    removeWhere(userTags, "userBookTagId", str(t, "userBookTagId"));
                } else {
                    String id = String.valueOf(ids.incrementAndGet());
                    t.addProperty("userTagId", id);
                    t.addProperty("userBookTagId", id);
                    t.addProperty("userId", user(r));
                    userTags.add(t.deepCopy());
                }
                // 每条回复的 action 为 "true" 表示该条已同步
                t.addProperty("action", "true");
                out.add(t);
            }
            return out;
        });
        // 读书笔记：保存客户端发来的内容，按用户与书查询
        on("POST", P + "/note/add", r -> {
            int id = ids.incrementAndGet();
            JsonObject n = new JsonObject();
            for (Map.Entry<String, String> kv : r.params.entrySet()) {
                n.addProperty(kv.getKey(), kv.getValue());
            }
            n.addProperty("noteId", id);
            notes.add(n);
            return obj("code", 0, "desc", "成功", "success", true, "noteId", id);
        });
        on("POST", P + "/note/update", r -> {
            for (JsonElement e : notes) {
                if (r.param("noteId", "").equals(str(e.getAsJsonObject(), "noteId"))) {
                    for (String k : new String[]{"noteContent", "backColor", "updateDate"}) {
                        e.getAsJsonObject().addProperty(k, r.param(k, ""));
                    }
                }
            }
            return obj("code", 0, "desc", "成功");
        });
        on("POST", P + "/note/delete/(\\d+)", r -> {
            removeWhere(notes, "noteId", r.group(1));
            return obj("code", 0, "desc", "成功");
        });
        on("POST", P + "/note/search", r -> filter(byUser(notes, user(r)), "bookId", r.param("bookId", "")));
        on("POST", P + "/note/sync", r -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : JsonParser.parseString(r.param("list", "[]")).getAsJsonArray()) {
                JsonObject n = e.getAsJsonObject().deepCopy();
                String action = str(n, "action").isEmpty() ? "add" : str(n, "action");
                String result = "true";
                if ("delete".equals(action)) {
                    removeWhere(notes, "noteId", str(n, "noteId"));
                } else if ("add".equals(action)) {
                    n.addProperty("noteId", ids.incrementAndGet());
                    n.addProperty("userId", user(r));
                    notes.add(n);
                    // 新增的笔记回复其服务端 id
                    result = str(n, "noteId");
                } else {
                    removeWhere(notes, "noteId", str(n, "noteId"));
                    n.addProperty("userId", user(r));
                    notes.add(n);
                }
                out.add(obj("serial", str(n, "serial"), "result", result, "action", action, "noteId", str(n, "noteId")));
            }
            return out;
        });
    }

    /** 书签所在章的标题（chapterId 为从 0 起的章序） */
    private String chapterName(Req r) {
        JsonObject b = find("books", "bookId", r.param("bookId", ""));
        int i = r.intParam("chapterId", 0);
        return b == null || i < 0 || i >= b.getAsJsonArray("chapters").size() ? "" : str(b.getAsJsonArray("chapters").get(i).getAsJsonObject(), "name");
    }

    private JsonArray inGroup(String userId, String groupId) {
        JsonArray in = new JsonArray();
        for (JsonElement e : byUser(marks, userId)) {
            if (groupId.equals(str(e.getAsJsonObject(), "groupId"))) {
                in.add(e);
            }
        }
        return in;
    }

    private static void removeWhere(JsonArray list, String key, String value) {
        synchronized (list) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (value.equals(str(list.get(i).getAsJsonObject(), key))) {
                    list.remove(i);
                }
            }
        }
    }

    private static JsonArray byUser(JsonArray list, String userId) {
        JsonArray out = new JsonArray();
        synchronized (list) {
            for (JsonElement e : list) {
                if (userId.equals(str(e.getAsJsonObject(), "userId"))) {
                    out.add(e);
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- 联通阅读接口：cntindex 即数据中的书号

    private void unicom() {
        on("GET", "/rest/apiread/user/container/11", r -> obj("code", "0000", "message", "成功",
                "access_token", "wo-" + r.param("oth_userid", str(account, "userId"))));
        // 订购：不付款；只有测试自己调用 setPaid(true) 时才订购成功，订购按联通令牌记下整本书
        on("GET", "/rest/apiread/charge/updateseriespay/11", r -> {
            if (!paid) {
                return obj("code", "9999", "message", "余额不足", "innercode", "9999");
            }
            orders.add(r.param("access_token", "") + ":" + r.param("cntindex", "0"));
            return obj("code", "0000", "message", "成功", "innercode", "0000");
        });
        on("GET", "/rest/apiread/cnt/chapters/11", r -> {
            String id = r.param("cntindex", "0");
            JsonArray cs = chapters(id);
            JsonArray list = new JsonArray();
            for (int i = 0; i < cs.size(); i++) {
                list.add(obj("chapterallindex", id + "-" + (i + 1), "volumeallindex", "1", "chapterseno", i + 1,
                        "chaptertitle", str(cs.get(i).getAsJsonObject(), "name")));
            }
            JsonArray volumes = new JsonArray();
            volumes.add(obj("volumeallindex", 1, "volumeindex", 1, "volumeseno", 1, "volumename", "正文", "productindex", 0,
                    "servicekey", 0, "charpterinfo", list));
            return obj("code", "0000", "innercode", "0000", "message", volumes);
        });
        // 未订购的收费章答 9999/1008（需订购）
        on("GET", "/rest/apiread/cnt/contenttext/11", r -> {
            String id = r.param("cntindex", "0");
            int seq = r.intParam("chapterseno", 1);
            if (chapterPaid(rawBook(id), seq) && !ordered(r.param("access_token", ""), id)) {
                return obj("code", "9999", "innercode", "1008", "message", "请订购");
            }
            return obj("code", "0000", "innercode", "0000", "message", chapterHtml(chapters(id).get(seq - 1).getAsJsonObject())
                    .replaceAll("</(p|h3)>", "<br/>").replaceAll("<(?!br/)[^>]+>", ""));
        });
    }

    // ---------------------------------------------------------------- files: covers and the epub

    private void files() {
        on("GET", "/(cover|user|subject)/(\\w+)\\.png", r -> new Raw("image/png", png(60, 80, r.group(2).hashCode())));
        on("GET", "/book/(\\d+)\\.epub", r -> new Raw("application/epub+zip", epub(rawBook(r.group(1)))));
        on("GET", "/book/(\\d+)/(\\d+)\\.txt", r -> {
            JsonObject b = rawBook(r.group(1));
            int seq = Integer.parseInt(r.group(2));
            if (chapterPaid(b, seq) && !ordered(user(r), r.group(1)) && !ordered(user(r), r.group(1) + ":" + seq)) {
                return new Raw("text/plain; charset=utf-8", new byte[0]);
            }
            return new Raw("text/plain; charset=utf-8", chapterHtml(chapters(r.group(1)).get(seq - 1).getAsJsonObject())
                    .replaceAll("<[^>]+>", "\\n").trim().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** 纯色占位 PNG */
    static byte[] png(int w, int h, int seed) throws IOException {
        int rgb = 0x406080 + (seed & 0x3f3f3f);
        byte[] rows = new byte[(w * 3 + 1) * h];
        for (int y = 0, i = 0; y < h; y++) {
            rows[i++] = 0;
            for (int x = 0; x < w; x++) {
                rows[i++] = (byte) (rgb >> 16);
                rows[i++] = (byte) (rgb >> 8);
                rows[i++] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(rows);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(int4(body.length));
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(int4((int) crc.getValue()));
    }

    private static byte[] int4(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** 每本书的内容密钥：SecretKey 接口发给阅读页，epub 的章节与样式用它加密 */
    private static String secretKey(String bookId) {
        return "key" + bookId;
    }

    /** 由数据生成的 epub：mimetype、container.xml、OPF（含 spine）、NCX、每章一个 XHTML 与一个 CSS（这两种以书的密钥加密） */
    static byte[] epub(JsonObject b) throws IOException {
        String id = str(b, "bookId");
        JsonArray cs = b.getAsJsonArray("chapters");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry m = new ZipEntry("mimetype");
            m.setMethod(ZipEntry.STORED);
            m.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            m.setCrc(crc.getValue());
            zip.putNextEntry(m);
            zip.write(mime);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n<container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            StringBuilder manifest = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            StringBuilder nav = new StringBuilder();
            for (int i = 1; i <= cs.size(); i++) {
                JsonObject c = cs.get(i - 1).getAsJsonObject();
                manifest.append("<item id=\"c").append(i).append("\" href=\"chapter").append(i)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
                        .append(str(c, "name")).append("</text></navLabel><content src=\"chapter").append(i).append(".xhtml\"/></navPoint>");
                put(zip, "OEBPS/chapter" + i + ".xhtml", SignUtils.encrypt(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                        + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + str(c, "name")
                        + "</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head><body>"
                        + chapterHtml(c) + "</body></html>").getBytes(StandardCharsets.UTF_8), secretKey(id)));
            }
            put(zip, "OEBPS/style.css", SignUtils.encrypt("body { margin: 0 5%; line-height: 1.6; }\nh3 { text-align: center; }\np { text-indent: 2em; }\n"
                    .getBytes(StandardCharsets.UTF_8), secretKey(id)));
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" "
                    + "version=\"2.0\" unique-identifier=\"bookid\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:title>" + str(b, "bookName") + "</dc:title><dc:creator>" + str(b, "author") + "</dc:creator>"
                    + "<dc:language>zh</dc:language><dc:identifier id=\"bookid\">book-" + id + "</dc:identifier></metadata><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"css\" href=\"style.css\" media-type=\"text/css\"/>" + manifest + "</manifest>"
                    + "<spine toc=\"ncx\">" + spine + "</spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" "
                    + "version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\"book-" + id + "\"/></head><docTitle><text>"
                    + str(b, "bookName") + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        put(zip, name, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}
