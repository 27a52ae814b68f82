package com.quaronia.secureconnector.util;

import static com.quaronia.secureconnector.util.ConnectorProperty.*;

import com.quaronia.secureconnector.auth.ClientInfoException;
import com.quaronia.secureconnector.auth.ClientNetInfo;
import com.quaronia.secureconnector.model.ConnectionInfoModel;
import com.quaronia.secureconnector.model.CryptoInfoModel;
import com.quaronia.secureconnector.model.KeyPairModel;
import com.quaronia.secureconnector.model.ServerInfoModel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * All state is static. loadProperty must run first, because getProperty, isUseService and the
 * lookups below read prop, which stays null until then.
 */
public final class U {

	private static Logger logger = Logger.getLogger("AppLog");

	private static Properties prop = null;
	/**
	 * Set once by the key file read and then shared by all services. writeCryptoInfoModel changes
	 * it in place.
	 */
	private static CryptoInfoModel cryptoInfo = null;

	//	IPV4 정규표현식
	private static Pattern IPV4Pattern = null;

	/**
	 * [설명]
	 * localPort별 ConnectionInfoModel
	 */
	private static HashMap<Integer, ConnectionInfoModel> serverList;

	//	키 길이 포매팅
	private static DecimalFormat	lengthFormat = new DecimalFormat("0000");
	
	static {
		/**
		 *	[설명]
		 *	최초 한번만 IPV4 정규표현식 생성해서 사용		  
		 */
		//  값을 0 ~ 255 사이의 숫자이고
		//  소숫점 4개로 구분되어야 함
		String PATTERN =
				"^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
						"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
						"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
						"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

		IPV4Pattern = Pattern.compile(PATTERN);

		// Keyed by local port. When two entries share a port, the later put replaces the earlier
		// one, so a test entry can hide the real one.
		serverList = new HashMap<Integer, ConnectionInfoModel>(4);
	}

	private U() { throw new AssertionError(); } 

	/**
	 * Property파일을 읽어서 ConnectorProperty 클래스의 상수값으로 변수를 초기화한다.
	 * @exception	PropertyFileException	Property 파일 오류
	 * 				IOException				input 오류
	 */
	public static void loadProperty() throws PropertyFileException {

		// serverList is never cleared here, so calling this again adds to or overwrites the
		// entries of an earlier load.
		logger.debug("Property 파일 load 시작");

		InputStream is = null;
		try{

			/**
			 * [설명]
			 * ClassPath 상의 설정파일 존재 여부 검증
			 */
			String filename = System.getProperty("batch.prop");
			logger.info("Property 파일 이름 : [" + filename + "]");
			
			if((filename == null)){
				String errMsg = "-Dbatch.prop=<prop file> 옵션 누락";
				logger.error(errMsg);
				throw new PropertyFileException(errMsg);
			} else if(filename.indexOf("/") >= 0 || filename.indexOf("\\") >= 0){
				String errMsg = "-Dbatch.prop=<prop file> 옵션은 경로를 제외한 파일명만 입력해야 합니다.";
				logger.error(errMsg);
				throw new PropertyFileException(errMsg);
			}

			prop = new Properties();

			is = U.class.getClassLoader().getResourceAsStream(filename);
			// getResourceAsStream returns null rather than throwing when the name is not on the
			// classpath.
			if (is == null) {
				String errMsg = "설정 파일[" + filename + "]을 사용할 수 없습니다. config 경로에 파일이 존재하는지 확인해주세요.";
				logger.error(errMsg);
				throw new PropertyFileException(errMsg);
			}
			prop.load(is);
			is.close();

			/*
			 * [설명]
			 * ncb 실서비스/테스트 서비스 정보 serverList에 저장 
			 */
			boolean ncbUse = isUseService(NCB);
			// An enabled service needs valid real and test settings. If either one fails, the
			// whole load is aborted.
			if(ncbUse){
				ConnectionInfoModel cimReal = getConnectionInfoModel(NCB, REAL);
				serverList.put(cimReal.serverInfo.localPort, cimReal);
				ConnectionInfoModel cimTest = getConnectionInfoModel(NCB, TEST);
				serverList.put(cimTest.serverInfo.localPort, cimTest);
			}

			boolean aspUse = isUseService(ASP);
			if(aspUse){
				ConnectionInfoModel cimReal = getConnectionInfoModel(ASP, REAL);
				serverList.put(cimReal.serverInfo.localPort, cimReal);
				ConnectionInfoModel cimTest = getConnectionInfoModel(ASP, TEST);
				serverList.put(cimTest.serverInfo.localPort, cimTest);
			}

			// At least one of ncb.use or asp.use must be "1", otherwise the load fails even though
			// the file was read.
			if(!ncbUse && !aspUse){
				String errMsg = "Property 파일[" + filename +"]에 연결정보 미존재";
				logger.error(errMsg);
				throw new PropertyFileException(errMsg);
			}

			logger.debug("Property 파일 load 완료");

		}catch(IOException ie) {
			logger.error("Property 파일 load 오류 - " + ie.getMessage());
			throw new PropertyFileException(ie);
		}catch(ClientInfoException cie) {
			logger.error("Property 파일 load 오류 - " + cie.getMessage());
			throw new PropertyFileException(cie);
		}catch(PropertyFileException pfe) {
			// Already built with its message above, so it is only logged and passed on unchanged.
			logger.error("Property 파일 load 오류 - " + pfe.getMessage());
			throw pfe;
		}
		finally {
			// Covers the paths that throw before the close above.
			try{ if(is != null) is.close(); } catch(IOException ignore) {}
		}
	}


