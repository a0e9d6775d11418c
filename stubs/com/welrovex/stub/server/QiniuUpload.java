// Stand-in for Qiniu's form upload (the upload host of Qiniu's storage, which no one can reach from
// here): own code, served by the API stand-in on this machine under the path PATH. It takes the
// multipart POST that Qiniu's SDK sends (token, an optional key, file), refuses one without a token
// as Qiniu does (401), stores the file in a folder of its own under the key given, else under the
// file's content hash (Qiniu's etag), and answers {"key", "hash"} with the request id header that
// the SDK's ResponseInfo needs to call the answer OK.
package com.welrovex.stub.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

public final class QiniuUpload {

    /** The path the API stand-in serves the form upload on. */
    public static final String PATH = "/qiniu";

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final int BLOCK = 4 << 20;

    private final File folder;

    QiniuUpload() throws IOException {
        folder = Files.createTempDirectory("qiniu").toFile();
        folder.deleteOnExit();
    }

    /** The file stored under the key, or null. */
    public File file(String key) {
        File file = new File(folder, name(key));
        return file.isFile() ? file : null;
    }

    MockResponse answer(String contentType, byte[] body) {
        Map<String, byte[]> form = parts(contentType, body);
        byte[] token = form.get("token");
        try {
            // Only presence is checked and any non-empty token is taken, unlike Qiniu, which
            // refuses with 401 a token whose signature, bucket or deadline does not hold.
            if (token == null || token.length == 0) {
                return json(401, new JSONObject().put("error", "token not specified"));
            }
            byte[] data = form.get("file");
            if (data == null) {
                return json(400, new JSONObject().put("error", "file not specified"));
            }
            String hash = etag(data);
            String key = form.containsKey("key") ? new String(form.get("key"), StandardCharsets.UTF_8) : hash;
            File file = new File(folder, name(key));
            Files.write(file.toPath(), data);
            file.deleteOnExit();
            // Always key and hash: the extra form fields (x: variables, crc32) are ignored, unlike
            // Qiniu, which checks crc32 and answers with the upload policy's returnBody when the
            // token sets one.
            return json(200, new JSONObject().put("key", key).put("hash", hash));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            return json(599, new JSONObject());
        }
    }

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setHeader("X-Reqid", UUID.randomUUID().toString().replace("-", "").substring(0, 16))
                .setBody(body.toString());
    }

    private static String name(String key) {
        try {
            return URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of a multipart/form-data body by name. */
    private static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        // one char per byte, so positions in the text are positions in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(boundary);
        while (start >= 0 && !text.startsWith("--", start + boundary.length())) {
            int headers = start + boundary.length();
            int content = text.indexOf("\r\n\r\n", headers);
            int end = content < 0 ? -1 : text.indexOf("\r\n" + boundary, content);
            if (end < 0) {
                break;
            }
            Matcher name = NAME.matcher(text.substring(headers, content));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, content + 4, end));
            }
            start = end + 2;
        }
        return parts;
    }

    /**
     * Qiniu's hash of a file: the SHA-1 of its content, or, past one 4 MB block, the SHA-1 of its
     * blocks' SHA-1s, after a byte that tells which, in URL-safe Base64.
     */
    private static String etag(byte[] data) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest;
            byte kind;
            if (data.length <= BLOCK) {
                digest = sha1.digest(data);
                kind = 0x16;
            } else {
                for (int from = 0; from < data.length; from += BLOCK) {
                    byte[] block = Arrays.copyOfRange(data, from, Math.min(data.length, from + BLOCK));
                    sha1.update(MessageDigest.getInstance("SHA-1").digest(block));
                }
                digest = sha1.digest();
                kind = (byte) 0x96;
            }
            byte[] tagged = new byte[digest.length + 1];
            tagged[0] = kind;
            System.arraycopy(digest, 0, tagged, 1, digest.length);
            return Base64.getUrlEncoder().encodeToString(tagged);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
