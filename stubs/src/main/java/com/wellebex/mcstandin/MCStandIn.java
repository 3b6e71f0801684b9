// Stand-in for the message-centre (MC) server, which cannot be had here. It runs in the same JVM
// as the library; every t2sdk stand-in client reaches it. It computes each answer from what it
// holds and what it is sent. It leaves undone: send intervals and app data (passed on by the
// library, not acted on here), acks from subscribers (taken, nothing is resent to them), and
// duplicate suppression of publications (subscribers drop repeats themselves).
package com.wellebex.mcstandin;

import com.wellebex.t2sdk.common.core.context.ContextUtil;
import com.wellebex.t2sdk.common.share.dataset.DatasetService;
import com.wellebex.t2sdk.impl.client.T2Client;
import com.wellebex.t2sdk.interfaces.configuration.IElement;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;
import com.wellebex.t2sdk.interfaces.share.event.IEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Configured by the &lt;mcserver heartbeat="ticks"&gt; element: &lt;topic&gt; children carry the
 * columns of the topic table as attributes, &lt;born subname=".." TopicName=".."
 * FilterFValue1=".."&gt; children the subscriptions a subscriber gets at connect.
 */
public class MCStandIn {
    private static final String[] TOPIC_COLUMNS = {"TopicName", "TopicNo", "ReliableLevel", "IssuePriority",
            "MsgLifetime", "Stutas", "TickStrategy", "BusinessVerify", "Local", "FilterField1", "FilterField2",
            "FilterField3", "FilterField4", "FilterField5", "FilterField6", "FilterField7", "FilterField8",
            "FilterField9", "FilterField10", "FilterField11", "FilterField12", "FilterField13", "FilterField14",
            "FilterField15", "FilterField16", "SubscribeStr", "PublishStr", "TopicCrc"};

    /** False holds back the answers to publications, as if they were lost on the way. */
    public volatile boolean answerPublishes = true;

    private final BlockingQueue<Runnable> inbox = new LinkedBlockingQueue<Runnable>();
    private volatile boolean running = true;
    private final List<IElement> topics = new ArrayList<IElement>();
    private final List<IElement> borns = new ArrayList<IElement>();
    private final int heartbeatTicks;
    private int lastSessionNo = 1000;
    private int lastVerifyNo = 0;
    private final Map<Integer, Session> sessions = new LinkedHashMap<Integer, Session>();
    private final Map<String, T2Client> publishers = new HashMap<String, T2Client>();
    private final Map<String, Long> lastNos = new HashMap<String, Long>();
    private final Map<String, Subscription> rebuilds = new HashMap<String, Subscription>();
    private final Map<Integer, Integer> received = new HashMap<Integer, Integer>();

    private static class Session {
        int own;
        int subscriber;
        String name;
        T2Client client;
        boolean established;
        int sequence;
        Map<Integer, Subscription> subscriptions = new LinkedHashMap<Integer, Subscription>();
    }

    private static class Subscription {
        Session session;
        int index;
        String topic;
        String[] filter;
        String returnFields;
        long pending;
    }

    public MCStandIn(IElement config) {
        heartbeatTicks = config == null || config.getProterty("heartbeat") == null ? 20
                : Integer.parseInt(config.getProterty("heartbeat"));
        if (config != null) {
            topics.addAll(config.getChildren("topic"));
            borns.addAll(config.getChildren("born"));
        }
        Thread worker = new Thread(new Runnable() {
            public void run() {
                work();
            }
        }, "mc-stand-in");
        worker.setDaemon(true);
        worker.start();
    }

    /** An event from a client; answer, when given, takes the answer of a synchronous call. */
    public void accept(final T2Client client, final IEvent event, final BlockingQueue<IEvent> answer) {
        inbox.add(new Runnable() {
            public void run() {
                handle(client, event, answer);
            }
        });
    }