	/**
	 * Property값을 읽어온다.
	 * @param	key String
	 * @return	String
	 */
	public static String getProperty(String key) {

		// Missing keys come back as "" rather than null, and values are trimmed, so callers only
		// need to test for "".
		String value = prop.getProperty(key);
		if (value == null) {
			return "";
		}
		else {
			return value.trim();
		}
	}


	/**
	 * 해당 서비스 유형이 사용된다면 true 아니면 false 
	 * @param serviceType
	 * @return boolean
	 */
	public static boolean isUseService(String serviceType) {

		// Unlike getProperty, the value is not trimmed. Only exactly "1" enables the service; a
		// missing key disables it.
		String value = prop.getProperty(serviceType + "." + USE);
		if ("1".equals(value))
			return true;
		else
			return false;
	}


	/**
	 * Property 파일 내용을 기준으로 ConnectionInfoModel 생성하여 리턴
	 * @param	serviceType	String	"ncb" "asp"
	 * 			serviceEnv	String	"real" "test" 
	 * @return	ConnectionInfoModel
	 * @exception	PropertyFileException	Property 파일 오류
	 * 				IOException				input 오류
	 * 				ClientInfoException		Client정보 획득 에러
	 * @see ConnectionInfoModel
	 */
	public static ConnectionInfoModel getConnectionInfoModel(String serviceType, String serviceEnv) throws PropertyFileException, IOException, ClientInfoException {

		/**
		 * [ConnectionInfoModel]
		 */

		String clientId = "";
		// client.id, client.userid and client.key.path are shared by every service and
		// environment. The length setting depends only on the service type; the remaining settings
		// depend on both type and environment.
		String userid = "";

		KeyPairModel keyPair = null;

		int timeout = 0;
		int length = 0;
		int localPort = 0;
		String serverIP = "";
		int serverPort = 0;

		String propertyKey = "";
		
		/**
		 * [설명]
		 * 고객사 ID 
		 * [검증]
		 * null, "" 불가
		 */
		propertyKey = CLIENT_ID;
		String clientIdBuf = getProperty(propertyKey);
		if("".equals(clientIdBuf)){
			String errorMsg = propertyKey + "=[" + clientIdBuf + "] 항목 설정 오류";
			logger.error(errorMsg);
			throw new PropertyFileException(errorMsg);
		}		
		clientId = clientIdBuf;
		
		/**
		 * [설명]
		 * 전산부서 개발/운영 담당자 ID 
		 * [검증]
		 * null, "" 불가
		 */
		propertyKey = CLIENT_USERID;
		String useridBuf = getProperty(propertyKey);
		if("".equals(useridBuf)){
			String errorMsg = propertyKey + "=[" + useridBuf + "] 항목 설정 오류";
			logger.error(errorMsg);
			throw new PropertyFileException(errorMsg);
		}		
		userid	= useridBuf;

		/**
		 * [설명]
		 * 등록서비스 timeout 값 (Unit : 초) 
		 * [검증]
		 * 1. 값이 없으면 기본값 65
		 * 2. 음수 불가
		 */
		propertyKey = serviceType + "." + serviceEnv + "." + TIMEOUT;
		String timeoutBuf = getProperty(propertyKey);
		// An empty value means 65 seconds. "0" passes the check and is kept as 0.
		if("".equals(timeoutBuf)){
			timeout = 65;
		}else{
			if(isNonNegativeInteger(timeoutBuf)){
				timeout = Integer.parseInt(timeoutBuf);
			}else{
				String errorMsg = propertyKey + "=[" + timeoutBuf + "] 항목 설정 오류";
				logger.error(errorMsg);
				throw new PropertyFileException(errorMsg);
			}
		}
		
		/**
		 * [설명]
		 * Socket Read시 Length Header의 길이(4/10) 
		 * [검증]
		 * 1. null, "" 불가
		 * 2. 4 / 10 허용
		 */
		propertyKey = serviceType + "." + LENGTH;
		String lengthBuf = getProperty(propertyKey);
		// Exact string match after trimming, so " 4" is accepted but "04" is rejected.
		if("4".equals(lengthBuf) || "10".equals(lengthBuf)){			
			length = Integer.parseInt(lengthBuf);
		}else{
			String errorMsg = propertyKey + "=[" + lengthBuf + "] 항목 설정 오류";
			logger.error(errorMsg);
			throw new PropertyFileException(errorMsg);
		}
		
		/**
		 * [설명]
		 * 사내망 localhost의 Port 
		 * [검증]
		 * 1. null, "" 불가
		 * 2. 포트번호 형식 검증
		 */
		propertyKey = serviceType + "." + serviceEnv + "." + LOCAL_PORT;
		String localPortBuf = getProperty(propertyKey);
		// Accepts 1 to 65535. "0", non-numbers and values beyond int range are rejected.
		if(isValidTcpPort(localPortBuf)){			
			localPort = Integer.parseInt(localPortBuf);
		}else{
			String errorMsg = propertyKey + "=[" + localPortBuf + "] 항목 설정 오류";
			logger.error(errorMsg);
			throw new PropertyFileException(errorMsg);
		}
		
		/**
		 * [설명]
		 * 통신대상 서버의 IP 
		 * [검증]
		 * 1. null, "" 불가
		 * 2. IPV4 형식 검증
		 */
		propertyKey = serviceType + "." + serviceEnv + "." + SERVER_IP;
		String serverIPBuf = getProperty(propertyKey);
		if(isValidIPV4(serverIPBuf)){			
			serverIP = serverIPBuf;
		}else{
			String errorMsg = propertyKey + "=[" + serverIPBuf + "] 항목 설정 오류";
			logger.error(errorMsg);
			throw new PropertyFileException(errorMsg);
		}
		
		/**
		 * [설명]
		 * 통신대상 서버의 Port 
		 * [검증]
		 * 1. null, "" 불가
		 * 2. 포트번호 형식 검증
		 */
		propertyKey = serviceType + "." + serviceEnv + "." + SERVER_PORT;
		String serverPortBuf = getProperty(propertyKey);
		if(isValidTcpPort(serverPortBuf)){			
			serverPort = Integer.parseInt(serverPortBuf);
		}else{
			String errorMsg = propertyKey + "=[" + serverPortBuf + "] 항목 설정 오류";
			logger.error(errorMsg);
			throw new PropertyFileException(errorMsg);
		}

		/**
		 * [설명]
		 * ConnectionInfoModel에 들어갈 ServerInfoModel 생성 
		 */
		ServerInfoModel serverInfo = new ServerInfoModel(timeout, length, localPort, serverIP, serverPort);
		
		/**
		 * [설명]
		 * ConnectionInfoModel에 들어갈 KeyPairModel 셋팅 
		 * [검증]
		 * 1. KeyFile 경로는 필수 
		 * 2. key store의 file 포맷 검증
		 */
		propertyKey = CLIENT_KEY_PATH;
		String clientKeyBuf = getProperty(propertyKey).trim();
		// The path must be at least two characters long; a single character is rejected like an
		// empty value.
		if(clientKeyBuf.length() > 1){
			File keyfile = new File(clientKeyBuf);
			// The key file is read only on the first call and then cached, so every later service
			// and environment gets keys from that same file. serviceEnv here only picks which pair
			// to use.
			CryptoInfoModel cModel = getCryptoInfoModel(keyfile, serviceEnv);
			// keyPair stays null when the file is absent or has no pair for this environment.
			if(serviceEnv.equals(REAL)){
				keyPair = cModel.realKey;
			}else{
				keyPair = cModel.testKey;
			}
		}else{
			String errorMsg = propertyKey + "=[" + clientKeyBuf + "] 항목 설정 오류";
			logger.error(errorMsg);
			throw new PropertyFileException(errorMsg);
		}
		
		ClientNetInfo clientNetInfo = ClientNetInfo.getInstance();

		/**
		 * ConnectionInfoModel 생성
		 */
		return new ConnectionInfoModel(serviceType, serviceEnv, clientId, userid, clientNetInfo, serverInfo, keyPair, null);
	}


