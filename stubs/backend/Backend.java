/*
 * Serves registration, media, feedback and prize calls over HTTP from one Backend instance. handle
 * decodes the path segments, builds a route key from the method and the first two segments, and
 * dispatches to a handler. It turns HttpError into its status and any other exception into 500,
 * then replies with Gson JSON, or with raw bytes for downloads. The pending codes, reserved file
 * ids and accounts are shared by the eight pool threads and read or changed under the instance
 * lock. Calls must come in order: reg/phone before reg/confirm, which removes the code, and
 * media/reserve before media/upload, which drops the reservation once the file is written.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend on 127.0.0.1 (JDK HTTP server); state under the data folder.
 * JSON replies; an error is an HTTP status with {"error"}. App key = an account's password (else 403).
 * <pre>
 * POST /reg/phone/   form phone, challenge (hex MD5 of phone+phone+"examplechat"), validation_data, os
 *                    -> {"code"}, logged as the SMS (400 no phone, 403 bad challenge)
 * POST /reg/confirm/ form phone, code, lang, country, deviceid, fbid, fbtoken, fbrevoke (403 wrong code)
 *                    -> {"jid","pass","domain","first_installation","points":{name:int},"timeleft","friends_number_to_win"};
 *                    creates or resets the XMPP account msisdn@localhost with a new password
 * GET  /media/reserve/{appKey} -> {"fileid"};  POST /media/upload/{appKey}/{fileid} multipart receiver,
 *      inputfile -> {"fileid"} (404 not reserved);  GET /media/download/{appKey}/{fileid} -> bytes (404);
 *      POST /media/forward/{appKey}/{mediaId}/{jid} -> {"result":"ok"} (404 unknown file)
 * POST /feedback form kept as received -> {"result":"ok"}
 * GET  /prize/{appKey} -> {"points":{},"drawStatus":{},"prizes":[{"id",..}],"claims":[{"id","method","time"}]}
 * POST /prize/claim/{appKey}/{prizeId} form method -> {"result":"ok"} (404 unknown prize, 409 claimed)
 * Test calls: GET /test/code/{msisdn} -> {"code"} (404 none);
 *      POST /test/prize/{msisdn} JSON {"points":{}},{"drawStatus":{}} replace, {"won":{}} adds -> record;
 *      GET /test/prize/{msisdn} -> record
 * </pre>
 * Run: java backend.Backend [port] [dataDir] [prosodyConfig]
 */
public final class Backend
{
    static final String DOMAIN = "localhost";
    /** Point multipliers handed out on registration (the stand-in's settings). */
    static final Map<String, Integer> POINTS = new LinkedHashMap<>();
    static final int FRIENDS_NUMBER_TO_WIN = 5;

    static
    {
        POINTS.put("register_multiplier", 5);
        POINTS.put("friends_joined_multiplier", 3);
        POINTS.put("app_installed_multiplier", 2);
        POINTS.put("friends_won_multiplier", 2);
        POINTS.put("days_in_usage_multiplier", 1);
        POINTS.put("chatting_seconds_for_point", 60);
    }

    private final File data;
    private final File media;
    private final String prosodyConfig;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    /** msisdn -> pending code. */
    private final Map<String, String> codes = new HashMap<>();
    /** fileid -> jid that reserved it. */
    private final Map<String, String> reserved = new HashMap<>();
    /** msisdn -> password (app key), kept in accounts.properties. */
    private final Properties accounts = new Properties();

    static final class HttpError extends Exception
    {
        final int status;

        HttpError(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }

    Backend(File data, String prosodyConfig) throws IOException
    {
        this.data = data;
        this.media = new File(data, "media");
        this.prosodyConfig = prosodyConfig;
        new File(data, "prizes").mkdirs();
        media.mkdirs();
        File file = new File(data, "accounts.properties");
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                accounts.load(in);
            }
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File data = new File(args.length > 1 ? args[1] : "/tmp/quadera-servers/backend");
        Backend backend = new Backend(data, args.length > 2 ? args[2] : "stubs/prosody/prosody.cfg.lua");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log("backend listening on 127.0.0.1:" + port + ", data " + data.getAbsolutePath());
    }

