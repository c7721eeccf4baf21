/*
 * Builds, sends and reads the requests of NAV's Online Invoice API version 3. Each request carries
 * a header (request id and UTC timestamp), the technical user (password hash and request
 * signature) and the software block. postMessage posts a document with Apache HttpClient,
 * through the configured proxy when one is set, and returns the answer's body whatever its status.
 */
package com.renvidor.navonline;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All members are static and the private constructor throws, so the class is never instantiated
 * and keeps no state between calls.
 */
public class NavRestHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(NavRestHandler.class);
    private static final String C_API_NS = "http://schemas.nav.gov.hu/OSA/3.0/api";
    private static final String C_COMMON_NS = "http://schemas.nav.gov.hu/NTCA/1.0/common";
    /**
     * Header timestamp with milliseconds. The literal Z is correct only because withZone(UTC)
     * renders the fields in UTC, whatever the machine's zone.
     */
    private static final DateTimeFormatter C_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * The same instant, cut to whole seconds and written without separators, is used only inside
     * the request signature: a header timestamp ending T08:05:09.123Z contributes digits ending
     * 080509.
     */
    private static final DateTimeFormatter C_SIGNTIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    private NavRestHandler() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns the TokenExchangeRequest with only the header, user and software blocks, without
     * sending it; the caller posts it.
     */
    public static Document getExchangeTokenDoc(final String ifid, final UserKeyData userkeydata, final SoftwareData softwaredata) throws ParserConfigurationException {
        return getRequestDoc("TokenExchangeRequest", ifid, userkeydata, softwaredata);
    }

    /**
     * Builds the request, posts it to the queryTaxpayer path and reads the answer. The map stays
     * empty when the answer does not mark the taxpayer as valid; otherwise it holds the taxpayer
     * data as a JSONObject under taxPayerData.
     */
    public static Map<String, Object> queryTaxpayer(final String serviceUrl, final String ifid, final UserKeyData userkeydata, final SoftwareData softwaredata, final ProxyConfig proxyConfig, final String taxNumber, final int timeOutConnection, final int timeOutSocket) throws ParserConfigurationException, TransformerException, IOException, SAXException, XPathExpressionException, InvoiceReceiverException {
        final Document doc = getRequestDoc("QueryTaxpayerRequest", ifid, userkeydata, softwaredata);
        // This lands after the software block, since addElement always appends at the end of the
        // parent.
        addElement(doc.getDocumentElement(), C_API_NS, "taxNumber", taxNumber);
        final Document respdoc = getDocumentFromXML(postMessage(doc, serviceUrl, "/invoiceService/v3/queryTaxpayer", proxyConfig, timeOutConnection, timeOutSocket));

        final XPath xpath = XPathFactory.newInstance().newXPath();
        // Any root: NAV answers errors with a GeneralErrorResponse.
        if (!xpath.evaluate("/*/result/" + InvoiceReceiver.C_ERR_FUNCCODE, respdoc).equals(InvoiceReceiver.C_RETCODE_OK)) {
            // evaluate gives an empty string for a missing node, so the message is still built
            // when the error code or message element is absent.
            throw new InvoiceReceiverException(xpath.evaluate("/*/result/" + InvoiceReceiver.C_ERR_CODE, respdoc) + ": " + xpath.evaluate("/*/result/" + InvoiceReceiver.C_ERR_MESSAGE, respdoc));
        }
        final Map<String, Object> retMap = new HashMap<>();
        // Matches only when the root's taxpayerValidity child is the text true. For false, or when
        // the element is missing, the node is null and the empty map is returned.
        final Node taxpayerData = (Node) xpath.evaluate("/*[taxpayerValidity='true']/taxpayerData", respdoc, XPathConstants.NODE);
        if (taxpayerData != null) {
            // keepStrings, so that codes such as countyCode 07 stay text
            retMap.put("taxPayerData", XML.toJSONObject(toXml(taxpayerData), true).getJSONObject("taxpayerData"));
        }
        return retMap;
    }

    /**
     * Builds a new client for each call and closes it, together with the response, before
     * returning. Timeouts are in milliseconds, as RequestConfig takes them. A refused connection
     * or a timeout surfaces as an IOException, not as a body.
     */
    public static String postMessage(final Document doc, final String serviceUrl, final String path, final ProxyConfig proxyConfig, final int timeOutConnection, final int timeOutSocket) throws IOException, TransformerException {
        final RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(timeOutConnection).setSocketTimeout(timeOutSocket);
        final HttpClientBuilder clientBuilder = HttpClients.custom();
        if (proxyConfig.isHttpuseproxy()) {
            // The port is kept as text and parsed here, so a missing or non-numeric port throws
            // NumberFormatException only when a proxied request is sent. The protocol becomes the
            // proxy's scheme.
            final HttpHost proxy = new HttpHost(proxyConfig.getHttpproxyhost(), Integer.parseInt(proxyConfig.getHttpproxyport()), proxyConfig.getHttpproxyprotocol());
            config.setProxy(proxy);
            if (proxyConfig.isHttpuseproxyuser()) {
                final CredentialsProvider credentials = new BasicCredentialsProvider();
                // AuthScope(proxy) offers the credentials only to that proxy's host and port.
                credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(proxyConfig.getHttpproxyuser(), proxyConfig.getHttpproxypassword()));
                clientBuilder.setDefaultCredentialsProvider(credentials);
            }
        }
        final HttpPost post = new HttpPost(serviceUrl.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", ""));
        post.setConfig(config.build());
        post.setEntity(new StringEntity(toXml(doc), ContentType.create("application/xml", StandardCharsets.UTF_8)));
        try (CloseableHttpClient client = clientBuilder.build(); CloseableHttpResponse response = client.execute(post)) {
            LOGGER.info("POST {}: {}", post.getURI(), response.getStatusLine());
            // NAV sends its error documents with 4xx and 5xx statuses, so the body is returned anyway.
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The regex touches only the name right after < or </. Attributes such as xmlns:ns2 therefore
     * stay, and <?xml is left alone because ? cannot start a name. The default factory is
     * namespace-unaware, so the leftover declarations are read as plain attributes.
     */
    public static Document getDocumentFromXML(final String xml) throws ParserConfigurationException, SAXException, IOException {
        // NAV prefixes its header and result elements (ns2:result); dropping the element prefixes
        // and parsing without namespaces lets plain paths such as /TokenExchangeResponse/result match.
        final String plainXml = xml.replaceAll("<(/?)[A-Za-z_][\\w.-]*:", "<$1");
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(plainXml)));
    }

    /**
     * Builds the skeleton shared by every request. The header timestamp and the signature both
     * come from the single Instant now, so they agree to the second.
     */
    private static Document getRequestDoc(final String rootName, final String ifid, final UserKeyData userkeydata, final SoftwareData softwaredata) throws ParserConfigurationException {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        final Element root = doc.createElementNS(C_API_NS, rootName);
        doc.appendChild(root);
        final Instant now = Instant.now();
        // At most 30 characters: the interface id followed by a unique part.
        final String requestId = (ifid + UUID.randomUUID().toString().replace("-", "")).substring(0, 30);

        // The names carry the common prefix and the common namespace; NavStub finds these elements
        // by namespace, not by prefix.
        final Element header = addElement(root, C_COMMON_NS, "common:header", null);
        addElement(header, C_COMMON_NS, "common:requestId", requestId);
        addElement(header, C_COMMON_NS, "common:timestamp", C_TIMESTAMP.format(now));
        addElement(header, C_COMMON_NS, "common:requestVersion", "3.0");
        addElement(header, C_COMMON_NS, "common:headerVersion", "1.0");

        final Element user = addElement(root, C_COMMON_NS, "common:user", null);
        addElement(user, C_COMMON_NS, "common:login", userkeydata.getLogin());
        // SHA-512 of the password as 128 upper-case hex digits, with cryptoType naming the
        // algorithm.
        addElement(user, C_COMMON_NS, "common:passwordHash", DigestUtils.sha512Hex(userkeydata.getPassword()).toUpperCase()).setAttribute("cryptoType", "SHA-512");
        addElement(user, C_COMMON_NS, "common:taxNumber", userkeydata.getTaxnumber());
        // SHA3-512 over request id, second-precision UTC time and sign key, upper-cased. NavStub
        // rebuilds it from the header timestamp, which is why both use the same Instant.
        final String signature = DigestUtils.sha3_512Hex(requestId + C_SIGNTIME.format(now) + userkeydata.getSignkey()).toUpperCase();
        addElement(user, C_COMMON_NS, "common:requestSignature", signature).setAttribute("cryptoType", "SHA3-512");

        // A missing property gives a null getter, and addElement then leaves the element empty
        // rather than failing.
        final Element software = addElement(root, C_API_NS, "software", null);
        addElement(software, C_API_NS, "softwareId", softwaredata.getSoftwareid());
        addElement(software, C_API_NS, "softwareName", softwaredata.getSoftwarename());
        addElement(software, C_API_NS, "softwareOperation", softwaredata.getSoftwareoperation());
        addElement(software, C_API_NS, "softwareMainVersion", softwaredata.getSoftwaremainversion());
        addElement(software, C_API_NS, "softwareDevName", softwaredata.getSoftwaredevname());
        addElement(software, C_API_NS, "softwareDevContact", softwaredata.getSoftwaredevcontact());
        addElement(software, C_API_NS, "softwareDevCountryCode", softwaredata.getSoftwaredevcountrycode());
        addElement(software, C_API_NS, "softwareDevTaxNumber", softwaredata.getSoftwaredevtaxnumber());
        return doc;
    }

    /**
     * Returns the new element so callers can nest children or set attributes on it; null text
     * leaves it without content.
     */
    private static Element addElement(final Element parent, final String namespace, final String name, final String text) {
        final Element element = parent.getOwnerDocument().createElementNS(namespace, name);
        if (text != null) element.setTextContent(text);
        parent.appendChild(element);
        return element;
    }

    /**
     * Serializes any node, not only a whole document, with the transformer's default settings,
     * which include an XML declaration.
     */
    private static String toXml(final Node node) throws TransformerException {
        final StringWriter writer = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }
}
