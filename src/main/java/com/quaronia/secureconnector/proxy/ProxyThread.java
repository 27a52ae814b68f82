/*
 * Serves one local client connection on its own daemon thread. It reads a request framed as an
 * ASCII decimal length prefix followed by that many body bytes, hands the body to the TrHelper
 * chosen for the connection's service type, and writes the decrypted reply back with its own
 * length prefix. The prefix width comes from connectionInfo.serverInfo.length and is used in both
 * directions. The trLogger stages [1] and [4] logged here bracket the [2] and [3] entries TrHelper
 * writes, so one txId traces a request through all four stages. Whatever the outcome, the client
 * socket is closed when run ends.
 */
package com.quaronia.secureconnector.proxy;

import com.quaronia.secureconnector.model.ConnectionInfoModel;
import com.quaronia.secureconnector.util.U;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;

// client 요청을 별도의 thread 에서 처리하는 부분입니다.
// <p>
// - client application 으로부터의 요청을 runtime 중에 정의된 대로 처리합니다.
public class ProxyThread extends Thread {
    
    private static Logger logger = Logger.getLogger("AppLog");
    
    private static Logger trLogger = Logger.getLogger("TrLog");
    
    /**
     * Formatters for the reply length prefix, zero-padded to 4 or to 10 digits.
     */
    private DecimalFormat number4format = new DecimalFormat("0000");
    private DecimalFormat number10format = new DecimalFormat("0000000000");
    
    // 로컬 거래번호 
    private String txId = "";
    
    // 클라이언트 (로컬) 소켓
    private Socket localSocket = null;
    
    // 연결정보 모델
    private ConnectionInfoModel connectionInfo = null;
    
    /**
     * client application 요청을 별도의 thread 에서 처리하는 부분입니다.
     * 
     * @param name
     * @param txId
     * @param localSocket
     * @param connectionInfo
     */
    public ProxyThread(String name, String txId, Socket localSocket, ConnectionInfoModel connectionInfo) {
        super(name);
        // As a daemon, a handler still blocked on a socket does not keep the JVM from exiting.
        setDaemon(true);
        
        this.txId           = txId;
        this.localSocket    = localSocket;
        this.connectionInfo = connectionInfo;
    }
  
    /**
     * client 요청을 수신하여 처리하고, 응답을 보냅니다.
     * 
     */
    public void run() {
        BufferedInputStream     localInput   = null;
        BufferedOutputStream    localOutput  = null;

        int     localInputLength  = 0;
        int     byteOffset        = 0;

        try {
            localInput   = new BufferedInputStream(this.localSocket.getInputStream());
            localOutput  = new BufferedOutputStream(this.localSocket.getOutputStream());

            // 전문 길이 수신
            byte[] trLengthBuf = new byte[this.connectionInfo.serverInfo.length];
            // Reads the prefix one byte at a time, so the read takes exactly the prefix bytes;
            // with length 4 and input "0005HELLO" this yields "0005".
            for (byteOffset = 0; byteOffset < this.connectionInfo.serverInfo.length; byteOffset++) {
                localInput.read(trLengthBuf, byteOffset, 1);
            }
            
            String trLengthStr = new String(trLengthBuf);
            // A prefix that is not a positive integer is logged and thrown, so the reply path is
            // skipped and the client gets nothing before its socket is closed.
            if(!U.isPositiveInteger(trLengthStr)){
                String errorMsg = "전문 길이부 입력 오류 : length=" + trLengthStr + "]";
                writeError(errorMsg);
                throw new InvalidTrFormatException(errorMsg);
            }
            localInputLength = Integer.parseInt(trLengthStr);
            
            // 전문 바디 수신
            byte[] trBodyBuf = readBytes(localInput, localInputLength);
            
            writeDebug("Local Input = [" + trLengthStr + new String(trBodyBuf) + "]");
            
            trLogger.info("[" + this.txId + "][1][" + new String(trBodyBuf) + "]");
            
            // A new helper is built for each request; getInstance throws InvalidTrFormatException
            // for an unknown service type, which the second catch handles.
            TrHelper helper = TrHelper.getInstance(this.connectionInfo, this.txId);

            // Blocks until the remote exchange finishes, including any session renewal and
            // resends; the returned bytes are already decrypted.
            byte[] rcvBodyBuf = helper.sendTrData(trBodyBuf);
            
            trLogger.info("[" + this.txId + "][4][" + new String(rcvBodyBuf) + "]");
            
            // Only a width of exactly 4 selects the short format: a 37-byte reply is sent as
            // "0037" plus the body, and under any other width as "0000000037" plus the body.
            if(this.connectionInfo.serverInfo.length == 4){
                localOutput.write(number4format.format(rcvBodyBuf.length).getBytes());
            }else{
                localOutput.write(number10format.format(rcvBodyBuf.length).getBytes());
            }
            localOutput.write(rcvBodyBuf);
            localOutput.flush();
        } catch(SocketTimeoutException ste) {
            // Read timeouts from the client or from the remote socket's read timeout inside
            // sendTrData both land here; like the other handlers it only logs, so no error reply
            // is written.
            logger.error("", ste);

            writeError("Read Timeout : " + ste.getMessage());
        }catch(InvalidTrFormatException itfe){
            logger.error("", itfe);

            writeError("TrformatException " + itfe.getMessage());
        } catch(Exception ex) {
            logger.error("", ex);
            
            writeError("Proxy Thread 에러 발생", ex);
        } finally {
            // Each close is tried on its own and its IOException ignored, so a failure on one
            // stream still lets the socket be closed.
            if (localInput != null) {
                try {
                    localInput.close();
                } catch (IOException e) {
                }
            }
            if (localOutput != null) {
                try {
                    localOutput.flush();
                } catch (IOException e) {
                }
                try {
                    localOutput.close();
                } catch (IOException e) {
                }
            }

            try {
                this.localSocket.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Loops because one read may return fewer bytes than asked for. Capacity is capped at 8192, so
     * a large declared length is not preallocated. A length of 0 returns an empty array, and a
     * stream that ends early raises EOFException with the count received so far.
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

    /**
     * Every log line is prefixed with the thread name given to the constructor, so concurrent
     * handlers can be told apart.
     */
    protected void writeInfo(String msg) {
        logger.info('[' + getName() + "] - " + msg);
    }

    protected void writeDebug(String msg) {
        logger.debug('[' + getName() + "] - " + msg);
    }

    protected void writeError(String msg) {
        logger.error('[' + getName() + "] - " + msg);
    }

    protected void writeError(String msg, Throwable t) {
        logger.error("[" + getName() + "] - " + msg, t);
    }
}
