/*
 * Models a property list as a tree of nodes under one root dictionary, and getXMLString writes it
 * as XML with each level one tab deeper. Dictionaries keep their keys in the order first set, and
 * arrays keep insertion order. setSupport and indicatesSupportFor add and test a flag the same way
 * whether a key holds an array of strings or a dictionary of booleans. addDictionaryFragment
 * parses XML pairs into the same node types, so parsed and built values mix in one tree.
 */
package com.adobe.air;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A property list: a root dictionary of nodes, written out as an XML plist.
 */
public class Plist
{
    /**
     * A value in a property list.
     */
    public static abstract class PlistNode
    {
        /**
         * True for arrays and dictionaries, which setSupport can add to.
         */
        public boolean isCollection()
        {
            return false;
        }

        /**
         * Adds the value to the collection if it is not there yet; plain values ignore it.
         */
        public void setSupport(String value)
        {
        }

        /**
         * True if the collection holds the value (a dictionary: the key is set to true).
         */
        public boolean indicatesSupportFor(String value)
        {
            return false;
        }

        /**
         * Appends the node's XML at the given indent, ending with a newline; collections call it
         * on their children with one more tab.
         */
        protected abstract void write(StringBuilder out, String indent);
    }

    /**
     * A string, or any other value element kept as its tag and text (integer, real, date, data).
     */
    public static class StringNode extends PlistNode
    {
        public StringNode(String value)
        {
            // The public form always uses the "string" tag; other tags come only from parse and
            // putData.
            this("string", value);
        }

        private StringNode(String tag, String value)
        {
            m_tag = tag;
            m_value = value;
        }

        public boolean equals(Object o)
        {
            // Tag and text both count, so an integer 2 never equals the string "2", which keeps
            // ArrayNode.indicatesSupportFor to string elements.
            return o instanceof StringNode && ((StringNode) o).m_tag.equals(m_tag) && ((StringNode) o).m_value.equals(m_value);
        }

        public int hashCode()
        {
            // Hashing the text alone still agrees with equals, since equal nodes always have equal
            // text.
            return m_value.hashCode();
        }

        protected void write(StringBuilder out, String indent)
        {
            out.append(indent).append('<').append(m_tag).append('>').append(escape(m_value)).append("</").append(m_tag).append(">\n");
        }

        private final String m_tag;
        private final String m_value;
    }

    /**
     * true or false.
     */
    public static class BooleanNode extends PlistNode
    {
        public BooleanNode(boolean value)
        {
            m_value = value;
        }

        protected void write(StringBuilder out, String indent)
        {
            out.append(indent).append(m_value ? "<true/>\n" : "<false/>\n");
        }

        private final boolean m_value;
    }

    /**
     * An ordered list of nodes.
     */
    public static class ArrayNode extends PlistNode
    {
        public void addNode(PlistNode node)
        {
            m_nodes.add(node);
        }

        public void addString(String value)
        {
            addNode(new StringNode(value));
        }

        public int nodeCount()
        {
            return m_nodes.size();
        }

        public PlistNode getNode(int index)
        {
            return m_nodes.get(index);
        }

        public boolean isCollection()
        {
            return true;
        }

        public void setSupport(String value)
        {
            // e.g. on ["a"], setSupport("a") changes nothing, while setSupport("b") gives ["a",
            // "b"].
            if (!indicatesSupportFor(value))
            {
                addString(value);
            }
        }

        public boolean indicatesSupportFor(String value)
        {
            // Matches only string elements whose text equals the value, through StringNode.equals.
            return m_nodes.contains(new StringNode(value));
        }

        protected void write(StringBuilder out, String indent)
        {
            out.append(indent).append("<array>\n");
            for (PlistNode node : m_nodes)
            {
                node.write(out, indent + "\t");
            }
            out.append(indent).append("</array>\n");
        }

        private final List<PlistNode> m_nodes = new ArrayList<PlistNode>();
    }

    /**
     * Keys and their nodes, in the order the keys were first set.
     */
    public static class DictionaryNode extends PlistNode
    {
        public PlistNode getNode(String key)
        {
            return m_nodes.get(key);
        }

        /**
         * Sets the key to the string; a null value leaves the key out.
         */
        public void putString(String key, String value)
        {
            // Removing the key instead of storing null keeps write and escape from ever meeting a
            // null value.
            if (value == null)
            {
                m_nodes.remove(key);
                return;
            }
            m_nodes.put(key, new StringNode(value));
        }

        public void putBoolean(String key, boolean value)
        {
            // Setting a key again replaces its node but keeps the key's first place in the order,
            // as a LinkedHashMap does.
            m_nodes.put(key, new BooleanNode(value));
        }

        /**
         * Stores the bytes as a base64 data element.
         */
        public void putData(String key, byte[] data)
        {
            // e.g. the bytes {1, 2, 3} are stored as <data>AQID</data>.
            m_nodes.put(key, new StringNode("data", Base64.getEncoder().encodeToString(data)));
        }

        /**
         * Replaces the key's value with a new empty array and returns it.
         */
        public ArrayNode putArray(String key)
        {
            // Any earlier value of the key is dropped, whether it was a collection or not.
            ArrayNode array = new ArrayNode();
            m_nodes.put(key, array);
            return array;
        }

