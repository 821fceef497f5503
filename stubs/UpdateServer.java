// Stand-in for the vendor's update server (downloads.example), which can't be had here.
// A loopback forward proxy that never forwards; the test JVM's http(s).proxyHost/proxyPort point at it.
// "GET http://downloads.example/<path>" is answered with the file at <path> under the folder it serves;
// "CONNECT downloads.example:443" is answered 200, then TLS with stubs/downloads.example.p12 is laid over
// the same socket and the tunnelled "GET /<path>" is answered the same way. A missing file is a 404.
package stubs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class UpdateServer implements Closeable {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final ServerSocket server = new ServerSocket();
    private final File folder;
    private final boolean refuseConnect;
    private final SSLSocketFactory tls;

    public UpdateServer(int port, File folder, boolean refuseConnect) throws Exception {
        this.folder = folder;
        this.refuseConnect = refuseConnect;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/downloads.example.p12")) { ks.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(this::acceptLoop, "update-server");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try { Socket s = server.accept(); new Thread(() -> serve(s)).start(); } catch (IOException e) { return; }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            String[] req = readHead(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (!req[0].equals("CONNECT")) { answer(req, out); return; }
            if (refuseConnect) { send(out, "403 Forbidden", new byte[0]); return; }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket t = (SSLSocket) tls.createSocket(c, "downloads.example", 443, true)) {
                t.setUseClientMode(false);
                answer(readHead(t.getInputStream()), t.getOutputStream());
            }
        } catch (Exception ignored) {}
    }

    private void answer(String[] req, OutputStream out) throws IOException {
        File f = new File(folder, req[1].replaceFirst("^https?://[^/]*", ""));
        if (f.isFile()) send(out, "200 OK", Files.readAllBytes(f.toPath()));
        else send(out, "404 Not Found", new byte[0]);
    }

    private static void send(OutputStream out, String status, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    // the request line split at its spaces; the headers are read and dropped
    private static String[] readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1) head.append((char) b);
        return head.toString().split(" ");
    }

    @Override public void close() throws IOException { server.close(); }
}