	/**
	 * [설명]
	 * 사내망 로컬호스트 localPort별 ConnectionInfoModel 리턴
	 * @param localPort TCP port
	 * @return ConnectionInfoModel
	 * @see ConnectionInfoModel
	 */
	public static ConnectionInfoModel getConnectionInfoModel(int localPort) {
		// Returns null for a port that was not loaded.
		return serverList.get(localPort);
	}


	/**
	 * [설명]
	 * serverList Iterator 리턴
	 * @return Iterator<ConnectionInfoModel>
	 * @see Iterator<ConnectionInfoModel>
	 */
	public static Iterator<ConnectionInfoModel> getConnectionInfoModelIterator() {
		// Iterates the live map values in no fixed order.
		return serverList.values().iterator();
	}


	/**
	 * [설명]
	 * 양수인지 검증
	 * @param value String
	 * @return boolean
	 */
	public static boolean isPositiveInteger(String value) {

		try {
			// null and values beyond int range throw NumberFormatException and give false. "0" is
			// also false here.
			int temp = Integer.parseInt(value);
			if (temp <= 0)
				return false;
		}
		catch (NumberFormatException ex) {
			return false;
		}

		return true;
	}


	/**
	 * [설명]
	 * 음수 아닌지 검증
	 * @param value String
	 * @return boolean
	 */
	public static boolean isNonNegativeInteger(String value) {

		try {
			// Same as isPositiveInteger, except that "0" is accepted.
			int temp = Integer.parseInt(value);
			if (temp < 0)
				return false;
		}
		catch (NumberFormatException ex) {
			return false;
		}

		return true;
	}


