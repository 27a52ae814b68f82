/*
 * Starts the forwarding service: it loads properties, reads this host's network info, and checks
 * that the stored unique key equals a hash of the current public IP followed by the MAC address.
 * It then opens one non-blocking listening socket per configured connection that has a key pair,
 * all registered with a single selector. The accept loop hands each accepted socket to a new
 * ProxyThread, together with the connection settings looked up by the local port it arrived on.
 * setListenPort must run before doAcceptLoop, because the loop waits on the selector that
 * setListenPort opens. Any failure is printed and logged, and runConnector then returns.
 */
package com.quaronia.secureconnector;

import com.quaronia.secureconnector.auth.ClientNetInfo;
import com.quaronia.secureconnector.crypto.CryptoManager;
import com.quaronia.secureconnector.crypto.CryptoManagerException;
import com.quaronia.secureconnector.model.ConnectionInfoModel;
import com.quaronia.secureconnector.model.CryptoInfoModel;
import com.quaronia.secureconnector.proxy.ProxyThread;
import com.quaronia.secureconnector.util.U;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Main class for SecureConnector Service <p>
 * = Operations =
 * 1. Start<p>
 * 2. Load Property<p>
 * 3. Load ClientNetInfo<p>
 * 4. Check ClientInfo<p>
 * 5. Listen Ports<p>
 * 6. Accept loop<p>
 *
 */
public class SecureConnector {
	/**
	 * Logger for SecureConnector
	 */
	private static Logger logger = Logger.getLogger("AppLog");

	/**
	 * Opened by setListenPort and waited on by doAcceptLoop; it stays null until setListenPort
	 * runs.
	 */
	private Selector multiPortListener = null;
	private ClientNetInfo clientNetInfo = null;
	
	/**
	 * Pads the proxy counter to 10 digits for the txId suffix.
	 */
	private static DecimalFormat number10format = new DecimalFormat("0000000000");
	/**
	 * Gives the 14-digit timestamp that prefixes each txId.
	 */
	private static SimpleDateFormat date14format = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Main Method
	 * @param args	not used
	 */
	public static void main(String[] args) {
		SecureConnector sc = new SecureConnector();
		sc.runConnector();
	}

	/**
	 * Main Service Method
	 */
	public void runConnector() {
		try {
			U.loadProperty();
			
			clientNetInfo = ClientNetInfo.getInstance();
			logger.info(clientNetInfo);
			
			CryptoInfoModel crypto = U.getCryptoInfoModel();
			
			// 클라이언트 등록 여부 확인
			checkClientRegister(clientNetInfo, crypto);
			
			setListenPort();
			
			doAcceptLoop();
		} catch (RegisterException re) {
			System.out.println(re.getMessage());
			logger.error("", re);
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			logger.error("", ex);
		}
	}
	
	/**
	 * 클라이언트 등록 여부 확인
	 * @param clientNet
	 * @param crypto
	 * @throws RegisterException
	 */
	private void checkClientRegister(ClientNetInfo clientNet, CryptoInfoModel crypto) throws RegisterException {
		// A key model with no unique key is rejected as an unregistered client before any crypto
		// work is done.
		if (crypto.uniqueKey == null) {
			throw new RegisterException("등록되지 않은 Client 입니다.");
		}
		
		CryptoManager manager = null;
		try {
			manager = CryptoManager.getInstance();
			// The stored key must equal the hash of publicIP followed by macAddress, so a change
			// to either address on this host makes startup fail.
			String keyData = clientNet.publicIP + clientNet.macAddress;
			byte[] uniqueKey = manager.hashData(keyData.getBytes());
			
			if (!Arrays.equals(uniqueKey, crypto.uniqueKey)) {
				throw new RegisterException("실행중인 서버와 Key 파일의 정보가 일치하지 않습니다.");
			}
		} catch (RegisterException re) { 
			// Rethrown as is so the generic catch below does not wrap the mismatch message a
			// second time.
			throw re;
		} catch (Exception e) {
			logger.error("실행중인 서버와 Key 파일 정보 확인 중 에러 발생 - " + e.getMessage());
			throw new RegisterException("실행중인 서버와 Key 파일 정보 확인 중 에러 발생 - " + e.getMessage());
		} finally {
			// Runs even when getInstance failed and manager is still null; an error from the
			// release is ignored so it cannot replace the registration outcome.
			try { CryptoManager.releaseInstance(manager); } catch (CryptoManagerException ignore) { }
		}
	}

