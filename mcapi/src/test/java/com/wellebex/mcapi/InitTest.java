/*
 * Drives the library end to end against the test server that MCTestSupport starts. Each test loads
 * a configuration, calls MCServers.MCInit, then checks the static state MCServers exposes: topic
 * servers, worker threads, subscribers, publishers, the error table, the log file and the event
 * queues. MCTestSupport.start destroys any earlier state and deletes the cache folder first. The
 * last test bypasses the network and feeds events straight into MCT2sdkCallback through two queues
 * it installs and removes itself.
 */
package com.wellebex.mcapi;

import static com.wellebex.mcapi.MCTestSupport.next;
import static com.wellebex.mcapi.MCTestSupport.rows;
import static com.wellebex.mcapi.MCTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellebex.mcapi.exception.MCPublishException;
import com.wellebex.mcapi.exception.MCSubscribeException;
import com.wellebex.mcapi.interfaces.ISubscriber;
import com.wellebex.mcapi.publish.MCPublisher;
import com.wellebex.mcapi.util.MCBlockingQueue;
import com.wellebex.t2sdk.common.core.context.ContextUtil;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Start-up, layouts, restart, topics, errors, log, event routing. */
public class InitTest {
    /**
     * Runs after every test, even a failing one, because MCServers keeps its servers and threads
     * in static fields that would otherwise carry into the next test.
     */
    @After
    public void stop() {
        MCServers.Destroy();
    }

    @Test
    public void singleLayoutConnectsLoadsTopicsAndStartsEveryThread() throws Exception {
        MCTestSupport.start("single.xml");
        // The order topic is read through the topic server held for client c1, so this fails if
        // topic loading or the client map is broken.
        assertEquals(3, MCServers.g_mapTopicServers.get("c1").GetTopicInfoByName("order").m_bReliableLevel);
        assertTrue(MCServers.g_subscribeThread.isAlive() && MCServers.g_subscribeTimeThread.isAlive());
        assertTrue(MCServers.g_PublishRecvThread.isAlive() && MCServers.g_PublishTimeThread.isAlive());
        assertEquals("No Topic Name", MCServers.GetErrorMsg(-101));
    }

    @Test
    public void publishOnlyTypeStartsNoSubscribeThreadAndReportsMissingSections() throws Exception {
        // With bad.xml only the publish side starts: g_subscribeThread stays null while the
        // publish receive thread runs.
        MCTestSupport.start("bad.xml");
        assertNull(MCServers.g_subscribeThread);
        assertTrue(MCServers.g_PublishRecvThread.isAlive());
        try {
            MCServers.GetSubscriber();
            fail();
        } catch (MCSubscribeException e) {
            // no <subscriber> section
        }
        try {
            MCServers.GetPublisher();
            fail();
        } catch (MCPublishException e) {
            // no <publisher> section
        }
    }

    @Test
    public void multiLayoutGivesEachItemItsOwnSubscriberAndPublisherAndTheFirstByDefault() throws Exception {
        MCTestSupport.start("multi.xml");
        // Without a name, GetSubscriber and GetPublisher return the instance for c1, the first
        // item; c2 has its own subscriber and a publisher whose clientName is c2.
        ISubscriber first = MCServers.GetSubscriber();
        assertSame(first, MCServers.GetSubscriber("c1"));
        assertNotSame(first, MCServers.GetSubscriber("c2"));
        MCPublisher publisher = (MCPublisher) MCServers.GetPublisher();
        assertSame(publisher, MCServers.GetPublisher("c1"));
        assertEquals("c2", ((MCPublisher) MCServers.GetPublisher("c2")).clientName);
        // The ternary maps any positive subscribe index to 0, so every successful subscription
        // passes whatever index it gets.
        assertEquals(0, first.SubscribeTopic(SubscribeTest.param("tick", null, null), 3000) > 0 ? 0 : 1);
        assertEquals(0, publisher.PubMsg("tick", rows("Code", "1"), 3000));
        // The callback second from the end of created is expected to belong to first, the only
        // subscriber on tick, so it must receive Code 1.
        assertEquals("1", next(RecordingCallback.created.get(RecordingCallback.created.size() - 2).received, "Code"));
    }