	/** 
	 * [설명]
	 * IPV4 형식(정규표현식) 검증
	 * @param value String
	 * @return boolean
	 */
	public static boolean isValidIPV4(String value) {

		return IPV4Pattern.matcher(value).matches();
	}


	/**
	 * [설명]
	 * TCP Port 포맷 검증 
	 * @param value String
	 * @return boolean
	 */
	public static boolean isValidTcpPort(String value) {

		try {
			int temp = Integer.parseInt(value);
			if ((temp <= 0) || (temp > 65535)) {
				return false;
			}
		}
		catch (NumberFormatException ex) {
			return false;
		}

		return true;
	}


	/**
	 * [설명]
	 * 암호화 모듈의 키 정보와 uniqueKey를 담고 있는 CryptoInfoModel 리턴
	 * @return CryptoInfoModel
	 * @see CryptoInfoModel
	 */
	public static CryptoInfoModel getCryptoInfoModel() {
		return cryptoInfo;
	}


	/**
	 * [설명]
	 * 암호화 모듈의 키 정보와 uniqueKey를 담은 File을 읽어서 CryptoInfoModel 생성
	 * @param keyfile File
	 * @param serviceEnv String
	 * @return CryptoInfoModel
	 * @exception	IOException	Input IO 오류
	 * 				NumberFormatException	키 저장 포맷 오류
	 */
	private static CryptoInfoModel getCryptoInfoModel(File keyfile, String serviceEnv) throws IOException, NumberFormatException {

		// The first call that does not throw fixes the result for the rest of the process; later
		// calls ignore keyfile.
		if(cryptoInfo != null) return cryptoInfo;

		// The file holds three records in order: real pair, test pair, uniqueKey. Each record
		// starts with one flag byte, "1" if the record follows. A pair is four ASCII digits of
		// private key length, the private key, four digits of public key length, then the public
		// key. E.g. a real pair with a 128-byte private and 64-byte public key takes 1 + 4 + 128 +
		// 4 + 64 = 201 bytes.
		BufferedInputStream	bis = null;
		
		if(keyfile.exists()){
			if(keyfile.isFile()){
				try{
					KeyPairModel realKeyPair = null;
					KeyPairModel testKeyPair = null;
					byte[] uniqueKey = null;
					
					/**
					 * [설명]
					 * REAL모드 Key 리딩
					 * REAL Key 존재 여부부터 체크 
					 */
					bis = new BufferedInputStream(new FileInputStream(keyfile));
					
					boolean realKeyExists = false;
					byte[] realKeyExistsBuf = new byte[1];
					int offset = 0;
					// Any byte other than "1", including "0", means the record is absent, and
					// nothing more is read for it.
					bis.read(realKeyExistsBuf, offset++, 1);
					if("1".equals(new String(realKeyExistsBuf))){
						realKeyExists = true;
					}
					
					if(realKeyExists){
						/** REAL Privatekey **/
						byte[] realPrivateKeyLengthBuf = new byte[4];
						for(offset=0; offset<4; offset++){
							bis.read(realPrivateKeyLengthBuf, offset, 1);
						}
						// Non-digit length bytes throw NumberFormatException, which is logged and
						// rethrown below.
						int realPrivateKeyLength = Integer.parseInt(new String(realPrivateKeyLengthBuf));
						
						byte[] realPrivateKey = new byte[realPrivateKeyLength];
						for(offset=0; offset<realPrivateKeyLength; offset++){
							bis.read(realPrivateKey, offset, 1);
						}
						
						/** REAL Publickey **/
						byte[] realPublicKeyLengthBuf = new byte[4];
						for(offset=0; offset<4; offset++){
							bis.read(realPublicKeyLengthBuf, offset, 1);
						}
						int realPublicKeyLength = Integer.parseInt(new String(realPublicKeyLengthBuf));
						
						byte[] realPublicKey = new byte[realPublicKeyLength];
						for(offset=0; offset<realPublicKeyLength; offset++){
							bis.read(realPublicKey, offset, 1);
						}
						
						realKeyPair = new KeyPairModel(realPublicKey, realPrivateKey);
					}
					
					/**
					 * [설명]
					 * TEST모드 Key 리딩
					 * TEST Key 존재 여부부터 체크 
					 */
					boolean testKeyExists = false;
					// The test record starts right after the real record, so the real lengths must
					// be exact for this read to line up.
					byte[] testKeyExistsBuf = new byte[1];
					offset = 0;
					bis.read(testKeyExistsBuf, offset++, 1);
					if("1".equals(new String(testKeyExistsBuf))){
						testKeyExists = true;
					}
					
					if(testKeyExists){
						/** TEST Privatekey **/
						byte[] testPrivateKeyLengthBuf = new byte[4];
						for(offset=0; offset<4; offset++){
							bis.read(testPrivateKeyLengthBuf, offset, 1);
						}
						int testPrivateKeyLength = Integer.parseInt(new String(testPrivateKeyLengthBuf));
						
						byte[] testPrivateKey = new byte[testPrivateKeyLength];
						for(offset=0; offset<testPrivateKeyLength; offset++){
							bis.read(testPrivateKey, offset, 1);
						}
						
						/** TEST Publickey **/
						byte[] testPublicKeyLengthBuf = new byte[4];
						for(offset=0; offset<4; offset++){
							bis.read(testPublicKeyLengthBuf, offset, 1);
						}
						int testPublicKeyLength = Integer.parseInt(new String(testPublicKeyLengthBuf));
						
						byte[] testPublicKey = new byte[testPublicKeyLength];
						for(offset=0; offset<testPublicKeyLength; offset++){
							bis.read(testPublicKey, offset, 1);
						}
						
						testKeyPair = new KeyPairModel(testPublicKey, testPrivateKey);
					}
					
					/**
					 * [설명]
					 * unique Key 리딩
					 * uniqueKey 존재 여부부터 체크 
					 */
					boolean uniqueKeyExists = false;
					// The uniqueKey record has a single length field, unlike the key pairs.
					byte[] uniqueKeyExistsBuf = new byte[1];
					offset = 0;
					bis.read(uniqueKeyExistsBuf, offset++, 1);
					if("1".equals(new String(uniqueKeyExistsBuf))){
						uniqueKeyExists = true;
					}
					
					if(uniqueKeyExists){
						byte[] uniqueKeyLengthBuf = new byte[4];
						for(offset=0; offset<4; offset++){
							bis.read(uniqueKeyLengthBuf, offset, 1);
						}
						int uniqueKeyLength = Integer.parseInt(new String(uniqueKeyLengthBuf));
						
						uniqueKey = new byte[uniqueKeyLength];
						for(offset=0; offset<uniqueKeyLength; offset++){
							bis.read(uniqueKey, offset, 1);
						}						
					}
					
					cryptoInfo = new CryptoInfoModel(realKeyPair, testKeyPair, uniqueKey);
					
					return cryptoInfo;	

				}catch(IOException ie){
					logger.error("Key 파일 Load 중 오류 발생 - " + ie.getMessage());
					throw ie;
				}catch(NumberFormatException nfe){
					logger.error("Key 파일 Load 중 오류 발생 - " + nfe.getMessage());
					throw nfe;
				}finally{
					if(bis != null) try{	bis.close();			}catch(IOException ignore){}
				}
			}else{
				// A path that exists but is not a regular file, such as a directory, fails here.
				throw new IOException(keyfile.getAbsolutePath()+ "은 정상적인 파일이 아닙니다.");
			}
		}else{
			// A missing key file is not an error. All entries are null, and the result is cached
			// like a loaded file.
			cryptoInfo = new CryptoInfoModel(null, null, null);
			return cryptoInfo;
		}
	}
	
