// Stand-in for matshofman's SAX RSS reader RssItem: one <item> of an RSS 2.0 feed. Missing elements give
// null; so does a pubDate that is not an RFC 822 date.
package nl.matshofman.saxrssreader;

import java.util.Date;
import java.util.HashMap;

public class RssItem {
    String title;
    String link;
    String description;
    String content;
    String author;
    Date pubDate;
    HashMap<String, String> enclosure;

    RssItem() {
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    /** The item's content:encoded element. */
    public String getContent() {
        return content;
    }

    /** The item's dc:creator, or its author element when it has no dc:creator. */
    public String getAuthor() {
        return author;
    }

    public Date getPubDate() {
        return pubDate;
    }

    /** The attributes of the item's enclosure element (url, type, length), or null without one. */
    public HashMap<String, String> getEnclosure() {
        return enclosure;
    }
}
