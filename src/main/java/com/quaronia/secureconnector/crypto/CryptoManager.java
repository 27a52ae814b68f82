package com.quaronia.secureconnector.crypto;

import com.dreamsecurity.magiccrypto.KeyPair;
import com.dreamsecurity.magiccrypto.MagicCrypto;
import com.dreamsecurity.magiccrypto.exception.MagicCryptoException;
import com.quaronia.secureconnector.model.KeyPairModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Pools up to MAX_MANAGER_COUNT instances, each with its own crypto API session; callers take one
 * with getInstance and must hand it back with releaseInstance.
 */
public final class CryptoManager {
    private static final int    MAX_MANAGER_COUNT = 10;
    private static Logger       logger            = Logger.getLogger("AppLog");
    private static List<CryptoManagerSlot> managerList =
                    new ArrayList<CryptoManagerSlot>(MAX_MANAGER_COUNT);
    private static Object       lockObj           = new Object(); 
    
    
    private MagicCrypto mcapi    = null;
    private long        session  = 0;
    private int         idx      = 0;
    
    
    /**
     * idx is the slot position; only the instance at idx 0 runs the library-wide initialization,
     * so it has to be created before any other.
     */
    private CryptoManager(int idx) throws MagicCryptoException {
        logger.debug("CryptoManager created [" + idx + "]");
        
        if (idx == 0) {
            MagicCrypto.MC_Initialize();
        }
        
        mcapi = new MagicCrypto();
        openSession ();
        
        this.idx = idx;
    } // CryptoManager()
    
    
    /**
     * Called at construction and after every failed API call, so later calls on this instance run
     * on a freshly opened session; the session it replaces is closed first.
     */
    private void openSession() throws MagicCryptoException
    {
        if (session > 0) {
            try { mcapi.MC_CloseSession(session); } catch (MagicCryptoException ignore) { }
        }
        session = mcapi.MC_OpenSession();
        mcapi.MC_SetApiMode(session, 1);        
    } // openSession()

    
    
    /**
     * GC대상이 될 때 열려 있는 세션을 닫는다.
     */
    @Override
    protected void finalize() {
        // finalize must not throw, so any error while closing is dropped.
        try {
            super.finalize();
            // A session of 0 means none was opened, so there is nothing to close.
            if (session > 0) {
                mcapi.MC_CloseSession(session);
            }
        } catch (MagicCryptoException ignore) {
        } catch (Throwable ignore) {
        }
    }        
    
    
    /**
     * 객체 생성이 직접 되지 않게 하고 여기서 생성하여 준다.
     * @throws CryptoManagerException 
     */
    public static CryptoManager getInstance() throws CryptoManagerException 
    {
        // All pool changes happen under lockObj, so a free slot is handed to only one caller.
        synchronized(lockObj) {
            CryptoManagerSlot slot = null;
            CryptoManager    manager  = null;
            int              idx = 0;
            boolean        getAObject = false;

            // Reuses the first free slot in list order; slots are never removed, so a slot's list
            // position equals its manager's idx.
            for (idx=0; idx < managerList.size(); idx++) {
                slot = managerList.get(idx);

                if (!slot.isUsed) {
                    // 하나가 있으면 새로 생성하지 않는다.
                    slot.isUsed = true;
                    manager  = slot.manager;
                    getAObject = true;
                    break;
                }
            }

            if (getAObject == false) {
                // After a full scan with no free slot, idx equals the pool size; at 10 the pool is
                // full and the message reports idx+1, e.g. 11.
                if (idx >= MAX_MANAGER_COUNT) {
                    throw new CryptoManagerException("최대 암호화 세션 수[" + MAX_MANAGER_COUNT + "]를 초과하였습니다. [" + (idx+1) + "]");
                }

                try {
                    manager = new CryptoManager(idx);
                } catch (MagicCryptoException mce) {
                    throw new CryptoManagerException(mce);
                }

                // The slot starts out marked used, because the new manager goes straight to the
                // caller.
                managerList.add(new CryptoManagerSlot(true, idx, manager));

                logger.debug("Manager ID create : " + manager.idx + "]");

                return manager;
            } 
            else {
                logger.debug("Manager ID get : " + manager.idx + "]");

                return manager;
            }
        }
    } // getInstance()
    
    
    
    

