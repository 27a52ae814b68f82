/*
 * Carries out one encrypted exchange with the remote server on behalf of ProxyThread. getInstance
 * picks a subclass by serviceType. sendTrData takes the cached session from connectionInfo or asks
 * the subclass's makeNewSession for one, opens a socket, and calls sendEncryptedTrData. That
 * method encrypts the body, frames it with a 10-digit length and a header, and reads the framed
 * reply. A response code of "2" at header index 19 makes sendTrData renew the session and resend
 * on the same socket; otherwise decryptMessage strips the 20-byte header and decrypts the rest.
 * Session reads and replacements are synchronized on the connectionInfo object.
 */
package com.quaronia.secureconnector.proxy;

import com.quaronia.secureconnector.crypto.CryptoManager;
import com.quaronia.secureconnector.crypto.CryptoManagerException;
import com.quaronia.secureconnector.model.ConnectionInfoModel;
import com.quaronia.secureconnector.model.SessionInfoModel;
import com.quaronia.secureconnector.util.U;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public abstract class TrHelper {
    
    private static Logger logger = Logger.getLogger("AppLog");
    
    private static Logger trLogger = Logger.getLogger("TrLog");
    
    protected static final String VERSION = "01";
    
    /**
     * Upper bound on sends per request in sendTrData's retry loop, counting the first send.
     */
    protected static final int RETRY_CNT           = 3;
    /**
     * Connect timeout in milliseconds, separate from the read timeout taken from
     * serverInfo.timeout.
     */
    protected static final int CONNECT_TIMEOUT  = 3000;
    
    protected static final int RANDOM_LENGTH        = 16;
    protected static final int SESSION_KEY_LENGTH    = 32;

    /**
     * getInstance builds a new helper on each call, so these per-instance formatters are not
     * shared between threads.
     */
    protected DecimalFormat number10format = new DecimalFormat("0000000000");
    protected SimpleDateFormat date14format = new SimpleDateFormat("yyyyMMddHHmmss");
    
    protected ConnectionInfoModel connectionInfo = null;

    protected String txId = "";
    
    /**
     * create protected constructor
     * @param connectionInfo
     */
    protected TrHelper(ConnectionInfoModel connectionInfo){
        this.connectionInfo = connectionInfo;
    }
    
    /**
     * TrHelper instance를 받는다 - factory method
     */
    public static TrHelper getInstance(ConnectionInfoModel connectionInfo, String txId) throws InvalidTrFormatException{
        // Only "ncb" and "asp" are accepted, compared case-sensitively; a null serviceType also
        // ends in the exception.
        if("ncb".equals(connectionInfo.serviceType)){
            return new NCBTrHelper(connectionInfo, txId);
        }
        else if("asp".equals(connectionInfo.serviceType)){
            return new ASPTrHelper(connectionInfo, txId);
        }
        else{
            throw new InvalidTrFormatException("정의되지 않은 서비스 타입 ["+ connectionInfo.serviceType +"] 입니다.");
        }
    }
    
    protected Socket getConnectedSocket() throws IOException {
        Socket s = null;
        try {
            s = new Socket();
            
            s.connect(
                      new InetSocketAddress(
                                            this.connectionInfo.serverInfo.remoteIp,
                                            this.connectionInfo.serverInfo.remotePort
                                            ), 
                      CONNECT_TIMEOUT
                      );
            
            // serverInfo.timeout is in seconds: 30 gives a 30000 ms read timeout, after which
            // reads throw SocketTimeoutException.
            s.setSoTimeout(this.connectionInfo.serverInfo.timeout * 1000);
            // Linger on with zero seconds makes close reset the connection at once rather than
            // shutting down gracefully, discarding any unsent data.
            s.setSoLinger(true, 0);
            
            return s;
        } catch(ConnectException ce) {
            logger.error("서버 연결 오류(ConnectException) - "
                    + this.connectionInfo.serverInfo.remoteIp
                    +":"
                    + this.connectionInfo.serverInfo.remotePort
            );
            throw ce;
        } catch(SocketTimeoutException ste) {
            logger.error("서버 연결 오류(SocketTimeoutException) - "
                    + this.connectionInfo.serverInfo.remoteIp
                    +":"
                    + this.connectionInfo.serverInfo.remotePort
            );
            throw ste;
        } catch(Exception e) {
            // Any other failure, such as an out-of-range port, closes the partly made socket and
            // is wrapped in IOException; connect refusals and connect timeouts are rethrown as
            // they are.
            try {
                if (s != null) {
                    s.close();
                }
            } catch(IOException ioe) {
            }

            logger.error("서버 연결 오류(Other Exception) - "
                    + this.connectionInfo.serverInfo.remoteIp
                    +":"
                    + this.connectionInfo.serverInfo.remotePort
            );
            throw new IOException(e);
        }
    }
    
    /**
     * 서비스별로 세션생성 구현방식이 다르다
     * @return
     * @throws Exception
     */
    protected abstract SessionInfoModel makeNewSession() throws Exception;
    
    protected byte[] encryptMessage(SessionInfoModel sessionInfo, byte[] trSendData) throws Exception {
        CryptoManager manager = null;
        try {
            // The CryptoManager is borrowed here and handed back through releaseInstance in
            // finally whenever one was obtained, even if encryption throws.
            manager = CryptoManager.getInstance();
            
            return manager.encryptTrData(
                    trSendData,
                    sessionInfo.sessionKey,
                    sessionInfo.iv
                    );
        } catch(CryptoManagerException cme) {
            // Both catch blocks only log and rethrow the same exception, so callers see its
            // original type.
            logger.error("전문 내용 암호화 중 에러 발생 - " + cme.getMessage());
            throw cme;
        } catch(Exception ex) {
            logger.error("전문 내용 암호화 중 에러 발생 - " + ex.getMessage());
            throw ex;
        } finally {
            if (manager != null) {
                CryptoManager.releaseInstance(manager);
            }
        }
    }
    
    protected byte[] decryptMessage(SessionInfoModel sessionInfo, byte[] rcvEncryptedTrData) throws Exception {
        // 앞 20 바이트 헤더를 제외한 나머지가 암호화된 본문
        byte[] encryptedBuf = new byte[rcvEncryptedTrData.length - 20];
        CryptoManager manager = null;
        try {
            // Copies everything after the 20-byte response header: a 68-byte reply leaves 48 bytes
            // to decrypt with the session's key and IV.
            System.arraycopy(rcvEncryptedTrData, 20, encryptedBuf, 0, rcvEncryptedTrData.length - 20);
            manager = CryptoManager.getInstance();
            
            byte[] decryptedTrData = manager.decryptTrData(
                encryptedBuf,
                sessionInfo.sessionKey,
                sessionInfo.iv
            );
            
            logger.debug("응답전문(decoded) : [" + new String(decryptedTrData) + "]");
            
            return decryptedTrData;
        } catch(CryptoManagerException cme) {
            logger.error("전문 응답 복호화 중 에러 발생 - " + cme.getMessage());
            throw cme;
        } catch(Exception ex) {
            logger.error("전문 응답 복호화 중 에러 발생 - " + ex.getMessage());
            throw ex;
        } finally {
            if (manager != null) {
                CryptoManager.releaseInstance(manager);
            }
        }
    }
    
    
    /**
     * 전문을 송신하고 수신된 응답을 반환한다.
     * @param trSendData
     * @return
     * @throws Exception
     */
    public byte[] sendTrData(byte[] trSendData) throws Exception{
        Socket                  remoteSocket     = null;
        BufferedInputStream     remoteInput      = null;
        BufferedOutputStream    remoteOutput     = null;
        SessionInfoModel        sessionInfo      = null;
        
        try{
            // 세션 생성
            synchronized (this.connectionInfo) {
                // The first request on a connection creates the session while holding the lock,
                // and later requests reuse it, so threads sharing the same connectionInfo create
                // it only once.
                if (this.connectionInfo.sessionInfo != null) {
                    sessionInfo = this.connectionInfo.sessionInfo;
                } else {
                    sessionInfo = makeNewSession(); // 서비스별 구현
                    this.connectionInfo.sessionInfo = sessionInfo;
                }
            }

            // This one socket carries every resend for this request and is closed in finally.
            remoteSocket = getConnectedSocket();
            
            remoteInput  = new BufferedInputStream(remoteSocket.getInputStream());
            remoteOutput = new BufferedOutputStream(remoteSocket.getOutputStream());
            
            int trSendCnt = 0;
            byte[] rcvEncryptedTrData = null;
            while (trSendCnt < RETRY_CNT) {
                //송신전문
                rcvEncryptedTrData = sendEncryptedTrData(remoteInput, remoteOutput, sessionInfo, trSendData);
                //수신전문 응답구분
                String rcvRspCode = new String(rcvEncryptedTrData, 19, 1);
                
                // Any code other than "2" ends the loop, and that reply is decrypted whatever its
                // code.
                if ("2".equals(rcvRspCode) == false) {
                    break;
                }
    
                // With RETRY_CNT at 3, a "2" on the first send makes the count 1 and triggers a
                // resend. A "2" on the second makes it 2. A third "2" makes it 3 and throws, so
                // there are at most three sends.
                if (++trSendCnt >= RETRY_CNT) {
                    throw new TrHelperException("재요청 횟수 초과");
                }
               
                // 세션 갱신 후 재전송
                synchronized (this.connectionInfo) {
                    logger.debug("timestamp1 : " + sessionInfo.timestamp + "    timestamp2 : " + this.connectionInfo.sessionInfo.timestamp);
                    // If the shared session is newer than the one just rejected, another thread
                    // has already renewed it and it is reused. Otherwise this thread makes the new
                    // session and publishes it for the others.
                    if (sessionInfo.timestamp < this.connectionInfo.sessionInfo.timestamp) {
                        sessionInfo = this.connectionInfo.sessionInfo;
                    } else {
                        sessionInfo = makeNewSession();
                        this.connectionInfo.sessionInfo = sessionInfo;
                    }
                }
            }

            // Decrypts with the session used for the last send, which may differ from the one the
            // loop started with.
            return decryptMessage(sessionInfo, rcvEncryptedTrData);
        }finally {     
            // Streams and socket are closed on every path with errors ignored, so exceptions from
            // the exchange propagate unchanged.
            if (remoteInput != null) try {remoteInput.close();} catch (IOException ignore) {}
            if (remoteOutput != null) {
                try {remoteOutput.flush();} catch (IOException ignore) {}
                try {remoteOutput.close();} catch (IOException ignore) {}
            }
            if (remoteSocket != null) try {remoteSocket.close();} catch (IOException ignore) {}            
        }
    }

    /**
     * 암호화된 전문을 송신하고 응답 전문을 수신한다.
     * @param remoteInput
     * @param remoteOutput
     * @param sessionInfo
     * @param trSendData
     * @return
     * @throws Exception
     */
    protected byte[] sendEncryptedTrData(BufferedInputStream remoteInput, BufferedOutputStream remoteOutput, SessionInfoModel sessionInfo, byte[] trSendData) throws Exception {
        
        // 전문 전송
        byte[] encryptedData = encryptMessage(sessionInfo, trSendData);
        StringBuilder sb = new StringBuilder(10);
        sb.append( "YN" );
        // The header is "YN", the session id aligned to width 17, and one space; at 17 characters
        // for the id that gives the 20 bytes the reply side strips.
        sb.append(U.leftAlign(sessionInfo.sessionId, 17));
        sb.append(" ");
        byte[] trHeader = sb.toString().getBytes();
        // The 10-digit prefix counts header plus ciphertext but not itself: a 20-byte header and
        // 48-byte ciphertext send "0000000068".
        int    trLength = encryptedData.length + trHeader.length;
        
        remoteOutput.write(number10format.format(trLength).getBytes());
        remoteOutput.write(trHeader);
        remoteOutput.write(encryptedData);
        // The flush must happen before reading, or the buffered request may never reach the server
        // while this thread waits for its reply.
        remoteOutput.flush();
        logger.debug("요청전문(encoded) : [" + new String(trHeader) + new String(encryptedData) + "]");
        trLogger.debug("[" + this.txId + "][2][" + new String(trHeader) + new String(encryptedData) + "]");
        
        //응답 전문 수신 길이 추출
        byte[] rcvLenData = new byte[10];
        int    offset;
        // Reads the reply's length prefix byte by byte and throws EOFException if the server
        // closes early; a non-digit prefix makes parseInt throw NumberFormatException.
        for (offset = 0; offset < 10; offset++) {
            if (remoteInput.read(rcvLenData, offset, 1) < 0) {
                throw new EOFException("expected 10 length bytes, received " + offset);
            }
        }
        
        int rcvLen = Integer.parseInt(new String(rcvLenData));
        
        //응답 전문 수신
        byte[] rcvTrData = readBytes(remoteInput, rcvLen);
        
        logger.debug("응답전문(encoded) : [" + new String(rcvTrData) + "]");
        trLogger.debug("[" + this.txId + "][3][" + new String(rcvTrData) + "]");
        
        return rcvTrData;
    }

    /**
     * Same loop as in ProxyThread: keeps reading until length bytes have arrived, since one read
     * can return fewer.
     */
    private static byte[] readBytes(InputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("invalid length : " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException("expected " + length + " bytes, received " + (length - remaining));
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
