/*
 * Holds the property-file key names as constants; keys such as client.id are used whole, while the
 * others are fragments joined with dots into keys such as ncb.use, asp.length or ncb.real.timeout.
 */
package com.quaronia.secureconnector.util;

public final class ConnectorProperty {

	//	SC 운영시 수정 가능
	public static final String CLIENT_ID = "client.id";
	public static final String CLIENT_USERID = "client.userid";
	public static final String CLIENT_KEY_PATH = "client.key.path";	

	//	사용자 IP
	public static final String CLIENT_IP_PRIVATE = "client.ip.private";
	public static final String CLIENT_IP_PUBLIC  = "client.ip.public";

	//	모듈은 property 파일 수정 불필요
	public static final String NCB = "ncb";
	public static final String ASP = "asp";
	public static final String REAL = "real";
	public static final String TEST = "test";
	public static final String USE = "use";
	public static final String LENGTH = "length";
	public static final String TIMEOUT = "timeout";
	public static final String LOCAL_PORT = "local.port";
	public static final String SERVER_IP = "server.ip";
	public static final String SERVER_PORT = "server.port";

	/**
	 * Throwing here keeps the class from ever being instantiated, even through reflection.
	 */
	private ConnectorProperty() {		throw new AssertionError();	} 
}