    static void log(String line)
    {
        System.out.println(ZonedDateTime.now(ZoneOffset.UTC) + " " + line);
        System.out.flush();
    }

    void handle(HttpExchange ex) throws IOException
    {
        String[] p = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
        for (int i = 0; i < p.length; i++)
            p[i] = URLDecoder.decode(p[i], "UTF-8");
        String route = ex.getRequestMethod() + " " + p[0] + (p.length > 1 ? "/" + p[1] : "");
        int status = 200;
        Object reply;
        try (InputStream in = ex.getRequestBody())
        {
            byte[] body = in.readAllBytes();
            switch (route)
            {
                case "POST reg/phone": reply = regPhone(form(body)); break;
                case "POST reg/confirm": reply = regConfirm(form(body)); break;
                case "GET media/reserve": reply = reserve(arg(p, 2)); break;
                case "POST media/upload": reply = upload(arg(p, 2), arg(p, 3), ex.getRequestHeaders().getFirst("Content-Type"), body); break;
                case "GET media/download": reply = download(arg(p, 2), arg(p, 3)); break;
                case "POST media/forward": reply = forward(arg(p, 2), arg(p, 3), arg(p, 4)); break;
                case "POST feedback": reply = feedback(form(body)); break;
                case "GET test/code": reply = testCode(arg(p, 2)); break;
                case "POST test/prize": reply = setPrize(arg(p, 2), JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()); break;
                case "GET test/prize": reply = prizes(arg(p, 2)); break;
                case "POST prize/claim": reply = claim(arg(p, 2), arg(p, 3), form(body).get("method")); break;
                default:
                    if (!route.startsWith("GET prize/") || p.length != 2)
                        throw new HttpError(404, "no such call: " + route);
                    reply = prizes(msisdnOf(p[1]));
            }
        }
        catch (HttpError e)
        {
            status = e.status;
            reply = result("error", e.getMessage());
        }
        catch (Exception e)
        {
            status = 500;
            reply = result("error", String.valueOf(e));
        }
        if (status != 200)
            log(route + " -> " + status + " " + reply);
        boolean bytes = reply instanceof byte[];
        byte[] out = bytes ? (byte[]) reply : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", bytes ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream o = ex.getResponseBody())
        {
            o.write(out);
        }
    }

    // ---- registration

    synchronized Object regPhone(Map<String, String> form) throws Exception
    {
        String phone = required(form, "phone");
        if (!md5(phone + phone + "examplechat").equalsIgnoreCase(form.get("challenge")))
            throw new HttpError(403, "challenge mismatch");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        log("SMS to " + phone + ": your code is " + code);
        return result("code", code);
    }

