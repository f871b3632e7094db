/*
 * Builds an XmlElement tree from UTF-8 XML given as bytes, a String or a stream. The instance
 * parse methods also keep the result in root, while the static helpers only return it. Every path
 * ends in parseStream, which pulls events from XmlParser. A start tag creates a child under the
 * current node and descends, an end tag climbs back, and text is set on the current node. Any
 * failure surfaces as a RuntimeException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class XmlTreeParser {

    /**
     * Holds the result of the most recent instance parse call.
     */
    private XmlElement root;

    public XmlTreeParser(){
    }

    public XmlElement parse(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
         root =  XmlTreeParser.parseStream(bais);
         return root;
    }

    public XmlElement parse(String data) throws UnsupportedEncodingException {
        // The String is encoded as UTF-8 to match the UTF-8 reader in parseStream.
        ByteArrayInputStream bais = new ByteArrayInputStream(data.getBytes("utf-8"));
         root = XmlTreeParser.parseStream(bais);
          return root;
    }

    public XmlElement parse(InputStream is) {
        root = XmlTreeParser.parseStream(is);
        return root;
    }

    /**
     * Returns null only when UTF-8 encoding is unavailable. Malformed XML still throws a
     * RuntimeException.
     */
    public static XmlElement parseString(String data) {
        try {
            byte[] xml = data.getBytes("utf-8");
            ByteArrayInputStream bais = new ByteArrayInputStream(xml);
            return XmlTreeParser.parseStream(bais);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    public static XmlElement parseBytes(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        return XmlTreeParser.parseStream(bais);
    }

    /**
     * <p>
     * 解析流对象,并把解析后的结构存放到空结构中,如果流数据被损坏,将抛出RuntimeException,因此,
     * 如果想在外部捕获解析异常, 就必须要try{}catch(RuntimeException ex)
     * </P>
     *
     * @param stream
     * @return 只有一个顶级节点时返回该节点, 否则返回空的根节点
     */
    public static XmlElement parseStream(InputStream stream) {
        XmlParser parser;
        try {
            InputStreamReader in = new InputStreamReader(stream, "utf-8");
            parser = new XmlParser(in);
        } catch (IOException e) {
            throw new RuntimeException("Could not create xml parser."
                    + e);
        }

        // A synthetic root lets documents with several top-level elements be built without a
        // special case.
        XmlElement root = new XmlElement();
        XmlElement current = root;

        try {
            // 1: 文档结束
            while (parser.next() != 1) {
                String name = parser.getName();
                int type = parser.getEventType();
                if (type == 2) { // 开始标签
                    Hashtable hash = null;
                    int size = parser.getAttributeCount();
                    if (size > 0) {
                        hash = new Hashtable();
                        for (int i = 0; i < size; i++) {
                            // Attribute values pass through AddressUtil.encode before they are
                            // stored. hash stays null for elements without attributes.
                            hash.put(parser.getAttributeName(i), AddressUtil.encode(parser.getAttributeValue(i)));
                        }
                    }
                    // The new element is created under current and then becomes current, so that
                    // the next events attach inside it.
                    current = new XmlElement(current, name, hash, type);
                } else if (type == 3) { // 结束标签
                    current = current.getParent();
                } else if (type == 4) { // 文本
                    // Text is applied to whichever element is current at that moment, so text
                    // after a child's end tag goes to the parent.
                    current.setText(parser.getText());
                }
            }
        } catch (Exception e) {
            // Every failure, including those from the parser, is rethrown as a RuntimeException.
            // Only the original exception's text survives, inside the message.
            throw new RuntimeException("parse error:" + e);
        }

        // A single top-level element is returned without the synthetic wrapper; any other count
        // returns the wrapper itself.
        if (root.getChildCount() == 1) {
            return root.getChild(0);
        } else {
            return root;
        }
    }
}
