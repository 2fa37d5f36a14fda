package cn.com.syretix.anyscope.jieli;

import cn.com.syretix.anyscope.widget.bwsocket.BWSocket;

public class ClientManager {
    /** The device client: BWSocket's one instance. */
    public static BWSocket getClient() {
        return BWSocket.getInstance();
    }
}
