/*
 * Fetches XML over HTTP as text, parses it into a DOM document, and reads element text by tag
 * name. Each of the first two steps answers null on failure, so callers check for null before
 * going on to the next.
 */
package talvivan.mobile;

import android.util.Log;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Descarga y lectura del XML del listado de aplicaciones.
 */
public class XMLParser {

	/**
	 * @return el XML descargado, o null si no hay respuesta.
	 */
	public String getXmlFromUrl(String url) {
		byte[] xml = NetUtil.doGet(url, null, null, new HashMap<String, String>());
		// The bytes are always decoded as UTF-8, whatever encoding the XML declares. The parser
		// then reads characters, so that declaration has no effect.
		return xml == null ? null : new String(xml, StandardCharsets.UTF_8);
	}

	/**
	 * @return el documento, o null si el texto no es XML.
	 */
	public Document getDomElement(String xml) {
		try {
			// Any failure, whether malformed text or parser setup, is logged at info level and
			// turned into null.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Log.i("XMLParser", "XML no valido: " + e);
			return null;
		}
	}

	/**
	 * @return el texto del primer elemento hijo con ese nombre, o "" si no lo hay.
	 */
	public String getValue(Element item, String name) {
		// getElementsByTagName matches descendants at any depth in document order, so the first
		// match may be nested inside another child. getTextContent joins the text of all its
		// descendants.
		NodeList nodes = item.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}
}
