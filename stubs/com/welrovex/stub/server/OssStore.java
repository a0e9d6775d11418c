// Stand-in for Aliyun OSS's PutObject with its upload callback (the OSS endpoint that the app's
// upload-auth answer names, which no one can reach from here): own code, served by the API
// stand-in on this machine, whose base the upload-auth document names as its endpoint. It stores
// the body of a PUT that the OSS SDK signed under the object key, in a folder of its own, and
// answers with the ETag (the body's MD5) and a request id. Where the request carries
// x-oss-callback, it fills the callback body's variables from the upload (object, size, mimeType,
// etag, and the custom ones of x-oss-callback-var), as JSON values or URL-encoded as the body
// type says, posts it to the callback URL with the callback host, and answers with that answer's
// body; when no callback URL answers 200 it answers 203 CallbackFailed, as OSS does.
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
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class OssStore {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private final File folder;
    private final OkHttpClient client = new OkHttpClient();

    OssStore() throws IOException {
        folder = Files.createTempDirectory("oss").toFile();
        folder.deleteOnExit();
    }

    /** The object stored under the key, or null. */
    public File file(String key) {
        File file = new File(folder, encode(key));
        return file.isFile() ? file : null;
    }

    /** Whether the request is a PutObject as the OSS SDK sends it: a PUT signed "OSS ...". */
    static boolean isPutObject(RecordedRequest request) {
        String authorization = request.getHeader("Authorization");
        // Only the "OSS " prefix is checked and the signature itself is never verified, unlike
        // OSS, which refuses a PUT whose signature does not match the key's secret.
        return "PUT".equals(request.getMethod()) && authorization != null && authorization.startsWith("OSS ");
    }

    MockResponse answer(RecordedRequest request, byte[] body) {
        // the endpoint is no OSS host and no IP, so the SDK puts the object key alone in the path
        String key = String.join("/", request.getRequestUrl().pathSegments());
        String requestId = UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
        String etag;
        try {
            etag = md5(body);
            File file = new File(folder, encode(key));
            Files.write(file.toPath(), body);
            file.deleteOnExit();
        } catch (IOException e) {
            return error(500, "InternalError", e.getMessage(), requestId);
        }
        MockResponse stored = new MockResponse().setHeader("x-oss-request-id", requestId).setHeader("ETag", "\"" + etag + "\"");
        String callback = request.getHeader("x-oss-callback");
        if (callback == null) {
            return stored.setResponseCode(200);
        }
        try {
            JSONObject param = new JSONObject(decode(callback));
            Map<String, Object> values = new HashMap<>();
            // Only object, size, mimeType, etag and the custom variables are known here; OSS also
            // fills system variables such as bucket and imageInfo.width, which this leaves in the
            // body as their literal ${...} text.
            values.put("object", key);
            values.put("size", (long) body.length);
            values.put("mimeType", request.getHeader("Content-Type") == null ? "" : request.getHeader("Content-Type"));
            values.put("etag", etag);
            String vars = request.getHeader("x-oss-callback-var");
            if (vars != null) {
                JSONObject custom = new JSONObject(decode(vars));
                for (Iterator<String> names = custom.keys(); names.hasNext(); ) {
                    String name = names.next();
                    values.put(name, custom.getString(name));
                }
            }
            String type = param.optString("callbackBodyType", "application/x-www-form-urlencoded");
            String filled = fill(param.getString("callbackBody"), values, type.startsWith("application/json"));
            for (String url : param.getString("callbackUrl").split(";")) {
                // Unlike OSS, the callback post carries no Authorization or x-oss-pub-key-url
                // header, so nothing signs it.
                Request.Builder post = new Request.Builder().url(url.trim()).post(RequestBody.create(MediaType.parse(type), filled));
                if (param.optString("callbackHost").length() > 0) {
                    post.header("Host", param.optString("callbackHost"));
                }
                try (Response answer = client.newCall(post.build()).execute()) {
                    if (answer.code() == 200) {
                        return stored.setResponseCode(200).setHeader("Content-Type", "application/json").setBody(answer.body().string());
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // the next URL, if there is one
                }
            }
            return error(203, "CallbackFailed", "No callback URL answered 200.", requestId);
        } catch (JSONException e) {
            return error(400, "InvalidArgument", "The callback configuration is not json format.", requestId);
        }
    }

    /** The template with each ${name} it knows replaced: JSON values, or URL-encoded. */
    private static String fill(String template, Map<String, Object> values, boolean json) {
        StringBuffer out = new StringBuffer();
        Matcher variable = VARIABLE.matcher(template);
        while (variable.find()) {
            Object value = values.get(variable.group(1));
            String text = variable.group();
            if (value != null) {
                text = json ? (value instanceof String ? JSONObject.quote((String) value) : value.toString()) : encode(value.toString());
            }
            variable.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        variable.appendTail(out);
        return out.toString();
    }

    private static MockResponse error(int status, String code, String message, String requestId) {
        return new MockResponse().setResponseCode(status).setHeader("x-oss-request-id", requestId)
                .setHeader("Content-Type", "application/xml")
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                        + message + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n</Error>\n");
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
