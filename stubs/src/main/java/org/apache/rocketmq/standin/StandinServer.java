/*
 * Stand-in server (see stubs/ in the README): a name server and one broker in this JVM, for tests
 * and the example. A real deployment runs the vendor's servers instead.
 */
package org.apache.rocketmq.standin;

import io.netty.channel.ChannelHandlerContext;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.rocketmq.common.ext.protocol.header.LoginValidationRequestHeader;
import org.apache.rocketmq.common.ext.utils.KeyUtil;
import org.apache.rocketmq.common.protocol.header.LoginValidationResponseHeader;
import org.apache.rocketmq.remoting.netty.NettyRemotingServer;
import org.apache.rocketmq.remoting.netty.NettyRequestProcessor;
import org.apache.rocketmq.remoting.common.TlsMode;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.netty.TlsSystemConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;

/**
 * Listens on 127.0.0.1 and a free port with the real remoting server and answers the login request
 * (code 501) against the accounts it was given. Every other request stays in the JVM: the server
 * registers itself under its address "ip:port", which is the namesrvAddr the clients use, and the
 * client instance reaches its {@link StandinBroker} through {@link #lookup(String)}.
 */
public class StandinServer {
    public static final int LOGIN_VALIDATION = 501;
    public static final int LOGIN_REFUSED = 208;

    private static final Map<String, StandinServer> SERVERS = new ConcurrentHashMap<String, StandinServer>();

    private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
    private final NettyRemotingServer remotingServer;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String addr;
    private final StandinBroker broker;

    private StandinServer() {
        TlsSystemConfig.tlsMode = TlsMode.DISABLED;
        NettyServerConfig config = new NettyServerConfig();
        config.setListenPort(0);
        remotingServer = new NettyRemotingServer(config);
        remotingServer.registerProcessor(LOGIN_VALIDATION, new NettyRequestProcessor() {
            @Override
            public RemotingCommand processRequest(ChannelHandlerContext ctx, RemotingCommand request) throws Exception {
                return login((LoginValidationRequestHeader) request.decodeCommandCustomHeader(
                        LoginValidationRequestHeader.class));
            }

            @Override
            public boolean rejectRequest() {
                return false;
            }
        }, executor);
        remotingServer.start();
        addr = "127.0.0.1:" + remotingServer.localListenPort();
        broker = new StandinBroker(addr);
        SERVERS.put(addr, this);
    }

    /**
     * Starts a server on 127.0.0.1 and a free port.
     */
    public static StandinServer start() {
        return new StandinServer();
    }

    /**
     * The server registered under one of the ';'-separated addresses, or null.
     */
    public static StandinServer lookup(String namesrvAddr) {
        if (namesrvAddr == null) {
            return null;
        }
        for (String one : namesrvAddr.split(";")) {
            StandinServer server = SERVERS.get(one.trim());
            if (server != null) {
                return server;
            }
        }
        return null;
    }

    public void addAccount(String authId, String password, String tenantId, String clusterName) {
        accounts.put(authId, new String[] {password, tenantId, clusterName});
    }

    public String getAddr() {
        return addr;
    }

    public StandinBroker getBroker() {
        return broker;
    }

    public void shutdown() {
        SERVERS.remove(addr);
        broker.shutdown();
        remotingServer.shutdown();
        executor.shutdown();
    }

    private RemotingCommand login(LoginValidationRequestHeader header) {
        String[] account = header.getAuthID() == null ? null : accounts.get(header.getAuthID());
        boolean passwordOk = account != null && header.getAuthPWD() != null
                && (header.getAuthPWD().equals(KeyUtil.GetMD5Code(account[0])) || header.getAuthPWD().equals(account[0]));
        // A login without tenant and cluster (the admin client's) is checked on id and password only.
        if (!passwordOk || (header.getTenantID() != null && !account[1].equals(header.getTenantID()))
                || (header.getClusterName() != null && !account[2].equals(header.getClusterName()))) {
            return RemotingCommand.createResponseCommand(LOGIN_REFUSED,
                    "login refused for authID " + header.getAuthID() + ", tenantID " + header.getTenantID()
                            + ", clusterName " + header.getClusterName());
        }
        RemotingCommand response = RemotingCommand.createResponseCommand(LoginValidationResponseHeader.class);
        response.setCode(0);
        return response;
    }
}