    synchronized Object regConfirm(Map<String, String> form) throws Exception
    {
        String phone = required(form, "phone");
        String code = codes.get(phone);
        if (code == null || !code.equals(form.get("code")))
            throw new HttpError(403, "code does not match");
        if (!phone.matches("[0-9]+"))
            throw new HttpError(400, "phone is not an msisdn");
        String pass = UUID.randomUUID().toString().replace("-", "");
        Process proc = new ProcessBuilder("prosodyctl", "--config", prosodyConfig, "register", phone, DOMAIN, pass)
                .redirectErrorStream(true).start();
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (proc.waitFor() != 0)
            throw new Exception("prosodyctl register failed: " + out);
        boolean first = !accounts.containsKey(phone);
        accounts.setProperty(phone, pass);
        try (OutputStream o = new FileOutputStream(new File(data, "accounts.properties")))
        {
            accounts.store(o, "msisdn=password (app key)");
        }
        codes.remove(phone);
        log("account " + phone + "@" + DOMAIN + (first ? " created" : " reset"));
        JsonObject r = new JsonObject();
        r.addProperty("jid", phone + "@" + DOMAIN);
        r.addProperty("pass", pass);
        r.addProperty("domain", DOMAIN);
        r.addProperty("first_installation", first ? 1 : 0);
        r.add("points", gson.toJsonTree(POINTS));
        // seconds left until the weekly prize draw (Monday 00:00 UTC)
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        r.addProperty("timeleft", now.until(now.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.next(DayOfWeek.MONDAY)), ChronoUnit.SECONDS));
        r.addProperty("friends_number_to_win", FRIENDS_NUMBER_TO_WIN);
        return r;
    }

    synchronized Object testCode(String msisdn) throws HttpError
    {
        if (!codes.containsKey(msisdn))
            throw new HttpError(404, "no code pending for " + msisdn);
        return result("code", codes.get(msisdn));
    }

    /** The msisdn whose password is this app key. */
    synchronized String msisdnOf(String appKey) throws HttpError
    {
        for (String msisdn : accounts.stringPropertyNames())
        {
            if (accounts.getProperty(msisdn).equals(appKey))
                return msisdn;
        }
        throw new HttpError(403, "unknown app key");
    }

    // ---- media

    synchronized Object reserve(String appKey) throws HttpError
    {
        String fileid = UUID.randomUUID().toString();
        reserved.put(fileid, msisdnOf(appKey) + "@" + DOMAIN);
        return result("fileid", fileid);
    }

    Object upload(String appKey, String fileid, String contentType, byte[] body) throws Exception
    {
        String jid = msisdnOf(appKey) + "@" + DOMAIN;
        synchronized (this)
        {
            if (!jid.equals(reserved.get(fileid)))
                throw new HttpError(404, "file id not reserved: " + fileid);
        }
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        byte[] file = null;
        String receiver = "";
        if (at >= 0)
        {
            // parts as ApiClient.uploadMedia writes them: "--B" CRLF headers CRLF CRLF content, closed by CRLF "--B--"
            String boundary = contentType.substring(at + 9).replace("\"", "").trim();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int end = text.lastIndexOf("\r\n--" + boundary + "--");
            for (int start = text.indexOf("--" + boundary + "\r\n"); start >= 0 && start < end; )
            {
                int content = text.indexOf("\r\n\r\n", start) + 4;
                String headers = text.substring(start, content);
                // a file's bytes may hold anything, so a file part runs to the closing delimiter
                int next = headers.contains("filename=") ? end : text.indexOf("\r\n--" + boundary, content);
                if (content < 4 || next < content)
                    break;
                if (headers.contains("name=\"inputfile\""))
                    file = Arrays.copyOfRange(body, content, next);
                else if (headers.contains("name=\"receiver\""))
                    receiver = new String(body, content, next - content, StandardCharsets.UTF_8);
                start = next + 2;
            }
        }
        if (file == null)
            throw new HttpError(400, "no multipart inputfile part");
        Files.write(new File(media, fileid).toPath(), file);
        Files.writeString(new File(media, fileid + ".meta").toPath(), "owner " + jid + "\nreceiver " + receiver + "\n");
        synchronized (this)
        {
            reserved.remove(fileid);
        }
        log("media " + fileid + " stored, " + file.length + " bytes from " + jid + " to " + receiver);
        return result("fileid", fileid);
    }

    byte[] download(String appKey, String fileid) throws Exception
    {
        msisdnOf(appKey);
        return Files.readAllBytes(mediaFile(fileid).toPath());
    }

    synchronized Object forward(String appKey, String fileid, String jid) throws Exception
    {
        String from = msisdnOf(appKey) + "@" + DOMAIN;
        mediaFile(fileid);
        if (jid.indexOf('@') <= 0)
            throw new HttpError(400, "not a jid: " + jid);
        Files.writeString(new File(media, fileid + ".meta").toPath(), "forward " + jid + "\n", StandardOpenOption.APPEND);
        log("media " + fileid + " forwarded by " + from + " to " + jid);
        return result("result", "ok");
    }

    private File mediaFile(String fileid) throws HttpError
    {
        File file = new File(media, fileid);
        if (fileid.contains("..") || fileid.contains("/") || fileid.endsWith(".meta") || !file.isFile())
            throw new HttpError(404, "no such file: " + fileid);
        return file;
    }

    // ---- feedback

    synchronized Object feedback(Map<String, String> form) throws IOException
    {
        Files.write(new File(data, "feedback.jsonl").toPath(), (gson.toJson(form) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        log("feedback received: " + form.size() + " fields");
        return result("result", "ok");
    }

    // ---- prizes

    private File prizeFile(String msisdn)
    {
        return new File(data, "prizes/" + msisdn.replaceAll("[^0-9]", "") + ".json");
    }

    synchronized JsonObject prizes(String msisdn) throws IOException
    {
        File file = prizeFile(msisdn);
        JsonObject r = file.exists() ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject() : new JsonObject();
        for (String key : new String[]{"points", "drawStatus", "prizes", "claims"})
        {
            if (!r.has(key))
                r.add(key, key.equals("prizes") || key.equals("claims") ? new JsonArray() : new JsonObject());
        }
        return r;
    }

    synchronized Object setPrize(String msisdn, JsonObject change) throws IOException
    {
        JsonObject r = prizes(msisdn);
        for (String key : new String[]{"points", "drawStatus"})
        {
            if (change.has(key))
                r.add(key, change.get(key));
        }
        if (change.has("won"))
        {
            JsonObject prize = change.getAsJsonObject("won");
            if (!prize.has("id"))
                prize.addProperty("id", String.valueOf(r.getAsJsonArray("prizes").size() + 1));
            r.getAsJsonArray("prizes").add(prize);
        }
        Files.writeString(prizeFile(msisdn).toPath(), gson.toJson(r));
        log("prize data of " + msisdn + " set: " + change.keySet());
        return r;
    }

    synchronized Object claim(String appKey, String prizeId, String method) throws Exception
    {
        String msisdn = msisdnOf(appKey);
        JsonObject r = prizes(msisdn);
        if (!hasId(r.getAsJsonArray("prizes"), prizeId))
            throw new HttpError(404, "no such prize: " + prizeId);
        if (hasId(r.getAsJsonArray("claims"), prizeId))
            throw new HttpError(409, "prize already claimed: " + prizeId);
        JsonObject c = new JsonObject();
        c.addProperty("id", prizeId);
        c.addProperty("method", method);
        c.addProperty("time", System.currentTimeMillis() / 1000);
        r.getAsJsonArray("claims").add(c);
        Files.writeString(prizeFile(msisdn).toPath(), gson.toJson(r));
        log("prize " + prizeId + " of " + msisdn + " claimed by " + method);
        return result("result", "ok");
    }

    private static boolean hasId(JsonArray items, String id)
    {
        for (JsonElement item : items)
        {
            if (id.equals(item.getAsJsonObject().get("id").getAsString()))
                return true;
        }
        return false;
    }

    // ---- helpers

    static Map<String, String> result(String key, String value)
    {
        Map<String, String> r = new LinkedHashMap<>();
        r.put(key, value);
        return r;
    }

    static String md5(String text) throws Exception
    {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            md5.append(String.format("%02x", b & 0xff));
        return md5.toString();
    }

    static String arg(String[] path, int i) throws HttpError
    {
        if (path.length <= i)
            throw new HttpError(404, "missing path segment " + i);
        return path[i];
    }

    static String required(Map<String, String> form, String name) throws HttpError
    {
        String value = form.get(name);
        if (value == null || value.isEmpty())
            throw new HttpError(400, "missing " + name);
        return value;
    }

    static Map<String, String> form(byte[] body) throws IOException
    {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