    /**
     * Marks the manager's slot free again; the manager stays in the pool with its session open,
     * ready for the next getInstance.
     */
    public static void releaseInstance(CryptoManager manager) 
            throws CryptoManagerException
    {
        CryptoManagerSlot slot = null;
        
        synchronized(lockObj) {
            logger.debug("CryptoManager ID Release: " + manager.idx + "]");

            if (manager.idx > managerList.size()) {
                throw new CryptoManagerException("존재하지 않는 CryptoManager 반환 - SlotSize:["
                                                 + managerList.size() + "], CryptoManager idx:["
                                                 + manager.idx + "]");
            }

            slot = managerList.get(manager.idx);

            // Returning the same manager twice fails here rather than succeeding silently.
            if (!slot.isUsed) {
                throw new CryptoManagerException("미사용 CryptoManager 반환 - CryptoManager idx:["
                                                 + manager.idx + "]");
            }

            slot.isUsed = false;
        }
    } // releaseInstance()
    

    

    /**
     * 키 쌍 생성
     * 
     * @return 공개키/개인키 쌍
     * 
     * @throws MagicCryptoException
     */
    public KeyPairModel makeKeyPair() throws MagicCryptoException {
        // 공개키 개인키 쌍 생성을 위해 MagicCrypto API 호출
        KeyPair keyPair = null; 
            
        try {
            keyPair = mcapi.MC_GenerateKeyPair(
                            session,
                            1627521028,
                            null);
        }
        catch (MagicCryptoException me) {
            // Any API failure reopens the session before rethrowing, so this instance stays
            // usable once it goes back to the pool; every operation below follows the same
            // pattern.
            logger.error("Key Pair 생성 중 에러 발생 : [" + me.getMessage() + "]");
            openSession();
            throw me;
        }
            
        return new KeyPairModel(keyPair.getPublicKey(), keyPair.getPrivateKey());
    } // makeKeyPair()


    /**
     * 난수 생성
     * 
     * @param length    생성할 난수의 길이(byte 단위)
     * @throws MagicCryptoException
     */
    public byte[] makeRandom(int length) throws MagicCryptoException { 
        try {
            return mcapi.MC_GenerateRandom(session, 1359151872, length);
        }
        catch (MagicCryptoException me) {
            logger.error("난수 생성 중 에러 발생 : [" + me.getMessage() + "]");
            openSession();
            throw me;
        } 
    } // makeRandom()


