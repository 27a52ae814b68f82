/*
 * Bundles what one connection needs (service type and environment, client and user IDs, client
 * network info, server settings, key pair and current session) in public mutable fields. The
 * handshake helpers read userid, clientId, clientNetInfo and keyPair from it.
 */
package com.quaronia.secureconnector.model;

import com.quaronia.secureconnector.auth.ClientNetInfo;

public class ConnectionInfoModel {
    public String serviceType;
    public String serviceEnv;
    public String clientId;
    public String userid;
    public ClientNetInfo clientNetInfo;
    public ServerInfoModel serverInfo;
    public KeyPairModel keyPair;
    public SessionInfoModel sessionInfo;
    
    public ConnectionInfoModel(String serviceType, String serviceEnv, String clientId, String userid, 
            ClientNetInfo clientNetInfo,
            ServerInfoModel serverInfo,
            KeyPairModel keyPair, SessionInfoModel sessionInfo) {
        super();
        this.serviceType = serviceType;
        this.serviceEnv = serviceEnv;
        this.clientId = clientId;
        this.userid = userid;
        this.clientNetInfo = clientNetInfo;
        this.serverInfo = serverInfo;
        this.keyPair = keyPair;
        this.sessionInfo = sessionInfo;
    }

    @Override
    public String toString() {
        // Reads serverInfo, so it must be non-null. For example, "T", "E", local port 7001, remote
        // "host", port 8001 gives "[T][E]  [7001]->[host:8001]", with two spaces before the port.
        return String.format("[%s][%s]  [%d]->[%s:%d]", serviceType, serviceEnv, serverInfo.localPort, serverInfo.remoteIp, serverInfo.remotePort);
        
    }
}
