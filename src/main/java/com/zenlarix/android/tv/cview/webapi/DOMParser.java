/*
 * Builds XML DOM objects for script inside the shared V8 runtime, either by converting an
 * org.w3c.dom tree parsed from a string or by letting script create elements, text, attribute and
 * CDATA nodes itself. parseFromString parses with a namespace-aware builder and hands the Document
 * to fromDom. fromDom recursively copies names, types, namespaces, attributes and element children
 * into script objects. parseFromString then points documentElement at the first element child.
 * Element objects receive this instance's callback fields as methods, so elements made later by
 * script share the same appendChild, getElementsByTagName and creation behaviour. The callbacks
 * and fromDom all reach the runtime through the WebContext singleton.
 */
package com.zenlarix.android.tv.cview.webapi;

import android.util.Log;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMParser {
    /**
     * Class.toString() yields the word class followed by the fully qualified name, so log lines
     * carry that whole string as their tag.
     */
    private static final String TAG = DOMParser.class.toString();
    /**
     * fromDom adds every object it builds to the list for its nodeName, so this map holds a Java
     * handle to each converted node for as long as the parser instance lives.
     */
    private HashMap<String, List<V8Object>> tags = new HashMap<>();
    /**
     * JavaScript code calls method: document.createElementNS(namespace, nodeName)
     */
    final JavaCallback createElementNSCallback = new JavaCallback() {
        @Override
        public Object invoke(V8Object v8Object, V8Array parameters) {
            // Element must already be a constructor in the script environment. Parameter 1 is the
            // qualified name and parameter 0 the namespace, matching the
            // createElementNS(namespace, nodeName) argument order.
            V8Object obj = WebContext.getInstance().getJsRuntime().executeObjectScript("new Element();");
            obj.add("nodeName", parameters.getString(1));
            obj.add("nodeType", Node.ELEMENT_NODE);
            obj.add("namespaceURI", parameters.getString(0));
            V8Array attributes = new V8Array(WebContext.getInstance().getJsRuntime());
            obj.add("attributes", attributes);
            // add stores the array on obj, so releasing the Java handle here still leaves the
            // array reachable from script as obj.attributes.
            attributes.release();
            V8Array children = new V8Array(WebContext.getInstance().getJsRuntime());
            // item(i) lets script index children like a DOM collection. The receiver is cast back
            // to V8Array because the method is registered on that array.
            children.registerJavaMethod(new JavaCallback() {
                @Override
                public Object invoke(V8Object v8Object, V8Array parameters) {
                    V8Array array = (V8Array) v8Object;
                    int index = parameters.getInteger(0);

                    return array.get(index);
                }
            }, "item");
            obj.add("children", children);
            children.release();

            // One callback instance is shared by every element, so each callback reads its target
            // node from the v8Object receiver rather than from any captured state.
            obj.registerJavaMethod(getElementsByTagNameCallback, "getElementsByTagName");
            obj.registerJavaMethod(createAttributeCallback, "createAttribute");
            obj.registerJavaMethod(appendChildCallback, "appendChild");
            obj.registerJavaMethod(createTextNodeCallback, "createTextNode");
            obj.registerJavaMethod(createElementNSCallback, "createElementNS");
            obj.registerJavaMethod(setAttributeNodeCallback, "setAttributeNode");

            return obj;
        }
    };
    /**
     * JavaScript code calls method: document.createTextNode(data)
     */
    final JavaCallback createTextNodeCallback = new JavaCallback() {
        @Override
        public Object invoke(V8Object v8Object, V8Array parameter) {
            // Only string and integer arguments are used. Any other type, such as a double or an
            // object, leaves the text empty; createTextNode(42) gives "42" with length 2.
            String value = "";
            if (parameter.getType(0) == V8Value.STRING) {
                value = parameter.getString(0);
            } else if (parameter.getType(0) == V8Value.INTEGER) {
                value = String.valueOf(parameter.getInteger(0));
            }
            V8Object obj = WebContext.getInstance().getJsRuntime().executeObjectScript("new Text();");
            obj.add("data", value);
            obj.add("textContent", value);
            obj.add("wholeText", value);
            obj.add("nodeValue", value);
            obj.add("length", value.length());
            obj.add("nodeType", Node.TEXT_NODE);
            obj.add("nodeName", "#text");
            // Here the flag is true when the text contains a space anywhere: "a b" gives true and
            // "ab" gives false.
            obj.add("isElementContentWhitespace", value.indexOf(" ") >= 0);
            return obj;
        }
    };
    /**
     * JavaScript code calls method: document.createCDATASection(string)
     */
    final JavaCallback createCDATASectionCallback = new JavaCallback() {
        @Override
        public Object invoke(V8Object v8Object, V8Array parameter) {
            // The CDATA node is built as a plain V8Object rather than through a script constructor
            // such as new Text(), and it gets no Java methods.
            V8Object obj = new V8Object(WebContext.getInstance().getJsRuntime());
            obj.add("data", parameter.getString(0));
            obj.add("nodeName", "#cdata-section");
            obj.add("nodeType", Node.CDATA_SECTION_NODE);
            obj.add("length", parameter.getString(0).length());

            return obj;
        }
    };
    /**
     * JavaScript code calls method: node.appendChild(child)
     */
    final JavaCallback appendChildCallback = new JavaCallback() {
        @Override
        public Object invoke(V8Object v8Object, V8Array parameters) {
            // The receiver must already hold a children array, which every element from
            // createElementNS or fromDom has. The child is pushed at the end and nothing is
            // removed from any previous parent, so appending the same object twice lists it twice.
            V8Array children = v8Object.getArray("children");
            V8Object object = parameters.getObject(0);
            children.push(object);
            children.release();
            // Returning the appended child, as DOM appendChild does, lets script keep using it
            // directly.
            return object;
        }
    };
    /**
     * JavaScript code calls method: document.setAttributeNode(attr)
     */
    final JavaCallback setAttributeNodeCallback = new JavaCallback() {
        @Override
        public Object invoke(V8Object v8Object, V8Array parameter) {
            // Attributes are only pushed, so setting one whose name is already present adds a
            // second entry rather than replacing the first.
            V8Array array = v8Object.getArray("attributes");
            V8Object object = parameter.getObject(0);
            array.push(object);
            array.release();
            return object;
        }
    };
    /**
     * JavaScript code calls method: document.createAttribute(name)
     */
    final JavaCallback createAttributeCallback = new JavaCallback() {
        @Override
        public Object invoke(V8Object v8Object, V8Array parameters) {
            V8Object attr = WebContext.getInstance().getJsRuntime().executeObjectScript("new Attr();");
            // The cast expects the name to arrive as a Java String. The value starts as null until
            // script assigns it.
            attr.add("name", (String) parameters.get(0));
            attr.addNull("value");
            attr.add("nodeType", Node.ATTRIBUTE_NODE);
            return attr;
        }
    };
    /**
     * JavaScript code calls method: document.getElementsByTagName(tagName)
     */
    final JavaCallback getElementsByTagNameCallback = new JavaCallback() {
        @Override
        public Object invoke(V8Object v8Object, V8Array parameters) {
            V8Array result = new V8Array(WebContext.getInstance().getJsRuntime());
            // Searches the descendants of the object the method was called on, through its
            // children; the result array goes back to script.
            V8Array children = v8Object.getArray("children");
            // Matching starts at the receiver's children, so the receiver itself never appears in
            // its own result, only its descendants do.
            getElementsByTagName(children, (String) parameters.get(0), result);
            children.release();
            return result;
        }
    };

    /**
     * Converts one DOM node, and recursively its element children, into an object made by new
     * XMLDocument(); every converted node gets that constructor, not only the root.
     */
    private V8Object fromDom(Node node) {
        V8Object obj = WebContext.getInstance().getJsRuntime().executeObjectScript("new XMLDocument();");
        obj.add("nodeName", node.getNodeName());
        obj.add("nodeType", node.getNodeType());
        obj.add("namespaceURI", node.getNamespaceURI());

        V8Array attributes = new V8Array(WebContext.getInstance().getJsRuntime());
        // getAttributes is null for nodes that cannot carry attributes, such as the Document
        // itself, and those nodes get an empty attributes array.
        if (node.getAttributes() != null) {
            NamedNodeMap list = node.getAttributes();
            for (int i = 0; i < list.getLength(); i++) {
                Node item = list.item(i);
                // Converted attributes carry only a name and a value, without the nodeType that
                // createAttribute sets.
                V8Object attr = WebContext.getInstance().getJsRuntime().executeObjectScript("new Attr();");
                attr.add("name", item.getNodeName());
                attr.add("value", item.getNodeValue());
                attributes.push(attr);
                attr.release();
            }
        }
        obj.add("attributes", attributes);
        attributes.release();

        V8Array children = new V8Array(WebContext.getInstance().getJsRuntime());
        NodeList nodeList = node.getChildNodes();
        // Element children recurse, text and CDATA children are folded into textContent, and other
        // kinds such as comments or processing instructions produce nothing.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                V8Object child = fromDom(item);
                children.push(child);
                child.release();
            } else if (item.getNodeType() == Node.TEXT_NODE || item.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text and CDATA children are joined in order into textContent.
                obj.add("textContent", (obj.getType("textContent") == V8Value.STRING ? obj.getString("textContent") : "") + item.getNodeValue());
            } else if (item.getNodeType() == Node.ATTRIBUTE_NODE) {
                attributes.push(item);
            }
        }
        children.registerJavaMethod(new JavaCallback() {
            @Override
            public Object invoke(V8Object v8Object, V8Array parameters) {
                V8Array array = (V8Array) v8Object;
                int index = parameters.getInteger(0);

                return array.get(index);
            }
        }, "item");
        obj.add("children", children);
        children.release();

        // Children are converted before this point, so a node is recorded after all of its
        // descendants. Repeated names simply append to the same list.
        if (tags.get(node.getNodeName()) == null) {
            tags.put(node.getNodeName(), new ArrayList<V8Object>());
        }
        tags.get(node.getNodeName()).add(obj);

        obj.registerJavaMethod(getElementsByTagNameCallback, "getElementsByTagName");
        obj.registerJavaMethod(createAttributeCallback, "createAttribute");
        obj.registerJavaMethod(appendChildCallback, "appendChild");
        obj.registerJavaMethod(createElementNSCallback, "createElementNS");
        obj.registerJavaMethod(createTextNodeCallback, "createTextNode");
        obj.registerJavaMethod(setAttributeNodeCallback, "setAttributeNode");
        // Converted nodes also get createCDATASection, which elements made by createElementNS do
        // not receive.
        obj.registerJavaMethod(createCDATASectionCallback, "createCDATASection");

        return obj;
    }

    /**
     * recursive scan V8Array;
     * for every child that is a V8Object or V8Array, recursive scan sub-tree
     *
     * @param array     array contain children
     * @param tag       wanted tag
     * @param resultSet result object array
     */
    private void getElementsByTagName(V8Array array, String tag, V8Array resultSet) {
        // Entries that are neither objects nor arrays, such as strings or numbers, are passed over
        // without inspection.
        for (int i = 0; i < array.length(); i++) {
            if (array.getType(i) == V8Value.V8_OBJECT) {
                V8Object object = array.getObject(i);
                getElementsByTagName(object, tag, resultSet);
                object.release();
            } else if (array.getType(i) == V8Value.V8_ARRAY) {
                V8Array arr = array.getArray(i);
                getElementsByTagName(arr, tag, resultSet);
                arr.release();
            }
        }
    }

    /**
     * recursive scan V8Object;
     * if its nodeName equals the wanted tag, add it into the result array;
     * for every child that is a V8Object or V8Array, recursive scan sub-tree
     *
     * @param object    V8Object
     * @param tag       wanted tag
     * @param resultSet result object array
     */
    private void getElementsByTagName(V8Object object, String tag, V8Array resultSet) {
        // Every key is walked, not only children, so nodes reachable through attributes or any
        // other object-valued property are searched as well. Function values have their own V8
        // type and are never descended into.
        String[] keys = object.getKeys();
        for (String key : keys) {
            // The nodeName value is read as a string and compared exactly and case-sensitively, so
            // the tag "item" does not match "Item".
            if (key.equals("nodeName")) {
                // compare name
                if (object.getString(key).equals(tag)) {
                    resultSet.push(object);
                }
            }
            if (object.getType(key) == V8Value.V8_OBJECT) {
                V8Object obj = object.getObject(key);
                getElementsByTagName(obj, tag, resultSet);
                obj.release();
            } else if (object.getType(key) == V8Value.V8_ARRAY) {
                V8Array array = object.getArray(key);
                getElementsByTagName(array, tag, resultSet);
                array.release();
            }
        }
    }

    /**
     * Logs each key of obj and, recursively, the keys of any nested object that has keys.
     */
    public static void printObj(V8Object obj) {
        printObj(obj, 0);
    }

    private static void printObj(V8Object obj, int level) {
        StringBuilder sbuf = new StringBuilder();
        String[] keys = obj.getKeys();
        for (String k : keys) {
            sbuf.append("printObj");
            // Each line starts with printObj followed by level+1 tabs: level 0 gives one tab and
            // each nested level adds one more.
            for (int i = 0; i <= level; i++) {
                sbuf.append("\t");
            }
            if (obj.getType(k) == V8Value.STRING) {
                sbuf.append("key: " + k + " string: " + obj.getString(k));
            } else if (obj.getType(k) == V8Value.INTEGER) {
                sbuf.append("key: " + k + " int: " + obj.getInteger(k));
            } else {
                sbuf.append("key: " + k);
            }

            Log.d(TAG, sbuf.toString() + "\n");
            sbuf.setLength(0);
            // Any exception from reading the value as an object is swallowed, so values that are
            // not objects just skip recursion. Objects with no keys are released without being
            // printed.
            try {
                V8Object tmp = obj.getObject(k);
                if (tmp.getKeys().length != 0)
                    printObj(tmp, level + 1);
                tmp.release();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Turns an XML string into the script object tree built by fromDom. A string that fails to
     * parse still yields an object; for example, parsing "<a>" gives a documentElement whose
     * nodeName is "parsererror".
     */
    public V8Object parseFromString(String xmlString, String url) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();                  //Create instance of DocumentBuilderFactory
        // Namespace awareness makes getNamespaceURI return the declared URIs in fromDom; without
        // it every element's namespaceURI would be null.
        dbf.setNamespaceAware(true);
        try {
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();                                         //Get the DocumentBuilder
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        InputSource inStream = new InputSource();                                   //Create InputSource for Xml File
        // Reading through a character stream takes the string as already-decoded text, so an
        // encoding named in the XML declaration has no effect.
        inStream.setCharacterStream(new StringReader(xmlString));                     //Setting the XML Document data in InputSource
        Document doc = null;
        try {
            // When no builder could be made, db is null here. When parsing fails, doc is a
            // document holding a parsererror element with the message, as browsers give.
            doc = db.parse(inStream);                                   //Parse XML and get Document
        } catch (SAXException e) {
            e.printStackTrace();
            doc = db.newDocument();
            // appendChild returns the new element, so setTextContent writes the exception message
            // into the parsererror element itself.
            doc.appendChild(doc.createElement("parsererror")).setTextContent(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The root object is converted from the Document node, so its nodeName is "#document" and
        // the top-level element sits in its children.
        V8Object xmlDoc = fromDom(doc);

        V8Array children = xmlDoc.getArray("children");
        // A well-formed XML document has at most one element child, so index 0 is the root
        // element. When there is none, documentElement is never added.
        if (children.length() > 0) {
            V8Object child = children.getObject(0);
            xmlDoc.add("documentElement", child);
            child.release();
        }
        children.release();

        return xmlDoc;
    }
}
