// Stand-in for matshofman's SAX RSS reader RssReader: downloads an RSS 2.0 feed and parses its items with SAX.
package nl.matshofman.saxrssreader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssReader {
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    private static final String DC_NS = "http://purl.org/dc/elements/1.1/";
    private static final int TIMEOUT_MS = 30000;

    private RssReader() {
    }

    public static RssFeed read(URL url) throws SAXException, IOException {
        URLConnection connection = url.openConnection();
        // Connect and read timeouts of 30 seconds are set here, so a silent server ends in an
        // exception, whereas the library reads through url.openStream(), which by default waits
        // without limit.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        InputStream in = connection.getInputStream();
        try {
            return read(new InputSource(in));
        } finally {
            in.close();
        }
    }

    /**
     * Private here, whereas the library also offers public reads from an InputStream.
     */
    private static RssFeed read(InputSource source) throws SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        Handler handler = new Handler();
        try {
            factory.newSAXParser().parse(source, handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        return handler.feed;
    }

    private static class Handler extends DefaultHandler {
        final RssFeed feed = new RssFeed();
        private final StringBuilder text = new StringBuilder();
        private RssItem item;
        private String rssAuthor;
        private int depth;
        private int itemDepth;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            depth++;
            text.setLength(0);
            if (item == null && "item".equals(localName) && uri.isEmpty()) {
                item = new RssItem();
                rssAuthor = null;
                itemDepth = depth;
            } else if (item != null && depth == itemDepth + 1 && "enclosure".equals(localName) && uri.isEmpty()) {
                HashMap<String, String> enclosure = new HashMap<String, String>();
                for (int i = 0; i < attributes.getLength(); i++) {
                    enclosure.put(attributes.getLocalName(i), attributes.getValue(i));
                }
                item.enclosure = enclosure;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Only elements inside an item are kept, so the channel's own title, link and
            // description are dropped, unlike the library's feed, which keeps them too.
            if (item != null) {
                if (depth == itemDepth) {
                    if (item.author == null) {
                        item.author = rssAuthor;
                    }
                    feed.addRssItem(item);
                    item = null;
                } else if (depth == itemDepth + 1) {
                    String value = text.toString().trim();
                    if (uri.isEmpty()) {
                        if ("title".equals(localName)) {
                            item.title = value;
                        } else if ("link".equals(localName)) {
                            item.link = value;
                        } else if ("description".equals(localName)) {
                            item.description = value;
                        } else if ("author".equals(localName)) {
                            rssAuthor = value;
                        } else if ("pubDate".equals(localName)) {
                            item.pubDate = parseDate(value);
                        }
                    } else if (CONTENT_NS.equals(uri) && "encoded".equals(localName)) {
                        item.content = value;
                    } else if (DC_NS.equals(uri) && "creator".equals(localName)) {
                        item.author = value;
                    }
                }
            }
            text.setLength(0);
            depth--;
        }
    }

    /** RFC 822 dates, as RSS 2.0 writes them: "Tue, 05 Mar 2024 10:00:00 +0000" (day name optional). */
    private static Date parseDate(String value) {
        String[] patterns = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