        /**
         * Replaces the key's value with a new empty dictionary and returns it.
         */
        public DictionaryNode putDictionary(String key)
        {
            DictionaryNode dict = new DictionaryNode();
            m_nodes.put(key, dict);
            return dict;
        }

        /**
         * Merges `<key>k</key><value/>` pairs given as XML text, such as
         * "<key>UIDeviceFamily</key><array><string>2</string></array>"; a key already set is
         * replaced.
         *
         * @throws IOException if the text is not such a list of pairs
         */
        public void addDictionaryFragment(String xml) throws IOException
        {
            Element dict;
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity references are left unexpanded in the parsed tree.
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // errors are thrown, not printed
                builder.setErrorHandler(new DefaultHandler());
                // The text is wrapped in a dict element so that a run of pairs parses as one
                // document; the cast below holds because parse always returns a DictionaryNode for
                // that root.
                dict = builder.parse(new InputSource(new StringReader("<dict>" + xml + "</dict>"))).getDocumentElement();
            }
            catch (Exception e)
            {
                // Any parser failure is reported as an IOException that keeps only the message.
                throw new IOException(e.getMessage());
            }
            DictionaryNode parsed = (DictionaryNode) parse(dict);
            // Parsed keys replace existing ones in place, and new keys are appended after them.
            m_nodes.putAll(parsed.m_nodes);
        }

        public boolean isCollection()
        {
            return true;
        }

        public void setSupport(String value)
        {
            // A key already present is left as it is, even when it holds false or a non-boolean;
            // e.g. with "x" set to false, setSupport("x") keeps false.
            if (!m_nodes.containsKey(value))
            {
                putBoolean(value, true);
            }
        }

        public boolean indicatesSupportFor(String value)
        {
            PlistNode node = m_nodes.get(value);
            // Only a boolean true counts; a string "true" or a missing key gives false.
            return node instanceof BooleanNode && ((BooleanNode) node).m_value;
        }

        protected void write(StringBuilder out, String indent)
        {
            out.append(indent).append("<dict>\n");
            for (Map.Entry<String, PlistNode> entry : m_nodes.entrySet())
            {
                // Key and value share an indent one tab inside the dict tag; e.g. at the root,
                // putString("Name", "A&B") writes a tab and <key>Name</key>, then a tab and
                // <string>A&amp;B</string>.
                out.append(indent).append("\t<key>").append(escape(entry.getKey())).append("</key>\n");
                entry.getValue().write(out, indent + "\t");
            }
            out.append(indent).append("</dict>\n");
        }

        private final Map<String, PlistNode> m_nodes = new LinkedHashMap<String, PlistNode>();
    }

    public DictionaryNode getRootDictionary()
    {
        return m_root;
    }

    /**
     * @return the whole plist as an XML document
     */
    public String getXMLString()
    {
        StringBuilder out = new StringBuilder();
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        out.append("<plist version=\"1.0\">\n");
        // The root dictionary is written at no indent between the fixed header lines and the
        // closing plist tag.
        m_root.write(out, "");
        out.append("</plist>\n");
        return out.toString();
    }

    /**
     * Builds the node for a value element; child elements only, text outside them is skipped.
     */
    private static PlistNode parse(Element element) throws IOException
    {
        String tag = element.getTagName();
        List<Element> children = new ArrayList<Element>();
        // Text, whitespace and comment nodes between elements are skipped, so indentation in the
        // input does not matter.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                children.add((Element) child);
            }
        }

        if (tag.equals("dict"))
        {
            DictionaryNode dict = new DictionaryNode();
            // Children must alternate key and value, so an odd count, e.g. a lone "<key>A</key>",
            // means a key with no value.
            if (children.size() % 2 != 0)
            {
                throw new IOException("a <key> without a value");
            }
            for (int i = 0; i < children.size(); i += 2)
            {
                if (!children.get(i).getTagName().equals("key"))
                {
                    throw new IOException("<" + children.get(i).getTagName() + "> found where a <key> was expected");
                }
                // The key's text becomes the name and the next element is parsed recursively; a
                // repeated key keeps the later value.
                dict.m_nodes.put(children.get(i).getTextContent(), parse(children.get(i + 1)));
            }
            return dict;
        }
        if (tag.equals("array"))
        {
            ArrayNode array = new ArrayNode();
            for (Element child : children)
            {
                array.addNode(parse(child));
            }
            return array;
        }
        if (tag.equals("true") || tag.equals("false"))
        {
            // The element's name alone carries the value, and any content inside it is ignored.
            return new BooleanNode(tag.equals("true"));
        }
        if (tag.equals("string") || tag.equals("integer") || tag.equals("real") || tag.equals("date") || tag.equals("data"))
        {
            // Kept as raw text with its tag, so write gives it back unchanged apart from escaping;
            // e.g. <integer>7</integer> stays an integer.
            return new StringNode(tag, element.getTextContent());
        }
        throw new IOException("<" + tag + "> is not a plist value");
    }

    private static String escape(String text)
    {
        // The & is replaced first, since otherwise the & of a new &lt; would itself become
        // &amp;lt;; quotes need no escaping in element text.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Final, so every getRootDictionary caller edits the one tree that getXMLString writes.
     */
    private final DictionaryNode m_root = new DictionaryNode();
}
