// Stand-in for the app's API server (the host that UserSessionManager.referrer and sourceTag name,
// which no one can reach from here): own code over okhttp's MockWebServer, on this machine only.
// It answers each path that RequestApi names from a folder of documents: the document for
// /columns/v3/index is columns/v3/index.json in that folder, and holds the "data" that the answer
// carries in the {code, msg, data} envelope that BaseRequest and BaseJsonRequest read. A path with
// no document answers HTTP 404 with code 404. Every request is kept, with what the app posted.
// A document's ${base} is this server's base. It also serves the upload stores: Qiniu's form
// upload (QiniuUpload) on its own path, and OSS's PutObject (OssStore) at its base.
// It is the VOD service's stand-in too (vod()): the files under vod/ and the play information.
package com.welrovex.stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {

    /** One request as the app sent it: method, path, query (or null), headers' token, body. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String token;
        public final String body;

        Received(String method, String path, String query, String token, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.token = token;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static ApiServer shared;

    /**
     * MockWebServer is a JUnit rule (it extends ExternalResource), and JUnit is on the test class
     * path only, so the three calls on it below are made through reflection.
     */
    private final Object server = new MockWebServer();
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final String base;
    private final QiniuUpload qiniu = new QiniuUpload();
    private final OssStore oss = new OssStore();
    private volatile File documents;

    /**
     * The app builds every URL once per process, so a process has one server; serve() gives it
     * the documents to answer from.
     */
    public static synchronized ApiServer shared() throws IOException {
        if (shared == null) {
            shared = new ApiServer();
        }
        return shared;
    }

    private ApiServer() throws IOException {
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        };
        call("setDispatcher", new Class<?>[] {Dispatcher.class}, dispatcher);
        // getHostName() starts the server on localhost at a free port.
        base = "http://" + call("getHostName", new Class<?>[0]) + ":" + call("getPort", new Class<?>[0]);
    }

    private Object call(String name, Class<?>[] types, Object... args) throws IOException {
        try {
            return server.getClass().getMethod(name, types).invoke(server, args);
        } catch (ReflectiveOperationException e) {
            throw new IOException("MockWebServer." + name, e);
        }
    }

    /** Answers from the documents in this folder from now on. */
    public ApiServer serve(File folder) {
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("no documents folder: " + folder.getAbsolutePath());
        }
        documents = folder;
        return this;
    }

    /** The base that the app's setting takes, as http://host:port. */
    public String base() {
        return base;
    }

    /** The host (and path) that the app's Qiniu upload setting takes. */
    public String qiniuHost() {
        return base.substring(base.indexOf("://") + 3) + QiniuUpload.PATH;
    }

    /** The files uploaded to the Qiniu stand-in. */
    public QiniuUpload qiniu() {
        return qiniu;
    }

    /** The objects put to the OSS stand-in. */
    public OssStore oss() {
        return oss;
    }

    /** Every request so far, oldest first. */
    public List<Received> received() {
        return received;
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        // the folder is chosen before the request is kept, so a request seen is answered from it
        File document = new File(documents, path.substring(1) + ".json");
        byte[] body = request.getBody().readByteArray();
        received.add(new Received(request.getMethod(), path, request.getRequestUrl().encodedQuery(),
                request.getHeader("token"), new String(body, StandardCharsets.UTF_8)));
        if ("POST".equals(request.getMethod()) && QiniuUpload.PATH.equals(path)) {
            return qiniu.answer(request.getHeader("Content-Type"), body);
        }
        if (OssStore.isPutObject(request)) {
            return oss.answer(request, body);
        }
        if (path.startsWith("/vod/")) {
            MockResponse vod = vod(request, path, document);
            if (vod != null) {
                return vod;
            }
        }
        if (!document.isFile()) {
            return json(404, "{\"code\":404,\"msg\":\"no document for " + path + "\",\"data\":null}");
        }
        try {
            String data = new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8).trim().replace("${base}", base);
            return json(200, "{\"code\":0,\"msg\":\"\",\"data\":" + data + "}");
        } catch (IOException e) {
            return json(500, "{\"code\":500,\"msg\":\"unreadable document for " + path + "\",\"data\":null}");
        }
    }

    /**
     * The VOD service (the Aliyun VOD stand-in asks it): a file under vod/ is sent as it is (a
     * video), and the play information vod/play/{videoId} only to the playAuth that its document
     * names. Null: the path is answered as any other.
     */
    private MockResponse vod(RecordedRequest request, String path, File document) {
        try {
            File file = new File(documents, path.substring(1));
            if (file.isFile()) {
                return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                        .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
            }
            if (path.startsWith("/vod/play/") && document.isFile()) {
                String data = new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8);
                if (!new JSONObject(data).getString("playAuth").equals(request.getRequestUrl().queryParameter("playAuth"))) {
                    return json(403, "{\"code\":403,\"msg\":\"play auth not accepted for " + path + "\",\"data\":null}");
                }
            }
            return null;
        } catch (IOException | JSONException e) {
            return json(500, "{\"code\":500,\"msg\":\"unreadable document for " + path + "\",\"data\":null}");
        }
    }

    private static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }
}
