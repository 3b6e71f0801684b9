/*
 * Checks the library's recovery paths against the test server: tick-out of equal subscriptions,
 * reconnecting after a server reset, replay and dedupe of level-3 messages held in the cache
 * folder, the publisher's timers, and restarts that keep or reset publisher names and numbers.
 * Many tests turn server().answerPublishes off so published messages stay unacknowledged, then
 * restart and check what is replayed. number reads attribute 96 of the next received event, which
 * these tests compare with the per-topic sequence 1, 2, 3, so order, gaps and duplicates show up
 * directly.
 */
package com.wellebex.mcapi;

import static com.wellebex.mcapi.MCTestSupport.CACHE;
import static com.wellebex.mcapi.MCTestSupport.await;
import static com.wellebex.mcapi.MCTestSupport.quiet;
import static com.wellebex.mcapi.MCTestSupport.rows;
import static com.wellebex.mcapi.MCTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.wellebex.mcapi.interfaces.ISubscriber;
import com.wellebex.mcapi.publish.MCPublishInfo;
import com.wellebex.mcapi.publish.MCPublisher;
import com.wellebex.mcapi.subscribe.MCSubscribeParameter;
import com.wellebex.mcapi.subscribe.MCSubscriber;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Tick-out, session reset, level-3 dedupe and rebuild, timers, restart. */
public class ReliabilityTest {
    /**
     * answerPublishes is switched back on before Destroy so the next test does not begin with
     * publishes left unanswered.
     */
    @After
    public void stop() {
        server().answerPublishes = true;
        MCServers.Destroy();
    }

    /**
     * Gives null rather than failing when nothing arrives in 3 s, so assertEquals reports a
     * missing message as null.
     */
    private static String number(RecordingCallback callback) throws InterruptedException {
        IEvent event = callback.received.poll(3, TimeUnit.SECONDS);
        return event == null ? null : event.getStringAttributeValue("96");
    }

    /**
     * Marks the subscription SetFromNow(true); the tests below use it to get back messages
     * published while no subscription stood.
     */
    private static MCSubscribeParameter fromNow(String topic) {
        MCSubscribeParameter param = SubscribeTest.param(topic, null, null);
        param.SetFromNow(true);
        return param;
    }

    /** Restarts with publish answers flowing, subscribes to topic, then takes the publisher, which replays. */
    private static RecordingCallback restartAndReplay(String topic) throws Exception {
        // restart keeps the cache folder holding the unacknowledged level-3 messages; answers are
        // turned on afterwards so the replay gets acknowledged.
        MCTestSupport.restart();
        server().answerPublishes = true;
        MCServers.GetSubscriber().SubscribeTopic(SubscribeTest.param(topic, null, null), 3000);
        RecordingCallback callback = RecordingCallback.last();
        // The publisher is taken last because taking it starts the replay, and the subscription
        // made above must already stand to receive it.
        MCServers.GetPublisher();
        return callback;
    }

    @Test
    public void anEqualSubscriptionElsewhereTicksOutTheFirstOnATickStrategyTopic() throws Exception {
        MCTestSupport.start("multi.xml");
        ISubscriber first = MCServers.GetSubscriber("c1");
        RecordingCallback firstCallback = RecordingCallback.last();
        ISubscriber second = MCServers.GetSubscriber("c2");
        RecordingCallback secondCallback = RecordingCallback.last();
        // Both c1 and c2 subscribe to tick with equal parameters; the second ticks out the first,
        // whose callback gets a notice starting with the topic name.
        first.SubscribeTopic(SubscribeTest.param("tick", null, null), 3000);
        second.SubscribeTopic(SubscribeTest.param("tick", null, null), 3000);
        assertTrue(firstCallback.ticks.poll(3, TimeUnit.SECONDS).startsWith("tick: "));
        MCServers.GetPublisher("c1").PubMsg("tick", rows("Code", "1"), 3000);
        assertEquals("1", MCTestSupport.next(secondCallback.received, "Code"));
        // quiet waits half a second, showing that the ticked-out subscriber received nothing in
        // that span.
        assertTrue(quiet(firstCallback.received));
    }

