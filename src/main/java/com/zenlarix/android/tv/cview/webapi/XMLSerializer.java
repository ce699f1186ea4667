package com.zenlarix.android.tv.cview.webapi;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import org.w3c.dom.Node;

/**
 * Writes the nodes that DOMParser builds back as XML text: a document as its children, an element
 * with its attributes, then its textContent, then its children, a text node as its data and a
 * CDATA section as-is. An element whose namespaceURI differs from its parent's gets the xmlns
 * declaration when it has none among its attributes.
 */
public class XMLSerializer {

    public String serializeToString(V8Object node) {
        StringBuilder builder = new StringBuilder();
        write(node, null, builder);
        return builder.toString();
    }

    private void write(V8Object node, String parentNamespace, StringBuilder builder) {
        // A node with no integer nodeType is treated as an element, so an object carrying only
        // nodeName, attributes and children still serializes as one.
        int type = node.getType("nodeType") == V8Value.INTEGER ? node.getInteger("nodeType") : Node.ELEMENT_NODE;
        if (type == Node.TEXT_NODE) {
            // Text data has &, < and > escaped but quotes kept; CDATA data below is written with
            // no escaping at all.
            builder.append(escape(text(node, "data"), false));
            return;
        } else if (type == Node.CDATA_SECTION_NODE) {
            builder.append("<![CDATA[").append(text(node, "data")).append("]]>");
            return;
        }
        String namespace = text(node, "namespaceURI");
        boolean element = type == Node.ELEMENT_NODE;
        String name = text(node, "nodeName");
        if (element) {
            builder.append('<').append(name);
            // For a prefixed name such as "a:b" the declaration sought is "xmlns:a"; an unprefixed
            // name seeks plain "xmlns".
            String xmlns = name.contains(":") ? "xmlns:" + name.substring(0, name.indexOf(':')) : "xmlns";
            boolean declared = false;
            V8Array attributes = node.getArray("attributes");
            for (int i = 0; i < attributes.length(); i++) {
                // Each object taken from V8 is released once read, and so is the array after the
                // loop.
                V8Object attribute = attributes.getObject(i);
                declared |= xmlns.equals(text(attribute, "name"));
                builder.append(' ').append(text(attribute, "name")).append("=\"").append(escape(text(attribute, "value"), true)).append('"');
                attribute.release();
            }
            attributes.release();
            // The top call passes null as the parent namespace, so a non-empty namespace is always
            // declared there unless an attribute already does it.
            if (!declared && !namespace.isEmpty() && !namespace.equals(parentNamespace)) {
                builder.append(' ').append(xmlns).append("=\"").append(escape(namespace, true)).append('"');
            }
            builder.append('>');
            // textContent is written before any child, so an element with both gets all its text
            // first.
            builder.append(escape(text(node, "textContent"), false));
        }
        // A document and any other non-element node write only their children, which compare
        // against this node's namespaceURI ("" when absent).
        V8Array children = node.getArray("children");
        for (int i = 0; i < children.length(); i++) {
            V8Object child = children.getObject(i);
            write(child, namespace, builder);
            child.release();
        }
        children.release();
        if (element) {
            builder.append("</").append(name).append('>');
        }
    }

    /**
     * A string or an integer is written as its text; anything else (missing, null) as nothing.
     */
    private static String text(V8Object node, String key) {
        switch (node.getType(key)) {
            case V8Value.STRING:
                return node.getString(key);
            case V8Value.INTEGER:
                return String.valueOf(node.getInteger(key));
            default:
                return "";
        }
    }

    private static String escape(String text, boolean attribute) {
        // "&" is replaced first so the "&" of the entities added after it is not escaped again.
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Quotes matter only inside attribute values, which are wrapped in double quotes.
        return attribute ? escaped.replace("\"", "&quot;") : escaped;
    }
}
