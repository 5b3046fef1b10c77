/*
 * Runs an HTTPS server on the backend host, with TLS keys from the backend's key store and
 * handlers on a cached pool of daemon threads. Each Hessian path gets a skeleton over a
 * backend-served interface; its reply is buffered and sent with status 200, and a failure surfaces
 * as an IOException. Bytes kept by put live under a random UUID plus suffix and are served from
 * the icons path, with 404 for an unknown name.
 */
package backend;

import com.caucho.hessian.server.HessianSkeleton;
import com.cymetro.wankasportwristlet.httphessian.BasicAPI;
import com.cymetro.wankasportwristlet.wankahessian.RService;
import com.cymetro.wankasportwristlet.wankahessian.UService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend replacement's HTTPS side: Hessian's own HessianSkeleton behind the JDK's HTTPS server for UService
 * and RService (/dir/spsservice/uservice, rservice) and the BasicAPI services (/dir/userapi, fileapi, logapi), and
 * the images and files it serves back by URL (/dir/icons/name, where the app looks for avatars and icons).
 */
class Web {

    private final Backend backend;
    private final HttpsServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    Web(Backend backend, int port) throws Exception {
        this.backend = backend;
        server = HttpsServer.create(new InetSocketAddress(Backend.HOST, port), 50);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(Backend.keyStore(), Backend.STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String d = "/" + backend.dir + "/";
        hessian(d + "spsservice/uservice", UService.class,
                backend.serve(UService.class, backend.accounts, backend.releases,
                        backend.notices, backend.friends, backend.circles, backend.families));
        hessian(d + "spsservice/rservice", RService.class, backend.serve(RService.class, backend.records));
        BasicAPI basic = backend.serve(BasicAPI.class, backend.accounts);
        for (String api : new String[]{"userapi", "fileapi", "logapi"}) {
            hessian(d + api, BasicAPI.class, basic);
        }
        handle(d + "icons/", ex -> {
            byte[] data = files.get(ex.getRequestURI().getPath().substring(d.length() + "icons/".length()));
            reply(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
        });
        backend.openApis.serve(this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "https");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    /** Keeps the bytes and answers their name: the app shows them from its icons URL plus the name. */
    String put(String suffix, byte[] data) {
        String name = UUID.randomUUID() + suffix;
        files.put(name, data);
        return name;
    }

    /** Where a kept file is served. */
    String url(String name) {
        return backend.baseUrl() + backend.dir + "/icons/" + name;
    }

    private void hessian(String path, Class<?> api, Object service) {
        HessianSkeleton skeleton = new HessianSkeleton(service, api);
        handle(path, ex -> {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try {
                skeleton.invoke(ex.getRequestBody(), reply);
            } catch (Exception e) {
                throw new IOException(e);
            }
            reply(ex, 200, reply.toByteArray());
        });
    }

    void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
