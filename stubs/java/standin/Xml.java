package standin;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in backend (see README): a small XML element tree and a reader that splits an
 * XMPP stream into its top-level stanzas.
 */
public class Xml {
    public final String name;
    public final Map<String, String> attrs = new LinkedHashMap<>();
    public final List<Xml> children = new ArrayList<>();
    public String text = "";

    public Xml(String name) {
        this.name = name;
    }

    public static Xml of(String name, String... attributes) {
        Xml xml = new Xml(name);
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                xml.attrs.put(attributes[i], attributes[i + 1]);
            }
        }
        return xml;
    }

    public Xml add(Xml child) {
        children.add(child);
        return this;
    }

    public Xml text(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    public String attr(String key) {
        return attrs.get(key);
    }

    /** The first child with this local name, or null. */
    public Xml child(String localName) {
        for (Xml child : children) {
            if (localName.equals(child.localName())) {
                return child;
            }
        }
        return null;
    }

    public String childText(String localName) {
        Xml child = child(localName);
        return child == null ? null : child.text;
    }

    public String localName() {
        return name.substring(name.indexOf(':') + 1);
    }

    /** The xmlns attribute of this element. */
    public String ns() {
        return attrs.get("xmlns");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            sb.append(' ').append(e.getKey()).append("='").append(escape(e.getValue())).append('\'');
        }
        if (children.isEmpty() && text.isEmpty()) {
            return sb.append("/>").toString();
        }
        sb.append('>').append(escape(text));
        for (Xml child : children) {
            sb.append(child);
        }
        return sb.append("</").append(name).append('>').toString();
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int end = c == '&' ? s.indexOf(';', i) : -1;
            if (end < 0) {
                sb.append(c);
                continue;
            }
            String entity = s.substring(i + 1, end);
            switch (entity) {
                case "lt": sb.append('<'); break;
                case "gt": sb.append('>'); break;
                case "amp": sb.append('&'); break;
                case "quot": sb.append('"'); break;
                case "apos": sb.append('\''); break;
                default:
                    sb.appendCodePoint(entity.startsWith("#x") ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1)));
            }
            i = end;
        }
        return sb.toString();
    }

    /**
     * Reads an XMPP stream: the stream's own start tag is given back as an element without
     * children; after that each call returns one whole top-level element. Null at the stream's
     * end.
     */
    public static class StreamReader {
        private final Reader in;

        public StreamReader(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            return in.read();
        }

        /** The next stanza, the stream header (name ends in "stream"), or null when closed. */
        public Xml next() throws IOException {
            while (true) {
                int c = read();
                if (c < 0) {
                    return null;
                }
                if (c != '<') {
                    continue;
                }
                String tag = readTag();
                if (tag.startsWith("?") || tag.startsWith("!")) {
                    continue;
                }
                if (tag.startsWith("/")) {
                    return null;
                }
                Xml element = parseStart(tag);
                if (element.localName().equals("stream") || tag.endsWith("/")) {
                    return element;
                }
                readContent(element);
                return element;
            }
        }

        private void readContent(Xml element) throws IOException {
            StringBuilder text = new StringBuilder();
            while (true) {
                int c = read();
                if (c < 0) {
                    throw new IOException("stream ended inside " + element.name);
                }
                if (c != '<') {
                    text.append((char) c);
                    continue;
                }
                String tag = readTag();
                if (tag.startsWith("/")) {
                    element.text = unescape(text.toString());
                    return;
                }
                if (tag.startsWith("?") || tag.startsWith("!")) {
                    continue;
                }
                Xml child = parseStart(tag);
                element.children.add(child);
                if (!tag.endsWith("/")) {
                    readContent(child);
                }
            }
        }

        private String readTag() throws IOException {
            StringBuilder sb = new StringBuilder();
            char quote = 0;
            while (true) {
                int c = read();
                if (c < 0) {
                    throw new IOException("stream ended inside a tag");
                }
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = (char) c;
                } else if (c == '>') {
                    return sb.toString();
                }
                sb.append((char) c);
            }
        }

        private static Xml parseStart(String tag) {
            String body = tag.endsWith("/") ? tag.substring(0, tag.length() - 1) : tag;
            int i = 0;
            while (i < body.length() && !Character.isWhitespace(body.charAt(i))) {
                i++;
            }
            Xml element = new Xml(body.substring(0, i));
            while (true) {
                int eq = body.indexOf('=', i);
                if (eq < 0) {
                    return element;
                }
                String key = body.substring(i, eq).trim();
                int start = eq + 1;
                while (Character.isWhitespace(body.charAt(start))) {
                    start++;
                }
                char quote = body.charAt(start);
                int end = body.indexOf(quote, start + 1);
                element.attrs.put(key, unescape(body.substring(start + 1, end)));
                i = end + 1;
            }
        }
    }
}
