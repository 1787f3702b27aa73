package isaac.aniceta.dev.sshsslopenvpn.util;

import org.xxtea.XXTEA;

/**
 * Decrypts the update body: Base64 text of XXTEA-encrypted UTF-8.
 */
public class XxTea {

    public static String decryptBase64StringToString(String data, String key) {
        return XXTEA.decryptBase64StringToString(data, key);
    }
}
