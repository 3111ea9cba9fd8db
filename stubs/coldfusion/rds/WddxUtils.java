/*
 * Stand-in for the host server's WddxUtils: WDDX 1.0 packets, read with the JDK's XML parser.
 * Structs read as ConfigMap, arrays as Vector, numbers as Double.
 */
package coldfusion.rds;

import coldfusion.server.ConfigMap;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class WddxUtils {

	/** Reads the value a packet holds; text that is not such a packet throws IllegalArgumentException. */
	public static Object readObject(String packet) {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = f.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());
			root = db.parse(new InputSource(new StringReader(packet))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a WDDX packet: " + e.getMessage(), e);
		}
		if (root.getTagName().equals("wddxPacket")) {
			for (Iterator it = elements(root).iterator(); it.hasNext();) {
				Element e = (Element) it.next();
				if (e.getTagName().equals("data")) {
					return read(one(e));
				}
			}
		}
		throw new IllegalArgumentException("Not a WDDX packet: no <wddxPacket><data>");
	}

	private static List elements(Element parent) {
		List l = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				l.add(n);
			}
		}
		return l;
	}

	private static Element one(Element parent) {
		List l = elements(parent);
		if (l.size() != 1) {
			throw new IllegalArgumentException("<" + parent.getTagName() + "> holds " + l.size() + " values, not 1");
		}
		return (Element) l.get(0);
	}

	private static Object read(Element e) {
		switch (e.getTagName()) {
			case "null":
				return null;
			case "number":
				return Double.valueOf(e.getTextContent().trim());
			case "boolean":
				String v = e.getAttribute("value");
				if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
					throw new IllegalArgumentException("Bad WDDX boolean '" + v + "'");
				}
				return Boolean.valueOf(v.equalsIgnoreCase("true"));
			case "string":
				StringBuilder b = new StringBuilder();
				for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
						b.append(n.getNodeValue());
					} else if (n.getNodeName().equals("char")) {
						b.append((char) Integer.parseInt(((Element) n).getAttribute("code"), 16));
					}
				}
				return b.toString();
			case "array":
				Vector a = new Vector();
				for (Iterator it = elements(e).iterator(); it.hasNext();) {
					a.add(read((Element) it.next()));
				}
				return a;
			case "struct":
				ConfigMap m = new ConfigMap();
				for (Iterator it = elements(e).iterator(); it.hasNext();) {
					Element var = (Element) it.next();
					if (!var.getTagName().equals("var") || !var.hasAttribute("name")) {
						throw new IllegalArgumentException("WDDX struct member <" + var.getTagName() + "> is not a <var name>");
					}
					m.put(var.getAttribute("name"), read(one(var)));
				}
				return m;
			// Unlike ColdFusion's WDDX, which also reads dateTime, binary and recordset elements,
			// this stub throws on them.
			default:
				throw new IllegalArgumentException("Unsupported WDDX element <" + e.getTagName() + ">");
		}
	}

	/** Writes a Map, List or Object[], Number, Boolean, String or null; other objects as their toString(). */
	public static String writeObject(Object o) {
		StringBuilder b = new StringBuilder("<wddxPacket version='1.0'><header/><data>");
		write(o, b);
		return b.append("</data></wddxPacket>").toString();
	}

	private static void write(Object o, StringBuilder b) {
		if (o == null) {
			b.append("<null/>");
		} else if (o instanceof Boolean) {
			b.append("<boolean value='").append(o).append("'/>");
		} else if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				throw new IllegalArgumentException("WDDX has no number " + d);
			}
			boolean whole = (o instanceof Double || o instanceof Float) && d == Math.rint(d) && Math.abs(d) < 1e15;
			b.append("<number>").append(whole ? Long.toString((long) d) : o.toString()).append("</number>");
		} else if (o instanceof Map) {
			b.append("<struct>");
			for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				b.append("<var name='");
				escape(String.valueOf(e.getKey()), true, b);
				b.append("'>");
				write(e.getValue(), b);
				b.append("</var>");
			}
			b.append("</struct>");
		} else if (o instanceof List || o instanceof Object[]) {
			List l = o instanceof List ? (List) o : Arrays.asList((Object[]) o);
			b.append("<array length='").append(l.size()).append("'>");
			for (Iterator it = l.iterator(); it.hasNext();) {
				write(it.next(), b);
			}
			b.append("</array>");
		} else {
			// A Date or any other object is written as its toString() string, unlike ColdFusion's
			// WDDX, which writes dates as dateTime.
			b.append("<string>");
			escape(o.toString(), false, b);
			b.append("</string>");
		}
	}

	/** Escapes markup; control characters become <char code='hh'/> in text, references in names. */
	private static void escape(String s, boolean name, StringBuilder b) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&' || c == '<' || c == '>' || c == '\'' || c == '"' || (c < 0x20 && (name || c == '\r'))) {
				if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
					throw new IllegalArgumentException("A WDDX struct key cannot hold character " + (int) c);
				}
				b.append("&#").append((int) c).append(';');
			} else if (c < 0x20 && c != '\t' && c != '\n') {
				b.append("<char code='").append(String.format("%02x", (int) c)).append("'/>");
			} else {
				b.append(c);
			}
		}
	}
}
