/*
 * Command-line tool that registers this client for the TEST or REAL environment. It picks the
 * local port property from whichever service is enabled and from the environment, loads the
 * matching connection settings, and refuses to go on if a key pair already exists unless FORCE was
 * given. It then generates a new key pair, builds a fixed-width registration message carrying the
 * public IP, MAC address, Base64 public key and client id, and sends it through TrHelper. From the
 * reply it reads a four-character response code at a service-dependent offset. On "P000" it
 * decodes a 44-character Base64 key and writes it, with the key pair, through
 * U.writeCryptoInfoModel.
 */
package com.quaronia.secureconnector;

import com.quaronia.secureconnector.auth.ClientNetInfo;
import com.quaronia.secureconnector.crypto.CryptoManager;
import com.quaronia.secureconnector.crypto.CryptoManagerException;
import com.quaronia.secureconnector.model.ConnectionInfoModel;
import com.quaronia.secureconnector.proxy.TrHelper;
import com.quaronia.secureconnector.util.U;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * Main class for SecureConnectorRegister.<p>
 * = Operations =<p>
 * 1. 접속정보(service type, brch, host, port, userid) 확인<p>
 * 2. 개인키/공개키 생성(Usable key pair check)<p>
 * 3. 클라이언트 등록 전문 생성/전송<p>
 * 4. 결과 확인<p>
 * 5. Key 파일 저장<p>
 *
 */
public class SecureConnectorRegister {
	/**
	 * Logger for SecureConnectorRegister
	 */
	private static Logger logger = Logger.getLogger("AppLog");
	
	private static DecimalFormat number10format = new DecimalFormat("0000000000");
	private static SimpleDateFormat date14format = new SimpleDateFormat("yyyyMMddHHmmss");
	private static SimpleDateFormat date8format = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * Chooses REAL over TEST when writing the key file.
	 */
	private boolean isReal = false;
	/**
	 * Lets register replace a key pair that already exists.
	 */
	private boolean isForce = false;
	
	/**
	 * Main Method
	 * @param args TEST|REAL {FORCE}
	 */
	public static void main(String[] args) {
		boolean isReal= false;
		boolean isForce = false;
		// Accepts one or two arguments: the first must be exactly TEST or REAL, and an optional
		// second must be exactly FORCE. For example, "REAL FORCE" sets both flags, while "TEST
		// force" prints usage and exits with status 1 because the match is case-sensitive.
		if (args.length < 1 || args.length > 2){
			printUsage();
			System.exit(1);
		}
		
		if (args.length == 2) {
			if ("FORCE".equals(args[1])) {
				isForce = true;
			} else {
				printUsage();
				System.exit(1);
			}
		} else {
			isForce = false; 
		}
		
		if ("TEST".equals(args[0])) {
			isReal = false;
		} else if ("REAL".equals(args[0])) {
			isReal = true;
		} else {
			printUsage();
			System.exit(1);
		}
		
		// Registration errors are printed and main returns without a non-zero exit status.
		try {
			SecureConnectorRegister sc = new SecureConnectorRegister(isReal, isForce);
			sc.register();
			System.out.println(args[0] + " Client 등록 성공.");
		} catch (RegisterException re) {
			System.out.println("Client 등록 과정 중 에러 발생 - " + re.getMessage());
		} catch (Exception ex) {
			System.out.println("Client 등록 과정 중 에러 발생 - " + ex.getMessage());
		}
	}
	
	/**
	 * Print usage for SecureConnectorRegister
	 */
	public static void printUsage() {
		System.out.println("Usage : SecureConnectorRegister [SERVICE] {FORCE}");
		System.out.println("   SERVICE : TEST - 테스트 환경에 사용할 Key 생성");
		System.out.println("             REAL - 운영 환경에 사용할 Key 생성");
		System.out.println("   FORCE   : Key를 강제로 다시 생성할 때 사용. Key파일이 존재하는 경우 이 옵션을 사용하지 않으면 에러 발생");
	}

