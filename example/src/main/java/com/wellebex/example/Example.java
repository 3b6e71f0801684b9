/*
 * Runs one publish-and-subscribe round trip through the message-center API and prints each stage.
 * The SDK configuration is loaded first, because MCServers reads it during MCInit. Main then
 * creates a subscriber and a publisher and sends a two-row dataset. It polls
 * PrintCallback.received, a counter the callback increments on another thread, before listing
 * subscriptions, cancelling and shutting down.
 */
package com.wellebex.example;

import com.wellebex.mcapi.MCServers;
import com.wellebex.mcapi.interfaces.IPublisher;
import com.wellebex.mcapi.interfaces.ISubscriber;
import com.wellebex.mcapi.subscribe.MCSubscribeParameter;
import com.wellebex.t2sdk.common.share.dataset.DatasetService;
import com.wellebex.t2sdk.impl.client.T2Services;
import com.wellebex.t2sdk.interfaces.share.dataset.IDataset;

/**
 * The host application's part: starts the t2sdk stand-in from example.xml, subscribes to
 * quote.stock for Market SH, publishes one SH and one SZ row and prints what arrives.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // The first argument, if given, replaces the configuration path; MCInit throws MCException
        // if this step has not run.
        T2Services.getInstance().init(args.length > 0 ? args[0] : "example.xml");
        MCServers.MCInit();

        // Asks the first registered topic server for its topics, passing false as the force flag,
        // with a 3000 ms timeout.
        IDataset topics = MCServers.GetTopic(false, 3000);
        System.out.println("topics: " + rows(topics));

        // With no subscriber registered yet, one is built from the configuration, and its callback
        // class is instantiated by reflection from the subcallback property.
        ISubscriber subscriber = MCServers.GetSubscriber();
        MCSubscribeParameter param = new MCSubscribeParameter();
        param.SetTopicName("quote.stock");
        param.SetFilter("Market", "SH");
        int index = subscriber.SubscribeTopic(param, 3000);
        System.out.println("subscribed to quote.stock for Market=SH: index " + index);

        IPublisher publisher = MCServers.GetPublisher();
        IDataset quotes = DatasetService.getDefaultInstance().getDataset();
        quotes.addColumn("Market");
        quotes.addColumn("Code");
        quotes.addColumn("Price");
        quotes.appendRow();
        quotes.updateString("Market", "SH");
        quotes.updateString("Code", "600000");
        quotes.updateString("Price", "10.50");
        quotes.appendRow();
        quotes.updateString("Market", "SZ");
        quotes.updateString("Code", "000001");
        quotes.updateString("Price", "9.80");
        System.out.println("published two rows: " + publisher.PubMsg("quote.stock", quotes, 3000));

        // Waits at most 50 × 100 ms = 5 s, stopping as soon as the callback has counted a message.
        for (int i = 0; i < 50 && PrintCallback.received == 0; i++) {
            Thread.sleep(100);
        }
        // Gives later deliveries a little time to print before the subscriptions are listed.
        Thread.sleep(300);

        IDataset subscriptions = DatasetService.getDefaultInstance().getDataset();
        subscriber.GetSubcribeTopic(subscriptions);
        System.out.println("subscriptions: " + rows(subscriptions));
        System.out.println("cancelled: " + subscriber.CancelSubscribeTopic(index));
        MCServers.Destroy();
    }

    /** The rows of a dataset as text. */
    static String rows(IDataset dataset) {
        StringBuilder text = new StringBuilder();
        // Columns are numbered from 1, and null or empty values are skipped, so an all-empty row
        // prints only its indent.
        for (dataset.beforeFirst(); dataset.hasNext();) {
            dataset.next();
            text.append("\n  ");
            for (int i = 1; i <= dataset.getColumnCount(); i++) {
                String value = dataset.getString(i);
                if (value != null && value.length() > 0) {
                    text.append(dataset.getColumnName(i)).append('=').append(value).append(' ');
                }
            }
        }
        return text.toString();
    }
}
