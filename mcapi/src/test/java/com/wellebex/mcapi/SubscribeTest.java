/*
 * Exercises the subscriber side of the MC client library against a server started from single.xml
 * before each test and torn down after it. Each test subscribes through the shared subscriber,
 * publishes through the publisher, and reads what arrives from the recording callback's queue, or
 * checks the subscription list that GetSubcribeTopic fills in. Server-side counters of received
 * function numbers confirm connects and acknowledgements. The helpers build subscribe parameters
 * and filters and flatten the listed subscriptions into comparable strings.
 */
package com.wellebex.mcapi;

import static com.wellebex.mcapi.MCTestSupport.await;
import static com.wellebex.mcapi.MCTestSupport.next;
import static com.wellebex.mcapi.MCTestSupport.quiet;
import static com.wellebex.mcapi.MCTestSupport.rows;
import static com.wellebex.mcapi.MCTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wellebex.mcapi.interfaces.IPublisher;
import com.wellebex.mcapi.interfaces.ISubscriber;
import com.wellebex.mcapi.subscribe.MCSubscribeParameter;
import com.wellebex.mcapi.util.MCFilter;
import com.wellebex.t2sdk.common.share.dataset.DatasetService;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Subscribing, receiving, cancelling, listing, born subscriptions. */
public class SubscribeTest {
    private ISubscriber subscriber;
    private RecordingCallback callback;
    private IPublisher publisher;

    @Before
    public void start() throws Exception {
        MCTestSupport.start("single.xml");
        subscriber = MCServers.GetSubscriber();
        // The tests read deliveries from this recorder's received queue, and quiet() on it proves
        // nothing further arrived.
        callback = RecordingCallback.last();
        publisher = MCServers.GetPublisher();
    }

    @After
    public void stop() {
        // Tearing everything down lets the next test's start() connect afresh, so no subscriptions
        // leak between tests.
        MCServers.Destroy();
    }

    static MCSubscribeParameter param(String topic, String filterName, String filterValue) {
        MCSubscribeParameter param = new MCSubscribeParameter();
        param.SetTopicName(topic);
        param.SetFilter(filterName, filterValue);
        return param;
    }

    static MCFilter filter(String name, String value) {
        MCFilter filter = new MCFilter();
        filter.SetFilter(name, value);
        return filter;
    }

    /** The topic names GetSubcribeTopic lists, each followed by its born flag. */
    static List<String> listed(ISubscriber subscriber) {
        IDataset set = DatasetService.getDefaultInstance().getDataset();
        subscriber.GetSubcribeTopic(set);
        List<String> topics = new ArrayList<String>();
        for (set.beforeFirst(); set.hasNext();) {
            set.next();
            // Each row becomes topic name, born flag, a space, then the raw filter, e.g. "born1
            // Kind=A;" for the configured born subscription or "news0 " for a plain one with no
            // filter.
            topics.add(set.getString("TopicName") + set.getInt("IsBornTopic") + " " + set.getString("FilterRaw"));
        }
        return topics;
    }

    @Test
    public void getSubscriberHandsOutOneConnectedSubscriberWithTheConfiguredCallback() throws Exception {
        assertSame(subscriber, MCServers.GetSubscriber());
        // The server counts each 620705 event it gets, so two or more means the connect exchange
        // went past its first step.
        assertTrue(server().received(620705) >= 2);
        assertTrue(subscriber.SubscribeTopic(param("quote", null, null), 3000) > 0);
    }

    @Test
    public void subscribeConfirmsReusesEqualSubscriptionsAndRejectsUnknownTopics() throws Exception {
        RecordingConfirm.confirmed.clear();
        int index = subscriber.SubscribeTopic(param("quote.stock", "Market", "SH"), 3000);
        assertTrue(index > 0);
        assertEquals("quote.stock sub1 0", RecordingConfirm.confirmed.poll());
        // An equal topic and filter gives back the same index, while a different filter value must
        // get a new one.
        assertEquals(index, subscriber.SubscribeTopic(param("quote.stock", "Market", "SH"), 3000));
        assertTrue(subscriber.SubscribeTopic(param("quote.stock", "Market", "SZ"), 3000) != index);
        assertEquals(-101, subscriber.SubscribeTopic(param("nosuch", null, null), 3000));
    }

    @Test
    public void replaceDropsEveryOtherSubscription() throws Exception {
        subscriber.SubscribeTopic(param("quote", null, null), 3000);
        MCSubscribeParameter replacing = param("news", null, null);
        replacing.SetReplace(true);
        subscriber.SubscribeTopic(replacing, 3000);
        // Only the replacing subscription remains, so the later quote publication must not arrive.
        assertEquals("[news0 ]", listed(subscriber).toString());
        publisher.PubMsg("quote", rows("Code", "1"), 3000);
        publisher.PubMsg("news", rows("Code", "2"), 3000);
        assertEquals("2", next(callback.received, "Code"));
        assertTrue(quiet(callback.received));
    }

