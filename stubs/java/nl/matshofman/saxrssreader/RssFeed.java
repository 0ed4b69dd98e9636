// Stand-in for matshofman's SAX RSS reader RssFeed: the items of an RSS 2.0 channel, in feed order.
package nl.matshofman.saxrssreader;

import java.util.ArrayList;

public class RssFeed {
    private final ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

    RssFeed() {
    }

    void addRssItem(RssItem item) {
        rssItems.add(item);
    }

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }
}
