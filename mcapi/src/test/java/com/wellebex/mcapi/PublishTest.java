package com.wellebex.mcapi;

import static com.wellebex.mcapi.MCTestSupport.CACHE;
import static com.wellebex.mcapi.MCTestSupport.await;
import static com.wellebex.mcapi.MCTestSupport.next;
import static com.wellebex.mcapi.MCTestSupport.rows;
import static com.wellebex.mcapi.MCTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellebex.mcapi.interfaces.ISubscriber;
import com.wellebex.mcapi.publish.MCPublishInfo;
import com.wellebex.mcapi.publish.MCPublisher;
import com.wellebex.mcapi.util.MCT2sdkServer;
import com.wellebex.t2sdk.common.core.context.ContextUtil;
import com.wellebex.t2sdk.common.share.event.CommonEvent_1;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.Charset;

/** The publisher, publishing and raw packets. */
public class PublishTest {
    private MCPublisher publisher;
    private RecordingCallback callback;

    @Before
    public void start() throws Exception {
        MCTestSupport.start("single.xml");
        ISubscriber subscriber = MCServers.GetSubscriber();
        callback = RecordingCallback.last();
        for (String topic : new String[] {"quote", "news", "order"}) {
            subscriber.SubscribeTopic(SubscribeTest.param(topic, null, null), 3000);
        }
        publisher = (MCPublisher) MCServers.GetPublisher();
    }

    @After
    public void stop() {
        server().answerPublishes = true;
        MCServers.Destroy();
    }

    private static String number(RecordingCallback callback) throws InterruptedException {
        IEvent event = callback.received.poll(3, java.util.concurrent.TimeUnit.SECONDS);
        return event == null ? null : event.getStringAttributeValue("96");
    }

    @Test
    public void thePublisherKeepsItsNameAcrossRestartsAndBoundsItsCache() throws Exception {
        String name = publisher.getPubName();
        assertTrue(name.startsWith("pub1\u0002"));
        assertTrue(new File(CACHE, "c1/PublishName.dat").exists());
        assertEquals(50, publisher.getMaxCacheCount());
        MCTestSupport.restart();
        assertEquals(name, ((MCPublisher) MCServers.GetPublisher()).getPubName());
    }

    @Test
    public void aNewNameIsTheBizNameTheMacAndFourCapitalLetters() throws Exception {
        for (int i = 0; i < 200; i++) {
            String name = new MCPublisher("pub1", 50, true, publisher.mcTopicSvr, "c1").getPubName();
            assertTrue(name, name.matches("pub1\u0002[^\u0002]*\u0002[A-Z]{4}"));
        }
    }

    @Test
    public void pubMsgNumbersEachTopicAndAsksForVerificationOnce() throws Exception {
        assertEquals(0, publisher.PubMsg("quote", rows("Code", "1"), 3000));
        assertEquals(0, publisher.PubMsg("quote", rows("Code", "2"), 3000));
        assertEquals("1", number(callback));
        assertEquals("2", number(callback));
        assertEquals(1, server().received(620710));
    }

    @Test
    public void pubMsgRejectsBadTopicsFiltersAndEmptyData() throws Exception {
        assertEquals(-111, publisher.PubMsg("", rows("Code", "1"), 3000));
        assertEquals(-111, publisher.PubMsg(null, rows("Code", "1"), 3000));
        assertEquals(-112, publisher.PubMsg("nosuch", rows("Code", "1"), 3000));
        assertEquals(-115, publisher.PubMsg("quote.stock", rows("Code", "1"), 3000));
        assertEquals(-115, publisher.PubMsg("quote.stock", rows("Market,Code", ",1"), 3000));
        String tooLong = new String(new char[64]).replace('\0', 'x');
        assertEquals(-115, publisher.PubMsg("quote.stock", rows("Market,Code", tooLong + ",1"), 3000));
        assertEquals(-115, publisher.PubMsg("quote", rows("Code"), 3000));
        assertEquals(-115, publisher.PubMsg("quote.stock", rows("Market,Code", ",1", "SZ,2"), 3000));
        assertEquals(0, publisher.PubMsg("quote.stock", rows("Market,Code", "SH,1", "SZ,2"), 3000));
    }

    @Test
    public void pubMsgFailsWhenTheVerificationCannotBeAskedFor() throws Exception {
        MCT2sdkServer.g_mapClients.remove("c1");
        assertEquals(-104, publisher.PubMsg("quote", rows("Code", "1"), 3000));
    }

    @Test
    public void levelTwoGoesThroughTheWindowUntilAcknowledged() throws Exception {
        assertEquals(0, publisher.PubMsg("news", rows("Code", "1"), 3000));
        assertEquals("1", number(callback));
        final MCPublishInfo info = publisher.getMapPublishInfo().get("news");
        assertTrue(await(3, () -> info.IsWindowEmpty()));
    }

    @Test
    public void levelThreeIsCachedToFilesAndItsNumberRecordedOnAck() throws Exception {
        assertEquals(0, publisher.PubMsg("order", rows("Code", "1"), 3000));
        assertEquals("1", number(callback));
        assertTrue(new File(CACHE, "c1/order-CacheMesageindex.inx").length() > 0);
        assertTrue(new File(CACHE, "c1/order-CacheMesage-0.data").length() > 0);
        assertTrue(await(3, () -> new File(CACHE, "c1/PubMsgNo.dat").length() > 0));
    }

    @Test
    public void onReciveQueuesARawAnswerToThePublishSide() throws Exception {
        server().answerPublishes = false;
        publisher.PubMsg("news", rows("Code", "1"), 3000);
        final MCPublishInfo info = publisher.getMapPublishInfo().get("news");
        Thread.sleep(300);
        assertTrue(!info.IsWindowEmpty());
        IEvent answer = ContextUtil.getServiceContext().getEventFactory().getEventByAlias("620704", 1);
        answer.setStringAttributeValue("95", publisher.getPubName());
        answer.setStringAttributeValue("88", "news");
        answer.setIntegerAttributeValue("96", 1);
        answer.setReturnCode(0);
        byte[] packet = ((CommonEvent_1) answer).packAllAttributes(Charset.defaultCharset().displayName());
        publisher.OnRecive(packet, packet.length);
        assertTrue(await(3, () -> info.IsWindowEmpty()));
    }
}