    @Test
    public void heartbeatsAreAnsweredAndAResetSubscriberConnectsAndSubscribesAgain() throws Exception {
        MCTestSupport.start("single.xml");
        ISubscriber subscriber = MCServers.GetSubscriber();
        final RecordingCallback callback = RecordingCallback.last();
        subscriber.SubscribeTopic(SubscribeTest.param("quote", null, null), 3000);
        // Waiting for two requests of this function lets the periodic exchange run before the
        // reset.
        assertTrue(await(3, () -> server().received(620703) >= 2));
        // connects is sampled before the reset; at least two more requests of this function must
        // follow within 20 s.
        int connects = server().received(620705);
        server().reset("sub1");
        assertTrue(await(20, () -> server().received(620705) >= connects + 2));
        // Publishing inside the condition retries until the resubscription stands, because a
        // message sent while the subscriber reconnects can go unseen.
        assertTrue(await(10, () -> {
            MCServers.GetPublisher().PubMsg("quote", rows("Code", "1"), 3000);
            return callback.received.poll(500, TimeUnit.MILLISECONDS) != null;
        }));
    }

    @Test
    public void afterAResetEachBornSubscriptionStandsOnceAndReceivesOnce() throws Exception {
        MCTestSupport.start("single.xml");
        MCSubscriber subscriber = (MCSubscriber) MCServers.GetSubscriber();
        RecordingCallback callback = RecordingCallback.last();
        subscriber.SubscribeTopic(SubscribeTest.param("quote", null, null), 3000);
        // One SubscribeTopic call leaves two entries, listed below as quote and born.
        assertTrue(await(3, () -> subscriber.m_mapSubscribeInfos.size() == 2));
        server().reset("sub1");
        assertTrue(await(3, () -> subscriber.m_mapSubscribeInfos.isEmpty()));
        // Calling TimeFunc directly, 101 and then 21 times, advances the subscriber's timed work
        // without waiting for its timer thread; the waits after each loop check that subscriptions
        // come back.
        for (int i = 0; i <= 100; i++) {
            subscriber.TimeFunc();
        }
        assertTrue(await(3, () -> !subscriber.m_mapSubscribeInfos.isEmpty()));
        for (int i = 0; i <= 20; i++) {
            subscriber.TimeFunc();
        }
        assertTrue(await(3, () -> subscriber.m_mapSubscribeInfos.size() >= 2));
        // Each subscription must stand exactly once after the reset, and the born message must
        // arrive once, which quiet then confirms.
        assertEquals("[quote0 , born1 Kind=A;]", SubscribeTest.listed(subscriber).toString());
        MCServers.GetPublisher().PubMsg("born", rows("Kind,Code", "A,1"), 3000);
        assertEquals("1", number(callback));
        assertTrue(quiet(callback.received));
    }

    @Test
    public void aFromNowSubscriptionGetsTheMessagesItMissedRebuiltByThePublisher() throws Exception {
        MCTestSupport.start("single.xml");
        ISubscriber subscriber = MCServers.GetSubscriber();
        RecordingCallback callback = RecordingCallback.last();
        MCPublisher publisher = (MCPublisher) MCServers.GetPublisher();
        // The first fromNow subscription gets 1 and 2; after it is cancelled, 3 and 4 go out to
        // nobody, and a new fromNow subscription must get them rebuilt, once each and in order.
        int index = subscriber.SubscribeTopic(fromNow("order"), 3000);
        publisher.PubMsg("order", rows("Code", "1"), 3000);
        publisher.PubMsg("order", rows("Code", "2"), 3000);
        assertEquals("1", number(callback));
        assertEquals("2", number(callback));
        subscriber.CancelSubscribeTopic(index);
        publisher.PubMsg("order", rows("Code", "3"), 3000);
        publisher.PubMsg("order", rows("Code", "4"), 3000);
        assertTrue(quiet(callback.received));
        subscriber.SubscribeTopic(fromNow("order"), 3000);
        assertEquals("3", number(callback));
        assertEquals("4", number(callback));
        assertTrue(quiet(callback.received));
        // Exactly two requests of this function are counted after the two fromNow subscriptions.
        assertEquals(2, server().received(620711));
    }