    /**
     * 개인키 데이터 서명 처리
     * 
     * @param data 서명대상 일반 Data(예, 난수, 세션 키 등)
     * @param privateKey   개인키
     * @return 서명된 Data
     * @throws MagicCryptoException
     */
    public byte[] signKeyData(byte[] data, byte[] privateKey) throws MagicCryptoException {
        long objPriKey   = 0;                
        byte[] signedData = null;

        try {
            // The key object is created in the current session, then the context is initialised,
            // and only then is the operation run; the later steps depend on the earlier ones
            // within the same session.
            try {
                // PrivateKey Object 생성
                objPriKey = mcapi.MC_CreateObject(session, privateKey);

                // 서명용 Context 설정
                mcapi.MC_SignInit(session, 285344512, null, objPriKey);

                // 서명 수행
                signedData = mcapi.MC_Sign(session, data);
            }
            catch (MagicCryptoException me) {
                logger.error("개인키 Sign 중 에러 발생 : [" + me.getMessage() + "]");
                openSession();
                throw me;
            } 
            
            return signedData;
        } finally {
            destroyObject(objPriKey);
        }
    } // signKeyData()
        
    
    /**
     * 공개키 데이터 검증
     * 
     * @param data  원본 일반 Data(예, 난수, 세션 키 등)
     * @param signedData    서명된 Data
     * @param publicKey 공개키
     * @throws MagicCryptoException
     */
    public void verifyKeyData(byte[] data, byte[] signedData, byte[] publicKey) 
            throws MagicCryptoException {
        // Nothing is returned, so callers learn of a failed check only through the exception.
        long objPubKey = 0;
        
        try {
            try { 
                // PublicKey 생성
                objPubKey = mcapi.MC_CreateObject(session, publicKey);

                // 검증용 Context 설정
                mcapi.MC_VerifyInit(session, 285344512, null, objPubKey);

                // 검증 수행
                mcapi.MC_Verify(session, data, signedData);
            }
            catch (MagicCryptoException me) {
                logger.error("키쌍 검증(Signed Data Verify)중 에러 발생 : [" + me.getMessage() + "]");
                openSession();
                throw me;
            } 
        } finally {
            destroyObject(objPubKey);
        }
    } // verifyKeyData()

    
    /**
     * 공개키 데이터 암호화
     * 
     * @param data  일반 Data(예, 난수, 세션 키 등)
     * @param publicKey 공개키
     * @return 암호화된 Data
     * @throws MagicCryptoException
     */
    public byte[] encryptKeyData(byte[] data, byte[] publicKey) throws MagicCryptoException {
        // Uses the same mechanism identifier as decryptKeyData, so data encrypted here with a
        // public key decrypts there with the matching private key.
        long objPubKey = 0;                
        byte[] encryptedData = null;

        try {
            try { 
                // PublicKey 생성
                objPubKey = mcapi.MC_CreateObject(session, publicKey);

                // 암호화용 Context 설정
                mcapi.MC_EncryptInit(session, 554631936, objPubKey, null);

                // 암호화 수행
                encryptedData = mcapi.MC_Encrypt(session, data);
            }
            catch (MagicCryptoException me) {
                logger.error("비대칭키 암호화 중 에러 발생 : [" + me.getMessage() + "]");
                openSession();
                throw me;
            } 

            return encryptedData;
        } finally {
            destroyObject(objPubKey);
       }
    } // encryptKeyData()
    

    /**
     * 개인키 데이터 복호화 처리
     * 
     * @param data  암호화된 일반 Data(예, 난수, 세션 키 등)
     * @param privateKey   개인키
     * @return  복호화된 Data
     * @throws MagicCryptoException
     */
    public byte[] decryptKeyData(byte[] data, byte[] privateKey) throws MagicCryptoException {
        long objPriKey   = 0;
        byte[] decryptedData = null;
            
        try {
            try { 
                objPriKey = mcapi.MC_CreateObject(session, privateKey);

                // 복호화용 Context 설정
                mcapi.MC_DecryptInit(session, 554631936, objPriKey, null);

                // 복호화 수행
                decryptedData = mcapi.MC_Decrypt(session, data);
            }
            catch (MagicCryptoException me) {
                logger.error("비대칭키 복호화 중 에러 발생 : [" + me.getMessage() + "]");
                openSession();
                throw me;
            } 

            return decryptedData;
        } finally {
            destroyObject(objPriKey);
        }
    } // decryptKeyData()   
    

    /**
     * 대칭키 데이터 암호화
     * 
     * @param data  일반 Data(예, 난수, 세션 키 등)
     * @param symKey    대칭키
     * @param iv    암호화에 필요한 IV
     * @return 암호화된 Data
     * @throws MagicCryptoException
     */
    public byte[] encryptTrData(byte[] data, byte[] symKey, byte[] iv) throws MagicCryptoException {
        // Pairs with decryptTrData, which uses the same mechanism identifier, so decryption needs
        // the same symKey and iv.
        long objKey = 0;
        byte[] encryptedData = null;
        
        try { 
            try { 
                // Key Object 생성
                objKey = mcapi.MC_CreateObject(session, symKey);
                
                //암호화용 Context 설정
                mcapi.MC_EncryptInit(session, 554369028, objKey, iv);
                
                // 암호화 수행
                encryptedData = mcapi.MC_Encrypt(session, data);
            }
            catch (MagicCryptoException me) {
                logger.error("대칭키 암호화 중 에러 발생 : [" + me.getMessage() + "]");
                openSession();
                throw me;
            } 
            
            return encryptedData;
        } finally {
            destroyObject(objKey);
        }
    } // encryptTrData()
    