	/**
	 * [설명]
	 * 암호화 모듈의 키 정보와 uniqueKey를 담고 있는 CryptoInfoModel 을 파일로 쓰기
	 * @param isReal boolean 실서비스 여부
	 * @param keyPair 키 정보
	 * @param uniqueKey 암호화 uniqueKey
	 */
	public static void writeCryptoInfoModel(boolean isReal, KeyPairModel keyPair, byte[] uniqueKey)  throws IOException{
		
		// cryptoInfo must already be set, normally by loadProperty reading the key file; otherwise
		// this throws NullPointerException.
		BufferedOutputStream bos = null;
		
		try{
			
			// Only the pair for the given environment is replaced and the other pair is kept.
			// uniqueKey is always replaced, even by null.
			if(isReal)
				cryptoInfo.realKey = keyPair;
			else
				cryptoInfo.testKey = keyPair;
			
			cryptoInfo.uniqueKey = uniqueKey;
			
			String clientKeyBuf = getProperty(CLIENT_KEY_PATH).trim();
			File keyfile = new File(clientKeyBuf);
			
			// The file is truncated and rewritten whole, in the layout getCryptoInfoModel reads.
			bos = new BufferedOutputStream(new FileOutputStream(keyfile, false));
			
			// lengthFormat pads lengths to four digits, e.g. 128 becomes "0128". The reader takes
			// exactly four digits, so each key must be at most 9999 bytes.
			if(cryptoInfo.realKey == null){
				/** 실키 정보가 없으면 0 **/
				bos.write("0".getBytes());
			}else{
				/** 실키 정보가 있으면 1 **/
				bos.write("1".getBytes());
				/** 키길이(REAL Privatekey) **/
				bos.write(lengthFormat.format(cryptoInfo.realKey.privateKey.length).getBytes());
				/** 키(REAL Privatekey) **/
				bos.write(cryptoInfo.realKey.privateKey);
				/** 키길이(REAL Publickey) **/
				bos.write(lengthFormat.format(cryptoInfo.realKey.publicKey.length).getBytes());
				/** 키(REAL Publickey) **/
				bos.write(cryptoInfo.realKey.publicKey);
			}
			
			if(cryptoInfo.testKey == null){
				/** test키 정보가 없으면 0 **/
				bos.write("0".getBytes());
			}else{
				/** test키 정보가 있으면 1 **/
				bos.write("1".getBytes());
				/** 키길이(TEST Privatekey) **/
				bos.write(lengthFormat.format(cryptoInfo.testKey.privateKey.length).getBytes());
				/** 키(TEST Privatekey) **/
				bos.write(cryptoInfo.testKey.privateKey);
				/** 키길이(TEST Publickey) **/
				bos.write(lengthFormat.format(cryptoInfo.testKey.publicKey.length).getBytes());
				/** 키(TEST Publickey) **/
				bos.write(cryptoInfo.testKey.publicKey); 
			}
			
			if(cryptoInfo.uniqueKey == null){
				/** uniqueKey가 없으면 0 **/
				bos.write("0".getBytes());
			}else{
				/** uniqueKey가 있으면 1 **/
				bos.write("1".getBytes());
				/** uniqueKey 길이 **/
				bos.write(lengthFormat.format(cryptoInfo.uniqueKey.length).getBytes()); 
				/** uniqueKey **/
				bos.write(cryptoInfo.uniqueKey); 
			}
			bos.flush();
			
		}catch(IOException ie){
			logger.error("Key 파일 Save 중 오류 발생 - " + ie.getMessage());
			throw ie;
		}finally{
			// Flushed first so buffered bytes reach the file before it is closed.
			if(bos != null)	try{	bos.flush();			}catch(IOException ignore){}
			if(bos != null)	try{	bos.close();			}catch(IOException ignore){}
		}
	}

