package isaac.aniceta.dev.sshsslopenvpn.core.sshThread;

import android.content.Context;

import com.trilead.ssh2.ProxyData;

import isaac.aniceta.dev.sshsslopenvpn.logger.fragment.LogFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens the SSH connection's socket with the network's payload. Through an HTTP proxy, the
 * payload (a plain CONNECT when there is none) must be answered with status 200. Direct, the
 * payload goes to the SSH server itself; sshlib skips the lines it answers before "SSH-".
 */
public class HttpProxyCustom implements ProxyData {

    private final String proxyHost;
    private final int proxyPort;
    private final String payload;
    private final boolean direct;

    public HttpProxyCustom(String proxyHost, int proxyPort, String username, String password, String payload, boolean direct, Context context) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.payload = payload == null ? "" : payload;
        this.direct = direct;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        Socket socket = new Socket();
        socket.connect(direct ? new InetSocketAddress(hostname, port) : new InetSocketAddress(proxyHost, proxyPort), connectTimeout);
        String request = payload.isEmpty() && !direct ? "CONNECT [host_port] HTTP/1.1[crlf]Host: [host_port][crlf][crlf]" : payload;
        if (!request.isEmpty()) {
            socket.getOutputStream().write(request.replace("[host_port]", hostname + ":" + port)
                    .replace("[host]", hostname).replace("[port]", String.valueOf(port))
                    .replace("[crlf]", "\r\n").replace("[cr]", "\r").replace("[lf]", "\n").getBytes("ISO-8859-1"));
            socket.getOutputStream().flush();
        }
        if (!direct) {
            String status = readHeader(socket.getInputStream());
            LogFragment.addLog("<b>Proxy:</b> " + status);
            if (!status.matches("HTTP/\\d\\.\\d 200.*")) {
                socket.close();
                throw new IOException(status);
            }
        }
        return socket;
    }

    /**
     * Reads the proxy's answer up to its empty line, no further, and returns its status line.
     */
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        String text = "";
        while (!text.endsWith("\r\n\r\n") && !text.endsWith("\n\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("Proxy closed the connection");
            }
            header.write(b);
            text = header.toString("ISO-8859-1");
        }
        return text.split("\r?\n")[0];
    }
}