    @Test
    public void messagesRebuiltBeforeTheSubscribeAnswerIsDealtWithArriveInOrder() throws Exception {
        MCTestSupport.start("single.xml");
        MCSubscriber subscriber = (MCSubscriber) MCServers.GetSubscriber();
        RecordingCallback callback = RecordingCallback.last();
        MCPublisher publisher = (MCPublisher) MCServers.GetPublisher();
        int first = subscriber.SubscribeTopic(fromNow("order"), 3000);
        publisher.PubMsg("order", rows("Code", "1"), 3000);
        assertEquals("1", number(callback));
        subscriber.CancelSubscribeTopic(first);
        // Three messages are published while no subscription stands, so all three must be rebuilt.
        publisher.PubMsg("order", rows("Code", "2", "3", "4"), 3000);
        // The confirm callback sleeps 500 ms, so rebuilt messages arrive before the subscribe
        // answer is handled; they must still come out 2, 3, 4 and leave m_listRebulding empty.
        subscriber.setSubConfirmCallback((topic, name, answer) -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        int index = subscriber.SubscribeTopic(fromNow("order"), 3000);
        assertEquals("2", number(callback));
        assertEquals("3", number(callback));
        assertEquals("4", number(callback));
        assertTrue(quiet(callback.received));
        assertTrue(subscriber.m_mapSubscribeInfos.get(index).m_listRebulding.isEmpty());
    }

    @Test
    public void aRestartedSubscriberDropsAMessageItAlreadyReceived() throws Exception {
        MCTestSupport.start("single.xml");
        MCServers.GetSubscriber().SubscribeTopic(SubscribeTest.param("order", null, null), 3000);
        // With answers off, level-3 message 1 is delivered but never acknowledged, so it stays in
        // the publisher's cache across the restart.
        server().answerPublishes = false;
        MCServers.GetPublisher().PubMsg("order", rows("Code", "1"), 3000);
        assertEquals("1", number(RecordingCallback.last()));
        MCTestSupport.restart();
        MCServers.GetSubscriber().SubscribeTopic(SubscribeTest.param("order", null, null), 3000);
        RecordingCallback callback = RecordingCallback.last();
        // A rising count after GetPublisher shows the restarted publisher replayed message 1,
        // which the restarted subscriber must drop as already received, so only 2 arrives.
        int published = server().received(620704);
        MCPublisher publisher = (MCPublisher) MCServers.GetPublisher();
        assertTrue(await(3, () -> server().received(620704) > published));
        publisher.PubMsg("order", rows("Code", "2"), 3000);
        assertEquals("2", number(callback));
        assertTrue(quiet(callback.received));
    }

    @Test
    public void timersResendRefillTheWindowAndReportTopicNumbers() throws Exception {
        MCTestSupport.start("single.xml");
        // With answers off nothing is acknowledged: of 40 messages, 32 requests go out and the
        // send queue keeps the other 8.
        server().answerPublishes = false;
        MCPublisher publisher = (MCPublisher) MCServers.GetPublisher();
        String[] codes = new String[40];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = String.valueOf(i);
        }
        publisher.PubMsg("news", rows("Code", codes), 3000);
        final MCPublishInfo info = publisher.getMapPublishInfo().get("news");
        assertEquals(8, info.getSendQueue().GetSize());
        assertTrue(await(3, () -> server().received(620704) == 32));
        // Six direct TimeFunc calls trigger a resend, seen as the request count passing 32.
        for (int i = 0; i < 6; i++) {
            publisher.TimeFunc();
        }
        assertTrue(await(3, () -> server().received(620704) > 32));
        // Once answers flow, TimeFunc is called in every poll until both the window and the send
        // queue are empty.
        server().answerPublishes = true;
        assertTrue(await(10, () -> {
            publisher.TimeFunc();
            return info.IsWindowEmpty() && info.getSendQueue().GetSize() == 0;
        }));

        publisher.PubMsg("order", rows("Code", "1"), 3000);
        assertTrue(await(3, () -> publisher.getMapPublishInfo().get("order").IsWindowEmpty()));
        // 120 * 120 = 14400 direct TimeFunc calls must lead to exactly one request of function
        // 620716.
        for (int i = 0; i < 120 * 120; i++) {
            publisher.TimeFunc();
        }
        assertTrue(await(3, () -> server().received(620716) == 1));
    }

