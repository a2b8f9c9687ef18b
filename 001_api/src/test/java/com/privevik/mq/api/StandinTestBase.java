package com.privevik.mq.api;

import com.privevik.mq.api.exception.MQException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import org.apache.rocketmq.standin.StandinServer;
import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.fail;

/** A stand-in server with one account for each test, and the settings that log in to it. */
public abstract class StandinTestBase {
    protected StandinServer server;

    @Before
    public void startServer() {
        server = StandinServer.start();
        server.addAccount("id", "pwd", "tenant", "cluster");
    }

    @After
    public void stopServer() {
        server.shutdown();
    }

    /** The account's login settings, then the given key/value pairs; a null value removes its key. */
    protected Properties props(String... settings) {
        Properties p = new Properties();
        p.setProperty("namesrvAddr", server.getAddr());
        p.setProperty("authId", "id");
        p.setProperty("authPwd", "pwd");
        p.setProperty("tenantID", "tenant");
        p.setProperty("clusterName", "cluster");
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] == null) {
                p.remove(settings[i]);
            } else {
                p.setProperty(settings[i], settings[i + 1]);
            }
        }
        return p;
    }

    protected static String[] with(String[] more, String... first) {
        return Stream.concat(Arrays.stream(first), Arrays.stream(more)).toArray(String[]::new);
    }

    /** The error code of the MQException the call throws. */
    protected static int code(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (MQException e) {
            return e.getErrorCode();
        }
        fail("no MQException");
        return 0;
    }
}
