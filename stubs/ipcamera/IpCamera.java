// Stand-in for the IP camera that CamView drives, a device that can't be had here. It listens on
// 127.0.0.1 only and prints each request: HTTP with Basic authentication (MobileInfo capabilities,
// listen/talking state, setup.cgi commands, JPEG snapshots), RTSP OPTIONS and DESCRIBE for its stream
// path, and the talk audio that arrives on UDP 5432.
// Run: java stubs/ipcamera/IpCamera.java [--user admin] [--password admin] [--http 8080]
//      [--rtsp 8554] [--path /mobile] [--size 640x480] [--off PTEnable,Focus,Iris,Preset,Patrol,Click-n-Go]
//      [--listen 0] [--talking 0] [--snap-fail REASON]
package ipcamera;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class IpCamera implements Closeable {
    public static final int TALK_PORT = 5432;
    static final String[] CAPABILITIES = {"PTEnable", "Focus", "Iris", "Preset", "Patrol", "Click-n-Go"};

    private final Map<String, String> options = new HashMap<String, String>();
    private final ServerSocket http;
    private final ServerSocket rtsp;
    private final DatagramSocket talk;
    /** The setup.cgi commands received, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<String>();
    public volatile int datagrams;
    public volatile long audioBytes;

    public static void main(String[] args) throws IOException {
        IpCamera camera = start(args);
        System.out.println("camera: http " + camera.httpPort() + ", rtsp " + camera.rtspPort() + ", talk udp " + TALK_PORT);
    }

    public static IpCamera start(String... args) throws IOException {
        return new IpCamera(args);
    }

    private IpCamera(String[] args) throws IOException {
        String[] defaults = {"--user", "admin", "--password", "admin", "--http", "8080", "--rtsp", "8554",
                "--path", "/mobile", "--size", "640x480", "--off", "", "--listen", "0", "--talking", "0"};
        for (String[] list : new String[][] {defaults, args}) {
            for (int i = 0; i + 1 < list.length; i += 2) {
                options.put(list[i].substring(2), list[i + 1]);
            }
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = new ServerSocket(Integer.parseInt(options.get("http")), 50, loopback);
        rtsp = new ServerSocket(Integer.parseInt(options.get("rtsp")), 50, loopback);
        talk = new DatagramSocket(null);
        talk.setReuseAddress(true);
        talk.bind(new InetSocketAddress(loopback, TALK_PORT));
        serve(http, true);
        serve(rtsp, false);
        new Thread("camera-talk") {
            public void run() {
                receiveTalk();
            }
        }.start();
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    public int rtspPort() {
        return rtsp.getLocalPort();
    }

    public void close() throws IOException {
        http.close();
        rtsp.close();
        talk.close();
    }

    private void serve(final ServerSocket server, final boolean isHttp) {
        new Thread("camera-" + (isHttp ? "http" : "rtsp")) {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        new Thread() {
                            public void run() {
                                try {
                                    if (isHttp) {
                                        answerHttp(socket);
                                    } else {
                                        answerRtsp(socket);
                                    }
                                } catch (IOException e) {
                                    System.out.println("camera: " + e);
                                } finally {
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }.start();
    }

    // Reads a request line and its headers; the header names are lower-cased.
    private static String readRequest(BufferedReader in, Map<String, String> headers) throws IOException {
        String request = in.readLine();
        for (String line; (line = in.readLine()) != null && line.length() > 0;) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return request;
    }

    private void answerHttp(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        Map<String, String> headers = new HashMap<String, String>();
        String request = readRequest(in, headers);
        if (request == null) {
            return;
        }
        System.out.println("camera http: " + request);
        String[] parts = request.split(" ");
        URI uri = URI.create(parts[1]);
        String path = uri.getPath();
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (options.get("user") + ":" + options.get("password")).getBytes(StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        if (!expected.equals(headers.get("authorization"))) {
            reply(out, "HTTP/1.1 401 Unauthorized", "WWW-Authenticate: Basic realm=\"camera\"\r\nContent-Type: text/plain", bytes("Unauthorized\r\n"));
        } else if (path.equals("/cgi/admin/param.cgi") && query.equals("action=list&group=MobileInfo")) {
            List<String> off = Arrays.asList(options.get("off").split(","));
            StringBuilder body = new StringBuilder();
            for (String capability : CAPABILITIES) {
                body.append("MobileInfo.").append(capability).append('=').append(off.contains(capability) ? 0 : 1).append("\r\n");
            }
            reply(out, "HTTP/1.1 200 OK", "Content-Type: text/plain", bytes(body.toString()));
        } else if (path.equals("/cgi/query/query.cgi") && (query.equals("listen") || query.equals("talking"))) {
            reply(out, "HTTP/1.1 200 OK", "Content-Type: text/plain", bytes(query + "=" + options.get(query) + "\r\n"));
        } else if (path.equals("/setup.cgi")) {
            System.out.println("camera command: " + query);
            commands.add(query);
            reply(out, "HTTP/1.1 200 OK", "Content-Type: text/plain", bytes("OK\r\n"));
        } else if (path.equals("/cgi/jpg/image.cgi") && options.containsKey("snap-fail")) {
            reply(out, "HTTP/1.1 200 OK", "Content-Type: text/plain", bytes("snapshot failed:" + options.get("snap-fail") + "\r\n"));
        } else if (path.equals("/cgi/jpg/image.cgi")) {
            reply(out, "HTTP/1.1 200 OK", "Content-Type: image/jpeg", snapshot());
        } else {
            reply(out, "HTTP/1.1 404 Not Found", "Content-Type: text/plain", bytes("Not Found\r\n"));
        }
    }

    private byte[] snapshot() throws IOException {
        String[] size = options.get("size").split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setPaint(new GradientPaint(0, 0, Color.BLUE, image.getWidth(), image.getHeight(), Color.ORANGE));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    // Answers RTSP requests on one connection until the client closes it.
    private void answerRtsp(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = socket.getOutputStream();
        while (true) {
            Map<String, String> headers = new HashMap<String, String>();
            String request = readRequest(in, headers);
            if (request == null) {
                return;
            }
            System.out.println("camera rtsp: " + request);
            String[] parts = request.split(" ");
            String cseq = "CSeq: " + headers.get("cseq");
            // The app's URL puts a slash before a path that starts with one, so leading slashes are
            // not compared.
            String path = URI.create(parts[1]).getPath().replaceFirst("^/+", "");
            if (!path.equals(options.get("path").replaceFirst("^/+", ""))) {
                reply(out, "RTSP/1.0 404 Not Found", cseq, new byte[0]);
            } else if (parts[0].equals("OPTIONS")) {
                reply(out, "RTSP/1.0 200 OK", cseq + "\r\nPublic: OPTIONS, DESCRIBE", new byte[0]);
            } else if (parts[0].equals("DESCRIBE")) {
                String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=IP camera\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                        + "m=video 0 RTP/AVP 26\r\na=control:trackID=1\r\na=x-dimensions:" + options.get("size").replace('x', ',') + "\r\n";
                reply(out, "RTSP/1.0 200 OK", cseq + "\r\nContent-Base: " + parts[1] + "/\r\nContent-Type: application/sdp", bytes(sdp));
            } else {
                reply(out, "RTSP/1.0 501 Not Implemented", cseq, new byte[0]);
            }
        }
    }

    private void receiveTalk() {
        byte[] buffer = new byte[2048];
        while (!talk.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                talk.receive(packet);
            } catch (IOException e) {
                return;
            }
            datagrams++;
            audioBytes += packet.getLength();
            System.out.println("camera talk: datagram " + datagrams + " of " + packet.getLength() + " bytes, " + audioBytes + " bytes in all");
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(bytes(status + "\r\n" + headers + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n"));
        out.write(body);
        out.flush();
    }
}
