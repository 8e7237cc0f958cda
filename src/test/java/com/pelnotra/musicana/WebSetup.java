package com.pelnotra.musicana;

import com.pelnotra.musicana.stubs.WebServicesServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Test support: sends the app's web traffic to {@link WebServicesServer}, which answers over the
 * files of src/test/resources/web (lyrics/*.lrc, azlyrics.html, covers/, catalogue.tsv). The app's
 * URLs stay as written: http goes through the {@code http.proxyHost}/{@code http.proxyPort} system
 * properties, https through a URL handler (set once per JVM) that opens
 * {@code http://127.0.0.1:<port>/<host><path>}. One server serves the whole JVM.
 */
public final class WebSetup {

    private static final String PORT_PROPERTY = "musicana.web.port";

    private WebSetup() {
    }

    public static void setUp() {
        synchronized (System.class) {
            if (System.getProperty(PORT_PROPERTY) == null) {
                try {
                    File data = new File(WebSetup.class.getResource("/web").toURI());
                    WebServicesServer server = new WebServicesServer(data, 0);
                    System.setProperty(PORT_PROPERTY, String.valueOf(server.getPort()));
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot start the web services stand-in", e);
                }
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HttpsToLocal() : null);
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", System.getProperty(PORT_PROPERTY));
        }
    }

    /** Opens an https URL as http://127.0.0.1:port/host/path?query. */
    private static final class HttpsToLocal extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String local = "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + "/" + url.getHost() + url.getFile();
            return new URL(local).openConnection();
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }
}
