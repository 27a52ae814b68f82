/*
 * Reads the private and public IPv4 addresses from properties through U, checks them, and finds
 * the local network interface bound to the private address to read its hardware (MAC) address.
 * getInstance is the only way to build an instance. It throws PropertyFileException for an invalid
 * or unbound address, and ClientInfoException when the interface gives no MAC. The MAC is held as
 * uppercase hex with two digits per byte and no separators. toString prints each field on its own
 * line, in brackets.
 */
package com.quaronia.secureconnector.auth;

import com.quaronia.secureconnector.util.PropertyFileException;
import com.quaronia.secureconnector.util.U;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class ClientNetInfo {
    public String privateIP;
    public String macAddress;
    public String publicIP;
    
    private ClientNetInfo(String privateIP, String macAddress, String publicIP) {
        this.privateIP  = privateIP;
        this.macAddress = macAddress;
        this.publicIP   = publicIP;
    }
    
    
    public static ClientNetInfo getInstance() throws PropertyFileException,
                                                     UnknownHostException,
                                                     SocketException,
                                                     ClientInfoException
    {
        
        String privateIP = U.getProperty("client.ip.private");
        if (!U.isValidIPV4(privateIP)) {
            String errmsg = "client.ip.private=[" + privateIP + "] 항목 설정 오류";
            throw new PropertyFileException(errmsg);
        }
        
        // The address has already passed the IPv4 check, so this parses a literal rather than
        // doing a name lookup.
        InetAddress              ip = InetAddress.getByName(privateIP);
        // Returns null when no local interface carries this address.
        NetworkInterface         ni = NetworkInterface.getByInetAddress(ip);
        
        if (ni == null) {
            String errmsg = "client.ip.private=[" + privateIP 
                          + "] 항목에 설정된 IP Address가 시스템에 존재하지 않음";
            throw new PropertyFileException(errmsg);
        }

        // Null here covers both a missing address and too few privileges to read it.
        byte[] mac = ni.getHardwareAddress();

        if (mac != null) {
            StringBuilder sb = new StringBuilder();

            for (int i=0; i<mac.length; i++) {
                // Each byte becomes two uppercase digits, negatives as unsigned; {0x00, 0x1A, -1}
                // gives "001AFF".
                sb.append(String.format("%02X", mac[i]));
            }

            String macAddr = sb.toString();
            
            // The public address is read only after a MAC was found, so a missing MAC is reported
            // ahead of a bad public address.
            String publicIP = U.getProperty("client.ip.public");

            if (!U.isValidIPV4(publicIP)) {
                String errmsg = "client.ip.public=[" + publicIP + "] 항목 설정 오류";
                throw new PropertyFileException(errmsg);
            }
            
            return new ClientNetInfo(privateIP, macAddr, publicIP);            
        }
        
        throw new ClientInfoException("MAC Address 조회에 필요한 권한이 없습니다.");
    } // getInstance()
    
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(300);
        
        sb.append("privateIP  : [").append(privateIP).append("]\n");
        sb.append("macAddress : [").append(macAddress).append("]\n");
        sb.append("publicIP   : [").append(publicIP).append("]\n");

        return sb.toString();
    }

} // ClientNetInfo