    @Test
    public void aRestartedPublisherContinuesItsNumbersAndReplaysWhatWasNotAcknowledged() throws Exception {
        MCTestSupport.start("single.xml");
        MCPublisher publisher = (MCPublisher) MCServers.GetPublisher();
        String name = publisher.getPubName();
        // Message 1 is acknowledged before answers stop, so the restart replays only 2 and 3, and
        // the new message continues the sequence as 4.
        publisher.PubMsg("order", rows("Code", "1"), 3000);
        assertTrue(await(3, () -> publisher.getMapPublishInfo().get("order").IsWindowEmpty()));
        server().answerPublishes = false;
        publisher.PubMsg("order", rows("Code", "2"), 3000);
        publisher.PubMsg("order", rows("Code", "3"), 3000);
        MCTestSupport.restart();
        server().answerPublishes = true;
        MCServers.GetSubscriber().SubscribeTopic(SubscribeTest.param("order", null, null), 3000);
        RecordingCallback callback = RecordingCallback.last();
        assertEquals(name, ((MCPublisher) MCServers.GetPublisher()).getPubName());
        assertEquals("2", number(callback));
        assertEquals("3", number(callback));
        MCServers.GetPublisher().PubMsg("order", rows("Code", "4"), 3000);
        assertEquals("4", number(callback));

        // Adding isResetNo="true" to the publisher element gives it a new name, removes
        // PubMsgNo.dat and starts numbering at 1 again, even though the Code sent is 5.
        MCTestSupport.restartWith("pubname=\"pub1\"", "pubname=\"pub1\" isResetNo=\"true\"");
        MCServers.GetSubscriber().SubscribeTopic(SubscribeTest.param("order", null, null), 3000);
        callback = RecordingCallback.last();
        MCPublisher renamed = (MCPublisher) MCServers.GetPublisher();
        assertNotEquals(name, renamed.getPubName());
        assertFalse(new File(CACHE, "c1/PubMsgNo.dat").exists());
        renamed.PubMsg("order", rows("Code", "5"), 3000);
        assertEquals("1", number(callback));
    }

    @Test
    public void aSubscribeOnlyHostWithNoCacheFolderKeepsItsSubscriberFile() throws Exception {
        // Deleting the cache and switching to type 1 gives a host with no cache folder;
        // GetSubscriber must still create c1/SubscribeGlobalMap.dat.
        MCTestSupport.delete(CACHE);
        MCTestSupport.restartWith("type=\"0\"", "type=\"1\"");
        MCServers.GetSubscriber();
        assertTrue(new File(CACHE, "c1/SubscribeGlobalMap.dat").exists());
    }

