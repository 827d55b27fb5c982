package fr.arnaudguyon.xmltojsonlib;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the XmlToJson library, which no registry here serves. Converts XML to JSON:
 * attributes become keys, an element's text goes under "content" when it also has attributes or
 * children, a text-only element becomes a plain string, and repeated elements become an array.
 */
public class XmlToJson {
    private final JSONObject json;

    private XmlToJson(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public static class Builder {
        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        public XmlToJson build() {
            JSONObject root = new JSONObject();
            try {
                Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xml))).getDocumentElement();
                put(root, element.getTagName(), convert(element));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new XmlToJson(root);
        }

        private static Object convert(Element element) throws JSONException {
            JSONObject object = new JSONObject();
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                object.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            StringBuilder text = new StringBuilder();
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    put(object, child.getNodeName(), convert((Element) child));
                } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    text.append(child.getNodeValue());
                }
            }
            String content = text.toString().trim();
            if (object.length() == 0) {
                return content;
            }
            if (!content.isEmpty()) {
                object.put("content", content);
            }
            return object;
        }

        private static void put(JSONObject object, String key, Object value) throws JSONException {
            Object old = object.opt(key);
            if (old == null) {
                object.put(key, value);
            } else if (old instanceof JSONArray) {
                ((JSONArray) old).put(value);
            } else {
                object.put(key, new JSONArray().put(old).put(value));
            }
        }
    }
}
