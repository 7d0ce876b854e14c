package com.alibaba.dts.shade.com.taobao.diamond.client;

import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Stand-in for the config-server client facade. The server is a folder: the config (dataId, group)
 * is the file {@code <diamond.dir>/<group>/<dataId>} (system property {@code diamond.dir}). One
 * poller thread checks the files of the registered listeners every {@code diamond.poll.interval}
 * ms (default 500) and calls {@code receiveConfigInfo} when a file's content changes (null once it
 * is removed), through the listener's executor when it gives one.
 */
public class Diamond {
    private static final Logger logger = LoggerFactory.getLogger(Diamond.class);

    private static final CopyOnWriteArrayList<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

    private static Thread poller;

    /**
     * Ignores its timeout argument and reads a file under diamond.dir; the real client uses the
     * timeout to limit its request to the config server.
     */
    public static String getConfig(String dataId, String group, long timeout) throws IOException {
        File file = file(dataId, group);
        if (!file.isFile()) {
            return null;
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void addListener(String dataId, String group, ManagerListener listener) {
        subscriptions.add(new Subscription(dataId, group, listener, read(dataId, group)));
        startPoller();
    }

    public static void removeListener(String dataId, String group, ManagerListener listener) {
        for (Subscription subscription : subscriptions) {
            if (subscription.listener == listener && subscription.dataId.equals(dataId)
                    && subscription.group.equals(group)) {
                subscriptions.remove(subscription);
            }
        }
    }

    private static File file(String dataId, String group) {
        String dir = System.getProperty("diamond.dir", System.getProperty("user.home") + File.separator + "diamond");
        return new File(new File(dir, group), dataId);
    }

    private static String read(String dataId, String group) {
        try {
            return getConfig(dataId, group, 0L);
        } catch (IOException e) {
            logger.warn("read config failed, dataId=" + dataId + ", group=" + group, e);
            return null;
        }
    }

    private static synchronized void startPoller() {
        if (poller != null) {
            return;
        }
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                long interval = Long.getLong("diamond.poll.interval", 500L);
                while (true) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        return;
                    }
                    for (Subscription subscription : subscriptions) {
                        subscription.check();
                    }
                }
            }
        }, "diamond-poller");
        poller.setDaemon(true);
        poller.start();
    }

    private static class Subscription {
        final String dataId;
        final String group;
        final ManagerListener listener;
        volatile String content;

        Subscription(String dataId, String group, ManagerListener listener, String content) {
            this.dataId = dataId;
            this.group = group;
            this.listener = listener;
            this.content = content;
        }

        void check() {
            final String now = read(dataId, group);
            if (Objects.equals(now, content)) {
                return;
            }
            content = now;
            Runnable notify = new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.receiveConfigInfo(now);
                    } catch (Throwable t) {
                        logger.error("listener failed, dataId=" + dataId + ", group=" + group, t);
                    }
                }
            };
            Executor executor = listener.getExecutor();
            if (executor != null) {
                executor.execute(notify);
            } else {
                notify.run();
            }
        }
    }
}
