/*
 * Stand-in for the ncb/asp relay server, which can't be had here. A TCP server on 127.0.0.1 that
 * serves both services (told apart by the handshake header) in the layouts that NCBTrHelper,
 * ASPTrHelper, TrHelper and SecureConnectorRegister read, with its crypto done by the crypto
 * stand-in and an RSA key pair of its own. Each connection is answered request by request until
 * the client closes it. Registrations get SHA-256(public IP + MAC) as their unique key; the
 * relay's business host can't be had either, so any other transaction is echoed.
 * Start: java relaystub.RelayServer PORT
 */
package relaystub;

import com.dreamsecurity.magiccrypto.KeyPair;
import com.dreamsecurity.magiccrypto.MagicCrypto;
import com.dreamsecurity.magiccrypto.exception.MagicCryptoException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;

/**
 * Each request and each reply starts with its length as ten zero-padded decimal digits. A request
 * whose first byte is 'N' is a handshake, and any other request is a transaction. A handshake
 * verifies the client's signature of its random and writes P021 or P000 at a fixed offset. It then
 * returns a 16-byte server random encrypted under the client key. It stores SHA-256 of the client
 * random's first 16 bytes followed by the server random as the session's AES key, with the server
 * random as the IV. The session is stored under a 17-character id. A transaction looks that id up
 * at bytes 2 to 18. Byte 19 of the reply is '2' for an unknown id and '1' otherwise.
 */
public class RelayServer implements Runnable {
    private static final Charset ASCII = Charset.forName("ISO-8859-1");

    /** A session made by a handshake: the service, the session key and the IV. */
    private static class Session {
        final boolean ncb;
        final byte[] key;
        final byte[] iv;

        Session(boolean ncb, byte[] key, byte[] iv) {
            this.ncb = ncb;
            this.key = key;
            this.iv = iv;
        }
    }

    private final MagicCrypto crypto = new MagicCrypto();
    private final KeyPair keyPair;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final ServerSocket serverSocket = new ServerSocket();

    public RelayServer(int port) throws IOException, MagicCryptoException {
        MagicCrypto.MC_Initialize();
        long session = crypto.MC_OpenSession();
        keyPair = crypto.MC_GenerateKeyPair(session, 0, null);
        crypto.MC_CloseSession(session);
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
    }

    public static void main(String[] args) throws Exception {
        RelayServer server = new RelayServer(Integer.parseInt(args[0]));
        System.out.println("relay stand-in listening on 127.0.0.1:" + args[0]);
        server.run();
    }

    /** Serves on a daemon thread until close. */
    public void start() {
        Thread thread = new Thread(this, "RelayServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                });
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        long session = 0;
        try {
            session = crypto.MC_OpenSession();
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            byte[] lengthBuf = new byte[10];
            int first;
            while ((first = in.read()) >= 0) {
                lengthBuf[0] = (byte) first;
                in.readFully(lengthBuf, 1, 9);
                byte[] request = new byte[Integer.parseInt(new String(lengthBuf, ASCII))];
                in.readFully(request);
                byte[] reply = request[0] == 'N' ? handshake(session, request) : transaction(session, request);
                out.write(String.format("%010d", reply.length).getBytes(ASCII));
                out.write(reply);
                out.flush();
            }
        } catch (Exception broken) {
            // A broken request or connection drops the connection.
        } finally {
            try { socket.close(); } catch (IOException ignore) { }
            try { if (session != 0) crypto.MC_CloseSession(session); } catch (MagicCryptoException ignore) { }
        }
    }

    private byte[] handshake(long session, byte[] request) throws MagicCryptoException {
        String text = new String(request, ASCII);
        boolean ncb = text.startsWith("PL110", 33);
        int header = ncb ? 120 : 220;
        int codeAt = ncb ? 43 : 88;
        int keyLength = text.length() - header - 24 - 344 - 344 - 2 - 10 - 16;
        byte[] clientRandom = decode(text, header, 24);
        byte[] clientPublicKey = decode(text, header + 24, keyLength);
        byte[] clientRandomSign = decode(text, header + 24 + keyLength, 344);

        char[] reply = new char[header + 1 + 344 + 360 + 344 + 17];
        Arrays.fill(reply, ' ');
        text.getChars(0, 20, reply, 0);
        reply[20] = '1';
        try {
            crypto.MC_VerifyInit(session, 0, null, crypto.MC_CreateObject(session, clientPublicKey));
            crypto.MC_Verify(session, clientRandom, clientRandomSign);
        } catch (MagicCryptoException e) {
            put(reply, codeAt, "P021");
            return new String(reply).getBytes(ASCII);
        }
        put(reply, codeAt, "P000");

        byte[] serverRandom = crypto.MC_GenerateRandom(session, 0, 16);
        crypto.MC_EncryptInit(session, 0, crypto.MC_CreateObject(session, clientPublicKey), null);
        put(reply, header + 1, encode(crypto.MC_Encrypt(session, serverRandom)));
        put(reply, header + 345, encode(keyPair.getPublicKey()));
        crypto.MC_SignInit(session, 0, null, crypto.MC_CreateObject(session, keyPair.getPrivateKey()));
        put(reply, header + 705, encode(crypto.MC_Sign(session, serverRandom)));
        String sessionId = encode(crypto.MC_GenerateRandom(session, 0, 15)).substring(0, 17);
        put(reply, header + 1049, sessionId);

        byte[] keyData = Arrays.copyOf(clientRandom, 32);
        System.arraycopy(serverRandom, 0, keyData, 16, 16);
        crypto.MC_DigestInit(session, 0);
        sessions.put(sessionId, new Session(ncb, crypto.MC_Digest(session, keyData), serverRandom));
        return new String(reply).getBytes(ASCII);
    }

    private byte[] transaction(long session, byte[] request) throws MagicCryptoException {
        byte[] header = Arrays.copyOf(request, 20);
        Session s = sessions.get(new String(request, 2, 17, ASCII));
        if (s == null) {
            header[19] = '2';
            return header;
        }
        long keyObject = crypto.MC_CreateObject(session, s.key);
        crypto.MC_DecryptInit(session, 0, keyObject, s.iv);
        String plain = new String(crypto.MC_Decrypt(session, Arrays.copyOfRange(request, 20, request.length)), ASCII);

        int head = s.ncb ? 100 : 200;
        if (plain.startsWith(s.ncb ? "PL100" : "PL101", s.ncb ? 13 : 14)) {
            int codeAt = s.ncb ? 22 : 67;
            String publicIp = plain.substring(head, head + 15).trim();
            String mac = plain.substring(head + 15, head + 27);
            crypto.MC_DigestInit(session, 0);
            String uniqueKey = encode(crypto.MC_Digest(session, (publicIp + mac).getBytes(ASCII)));
            plain = plain.substring(0, codeAt) + "P000" + plain.substring(codeAt + 4, head) + uniqueKey;
        }

        crypto.MC_EncryptInit(session, 0, keyObject, s.iv);
        byte[] cipher = crypto.MC_Encrypt(session, plain.getBytes(ASCII));
        header[19] = '1';
        byte[] reply = Arrays.copyOf(header, 20 + cipher.length);
        System.arraycopy(cipher, 0, reply, 20, cipher.length);
        return reply;
    }

    private static byte[] decode(String text, int from, int length) {
        return Base64.decodeBase64(text.substring(from, from + length));
    }

    private static String encode(byte[] data) {
        return new String(Base64.encodeBase64(data, false, false), ASCII);
    }

    private static void put(char[] reply, int at, String field) {
        field.getChars(0, field.length(), reply, at);
    }
}
