package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the app's backend, for tests and the README's start command: a small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) that answers what the app's client code sends, computed from
 * the request and its in-memory state (accounts, sessions, points, goods, quests, messages, Q&A, uploads).
 * Paths are matched whatever host the app named: the sync endpoint (form POST with cmd, cookie session),
 * /social/, /sync/app/ (password reset), /comm/ (feedback), stat and log uploads, ASR uploads,
 * /store/ (signed upload and download URLs) and the downloaded files, from the seed under stubs/server/seed
 * (NAME.compress is the gzip of NAME, the app's compressed form; "{base}" in seed text is this server's URL).
 * Start: java -cp target/test-classes server.StubServer [port] [seedDir]   (port 0 or none: any free port).
 */
public final class StubServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final File files;
    final Backend backend;
    /** The paths of GET and HEAD requests that no served file answered (404), as asked. */
    private final List<String> notFound = new ArrayList<>();
    private int nextSid;

    private StubServer(int port, File seedDir) throws IOException {
        Map<String, Object> seed = new HashMap<>();
        File[] list = seedDir.listFiles((d, n) -> n.endsWith(".json"));
        if (list == null) throw new IOException("no seed directory " + seedDir.getAbsolutePath());
        for (File f : list) {
            seed.put(f.getName().replace(".json", ""), Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
        }
        files = new File(seedDir, "files");
        // the class plan that the app downloads: its batches are what user_apply_class checks a batch against
        seed.put("class_batches", Json.obj(new String(Files.readAllBytes(new File(files, "push/class_plan.json").toPath()), StandardCharsets.UTF_8)).get("class_list"));
        // a class_intro batch keeps its intro's scene_data: the sale panel's cash-back goods that get_scene_info counts
        for (Object o : (List<?>) seed.get("class_batches")) {
            @SuppressWarnings("unchecked") Map<String, Object> b = (Map<String, Object>) o;
            if (b.get("info_data") != null) b.put("scene_data", Json.obj(new String(Files.readAllBytes(new File(files, "push/class/" + b.get("info_data")).toPath()), StandardCharsets.UTF_8)).get("scene_data"));
        }
        backend = new Backend(seed);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 with the given port (0: any free one), seed from stubs/server/seed. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File(System.getProperty("stubserver.seed", "stubs/server/seed")));
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Test-only: gives an account a good, as a completed purchase would. Nothing else grants goods. */
    public void grantGood(String email, int goodId) {
        synchronized (backend) {
            backend.users.get(email).goods.add(goodId);
        }
    }

    /** Test-only: sets an account's reputation, as an administrator's review of reports does. */
    public void setReputation(String email, int reputation) {
        synchronized (backend) {
            backend.users.get(email).reputation = reputation;
        }
    }

    /**
     * Test-only: a teacher replies to a question, as the teachers' own tool does: an answer is posted on it as
     * the teacher's comment (the question is answered); kind "reject" asks the asker for more (待完善).
     */
    public void replyToQuestion(int questionId, String teacher, String kind, String content) {
        synchronized (backend) {
            Backend.QuizQuestion q = backend.quiz.get(questionId);
            q.updated = Backend.time(Backend.now());
            q.reply = new LinkedHashMap<>();
            q.reply.put("content", content);
            q.reply.put("kind", kind);
            q.reply.put("teacher_name", teacher);
            q.reply.put("time", q.updated);
            q.nextStep = kind.equals("reject") ? 2 : 1;
            if (q.nextStep == 2) return;
            // the teacher's comment: a content JSON of type 1, its time in answer
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("type", 1);
            answer.put("question", content);
            answer.put("answer", q.updated);
            q.comments.add(Json.write(answer));
        }
    }

    /** Test-only: forgets every session, as a server restart would (the next call answers code 2). */
    public void forgetSessions() {
        synchronized (backend) {
            backend.sessions.clear();
        }
    }

    /** Test-only: lets every upload link handed out so far run out, as the time allowed for it passing would. */
    public void expireUploadLinks() {
        synchronized (backend) {
            backend.uploadDeadlines.replaceAll((path, until) -> 0);
        }
    }

    /** Test-only: the time limit in seconds with which an account last started a timed paper, or -1. */
    public int examTimeLimit(String email, int pageId) {
        synchronized (backend) {
            Backend.Exam e = backend.users.get(email).exams.get(pageId);
            return e == null ? -1 : e.limit;
        }
    }

    /** Test-only: the paths answered 404 so far. */
    public List<String> notFound() {
        synchronized (backend) {
            return new ArrayList<>(notFound);
        }
    }

    /** Test-only: the password-reset code that the server would have sent to this address. */
    public String checkCodeFor(String email) {
        synchronized (backend) {
            return backend.checkCodes.get(email);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 1) System.setProperty("stubserver.seed", args[1]);
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("StubServer listening on " + s.getBaseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            s.stop();
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "text/plain; charset=utf-8";
        int code = 200;
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null ? "127.0.0.1:" + getPort() : host);
            String sid = sessionId(ex.getRequestHeaders().getFirst("Cookie"));
            if (sid == null) {
                synchronized (backend) {
                    sid = "S" + (++nextSid) + Long.toHexString(System.nanoTime());
                }
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid);
            }
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String reply;
            synchronized (backend) {
                if (method.equals("GET") || method.equals("HEAD")) {
                    out = file(path);
                    if (out == null) {
                        code = 404;
                        notFound.add(path);
                        out = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
                    } else {
                        if (path.endsWith(".json") || path.endsWith(".txt")) {
                            out = new String(out, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
                        } else if (path.endsWith(".html")) {
                            type = "text/html; charset=utf-8";
                        } else {
                            type = "application/octet-stream";
                        }
                        ex.getResponseHeaders().add("Content-MD5", hex("MD5", out));
                    }
                    reply = null;
                } else if (path.startsWith("/store/") && backend.uploadExpired(path.substring("/store/".length()))) {
                    code = 403;
                    out = ("upload link expired: " + path).getBytes(StandardCharsets.UTF_8);
                    reply = null;
                } else if (path.startsWith("/store/")) {
                    backend.store.put(path.substring("/store/".length()), body);
                    ex.getResponseHeaders().add("ETag", hex("MD5", body));
                    reply = hex("SHA-1", body);
                    out = null;
                } else if (ctype.startsWith("multipart/form-data")) {
                    reply = multipart(ctype, body, sid);
                    out = null;
                } else if (ctype.startsWith("application/json")) {
                    Map<String, Object> j = Json.obj(new String(body, StandardCharsets.UTF_8));
                    backend.stats.add(Json.write(j));
                    reply = Json.write(Backend.ok());
                    out = null;
                } else {
                    Map<String, String> p = form(new String(body, StandardCharsets.UTF_8));
                    Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                    q.forEach(p::putIfAbsent);
                    reply = post(path, p, sid, base);
                    out = null;
                }
            }
            if (reply != null) {
                reply = reply.replace("{base}", base);
                if (reply.startsWith("<?xml")) type = "text/xml; charset=utf-8";
                else if (reply.startsWith("{")) type = "application/json; charset=utf-8";
                out = reply.getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            code = 200;
            out = Json.write(Backend.fail("bad request: " + e, 22)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : out.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private String post(String path, Map<String, String> p, String sid, String base) {
        if (path.contains("/sync/app/")) return backend.forget(p);
        if (path.contains("/social/")) return backend.social(p, sid);
        if ("25117".equals(p.get("code"))) {
            backend.feedback.add(Backend.dec(p.get("mail")) + "\n" + Backend.dec(p.get("comment")));
            return Backend.xml(Backend.ok());
        }
        String cmd = p.get("cmd");
        if (cmd == null) {
            backend.stats.add(path + " " + p);
            return "succ";
        }
        if (cmd.equals("app_register_sync_account") || cmd.equals("social_app_register_sync_account")) return backend.register(p);
        return backend.sync(cmd, p, sid, base);
    }

    /** Multipart uploads: an "upload" part is a recording for speech recognition, others are log files. */
    private String multipart(String ctype, byte[] body, String sid) {
        String boundary = "--" + ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> uploads = new LinkedHashMap<>();
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h);
            String value = part.substring(h + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            int n = head.indexOf("name=\"");
            if (n < 0) continue;
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            if (head.contains("filename=")) uploads.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            else fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        if (uploads.containsKey("upload")) {
            Backend.User u = backend.userOf(sid);
            backend.store.put("asr/" + fields.get("user_id") + "/" + fields.get("tag"), uploads.get("upload"));
            Map<String, Object> r = Backend.ok();
            r.put("asr", Backend.recognise(uploads.get("upload")));
            r.put("user_tag", u == null ? "" : u.tag);
            return Json.write(r);
        }
        uploads.forEach((k, v) -> backend.store.put("log/" + fields.get("user_id") + "/" + k, v));
        return "succ";
    }

    /** A downloaded file: an upload under /store/ (a question's photo by its name), a seed file (by path, leading segments dropped), or a silent voice. */
    private byte[] file(String path) throws IOException {
        if (path.startsWith("/store/")) return backend.store.get(path.substring("/store/".length()));
        if (path.startsWith("/quiz_question/questions/")) return backend.store.get("quiz/" + path.substring(path.lastIndexOf('/') + 1));
        String p = path;
        while (!p.isEmpty()) {
            File f = new File(files, p);
            if (f.isFile() && f.getCanonicalPath().startsWith(files.getCanonicalPath())) return Files.readAllBytes(f.toPath());
            int i = p.indexOf('/', 1);
            p = i < 0 ? "" : p.substring(i);
        }
        if (path.endsWith(".compress")) {
            byte[] plain = file(path.substring(0, path.length() - ".compress".length()));
            if (plain != null) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try (GZIPOutputStream z = new GZIPOutputStream(b)) {
                    z.write(plain);
                }
                return b.toByteArray();
            }
        }
        if (path.matches(".*\\.(mp3|wav|m4a|aac)$")) return silentWav(4000 + (path.length() % 8) * 1000);
        return null;
    }

    private static byte[] silentWav(int samples) {
        byte[] b = new byte[44 + samples];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int i = 0; i < 4; i++) System.arraycopy(tags[i].getBytes(StandardCharsets.US_ASCII), 0, b, at[i], 4);
        le(b, 4, 36 + samples, 4);
        le(b, 16, 16, 4);
        le(b, 20, 1, 2);
        le(b, 22, 1, 2);
        le(b, 24, 8000, 4);
        le(b, 28, 8000, 4);
        le(b, 32, 1, 2);
        le(b, 34, 8, 2);
        le(b, 40, samples, 4);
        for (int i = 44; i < b.length; i++) b[i] = (byte) 128;
        return b;
    }

    private static void le(byte[] b, int at, int v, int n) {
        for (int i = 0; i < n; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    private static String sessionId(String cookie) {
        if (cookie == null) return null;
        for (String c : cookie.split(";")) {
            c = c.trim();
            if (c.startsWith("sid=")) return c.substring(4);
        }
        return null;
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String hex(String algo, byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algo).digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
