package com.pelranor.push;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The push client. While the network is up it connects to the push server, says who the user is
 * ("HELLO", user id and user name, tab-separated, one line), then shows each message
 * line the server sends through the service. A lost or refused connection is tried again after
 * RECONNECT_DELAY_MS. An empty host or a port of 0 means the app's settings (manifest meta-data
 * push_server_host and push_server_port). interrupt() stops it and closes its connection.
 */
public class TCPClientReadThread extends Thread {
    public static final int RECONNECT_DELAY_MS = 5000;
    private final PokerPushServiceTWFT service;
    private final String strHost;
    private final int iPort;
    private volatile Socket socket;

    public TCPClientReadThread(String strHost, int iPort, PokerPushServiceTWFT service) {
        super("TCPClientReadThread");
        this.service = service;
        this.strHost = strHost.length() > 0 ? strHost : service.getMetaValue("push_server_host");
        this.iPort = iPort > 0 ? iPort : service.getMetaIntValue("push_server_port");
        setDaemon(true);
    }

    @Override
    public void interrupt() {
        super.interrupt();
        try {
            if (socket != null) socket.close(); // a blocked read ends only when its socket closes
        } catch (IOException e) {
        }
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            try {
                if (service.CheckNetStatus()) {
                    ReadMessages();
                }
            } catch (Throwable e) {
                System.out.println("TCPClientReadThread " + strHost + ":" + iPort + " " + e);
            }
            try {
                sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void ReadMessages() throws Exception {
        try (Socket socket = new Socket(strHost, iPort)) {
            this.socket = socket;
            service.GetUserInfo();
            OutputStream out = socket.getOutputStream();
            out.write(("HELLO\t" + service.iUserID + "\t" + service.strUserName + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                DelayPushMsg msg = DelayPushMsg.Parse(line);
                if (msg != null) {
                    service.ShowMsg(msg.strCaption, msg.strInfo, msg.strIniURL, msg.strMsgInfo, msg.bForceSound);
                }
            }
        }
    }
}
