package com.wellebex.mcapi;

import com.wellebex.mcstandin.MCStandIn;
import com.wellebex.t2sdk.common.share.dataset.DatasetService;
import com.wellebex.t2sdk.impl.client.T2Services;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts the library on a test configuration, with helpers the tests share. */
class MCTestSupport {
    static final File CACHE = new File("target/test-cache");

    /** No cache folder, the t2sdk stand-in started from the resource, then MCInit. */
    static void start(String resource) throws Exception {
        MCServers.Destroy();
        delete(CACHE);
        T2Services.getInstance().init(new File(MCTestSupport.class.getResource("/" + resource).toURI()).getPath());
        MCServers.MCInit();
    }

    /** Destroy, then MCInit on single.xml with one text replaced, keeping the cache. */
    static void restartWith(String from, String to) throws Exception {
        MCServers.Destroy();
        String xml = new String(Files.readAllBytes(Paths.get(MCTestSupport.class.getResource("/single.xml").toURI())), "UTF-8");
        Files.write(Paths.get("target/changed.xml"), xml.replace(from, to).getBytes("UTF-8"));
        T2Services.getInstance().init("target/changed.xml");
        MCServers.MCInit();
    }

    /** Destroy and MCInit again, keeping the cache and the stand-in. */
    static void restart() throws Exception {
        MCServers.Destroy();
        MCServers.MCInit();
    }

    static MCStandIn server() {
        return T2Services.getInstance().getServer();
    }

    /** A dataset with comma-separated columns and one comma-separated row per value. */
    static IDataset rows(String columns, String... values) {
        IDataset dataset = DatasetService.getDefaultInstance().getDataset();
        for (String column : columns.split(",")) {
            dataset.addColumn(column);
        }
        for (String row : values) {
            dataset.appendRow();
            String[] cells = row.split(",");
            for (int i = 0; i < cells.length; i++) {
                dataset.updateString(i + 1, cells[i]);
            }
        }
        return dataset;
    }

    /** The next received message's column value, or null when none comes within 3 s. */
    static String next(BlockingQueue<IEvent> queue, String column) throws InterruptedException {
        IEvent event = queue.poll(3, TimeUnit.SECONDS);
        if (event == null) {
            return null;
        }
        IDataset data = event.getEventDatas().getDataset(0);
        data.beforeFirst();
        data.next();
        return data.getString(column);
    }

    /** True when nothing more arrives within half a second. */
    static boolean quiet(BlockingQueue<IEvent> queue) throws InterruptedException {
        return queue.poll(500, TimeUnit.MILLISECONDS) == null;
    }

    /** Waits until the condition holds, at most seconds. */
    static boolean await(int seconds, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