    /** Tells every session of that subscriber to start again, and forgets them. */
    public void reset(final String subscriberName) {
        inbox.add(new Runnable() {
            public void run() {
                for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
                    Session session = it.next();
                    if (session.name.equals(subscriberName)) {
                        sendReset(session.client, session.own, session.subscriber);
                        it.remove();
                    }
                }
            }
        });
    }

    /** How many events of that function number the clients sent. */
    public synchronized int received(int function) {
        Integer count = received.get(function);
        return count == null ? 0 : count;
    }

    public void stop() {
        running = false;
    }

    private void work() {
        long beatMillis = Math.max(50, heartbeatTicks * 50L);
        long nextBeat = System.currentTimeMillis() + beatMillis;
        while (running) {
            try {
                Runnable job = inbox.poll(Math.max(1, nextBeat - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                synchronized (this) {
                    if (job != null && running) {
                        job.run();
                    }
                    if (System.currentTimeMillis() >= nextBeat) {
                        for (Session session : sessions.values()) {
                            if (session.established) {
                                send(session.client, connected(event(620703, 0), session));
                            }
                        }
                        nextBeat = System.currentTimeMillis() + beatMillis;
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                System.err.println("mc stand-in: " + e);
            }
        }
    }

    private void handle(T2Client client, IEvent event, BlockingQueue<IEvent> answer) {
        int function = (int) event.getIntegerAttributeValue("5");
        received.put(function, received(function) + 1);
        switch (function) {
        case 620707:
            IEvent topicAnswer = event(620707, 1);
            topicAnswer.setReturnCode(0);
            IDataset table = dataset(TOPIC_COLUMNS);
            for (IElement topic : topics) {
                appendRow(table, topic, TOPIC_COLUMNS);
            }
            topicAnswer.putEventData(table);
            reply(client, answer, topicAnswer);
            break;
        case 620705:
            connect(client, event);
            break;
        case 620701:
            subscribe(client, event, answer);
            break;
        case 620702:
            Session session = held(client, event);
            if (session != null) {
                session.subscriptions.remove(Integer.parseInt(event.getStringArrayAttributeValue("91")[0]));
            }
            break;
        case 620703:
        case 620706:
            held(client, event);
            break;
        case 620710:
            publishers.put(event.getStringAttributeValue("95"), client);
            IEvent verify = event(620710, 1);
            verify.setReturnCode(0);
            verify.setIntegerAttributeValue("97", ++lastVerifyNo);
            verify.setStringAttributeValue("88", event.getStringAttributeValue("88"));
            verify.setStringAttributeValue("95", event.getStringAttributeValue("95"));
            reply(client, answer, verify);
            break;
        case 620704:
            publish(client, event);
            break;
        case 620716:
            publishers.put(event.getStringAttributeValue("95"), client);
            IDataset numbers = event.getEventDatas().getDataset(0);
            for (numbers.beforeFirst(); numbers.hasNext();) {
                numbers.next();
                record(event.getStringAttributeValue("95"), numbers.getString("TopicName"), numbers.getInt("GlobalNo"));
            }
            break;
        case 620711:
            rebuilt(event);
            break;
        default:
            break;
        }
    }

    private void connect(T2Client client, IEvent event) {
        long status = event.getIntegerAttributeValue("89");
        if (status == 1) {
            String name = event.getStringAttributeValue("95");
            for (Iterator<Session> it = sessions.values().iterator(); it.hasNext();) {
                Session old = it.next();
                if (old.client == client && old.name.equals(name)) {
                    it.remove();
                }
            }
            Session session = new Session();
            session.own = ++lastSessionNo;
            session.subscriber = Integer.parseInt(event.getStringArrayAttributeValue("90")[0]);
            session.name = name;
            session.client = client;
            sessions.put(session.own, session);

            IEvent synAck = event(620705, 1);
            synAck.setIntegerAttributeValue("89", 2);
            synAck.setReturnCode(0);
            synAck.setStringArrayAttributeValue("90", new String[] {String.valueOf(session.own),
                    String.valueOf(session.subscriber), "1", "1", "0", String.valueOf(heartbeatTicks)});
            synAck.setStringArrayAttributeValue("10", new String[] {"mc", String.valueOf(session.own)});
            String[] columns = new String[17];
            columns[0] = "TopicName";
            for (int i = 1; i <= 16; i++) {
                columns[i] = "FilterFValue" + i;
            }
            IDataset born = dataset(columns);
            for (IElement item : borns) {
                if (name.equals(item.getProterty("subname"))) {
                    appendRow(born, item, columns);
                }
            }
            if (born.getRowCount() > 0) {
                synAck.putEventData(born);
            }
            send(client, synAck);
        } else if (status == 3) {
            Session session = held(client, event);
            if (session != null) {
                session.established = true;
            }
        } else if (status == 4) {
            sessions.remove(Integer.parseInt(event.getStringArrayAttributeValue("90")[1]));
        }
    }

    private void subscribe(T2Client client, IEvent event, BlockingQueue<IEvent> answer) {
        String[] info = event.getStringArrayAttributeValue("91");
        String name = event.getStringAttributeValue("88");
        IEvent result = event(620701, 1);
        result.setStringArrayAttributeValue("91", info);
        result.setStringAttributeValue("88", name);
        result.setStringArrayAttributeValue("90", reversed(event.getStringArrayAttributeValue("90")));
        Session session = held(client, event);
        IElement topic = topic(name);
        if (session == null || topic == null) {
            result.setReturnCode(session == null ? -137 : -127);
            result.setStringAttributeValue("20", session == null ? "No Session Info" : "Service Topic Not Exist");
            reply(client, answer, result);
            return;
        }
        Subscription subscription = new Subscription();
        subscription.session = session;
        subscription.index = Integer.parseInt(info[0]);
        subscription.topic = name;
        subscription.filter = event.hasAttribute("94") ? event.getStringArrayAttributeValue("94") : new String[0];
        subscription.returnFields = info.length > 2 ? info[2] : "";
        if (info.length > 3 && "1".equals(info[3])) {
            session.subscriptions.clear();
        }
        if (!"0".equals(value(topic, "TickStrategy")) && value(topic, "TickStrategy").length() > 0) {
            for (Session other : sessions.values()) {
                Iterator<Subscription> it = other.subscriptions.values().iterator();
                while (other != session && it.hasNext()) {
                    Subscription held = it.next();
                    if (held.topic.equals(name) && Arrays.equals(held.filter, subscription.filter)) {
                        it.remove();
                        IEvent tick = connected(event(620715, 0), other);
                        tick.setStringArrayAttributeValue("91", new String[] {String.valueOf(held.index)});
                        tick.setStringAttributeValue("88", name);
                        tick.setStringAttributeValue("20", "The Topic Hava TickStrategy,Have The Same Subscribe");
                        send(other.client, tick);
                    }
                }
            }
        }
        session.subscriptions.put(subscription.index, subscription);

        List<IEvent> requests = new ArrayList<IEvent>();
        IDataset lastReceived = event.getEventDatas().getDataset(0);
        boolean fromNow = info.length > 4 && "1".equals(info[4]);
        if (fromNow && lastReceived != null && Integer.parseInt("0" + value(topic, "ReliableLevel")) >= 3) {
            for (lastReceived.beforeFirst(); lastReceived.hasNext();) {
                lastReceived.next();
                String sender = lastReceived.getString("BizName");
                Long last = lastNos.get(sender + "\n" + lastReceived.getString("TopicName"));
                long from = lastReceived.getInt("MsgNo") + 1L;
                if (last != null && last >= from && publishers.containsKey(sender)) {
                    IEvent request = event(620711, 0);
                    request.setStringAttributeValue("88", lastReceived.getString("TopicName"));
                    request.setStringArrayAttributeValue("95", new String[] {sender});
                    request.setStringArrayAttributeValue("96", new String[] {String.valueOf(from), String.valueOf(last)});
                    request.setStringArrayAttributeValue("10", new String[] {String.valueOf(session.own), info[0]});
                    requests.add(request);
                    subscription.pending += last - from + 1;
                }
            }
        }
        if (!requests.isEmpty()) {
            rebuilds.put(session.own + "," + info[0], subscription);
        }
        result.setReturnCode(0);
        result.setIntegerAttributeValue("93", requests.isEmpty() ? 1 : 0);
        IDataset children = dataset("lpTopicName");
        for (IElement child : topics) {
            if (value(child, "TopicName").startsWith(name + ".")) {
                children.appendRow();
                children.updateString("lpTopicName", value(child, "TopicName"));
            }
        }
        result.putEventData(children);
        reply(client, answer, result);
        for (IEvent request : requests) {
            send(publishers.get(request.getStringAttributeValue("95")), request);
        }
    }

    private void publish(T2Client client, IEvent event) {
        String publisher = event.getStringAttributeValue("95");
        String topic = event.getStringAttributeValue("88");
        publishers.put(publisher, client);
        record(publisher, topic, event.getIntegerAttributeValue("96"));
        String[] slots = event.hasAttribute("94") ? event.getStringArrayAttributeValue("94") : new String[0];
        IDataset data = event.getEventDatas().getDataset(0);
        for (Session session : new ArrayList<Session>(sessions.values())) {
            for (Subscription subscription : session.subscriptions.values()) {
                if (matches(subscription, topic, slots, data)) {
                    push(subscription, event, "0");
                }
            }
        }
        if (answerPublishes) {
            event.changeToresponse();
            event.setReturnCode(0);
            send(client, event);
        }
    }

    private static boolean matches(Subscription subscription, String topic, String[] slots, IDataset data) {
        if (!topic.equals(subscription.topic) && !topic.startsWith(subscription.topic + ".")) {
            return false;
        }
        String[] filter = subscription.filter;
        for (int i = 0; i < filter.length && i < 16; i++) {
            if (filter[i].length() > 0 && (i >= slots.length || !filter[i].equals(slots[i]))) {
                return false;
            }
        }
        for (int i = 16; i + 1 < filter.length; i += 2) {
            if (filter[i].length() > 0) {
                if (data == null || data.getRowCount() == 0) {
                    return false;
                }
                data.beforeFirst();
                data.next();
                if (!filter[i + 1].equals(data.getString(filter[i]))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** An answer from a publisher to a rebuild request: its data, when it carries no error, goes on to the subscriber. */
    private void rebuilt(IEvent event) {
        String[] route = event.hasAttribute("9") ? event.getStringArrayAttributeValue("9")
                : event.getStringArrayAttributeValue("10");
        Subscription subscription = route == null || route.length < 2 ? null : rebuilds.get(route[0] + "," + route[1]);
        if (subscription == null) {
            return;
        }
        if (event.hasAttribute("9") && event.getReturnCode() == 0 && event.getEventDatas().getDatasetCount() > 0) {
            push(subscription, event, "1");
        }
        if (--subscription.pending <= 0 || !event.hasAttribute("9")) {
            rebuilds.remove(route[0] + "," + route[1]);
            IEvent end = event(0, 0);
            end.setStringAttributeValue("88", subscription.topic);
            push(subscription, end, "2");
        }
    }

    private void push(Subscription subscription, IEvent from, String status) {
        Session session = subscription.session;
        String sequence = String.valueOf(++session.sequence);
        IEvent push = event(620706, 0);
        push.setStringArrayAttributeValue("90", new String[] {String.valueOf(session.own),
                String.valueOf(session.subscriber), sequence, sequence, String.valueOf(subscription.index)});
        push.setStringAttributeValue("88", from.getStringAttributeValue("88"));
        push.setStringAttributeValue("95", from.getStringAttributeValue("95"));
        push.setStringAttributeValue("96", from.getStringAttributeValue("96"));
        push.setIntegerAttributeValue("93", Long.parseLong(status));
        IDataset data = from.getEventDatas().getDataset(0);
        if (data != null) {
            push.putEventData(subscription.returnFields.length() > 0 ? only(data, subscription.returnFields) : data);
        }
        send(session.client, push);
    }

    /** The columns of data named in fields (separated by char 2). */
    private static IDataset only(IDataset data, String fields) {
        List<String> wanted = Arrays.asList(fields.split("\u0002"));
        List<Integer> kept = new ArrayList<Integer>();
        IDataset result = DatasetService.getDefaultInstance().getDataset();
        for (int i = 1; i <= data.getColumnCount(); i++) {
            if (wanted.contains(data.getColumnName(i))) {
                kept.add(i);
                result.addColumn(data.getColumnName(i), data.getColumnType(i));
            }
        }
        for (data.beforeFirst(); data.hasNext();) {
            data.next();
            result.appendRow();
            for (int i = 0; i < kept.size(); i++) {
                if (data.getColumnType(kept.get(i)) == 'R') {
                    result.updateByteArray(i + 1, data.getByteArray(kept.get(i)));
                } else {
                    result.updateString(i + 1, data.getString(kept.get(i)));
                }
            }
        }
        return result;
    }

    /** The session an event from a subscriber names ("90" = [its number, ours]); a reset if none. */
    private Session held(T2Client client, IEvent event) {
        String[] numbers = event.getStringArrayAttributeValue("90");
        Session session = sessions.get(Integer.parseInt(numbers[1]));
        if (session == null) {
            sendReset(client, Integer.parseInt(numbers[1]), Integer.parseInt(numbers[0]));
        }
        return session;
    }

    private void sendReset(T2Client client, int own, int subscriber) {
        IEvent reset = event(620705, 1);
        reset.setIntegerAttributeValue("89", 4);
        reset.setStringArrayAttributeValue("90", new String[] {String.valueOf(own), String.valueOf(subscriber)});
        send(client, reset);
    }

    private void record(String publisher, String topic, long number) {
        Long last = lastNos.get(publisher + "\n" + topic);
        lastNos.put(publisher + "\n" + topic, last == null ? number : Math.max(last, number));
    }

    private IElement topic(String name) {
        for (IElement topic : topics) {
            if (value(topic, "TopicName").equals(name)) {
                return topic;
            }
        }
        return null;
    }

    private static String value(IElement element, String name) {
        String value = element.getProterty(name);
        return value == null ? "" : value;
    }

    /** A row holding the element's attributes of those column names. */
    private static void appendRow(IDataset dataset, IElement element, String[] columns) {
        dataset.appendRow();
        for (String column : columns) {
            dataset.updateString(column, value(element, column));
        }
    }

    private static String[] reversed(String[] numbers) {
        List<String> list = new ArrayList<String>(Arrays.asList(numbers));
        Collections.reverse(list);
        return list.toArray(new String[0]);
    }

    private static IEvent connected(IEvent event, Session session) {
        event.setStringArrayAttributeValue("90", new String[] {String.valueOf(session.own), String.valueOf(session.subscriber)});
        return event;
    }

    private static IEvent event(int function, int type) {
        return ContextUtil.getServiceContext().getEventFactory().getEventByAlias(String.valueOf(function), type);
    }

    private static IDataset dataset(String... columns) {
        IDataset dataset = DatasetService.getDefaultInstance().getDataset();
        for (String column : columns) {
            dataset.addColumn(column);
        }
        return dataset;
    }

    private static void reply(T2Client client, BlockingQueue<IEvent> answer, IEvent event) {
        if (answer != null) {
            answer.add(event);
        } else {
            send(client, event);
        }
    }

    private static void send(T2Client client, IEvent event) {
        try {
            client.deliver(event);
        } catch (RuntimeException e) {
            // the client's library is not running: the event is lost, as on a closed connection
        }
    }
}
