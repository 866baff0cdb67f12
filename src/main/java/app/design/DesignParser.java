/*
 * Turns a layout string into a tree of AttrSet elements in one forward scan. parse skips any
 * leading "<?" or "<!" declarations, then element reads a tag name, its attributes and, unless the
 * tag closes itself, its text and child elements up to the closing tag, calling itself for each
 * child. Both methods share the scan position pos, so each call leaves it just past what it
 * consumed.
 */
package app.design;

/**
 * Parses the XML subset of layouts and designs: elements, quoted attributes, text, comments and
 * the five predefined entities.
 */
public final class DesignParser {
    private String xml;
    private int pos;

    public DesignParser() {
    }

    // Returns the root element.
    public final AttrSet parse(String xml) {
        this.xml = xml;
        pos = 0;
        while (true) {
            pos = xml.indexOf('<', pos);
            if (xml.startsWith("<?", pos) || xml.startsWith("<!", pos)) {
                pos = xml.indexOf('>', pos);
            } else {
                return element();
            }
        }
    }

    private AttrSet element() {
        int start = ++pos;
        // The tag name ends at whitespace, '/' or '>'.
        while (" \t\r\n/>".indexOf(xml.charAt(pos)) < 0) {
            pos++;
        }
        AttrSet element = new AttrSet(xml.substring(start, pos));
        while (true) {
            while (xml.charAt(pos) <= ' ') {
                pos++;
            }
            if (xml.charAt(pos) == '/') {
                pos += 2;
                return element;
            }
            if (xml.charAt(pos) == '>') {
                pos++;
                break;
            }
            int equals = xml.indexOf('=', pos);
            // The character right after '=' is taken as the quote, so single and double quotes
            // both work.
            int end = xml.indexOf(xml.charAt(equals + 1), equals + 2);
            element.attributes.put(xml.substring(pos, equals).trim(), decode(xml.substring(equals + 2, end)));
            pos = end + 1;
        }
        StringBuffer text = new StringBuffer();
        while (true) {
            int next = xml.indexOf('<', pos);
            text.append(xml.substring(pos, next));
            pos = next;
            if (xml.startsWith("</", pos)) {
                pos = xml.indexOf('>', pos) + 1;
                break;
            } else if (xml.startsWith("<!--", pos)) {
                pos = xml.indexOf("-->", pos) + 3;
            } else {
                element.children.addElement(element());
            }
        }
        // Text pieces around child elements are joined before trimming, so "a<b/>c" gives the text
        // "ac".
        element.text = decode(text.toString().trim());
        return element;
    }

    private static String decode(String text) {
        String[] entities = { "&lt;", "<", "&gt;", ">", "&quot;", "\"", "&apos;", "'", "&amp;", "&" };
        for (int i = 0; i < entities.length; i += 2) {
            int at = 0;
            while ((at = text.indexOf(entities[i], at)) >= 0) {
                // "&amp;" is replaced last, so "&amp;lt;" ends as the literal "&lt;" rather than
                // "<".
                text = text.substring(0, at) + entities[i + 1] + text.substring(at + entities[i].length());
                at++;
            }
        }
        return text;
    }
}
