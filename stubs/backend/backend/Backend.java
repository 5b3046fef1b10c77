package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyStore;

/**
 * Stand-in for the app's backend, which can't be had: one program on this machine's loopback that plays the XMPP
 * server (accounts, custom IQs, pushed messages), the Hessian services (UService, RService and the BasicAPI
 * user/file/log services, over HTTPS) and the plain HTTP APIs the app calls. Everything is kept in memory and
 * computed from what the app sends. What has no server here (an SMS code, a reset mail) is printed to the console.
 *
 * Start it with: mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.Backend
 * (arguments: XMPP port, HTTPS port, service dir; 5222 8443 sport by default, the app's default server setting).
 * Its certificate is made at start; target/backend/truststore.p12 holds it for the phone to trust.
 */
public class Backend {

    public static final String HOST = "127.0.0.1";
    public static final String STORE_PASSWORD = "backend";

    public final String dir;
    public final Accounts accounts = new Accounts(this);
    public final Records records = new Records(this);
    public final Releases releases = new Releases(this);
    public final OpenApis openApis = new OpenApis(this);
    public final Notices notices = new Notices(this);
    public final Friends friends = new Friends(this);
    public final Circles circles = new Circles(this);
    public final Families families = new Families(this);
    final Xmpp xmpp;
    final Web web;

    private Backend(int xmppPort, int httpsPort, String dir) throws Exception {
        this.dir = dir;
        xmpp = new Xmpp(this, xmppPort);
        web = new Web(this, httpsPort);
    }

    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 5222,
                args.length > 1 ? Integer.parseInt(args[1]) : 8443, args.length > 2 ? args[2] : "sport");
        System.out.println("backend: server setting " + backend.setting() + "; phone trust store "
                + trustStore().getAbsolutePath());
        Thread.currentThread().join();
    }

    /** Starts on the given ports (0: a free one each). */
    public static Backend start(int xmppPort, int httpsPort, String dir) throws Exception {
        keyStore();
        return new Backend(xmppPort, httpsPort, dir);
    }

    /** The app's server setting (AppConfig): host:xmppPort:httpsPort/dir. */
    public String setting() {
        return HOST + ":" + xmpp.port() + ":" + web.port() + "/" + dir;
    }

    /** https://127.0.0.1:port/ : where the plain HTTP APIs (QQ, WeChat) and the files are served. */
    public String baseUrl() {
        return "https://" + HOST + ":" + web.port() + "/";
    }

    public void stop() {
        xmpp.stop();
        web.stop();
    }

    /** Printed where a person can read it: what a real server would have mailed or texted. */
    static void console(String text) {
        System.out.println("[backend] " + text);
    }

    // ---- the certificate ----

    static File keyStoreFile() {
        return new File("target/backend/server.p12");
    }

    /** The certificate alone, as the phone's trust store (javax.net.ssl.trustStore) holds it. */
    public static File trustStore() {
        return new File("target/backend/truststore.p12");
    }

    /** A self-signed key for 127.0.0.1, made once by the JDK's keytool, and the trust store of its certificate. */
    static synchronized KeyStore keyStore() throws Exception {
        File file = keyStoreFile();
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST, "-ext", "SAN=ip:" + HOST,
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", STORE_PASSWORD)
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("backend", ks.getCertificate("backend"));
        try (FileOutputStream out = new FileOutputStream(trustStore())) {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
        return ks;
    }

    // ---- the parts behind one service interface ----

    /**
     * One implementation of a service interface made of the parts that hold its methods (a method is looked up by
     * name and parameter types), each call under the backend's one lock.
     */
    @SuppressWarnings("unchecked")
    <T> T serve(Class<T> api, final Object... parts) {
        return (T) Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                for (Object part : parts) {
                    Method m;
                    try {
                        m = part.getClass().getMethod(method.getName(), method.getParameterTypes());
                    } catch (NoSuchMethodException notThisPart) {
                        continue;
                    }
                    try {
                        synchronized (Backend.this) {
                            return m.invoke(part, args);
                        }
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
                throw new UnsupportedOperationException(api.getSimpleName() + "." + method.getName());
            }
        });
    }
}
