// Stands in for the internet between the app and the hosts its code names itself (the store pickup
// rates service, the payment service, image hosts) and for TLS to this machine: http and https URLs
// of those hosts, and https URLs of 127.0.0.1, are opened as plain http on the stand-in server.
// Every other URL opens as usual.
package standin.backend;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;

public final class StandInNetwork {

    /** The fixed hosts named in the app's code. */
    static final List<String> HOSTS = Arrays.asList("rates.storepickup.io", "payments.example", "store.example",
            "checkout-payment-system.herokuapp.com", "img.kartrocket.co", "cdn.shopify.com", "maps.example");

    private static boolean installed;
    private static int port;

    private StandInNetwork() {
    }

    /** Installs the redirection once per process; later calls only change the port. */
    static synchronized void install(int serverPort) {
        port = serverPort;
        if (installed) {
            return;
        }
        try {
            final URL httpBase = new URL("http://127.0.0.1/");
            final URL httpsBase = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> {
                if (protocol.equals("http")) {
                    return new Redirect(httpBase, httpBase, 80);
                }
                if (protocol.equals("https")) {
                    return new Redirect(httpsBase, httpBase, 443);
                }
                return null;
            });
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (Error alreadySet) {
            // Another class loader of this process installed it already; that one keeps serving.
        }
        installed = true;
    }

    static boolean redirected(URL url) {
        String host = url.getHost().toLowerCase();
        return HOSTS.contains(host) || (url.getProtocol().equals("https") && (host.equals("127.0.0.1") || host.equals("localhost")));
    }

    /** Opens redirected URLs on the stand-in server and the rest with the JDK's own handler. */
    private static final class Redirect extends URLStreamHandler {
        private final URL base;
        private final URL httpBase;
        private final int defaultPort;

        Redirect(URL base, URL httpBase, int defaultPort) {
            this.base = base;
            this.httpBase = httpBase;
            this.defaultPort = defaultPort;
        }

        private URL target(URL url) throws MalformedURLException {
            if (redirected(url)) {
                return new URL(httpBase, "http://127.0.0.1:" + port + url.getFile());
            }
            return new URL(base, url.toExternalForm());
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return target(url).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            return target(url).openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }
    }
}