	/**
	 * [설명]
	 * 요청 Socket Data 중간 파라미터의 입력 파라미터에 대해 SPEC [길이] 값으로 고정 길이만큼 좌측정렬
	 * @param src String
	 * @param len int
	 * @return String
	 */
	public static String leftAlign(String src, int len){
		// Pads with spaces on the right up to len, e.g. ("AB", 5) gives "AB   ". A longer src is
		// returned whole, not cut.
		StringBuilder sb = new StringBuilder(len);
		sb.append(src);
		for(int idx=src.length(); idx < len; idx++){
			sb.append(" ");
		}		
		return sb.toString();
	}
	
	/**
	 * [설명]
	 * 중계서버 에러코드 메시지 정의
	 * @param rspCd String
	 * @return String
	 */
	public static String getSessionErrorMessage(String rspCd){
		
		// Codes P018 to P023 have their own messages. Any other code, including null, gives the
		// generic message.
		if("P018".equals(rspCd)){
			return "내부 암호화 처리 중 오류";
		}else if("P019".equals(rspCd)){
			return "회원사 정보 없음";
		} else if("P020".equals(rspCd)){
			return "회원사 PC 정보 불일치";
		} else if("P021".equals(rspCd)){
			return "회원사 공개키 정보 불일치";
		} else if("P022".equals(rspCd)){
			return "접속정보 기록 중 오류";
		} else if("P023".equals(rspCd)){
			return "미등록 세션 한도 초과";
		}else{
			return "기타 오류";
		}
		
	}

}
