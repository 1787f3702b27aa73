/*
 * Stand-in for OpenVPN's ClientAPI_ConnectionInfo (no registry serves OpenVPN's engine): what
 * the stand-in OpenVPNService knows of the connection it holds.
 */
package net.openvpn.openvpn;

public class ClientAPI_ConnectionInfo {

    public final String user;
    public final String serverHost;
    public final int serverPort;
    public final String serverProto;

    public ClientAPI_ConnectionInfo(String user, String serverHost, int serverPort, String serverProto) {
        this.user = user;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.serverProto = serverProto;
    }
}
