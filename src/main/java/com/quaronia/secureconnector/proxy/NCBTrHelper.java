/*
 * Performs the same Secure TR handshake as ASPTrHelper, but with its own request header and its
 * own response offsets. makeNewSession opens a socket and sends the header plus the Base64 client
 * random, public key and signatures behind a ten-digit length. It reads the reply and checks a
 * status byte and a P000 code. It then decrypts the server random with the client private key,
 * verifies that random's signature with the server public key from the reply, and hashes client
 * and server randoms into the session key. The socket, streams and CryptoManager live for one call
 * and are released in finally.
 */
package com.quaronia.secureconnector.proxy;

import com.dreamsecurity.magiccrypto.exception.MagicCryptoException;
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
import java.net.Socket;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class NCBTrHelper extends TrHelper {

    private static Logger logger = Logger.getLogger("AppLog");
    private static Logger trLogger = Logger.getLogger("TrLog");   

    /**
     * Sets txId after super so both handshake log lines carry it.
     */
    public NCBTrHelper(ConnectionInfoModel connectionInfo, String txId) {
        super(connectionInfo);
        this.txId = txId;
    }

    /**
     * Reads exactly length bytes, repeating reads until the count is met; length 0 returns an
     * empty array. Capacity starts at no more than 8192.
     */
    private static byte[] readResponseBody(BufferedInputStream in, int length) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // A stream ending early reports the received and expected counts.
            if (read < 0) {
                throw new EOFException("응답 전문 수신 중 연결 종료 : [" + (length - remaining) + "/" + length + "]");
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * The result is built only after the status checks and the signature check pass; failures
     * propagate as exceptions.
     */
    @Override
    protected SessionInfoModel makeNewSession() throws IOException, CryptoManagerException, MagicCryptoException, InvalidTrFormatException {
   	
        Socket remoteSocket = null;
        BufferedInputStream remoteInput = null;
        BufferedOutputStream remoteOutput = null;
        
        CryptoManager manager = null;
        
        try {
            remoteSocket = this.getConnectedSocket();

            remoteInput = new BufferedInputStream(remoteSocket.getInputStream());
            remoteOutput = new BufferedOutputStream(remoteSocket.getOutputStream());

            // SecureTR하고 Handshake 할 때는 전문길이는 10으로 정렬되고, 10진수로 표현
            StringBuilder sb = new StringBuilder(1230);
            sb.append("N");   // 1.구분자
            sb.append("N");   // 2.구분자
            sb.append("00000000000000000");   // 3.Global 거래 번호
            sb.append(" ");   // 4.구분자
            sb.append("NICEIF   ");  // 5.Server Node 코드
            sb.append("0200"); // 6.Server 업무코드
            sb.append("PL110");  // 7.Local 거래코드 : PL110
            sb.append("B");  // 8.전문 구분 코드
            sb.append("503");  // 9.서비스 코드 : 503
            sb.append("    "); // 10.시스템Code
            sb.append(U.leftAlign(connectionInfo.userid, 9)); // 11.사용자ID
            sb.append("          "); // 12.Client 업무날짜
            sb.append(date14format.format(new Date())); // 13.Client 전문생성 날짜
            sb.append("          "); // 14.Client 업무날짜
            sb.append("              "); // 15.Trace Data
            sb.append("                 "); // 16.내부 Data
            
       
            // Secure TR 요청 정보 생성하여 추가
            manager = CryptoManager.getInstance();
            
            // Kept for the session key: it is signed here and forms the first half of the hashed
            // input.
            byte[] clientRandom = manager.makeRandom(RANDOM_LENGTH);
            // Unchunked, standard-alphabet Base64, so the encoded value stays on one line.
            String clientRandomBase64 = new String(Base64.encodeBase64(clientRandom, false, false));
            sb.append(clientRandomBase64); // 17.Client계약 난수
            
            String clientPublicKeyBase64 = new String(Base64.encodeBase64(connectionInfo.keyPair.publicKey, false, false));
            sb.append(clientPublicKeyBase64); // 18.Client 공개키
            
            byte[] clientRandomSign = manager.signKeyData(clientRandom, connectionInfo.keyPair.privateKey);
            String clientRandomSignBase64 = new String(Base64.encodeBase64(clientRandomSign, false, false));
            sb.append(clientRandomSignBase64); // 19.Client계약 난수 전자서명
            
            // Public IP and MAC address are concatenated with no separator before signing.
            String clientInfoValue = this.connectionInfo.clientNetInfo.publicIP + this.connectionInfo.clientNetInfo.macAddress;
            
            byte[] clientInfoValueSign = manager.signKeyData(clientInfoValue.getBytes(), connectionInfo.keyPair.privateKey);
            sb.append(new String(Base64.encodeBase64(clientInfoValueSign, false, false))); // 20.ClientIP Mac정보 전자서명
            
            sb.append(VERSION);  // 21.버전정보
            sb.append(U.leftAlign(connectionInfo.clientId, 10));  // 22.Client ID
            sb.append("                ");  // 23.예비영역
            
            // Bytes come from the platform default charset; the length sent next is this array's
            // length.
            byte[] handShakeReqTr = sb.toString().getBytes();
            
            trLogger.debug("["+txId+"][6]["+new String(handShakeReqTr) + "]");
            
            // The ten-digit length is written before the body, and flush pushes both through the
            // buffered stream.
            remoteOutput.write(number10format.format(handShakeReqTr.length).getBytes());
            remoteOutput.write(handShakeReqTr);
            remoteOutput.flush();
            
            // Response 길이 읽기 
            byte[] lengthBuf = new byte[10]; 
            // Reads one byte per call until all ten length digits are in; end of stream throws
            // with the count received.
            int readCounter = 0;
            while (readCounter < 10) {
                if (remoteInput.read(lengthBuf, readCounter, 1) < 0) {
                    throw new EOFException("응답 전문 길이 수신 중 연결 종료 : [" + readCounter + "/10]");
                }
                readCounter ++;    
            }       
            
            // Any non-digit in the prefix, such as a space, makes Integer.parseInt throw
            // NumberFormatException.
            int handshakeResTrLength = Integer.parseInt(new String(lengthBuf));
            
            // 길이가 너무 짧으면 예외처리
            if (handshakeResTrLength < 120) {
                // This header requires at least 120 bytes.
                throw new InvalidTrFormatException("응답 전문 길이가 최소 길이(120Byte)보다 짧음 : [" + handshakeResTrLength + "]");
            }
            
            byte[] handshakeResTrBuf = readResponseBody(remoteInput, handshakeResTrLength); 
            
            trLogger.debug("["+txId+"][7]["+new String(handshakeResTrBuf) + "]");
            
            // Offset 20 follows the four leading fields; the status byte there must be 1.
            int startIndex = 1 + 1 + 17 + 1;
            
            // Type1 Error
            String secureTrRspCd = new String(handshakeResTrBuf, startIndex, 1);
            if (!"1".equals(secureTrRspCd)) {
                throw new InvalidTrFormatException("Session-Key 생성 중 에러 발생(Type1) [" + secureTrRspCd + "]");
            }
            
            // With the status byte passed, startIndex becomes 21, and the 22 skipped header bytes
            // bring it to 43.
            startIndex += 1;  // response code
            // 응답 헤더 영역 건너뜀
            startIndex += 10 + 4 + 2 + 4 + 2;
            
            // Type2 Error
            String rspCd = new String(handshakeResTrBuf, startIndex, 4);
            if (!"P000".equals(rspCd)) {
                logger.error("Session-Key 생성 중 에러 발생(Type2) - [" + rspCd + "]["+U.getSessionErrorMessage(rspCd) + "]");
                // Unlike the log line alone, the thrown message here also carries the looked-up
                // error text.
                throw new InvalidTrFormatException("Session-Key 생성 중 에러 발생(Type2) [" + rspCd + "]" + "["+U.getSessionErrorMessage(rspCd) + "]");
            }
            
            // From 47, skipping 74 bytes lands on 121, where the Base64 server random spans 121 to
            // 464.
            startIndex += 4;
            // 응답 부가 영역 건너뜀
            startIndex += 74 ;
            
            byte[] encodedServerRandom = new byte[344];
            System.arraycopy(handshakeResTrBuf, startIndex, encodedServerRandom, 0, 344);
            
            // 서버 난수 복호화
            byte[] cryptedServerRandom = Base64.decodeBase64(encodedServerRandom);      
            // Decrypted with the client private key; this plain value is both hashed into the key
            // and checked against the signature.
            byte[] serverRandom = manager.decryptKeyData(cryptedServerRandom, connectionInfo.keyPair.privateKey);     
            startIndex += 344;
            
            // The public key spans offsets 465 to 824, the signature 825 to 1168, and the session
            // ID 1169 to 1185.
            byte[] encodedServerPublicKey = new byte[360];
            System.arraycopy(handshakeResTrBuf, startIndex, encodedServerPublicKey, 0, 360);
            
            byte[] serverPublicKey = Base64.decodeBase64(encodedServerPublicKey);  
            startIndex += 360;
            
            byte[] encodedServerRandomSign = new byte[344];
            System.arraycopy(handshakeResTrBuf, startIndex, encodedServerRandomSign, 0, 344);
            
            byte[] serverRandomSign = Base64.decodeBase64(encodedServerRandomSign);  
            
            startIndex += 344;
            
            // Session ID (17, 서버부여)
            String sessionId = new String(handshakeResTrBuf, startIndex, 17);
            startIndex += 17;
    
            // 서버 난수의 전자서명을 서버 공개키로 검증함, 검증 실패시는 이곳에서 Exception 발생
            manager.verifyKeyData(serverRandom, serverRandomSign, serverPublicKey);
            
            // 이 값에 대해서 hash 값을 구함 --> Session-Key
            byte[] sessionKeyBuf = new byte[SESSION_KEY_LENGTH];  
            // Buffer layout: client random first, server random right after it at offset
            // RANDOM_LENGTH.
            System.arraycopy(clientRandom, 0, sessionKeyBuf, 0, RANDOM_LENGTH);
            System.arraycopy(serverRandom, 0, sessionKeyBuf, RANDOM_LENGTH, RANDOM_LENGTH);
            byte[] sessionKey = manager.hashData(sessionKeyBuf);

            // The server random is also returned as the IV.
            return new SessionInfoModel(sessionId, sessionKey, serverRandom);
    
        } finally {
            // Every close or flush ignores its own IOException so the remaining cleanup still
            // runs.
            if (remoteInput != null) {
                try {
                    remoteInput.close();
                } catch (IOException ignore) {
                }
            }
    
            if (remoteOutput != null) {
                try {
                    remoteOutput.flush();
                } catch (IOException ignore) {
                }
                try {
                    remoteOutput.close();
                } catch (IOException ignore) {
                }
            }
    
            if (remoteSocket != null) {
                try {
                    remoteSocket.close();
                } catch (IOException ignore) {
                }
            }
            
            // Returns the instance from getInstance whether or not the handshake succeeded.
            if (manager != null) {
                CryptoManager.releaseInstance(manager);
            }
        }  
    
    }

}
