/*
 * Base for SOAP-over-HTTP clients: it builds the service URI from Settings, supplies the envelope
 * opening and closing text, opens configured POST connections and parses XML replies into DOM
 * documents that are read element by element. A request is the concatenation of getSoapHeader, a
 * body and getSoapFooter, and its byte length goes to openPostConnection as Content-Length. Each
 * instance carries a JustOnceLock for subclasses and a count of the connections it has opened.
 */
package at.norrador.capticket.loader;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import at.norrador.capticket.tools.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.locks.Lock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base class for SOAP access over HTTP.
 *
 */
public class NorradorContext {

    /**
     * In milliseconds; used for both the connect and the read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    protected Lock lock = new JustOnceLock();
    /**
     * The value before each increment goes into the User-Agent, e.g. "Android; 0" for the first
     * connection from this instance.
     */
    private int connCnt = 0;

    public NorradorContext() {
    }

    /**
     * Returns the value of the first direct text child, skipping other node types. Null, childless
     * or text-less nodes give an empty string, and text split over several nodes returns only the
     * first piece.
     */
    private String getElementValue(Node elem) {
        String ret = "";
        if (elem != null) {
            if (elem.hasChildNodes()) {
                Node child = elem.getFirstChild();
                while (child != null) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        ret = child.getNodeValue();
                        Log.d("NorradorContext", "ret=" + ret);
                        return ret;
                    }
                    child = child.getNextSibling();
                }
            }
        }
        return ret;
    }

    public static String getUri(Context ctxt) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.
                scheme(Settings.getHttpsEnabled(ctxt) ? "https" : "http").
                encodedAuthority(Settings.getHostnameOrIp(ctxt)).
                appendPath(Settings.getUriPath(ctxt));
        return uriBuilder.build().toString();
    }

    /**
     * Opens the envelope and the Body element; getSoapFooter closes both, so every request needs
     * both around its body.
     */
    protected String getSoapHeader() {
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"windows-1252\" standalone=\"yes\" ?> \n");
            builder.append("<soap:Envelope xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
        builder.append("   <soap:Body> \n");
        return builder.toString();
    }


    protected String getSoapFooter() {
        StringBuilder builder = new StringBuilder();
        builder.append("   </soap:Body>\n");
        builder.append("</soap:Envelope>\n");
        return builder.toString();
    }

    /**
     * Any configuration, parse or read error is logged and null is returned, so callers must
     * handle a null Document.
     */
    protected Document parseDocument(InputStream stream) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.parse(stream);
        } catch (ParserConfigurationException err) {
            Log.e("Error", err.getMessage());
        } catch (SAXException err) {
            Log.e("Error", err.getMessage());
        } catch (IOException err) {
            Log.e("Error", err.getMessage());
        }
                return doc;
    }

    /**
     * Only configures the connection; the caller connects and writes exactly bodySize bytes. The
     * SOAPAction header reuses the URI, and Host is set explicitly from the host argument.
     */
    protected HttpURLConnection openPostConnection(String uri, String host, int bodySize) throws IOException {
            URL url = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("SOAPAction", uri);
            connection.setRequestProperty("Content-Type", "text/xml; charset:utf-8;");
            connection.setRequestProperty("User-Agent", "Android; " + connCnt);
            connection.setRequestProperty("Host", host);
            connection.setRequestProperty("Content-Length", "" + bodySize);
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(CONNECTION_TIMEOUT);
            connCnt++;
            return connection;
    }

    /**
     * Searches all descendants by tag name and uses only the first match; a missing tag gives
     * item(0) as null, which yields an empty string.
     */
    protected String getChildElementValue(Element element, String nodeName) {
        NodeList list = element.getElementsByTagName(nodeName);
        return getElementValue(list.item(0));
    }


}