	/**
	 * Receive-Forward loop
	 * @throws IOException
	 */
	public void doAcceptLoop() throws IOException {
		// Numbers proxy threads and txIds, starting at 1 and wrapping back to 1 before it reaches
		// Integer.MAX_VALUE.
		int threadIdx = 1;
		while(multiPortListener.isOpen()) {
			// Blocks until at least one registered channel is ready.
			multiPortListener.select();
			Set<SelectionKey> readKeys = multiPortListener.selectedKeys();
			Iterator<SelectionKey> it = readKeys.iterator();

			while (it.hasNext()) {
				// Wrap around before the index overflows
				if (threadIdx == Integer.MAX_VALUE) {
					threadIdx = 1;
				}
				
				SelectionKey key = it.next();

				// Only OP_ACCEPT is registered, so this is the only event handled here.
				if (key.isAcceptable()) {
					ServerSocketChannel channel = (ServerSocketChannel) key.channel();
					channel.configureBlocking(false);
					ServerSocket serverSocket = channel.socket();
					// The local port identifies which configured connection accepted the client.
					int localPort = serverSocket.getLocalPort();
					
					Socket localSocket = serverSocket.accept();
					// The same port lookup that setListenPort bound gives the settings for this
					// connection.
					ConnectionInfoModel cim = U.getConnectionInfoModel(localPort);
											
					logger.debug("Accepted - " + cim.toString());
					
					// For example, with threadIdx 7 the suffix is 0000000007, and the txId is 14
					// timestamp digits plus those 10, 24 characters in all.
					String proxyName = "ClientProxy" + threadIdx;
					// 전문 TxId (Max 24digits)
					String txId = date14format.format(new Date()) + number10format.format(threadIdx);
					// Start forward
					Thread t = new ProxyThread(proxyName, txId, localSocket, cim);
					// Each connection runs on its own thread, so the loop goes straight back to
					// accepting.
					t.start();
					
					++threadIdx;
				}

				// Removed from the selected set; otherwise the key would still be in that set
				// after the next select.
				it.remove();
			}
		}
	}

	/**
	 * Opens listen ports from property configuration.
	 * @throws IOException
	 */
	public void setListenPort() throws IOException {
		// A new selector is created on each call.
		multiPortListener = Selector.open();
		
		Iterator<ConnectionInfoModel> it = U.getConnectionInfoModelIterator();
		while (it.hasNext()) {
			ConnectionInfoModel cim = it.next();
			
			// Key가 존재하지 않는경우 !(Connect proxy하지 않음)
			if (cim.keyPair == null) {
				// Entries without a key pair get no listening port; the notice names REAL mode
				// when serviceEnv is "real" and TEST mode for any other value.
				if ("real".equals(cim.serviceEnv)) {
					System.out.println("==========================================================");
					System.out.println("운영계 Key가 생성되지 않았습니다.");
					System.out.println("SecureConnectorRegister [REAL]을 실행하여 Key 생성을 진행하세요.");
					System.out.println("==========================================================");
				} else {
					System.out.println("==========================================================");
					System.out.println("검수계 Key가 생성되지 않았습니다.");
					System.out.println("SecureConnectorRegister [TEST]을 실행하여 Key 생성을 진행하세요.");
					System.out.println("==========================================================");
				}
				
				continue;
			}
			
			ServerSocketChannel channel = ServerSocketChannel.open();
			// Must be non-blocking before register, because a Selector accepts only non-blocking
			// channels.
			channel.configureBlocking(false);
			// Binds the configured local port on all local addresses.
			channel.socket().bind(new InetSocketAddress(cim.serverInfo.localPort));
			channel.register(multiPortListener, SelectionKey.OP_ACCEPT);
			
			logger.info("Listen - " + cim.toString());
		}
	}

}