    @Test
    public void matchingPublicationsArriveInOrderAndAreAcknowledged() throws Exception {
        subscriber.SubscribeTopic(param("quote.stock", "Market", "SH"), 3000);
        // Rows 1 and 3 match Market=SH and arrive in that order; the SZ row must never reach the
        // callback.
        assertEquals(0, publisher.PubMsg("quote.stock", rows("Market,Code", "SH,1", "SZ,2", "SH,3"), 3000));
        assertEquals("1", next(callback.received, "Code"));
        assertEquals("3", next(callback.received, "Code"));
        assertTrue(quiet(callback.received));
        // The ack may come after delivery, so the server's 620706 count is polled for up to three
        // seconds.
        assertTrue(await(3, () -> server().received(620706) > 0));
    }

    @Test
    public void quickAckModeAcknowledgesEachMessageAtOnce() throws Exception {
        // Rewrites the subscriber element of the configuration to turn quickAckMode on and
        // restarts, so the fields above no longer apply and the servers are fetched again.
        MCTestSupport.restartWith("timeout=\"3000\"/>", "timeout=\"3000\" quickAckMode=\"true\"/>");
        MCServers.GetSubscriber().SubscribeTopic(param("quote", null, null), 3000);
        MCServers.GetPublisher().PubMsg("quote", rows("Code", "1", "2", "3"), 3000);
        // Three rows give exactly three acknowledgements when each is acked at once.
        assertTrue(await(3, () -> server().received(620706) == 3));
    }

    @Test
    public void aParentTopicsSubscriptionTakesItsChildren() throws Exception {
        // The server matches a child topic by the subscribed name plus ".", so "quote" also takes
        // "quote.stock".
        subscriber.SubscribeTopic(param("quote", null, null), 3000);
        publisher.PubMsg("quote.stock", rows("Market,Code", "SZ,7"), 3000);
        assertEquals("7", next(callback.received, "Code"));
    }

    @Test
    public void returnFieldsAndNameValueFiltersShapeWhatArrives() throws Exception {
        MCSubscribeParameter param = param("news", "Desk", "A");
        param.AppendReturnFiled("Code");
        subscriber.SubscribeTopic(param, 3000);
        publisher.PubMsg("news", rows("Desk,Code,Text", "B,1,x", "A,2,y"), 3000);
        // Row B fails Desk=A, and the return field list keeps only Code, so one column with value
        // 2 is left.
        IDataset data = callback.received.poll(3, java.util.concurrent.TimeUnit.SECONDS).getEventDatas().getDataset(0);
        assertEquals(1, data.getColumnCount());
        data.beforeFirst();
        data.next();
        assertEquals("2", data.getString("Code"));
    }

    @Test
    public void cancelStopsDeliveryAndRejectsUnknownIndexes() throws Exception {
        int index = subscriber.SubscribeTopic(param("quote", null, null), 3000);
        assertEquals(0, subscriber.CancelSubscribeTopic(index));
        // The index is gone after the first cancel, so a repeat is rejected rather than ignored.
        assertEquals(-106, subscriber.CancelSubscribeTopic(index));
        publisher.PubMsg("quote", rows("Code", "1"), 3000);
        assertTrue(quiet(callback.received));
    }

    @Test
    public void cancelByTopicAndFilterChecksItsArguments() throws Exception {
        subscriber.SubscribeTopic(param("quote.stock", "Market", "SH"), 3000);
        // Born subscriptions come with the connect answer, so the list is polled until the
        // configured one shows.
        assertTrue(await(3, () -> listed(subscriber).contains("born1 Kind=A;")));
        assertEquals(-130, subscriber.CancelSubscribeTopicEx("", filter("Market", "SH")));
        assertEquals(-108, subscriber.CancelSubscribeTopicEx("nosuch", filter("Market", "SH")));
        assertEquals(-129, subscriber.CancelSubscribeTopicEx("quote.stock", filter("Market", "SZ")));
        // The born subscription is refused by this call, which is why it is still listed at the
        // end.
        assertEquals(-132, subscriber.CancelSubscribeTopicEx("born", filter("Kind", "A")));
        assertEquals(0, subscriber.CancelSubscribeTopicEx("quote.stock", filter("Market", "SH")));
        assertEquals("[born1 Kind=A;]", listed(subscriber).toString());
    }

    @Test
    public void bornSubscriptionsAreListedAndReceive() throws Exception {
        assertTrue(await(3, () -> listed(subscriber).contains("born1 Kind=A;")));
        // Only the Kind=A row matches the born subscription's filter, so Code 2 alone arrives.
        publisher.PubMsg("born", rows("Kind,Code", "B,1", "A,2"), 3000);
        assertEquals("2", next(callback.received, "Code"));
        assertTrue(quiet(callback.received));
    }
}