    @Test
    public void initAfterDestroyWorksAgain() throws Exception {
        MCTestSupport.start("single.xml");
        MCServers.GetSubscriber();
        // restart keeps the cache and the test server, so the subscriber taken next comes from
        // state rebuilt by MCInit, not from the instance fetched above.
        MCTestSupport.restart();
        ISubscriber subscriber = MCServers.GetSubscriber();
        subscriber.SubscribeTopic(SubscribeTest.param("quote", null, null), 3000);
        MCServers.GetPublisher().PubMsg("quote", rows("Code", "5"), 3000);
        assertEquals("5", next(RecordingCallback.last().received, "Code"));
    }

    @Test
    public void getTopicAndGetErrorMsgAnswerOnlyAfterInit() throws Exception {
        // GetTopic(false, ...) answers null both before any init and after Destroy; only after
        // MCInit does it return the dataset, here with five rows.
        MCServers.Destroy();
        assertNull(MCServers.GetTopic(false, 3000));
        MCTestSupport.start("single.xml");
        MCServers.Destroy();
        assertNull(MCServers.GetTopic(false, 3000));
        MCServers.MCInit();
        IDataset topics = MCServers.GetTopic(false, 3000);
        assertEquals(5, topics.getRowCount());
        // Counting this function's requests before and after shows that a forced GetTopic sends
        // exactly one more request.
        int asked = server().received(620707);
        assertNotNull(MCServers.GetTopic(true, 3000));
        assertEquals(asked + 1, server().received(620707));
        // A code absent from the table gets the fallback text.
        assertEquals("Unknown error.", MCServers.GetErrorMsg(-999));
    }

    @Test
    public void getErrorMsgIsNullBeforeInit() throws Exception {
        // Reflection nulls the private static g_ErrorMsg table to mimic the state before MCInit;
        // the finally block restores it so later tests still find the table.
        java.lang.reflect.Field table = MCServers.class.getDeclaredField("g_ErrorMsg");
        table.setAccessible(true);
        Object kept = table.get(null);
        table.set(null, null);
        try {
            assertNull(MCServers.GetErrorMsg(-101));
        } finally {
            table.set(null, kept);
        }
    }

    @Test
    public void writeLogAppendsToTheDaysFileInTheConfiguredDirectory() throws Exception {
        MCTestSupport.start("single.xml");
        MCServers.WriteLog("InitTest", "written by the test");
        // The file name is mclog- plus today's date in MM-dd-yyyy, under target/test-log.
        File log = new File("target/test-log/mclog-" + new SimpleDateFormat("MM-dd-yyyy").format(new Date()) + ".log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("written by the test"));
    }

    @Test
    public void callbackSendsPublishFunctionsToThePublishQueueAndTheRestToSubscribe() {
        // Capacity 10 is above the six events sent below.
        MCBlockingQueue<IEvent> subscribe = new MCBlockingQueue<IEvent>(10);
        MCBlockingQueue<IEvent> publish = new MCBlockingQueue<IEvent>(10);
        MCServers.g_subscribeQueue = subscribe;
        MCServers.g_publishQueue = publish;
        MCT2sdkCallback callback = new MCT2sdkCallback();
        // Three of these six functions are expected in the publish queue and three in the
        // subscribe queue, as MCT2sdkCallback sorts them.
        for (int function : new int[] {620704, 620711, 620716, 620701, 620705, 620706}) {
            callback.execute(ContextUtil.getServiceContext().getEventFactory().getEventByAlias(String.valueOf(function), 1), null);
        }
        // The static queue fields are cleared again so these hand-made queues do not stay in place
        // for later tests.
        MCServers.g_subscribeQueue = null;
        MCServers.g_publishQueue = null;
        assertEquals(3, publish.size());
        assertEquals(3, subscribe.size());
    }
}