    /**
     * 대칭키 데이터 복호화
     * 
     * @param data  암호화된 일반 Data(예, 난수, 세션 키 등)
     * @param symKey    대칭키
     * @param iv    암호화에 필요한 IV
     * @return 복호화된 Data
     * @throws MagicCryptoException
     */
    public byte[] decryptTrData(byte[] data, byte[] symKey, byte[] iv) throws MagicCryptoException { 
        long objKey = 0;
        byte[] decryptedData = null;
        
        try {
            try { 
                // Key Object 생성
                objKey = mcapi.MC_CreateObject(session, symKey);               
                
                // 복호화용 Context 설정
                mcapi.MC_DecryptInit(session, 554369028, objKey, iv);
                
                decryptedData = mcapi.MC_Decrypt(session, data);
            }
            catch (MagicCryptoException me) {
                logger.error("대칭키 복호화 중 에러 발생 : [" + me.getMessage() + "]");
                openSession();
                throw me; 
            }  

            return decryptedData;
        } finally {
            destroyObject(objKey);
        }
    } // decryptTrData()
    

    /**
     * 해시 값 생성
     * 
     * @return 해시 값
     * @throws MagicCryptoException
     */
    public byte[] hashData(byte[] data) throws MagicCryptoException { 
        byte[] hashedData = null;

        try { 
            // Digest Context 설정
            mcapi.MC_DigestInit(session, 16777984);

            // 해시값 생성
            hashedData = mcapi.MC_Digest(session, data);
        }
        catch (MagicCryptoException me) {
            logger.error("해시 값 생성 중 에러 발생 : [" + me.getMessage() + "]");
            openSession();
            throw me; 
        } 
        
        return hashedData;
    } // hashData()
    

    /**
     * 호출마다 만든 Key Object 해제. 실패 후 세션이 새로 열렸으면 Object는 닫힌 세션과 함께 이미 해제됨
     */
    private void destroyObject(long objKey) {
        if (objKey != 0) {
            try { mcapi.MC_DestroyObject(session, objKey); } catch (MagicCryptoException ignore) { }
        }
    } // destroyObject()
    

    /**
     * byte[]를 읽기 좋게 16진수 16개 씩 묶어서 로그로 출력
     */
    public void showData(String dataName, byte[] data) {
        // Writes lowercase hex, 16 bytes per line with no spaces; e.g. 20 bytes give one full line
        // followed by a line of 4 bytes.
        logger.debug(dataName + " ==>");

        StringBuilder sb = new StringBuilder(data.length);
        for (int i=0; i<data.length; i++)
        {
            sb.append(getHexString(data[i], 2));

            if (i % 16 == 15) { sb.append("\n"); }
        }
        sb.append("\n");

        logger.debug(sb.toString());
    } // showData()


    /**
     * l의 하위 length개 16진수 자리(4bit 단위)를 문자열로 변환한다.
     */
    public String getHexString(long l, int length)
    {
        String hexStr = "";
        long   tmp   = l;
        
        for (int j = 0; j < length; j++)
        {
            // Takes one hex digit per step from the low end and prepends it; for l = 0x1AB and
            // length 2 this gives "ab". A sign-extended byte of -1 still yields "ff".
            String hexChar = Integer.toHexString((int) ((tmp & 0xFF) % 16));

            hexStr = hexChar + hexStr;
            tmp >>= 4;
        } 

        return hexStr;
    } // getHexString()
    
    
    /**
     * 버전정보 조회
     * @return 버전정보
     */
    public String getMcVersion() throws MagicCryptoException {
        // Static library call, independent of this instance's session.
        return MagicCrypto.MC_GetVersion();
    } // getMcVersion()
    
} // CryptoManager
