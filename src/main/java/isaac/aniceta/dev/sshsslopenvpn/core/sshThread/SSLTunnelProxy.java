package isaac.aniceta.dev.sshsslopenvpn.core.sshThread;

import com.trilead.ssh2.ProxyData;

import isaac.aniceta.dev.sshsslopenvpn.logger.fragment.LogFragment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Runs the SSH connection inside TLS to the server's SSL port, with the network's payload as
 * the TLS server name (SNI) when it has one. Like the SSH host key, the certificate is taken as
 * it comes.
 */
public class SSLTunnelProxy implements ProxyData {

    private final String host;
    private final int port;
    private final String sni;

    public SSLTunnelProxy(String host, int port, String sni) {
        this.host = host;
        this.port = port;
        this.sni = sni == null ? "" : sni;
    }

    @Override
    public Socket openConnection(String hostname, int unused, int connectTimeout) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), connectTimeout);
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, sni.isEmpty() ? host : sni, port, true);
            if (!sni.isEmpty()) {
                SSLParameters params = ssl.getSSLParameters();
                params.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                ssl.setSSLParameters(params);
            }
            ssl.startHandshake();
            LogFragment.addLog("<b>SSL Handshake:</b> " + ssl.getSession().getProtocol() + " " + ssl.getSession().getCipherSuite());
            return ssl;
        } catch (IOException e) {
            socket.close();
            throw e;
        } catch (Exception e) {
            socket.close();
            throw new IOException(e);
        }
    }
}