	/**
	 * Constructor for SecureConnectorRegister
	 * @param isReal	service operation env (TEST|REAL)
	 * @param isForce	regenerate the key even if it already exists
	 */
	public SecureConnectorRegister(boolean isReal, boolean isForce) {
		this.isReal = isReal;
		this.isForce = isForce;
	}
	
	/**
	 * Service method
	 * @throws RegisterException 
	 */
	public void register() throws RegisterException {
		ClientNetInfo clientNetInfo = null;
		TrHelper helper = null;
		
		try {
			U.loadProperty();
			
			clientNetInfo = ClientNetInfo.getInstance();
			logger.debug(clientNetInfo);
			
			ConnectionInfoModel connectionInfo = getServerConnectionInfo();
			
			// Key가 이미 존재하는 경우
			if (connectionInfo.keyPair != null && !isForce) {
				throw new RegisterException("이미 Key가 존재하여 등록 불가합니다. Key 파일을 삭제하거나 FORCE 옵션을 사용하세요");
			}
			
			// 개인키/공개키 생성(Usable key pair check)
			CryptoManager manager = null;
			try {
				manager = CryptoManager.getInstance();
				// Stored on connectionInfo before the message is built, since makeRegisterTr reads
				// the public key from connectionInfo.keyPair.
				connectionInfo.keyPair = manager.makeKeyPair();
			} catch (CryptoManagerException cme){
				logger.error("개인키/공개키 생성 중 에러 발생 - " + cme.getMessage());
				throw new RegisterException("개인키/공개키 생성 중 에러 발생 - " + cme.getMessage());
			} catch (Exception e){
				logger.error("개인키/공개키 생성 중 에러 발생 - " + e.getMessage());
				throw new RegisterException("개인키/공개키 생성 중 에러 발생 - " + e.getMessage());
			} finally {
				// Released on every path, including when getInstance failed and manager is null.
				CryptoManager.releaseInstance(manager);
			}
			
			byte[] registerTr = makeRegisterTr(connectionInfo);
			logger.debug("Client 등록 전문 원본 : [" + new String(registerTr) +"]");
			
			// Registration sends a single transaction, so the counter part is fixed at 1, giving a
			// timestamp followed by 0000000001.
			String txId = date14format.format(new Date()) + number10format.format(1L);
			helper = TrHelper.getInstance(connectionInfo, txId);
			byte[] registerTrRslt = helper.sendTrData(registerTr);
			int offset = 0;
			
			// The reply header is 22 bytes for "ncb" and 67 otherwise, so the 4-byte response code
			// starts right after it; a shorter reply throws and is wrapped by the generic catch.
			if ("ncb".equals(connectionInfo.serviceType)) {
				offset = 22;
			} else {
				offset = 67;
			}
			String rspCd = new String(registerTrRslt, offset, 4);
			offset += 4;
			
			// Any code other than P000 fails registration, and the error text from
			// U.getSessionErrorMessage is added to the message.
			if (!"P000".equals(rspCd)) {
				logger.error("Client 등록 중 에러 발생 [" + rspCd + "]");
				throw new RegisterException("Client 등록 중 에러 발생 [" + rspCd + "][" + U.getSessionErrorMessage(rspCd) + "]");
			}
			
			// 암호화키(ASCII) 추출
			if ("ncb".equals(connectionInfo.serviceType)) {
				// Skips to the key field, so the key starts at 22+4+74 = 100 for "ncb" and at
				// 67+4+129 = 200 otherwise.
				offset += 74;
			} else {
				offset += 129;
			}
			
			// The key field is 44 Base64 characters, which decode to at most 33 bytes.
			byte[] uniqueKeyBuf = new byte[44];
			System.arraycopy(registerTrRslt, offset, uniqueKeyBuf, 0, uniqueKeyBuf.length);
			offset += 44;
			
			// 암호화키(BINARY) 추출
			byte[] uniqueKey = Base64.decodeBase64(uniqueKeyBuf);

			// Key file 생성
			U.writeCryptoInfoModel(isReal, connectionInfo.keyPair, uniqueKey);
		} catch (RegisterException re) {
			// Passed on unchanged; any other exception is logged and wrapped in a
			// RegisterException.
			throw re;
		} catch (Exception ex) {
			logger.error("", ex);
			throw new RegisterException("클라이언트 등록 중 에러 발생 - "+ ex.getMessage());
		}
	}
	
