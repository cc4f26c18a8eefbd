package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The backend stand-in's own rules, against the running servers (stubs/servers.sh start).
 */
public class BackendTest
{
    private static final String BASE = "http://127.0.0.1:18080";
    private String reply;

    private int call(String method, String path, String contentType, byte[] body) throws Exception
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
        conn.setRequestMethod(method);
        if (body != null)
        {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream())
            {
                out.write(body);
            }
        }
        int status = conn.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream())
        {
            if (in != null)
                in.transferTo(bytes);
        }
        reply = bytes.toString(StandardCharsets.UTF_8);
        return status;
    }

    private int post(String path, String form) throws Exception
    {
        return call("POST", path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
    }

    private String field(String name)
    {
        return reply.replaceAll(".*\"" + name + "\":\"([^\"]*)\".*", "$1");
    }

    /** Registers a fresh number and returns its app key (the XMPP password). */
    private String register(String phone) throws Exception
    {
        assertEquals(200, post("/reg/phone/", "phone=" + phone + "&challenge=" + Backend.md5(phone + phone + "examplechat") + "&os=android"));
        String code = field("code");
        assertEquals(200, call("GET", "/test/code/" + phone, null, null));
        assertEquals(code, field("code"));
        assertEquals(200, post("/reg/confirm/", "phone=" + phone + "&code=" + code + "&lang=gb&country=GB&deviceid=1&fbrevoke=false"));
        assertEquals(phone + "@localhost", field("jid"));
        return field("pass");
    }

    @Test
    public void wrongChallengeAndWrongCodeAreRefused() throws Exception
    {
        String phone = "4479" + System.nanoTime() % 100000000L;
        assertEquals(403, post("/reg/phone/", "phone=" + phone + "&challenge=00&os=android"));
        assertEquals(404, call("GET", "/test/code/" + phone, null, null));
        assertEquals(200, post("/reg/phone/", "phone=" + phone + "&challenge=" + Backend.md5(phone + phone + "examplechat")));
        String code = field("code");
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertEquals(403, post("/reg/confirm/", "phone=" + phone + "&code=" + wrong));
        // the right code still works after a wrong try, and only once
        assertEquals(200, post("/reg/confirm/", "phone=" + phone + "&code=" + code));
        assertEquals(403, post("/reg/confirm/", "phone=" + phone + "&code=" + code));
    }

    @Test
    public void unknownAppKeyIsRefused() throws Exception
    {
        String key = register("4478" + System.nanoTime() % 100000000L);
        assertEquals(403, call("GET", "/media/reserve/not-a-key", null, null));
        assertEquals(403, call("GET", "/prize/not-a-key", null, null));
        // a re-registration resets the password, so the old key stops working
        String phone = "4477" + System.nanoTime() % 100000000L;
        String first = register(phone);
        String second = register(phone);
        assertEquals(403, call("GET", "/media/reserve/" + first, null, null));
        assertEquals(200, call("GET", "/media/reserve/" + second, null, null));
        assertEquals(200, call("GET", "/media/reserve/" + key, null, null));
    }

    @Test
    public void uploadedFileIsServedAndMissingFileIsNot() throws Exception
    {
        String key = register("4476" + System.nanoTime() % 100000000L);
        assertEquals(200, call("GET", "/media/reserve/" + key, null, null));
        String fileid = field("fileid");
        byte[] file = "bytes\r\n--*****\r\nstill the file".getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--*****\r\nContent-Disposition: form-data; name=\"receiver\"\r\n\r\n4470@localhost\r\n--*****\r\n"
                + "Content-Disposition: form-data; name=\"inputfile\";filename=\"file:///a.jpg\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        body.write(file);
        body.write("\r\n--*****--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(200, call("POST", "/media/upload/" + key + "/" + fileid, "multipart/form-data;boundary=*****", body.toByteArray()));
        assertEquals(fileid, field("fileid"));
        assertEquals(200, call("GET", "/media/download/" + key + "/" + fileid, null, null));
        assertEquals(new String(file, StandardCharsets.UTF_8), reply);
        assertEquals(200, call("POST", "/media/forward/" + key + "/" + fileid + "/4470@localhost", null, null));
        assertEquals("ok", field("result"));

        assertEquals(404, call("GET", "/media/download/" + key + "/missing-file", null, null));
        assertEquals(404, call("POST", "/media/forward/" + key + "/missing-file/4470@localhost", null, null));
        // an id that was not reserved (or is already used) takes no upload
        assertEquals(404, call("POST", "/media/upload/" + key + "/" + fileid, "multipart/form-data;boundary=*****", body.toByteArray()));
        assertTrue(reply.contains("not reserved"));
    }
}
