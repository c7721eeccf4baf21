/*
 * Stand-in for NAV's Online Invoice API v3, tokenExchange and queryTaxpayer only: it lets
 * InvoiceReceiver run and be tested on this machine. JDK only, started with
 *   java stubs/NavStub.java [port] [properties file] [taxpayer file]
 * (defaults 8081, resources/InvoiceReceiver.properties, stubs/taxpayers.xml).
 * It knows the one technical user of the properties file, checks each request's user, password
 * hash and signature, issues AES-encrypted exchange tokens (printing each one) and answers
 * taxpayer queries from the taxpayer file.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NavStub {

    static final String API_NS = "http://schemas.nav.gov.hu/OSA/3.0/api";
    static final String COMMON_NS = "http://schemas.nav.gov.hu/NTCA/1.0/common";
    static final String BASE_NS = "http://schemas.nav.gov.hu/OSA/3.0/base";
    static final DateTimeFormatter SIGNTIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);
    static final Properties user = new Properties();
    static Document taxpayers;

    interface Operation {
        String answer(Document request) throws Exception;
    }

    static class NavError extends Exception {
        final String code;

        NavError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        try (InputStream in = new FileInputStream(args.length > 1 ? args[1] : "resources/InvoiceReceiver.properties")) {
            user.load(in);
        }
        // Read without namespaces: element names keep their ns3: prefix, declared on each answer's root.
        taxpayers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args.length > 2 ? args[2] : "stubs/taxpayers.xml"));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/invoiceService/v3/tokenExchange", exchange -> handle(exchange, "TokenExchangeResponse", NavStub::tokenExchange));
        server.createContext("/invoiceService/v3/queryTaxpayer", exchange -> handle(exchange, "QueryTaxpayerResponse", NavStub::queryTaxpayer));
        server.start();
        System.out.println("NAV stand-in listening on port " + port);
    }

    static void handle(HttpExchange exchange, String root, Operation operation) throws IOException {
        int status = 200;
        String requestId = "";
        String result = "<ns2:funcCode>OK</ns2:funcCode>";
        String body = "";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            requestId = text(request, COMMON_NS, "requestId");
            checkUser(request, requestId);
            body = operation.answer(request);
        } catch (Exception e) {
            NavError error = e instanceof NavError ? (NavError) e : new NavError("INVALID_REQUEST", "Invalid request");
            status = 400;
            root = "GeneralErrorResponse";
            result = "<ns2:funcCode>ERROR</ns2:funcCode><ns2:errorCode>" + error.code + "</ns2:errorCode><ns2:message>" + error.getMessage() + "</ns2:message>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"" + API_NS + "\" xmlns:ns2=\"" + COMMON_NS + "\" xmlns:ns3=\"" + BASE_NS + "\">"
                + "<ns2:header><ns2:requestId>" + requestId + "</ns2:requestId><ns2:timestamp>" + Instant.now().truncatedTo(ChronoUnit.MILLIS)
                + "</ns2:timestamp><ns2:requestVersion>3.0</ns2:requestVersion><ns2:headerVersion>1.0</ns2:headerVersion></ns2:header>"
                + "<ns2:result>" + result + "</ns2:result>" + body + "</" + root + ">";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void checkUser(Document request, String requestId) throws Exception {
        if (!text(request, COMMON_NS, "login").equals(user.getProperty("login"))
                || !text(request, COMMON_NS, "taxNumber").equals(user.getProperty("taxnumber"))
                || !text(request, COMMON_NS, "passwordHash").equalsIgnoreCase(hex("SHA-512", user.getProperty("password")))) {
            throw new NavError("INVALID_SECURITY_USER", "Invalid user, tax number or password");
        }
        // The timestamp serves only to rebuild the signature. NAV also refuses a request whose
        // timestamp lies too far from its own clock, which this stub never checks.
        String signTime = SIGNTIME.format(Instant.parse(text(request, COMMON_NS, "timestamp")));
        if (!text(request, COMMON_NS, "requestSignature").equalsIgnoreCase(hex("SHA3-512", requestId + signTime + user.getProperty("signkey")))) {
            throw new NavError("INVALID_REQUEST_SIGNATURE", "Invalid request signature");
        }
    }

    static String tokenExchange(Document request) throws Exception {
        String token = UUID.randomUUID().toString();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(user.getProperty("exchangekey").getBytes(StandardCharsets.UTF_8), "AES"));
        String encoded = Base64.getEncoder().encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)));
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        System.out.println("Issued exchange token: " + token);
        return "<encodedExchangeToken>" + encoded + "</encodedExchangeToken><tokenValidityFrom>" + now
                + "</tokenValidityFrom><tokenValidityTo>" + now.plus(5, ChronoUnit.MINUTES) + "</tokenValidityTo>";
    }

    static String queryTaxpayer(Document request) throws Exception {
        String taxNumber = text(request, API_NS, "taxNumber");
        if (!taxNumber.matches("\\d{8}")) {
            throw new NavError("INVALID_REQUEST", "taxNumber must be 8 digits");
        }
        NodeList ids = taxpayers.getElementsByTagName("ns3:taxpayerId");
        for (int i = 0; i < ids.getLength(); i++) {
            if (ids.item(i).getTextContent().equals(taxNumber)) {
                // taxpayerId sits in taxNumberDetail, which sits in taxpayerData
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter data = new StringWriter();
                transformer.transform(new DOMSource(ids.item(i).getParentNode().getParentNode()), new StreamResult(data));
                return "<taxpayerValidity>true</taxpayerValidity>" + data;
            }
        }
        return "<taxpayerValidity>false</taxpayerValidity>";
    }

    static String text(Document doc, String namespace, String name) {
        Node node = doc.getElementsByTagNameNS(namespace, name).item(0);
        return node == null ? "" : node.getTextContent();
    }

    static String hex(String algorithm, String text) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