    @Test
    public void aRestartedPublisherReplaysInOrderAcrossAMultipleOfSixteen() throws Exception {
        MCTestSupport.start("single.xml");
        MCPublisher publisher = (MCPublisher) MCServers.GetPublisher();
        // 14 acknowledged messages, then 15 to 18 unacknowledged, make the replay cross number 16,
        // a multiple of sixteen, and it must still keep order.
        publisher.PubMsg("order", rows("Code", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14"), 3000);
        assertTrue(await(3, () -> publisher.getMapPublishInfo().get("order").IsWindowEmpty()));
        server().answerPublishes = false;
        publisher.PubMsg("order", rows("Code", "15", "16", "17", "18"), 3000);
        RecordingCallback callback = restartAndReplay("order");
        assertEquals("15", number(callback));
        assertEquals("16", number(callback));
        assertEquals("17", number(callback));
        assertEquals("18", number(callback));
    }

    @Test
    public void aRestartedPublisherReplaysTheLastSlotOfAFullCache() throws Exception {
        MCTestSupport.start("single.xml");
        MCPublisher publisher = (MCPublisher) MCServers.GetPublisher();
        String[] codes = new String[87];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = String.valueOf(i + 1);
        }
        // 87 messages are acknowledged first, so message 88 alone stays unacknowledged and must be
        // the one replayed after the restart.
        publisher.PubMsg("order", rows("Code", codes), 3000);
        assertTrue(await(3, () -> publisher.getMapPublishInfo().get("order").IsWindowEmpty()));
        server().answerPublishes = false;
        publisher.PubMsg("order", rows("Code", "88"), 3000);
        RecordingCallback callback = restartAndReplay("order");
        assertEquals("88", number(callback));
    }

    @Test(timeout = 30000)
    public void aRestartKeepsTheCacheOfATopicWhoseNameEndsWithAnother() throws Exception {
        MCTestSupport.delete(CACHE);
        // my.order, a second level-3 topic, ends with order; its cached message must survive the
        // restart and be replayed despite the cache of order.
        String order = "<topic TopicName=\"order\" TopicNo=\"4\" ReliableLevel=\"3\"/>";
        MCTestSupport.restartWith(order, order + "<topic TopicName=\"my.order\" TopicNo=\"6\" ReliableLevel=\"3\"/>");
        MCPublisher publisher = (MCPublisher) MCServers.GetPublisher();
        publisher.PubMsg("order", rows("Code", "1"), 3000);
        assertTrue(await(3, () -> publisher.getMapPublishInfo().get("order").IsWindowEmpty()));
        server().answerPublishes = false;
        publisher.PubMsg("my.order", rows("Code", "1"), 3000);
        RecordingCallback callback = restartAndReplay("my.order");
        assertEquals("1", number(callback));
    }

    @Test(timeout = 20000)
    public void aReplayEndsWhenACachedMessageCannotBeRead() throws Exception {
        // Deleting the data file of an unacknowledged message makes SendLastMsg meet an entry it
        // cannot read; the 20 s timeout fails the test if the replay does not end.
        MCTestSupport.start("single.xml");
        server().answerPublishes = false;
        MCPublisher publisher = (MCPublisher) MCServers.GetPublisher();
        publisher.PubMsg("order", rows("Code", "1"), 3000);
        assertTrue(new File(CACHE, "c1/order-CacheMesage-0.data").delete());
        publisher.SendLastMsg();
    }

    @Test
    public void aTopicWhoseLevelChangesBetweenRunsKeepsThePublishersNumbers() throws Exception {
        // news is published at level 2 and a restart raises it to level 3, then a plain restart
        // follows; order must still number its next message 3, after 1 and 2.
        MCTestSupport.start("single.xml");
        MCPublisher publisher = (MCPublisher) MCServers.GetPublisher();
        publisher.PubMsg("news", rows("Code", "1"), 3000);
        publisher.PubMsg("order", rows("Code", "1"), 3000);
        publisher.PubMsg("order", rows("Code", "2"), 3000);
        assertTrue(await(3, () -> publisher.getMapPublishInfo().get("order").IsWindowEmpty()));
        MCTestSupport.restartWith("TopicName=\"news\" TopicNo=\"3\" ReliableLevel=\"2\"", "TopicName=\"news\" TopicNo=\"3\" ReliableLevel=\"3\"");
        // The publisher is created once under the changed level before the plain restart.
        MCServers.GetPublisher();
        MCTestSupport.restart();
        MCServers.GetSubscriber().SubscribeTopic(SubscribeTest.param("order", null, null), 3000);
        MCServers.GetPublisher().PubMsg("order", rows("Code", "3"), 3000);
        assertEquals("3", number(RecordingCallback.last()));
    }
}