	/**
	 * 환경|연계사별 접속정보 추출
	 * @return 접속정보
	 * @throws RegisterException 
	 */
	protected ConnectionInfoModel getServerConnectionInfo() throws RegisterException {
		String propertyKey;
		int localPort = 0;
		// "ncb" takes priority when both services are enabled; the environment then picks the real
		// or test port property.
		if (U.isUseService("ncb")) {
			if (isReal) {
				propertyKey = "ncb.real.local.port";
			} else {
				propertyKey = "ncb.test.local.port";
			}
		} else if (U.isUseService("asp")) {
			if (isReal) {
				propertyKey = "asp.real.local.port";
			} else {
				propertyKey = "asp.test.local.port";
			}
		} else {
			// With neither service enabled, the error names the settings file given by the
			// batch.prop system property.
			String filename = System.getProperty("batch.prop");
			String errMsg = "설정파일[" + filename + "]에 [ncb.use]와 [asp.use] 값이 모두 [0] 입니다.";
			System.out.println(errMsg);
			throw new RegisterException(errMsg);
		}
		String localPortBuf = U.getProperty(propertyKey);
		
		// A missing or invalid port leaves localPort at 0, and the lookup below is still made with
		// 0.
		if (U.isValidTcpPort(localPortBuf)) {
			localPort = Integer.parseInt(localPortBuf);
		}
		
		return U.getConnectionInfoModel(localPort);
	}
	
	/**
	 * Generate client-resister transaction
	 * @return client-regist Transaction Object
	 */
	protected byte[] makeRegisterTr(ConnectionInfoModel connectionInfo) {
		// 1230 is only the starting capacity; the builder grows if the message is longer.
		StringBuilder sb = new StringBuilder(1230);
		
		// The two services use different fixed-width headers; in both, userid is left-aligned in a
		// 9-character field and the send time is stamped as yyyyMMddHHmmss.
		if ("ncb".equals(connectionInfo.serviceType)) {
			// Header part
			sb.append("NICEIF   ");
			sb.append("0200");
			sb.append("PL100");
			sb.append("B");
			sb.append("503");
			sb.append("    ");
			sb.append(U.leftAlign(connectionInfo.userid, 9));
			sb.append("          ");
			sb.append(date14format.format(new Date()));
			sb.append("          ");
			sb.append("              ");
			sb.append("                 ");
		} else {
			// Header part
			sb.append("000000000");	// 거래구분
			sb.append("B");
			sb.append("0200");		// 전문구분
			sb.append("PL101");
			sb.append("          ");
			sb.append("          ");
			sb.append(date14format.format(new Date()));
			sb.append("              ");
			sb.append("    ");
			sb.append("          ");
			sb.append("                   ");
			sb.append(U.leftAlign(connectionInfo.userid, 9));
			sb.append("                                                                                   ");
			sb.append(date8format.format(new Date()));
		}
		
		// Body part
		sb.append(U.leftAlign(connectionInfo.clientNetInfo.publicIP, 15));
		sb.append(U.leftAlign(connectionInfo.clientNetInfo.macAddress, 12));
		// The public key is Base64 encoded as one unchunked line with the standard alphabet.
		sb.append(new String(Base64.encodeBase64(connectionInfo.keyPair.publicKey, false, false)));
		sb.append(U.leftAlign(connectionInfo.clientId, 10));
		// Trailing 53-character filler ends the body.
		sb.append(U.leftAlign(" ", 53));

		// Converted with the platform default charset.
		return sb.toString().getBytes();
	}
}
