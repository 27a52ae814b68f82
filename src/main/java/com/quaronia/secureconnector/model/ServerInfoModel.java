/*
 * Settings for one remote server. ConnectionInfoModel.toString prints localPort, remoteIp and
 * remotePort, and all five fields are stored exactly as passed.
 */
package com.quaronia.secureconnector.model;

/**
 * 거래서버 정보
 */
public class ServerInfoModel {
    public int timeout;
    public int length;
    public int localPort;
    public String remoteIp;
    public int remotePort;
     
    public ServerInfoModel(int timeout, int length, int localPort, String remoteIp, int remotePort) {
        super();
        this.timeout = timeout;
        this.length = length;
        this.localPort = localPort;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
    }
}
