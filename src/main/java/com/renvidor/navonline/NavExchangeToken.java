/*
 * Obtains and caches a NAV exchange token. getNewExchangeToken has NavRestHandler build a token
 * request and post it to the tokenExchange endpoint; parseTokenResponse then checks the result
 * code, AES-decrypts the Base64 token with the user's exchange key and records its validity end.
 * getExchangeToken returns the cached token unless single-token mode is requested, none is cached
 * yet, or it is close to expiring. exchangeToken and validTo are the shared state, and
 * parseTokenResponse sets them together.
 */
package com.renvidor.navonline;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class NavExchangeToken implements Serializable {

    private static final long serialVersionUID = -8720949058885487428L;

    /**
     * Safety margin in seconds used by tokenExpired.
     */
    private static final int  C_TOKENTRESHOLD=30;

    /**
     * Null until the first successful fetch.
     */
    private Date validTo;

    public Date getValidTo() {
        return validTo;
    }

    /**
     * An empty string means no token has been fetched yet.
     */
    private String exchangeToken="";

    public String getExchangeToken(final String serviceUrl, final String ifid, final UserKeyData userkeydata, final SoftwareData softwaredata, final boolean singletokenmode, final ProxyConfig proxyConfig, final int timeOutConnection, final int timeOutSocket) throws ParserConfigurationException, XPathExpressionException, SAXException, IOException, TokenParseException, TransformerFactoryConfigurationError, TransformerException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, DatatypeConfigurationException {
        // The empty-token check comes before tokenExpired, so tokenExpired is not reached on the
        // first call while validTo is still null.
        if (singletokenmode || exchangeToken.length()==0 || tokenExpired())
            getNewExchangeToken(serviceUrl, ifid, userkeydata, softwaredata,proxyConfig,timeOutConnection,timeOutSocket);

        return exchangeToken;
    }

    private void setExhangeToken(String exchangeToken) {
        this.exchangeToken = exchangeToken;
    }

    private void setTokenValidityTo(String tokenValidityTo) throws DatatypeConfigurationException {
        final DatatypeFactory dtf = DatatypeFactory.newInstance();
        // Parses the xsd:dateTime text, honouring any zone offset it carries; malformed text makes
        // newXMLGregorianCalendar throw IllegalArgumentException.
        Calendar validToCalendar = dtf.newXMLGregorianCalendar(tokenValidityTo).toGregorianCalendar();
        this.validTo = validToCalendar.getTime();
    }

    private void parseTokenResponse(Document doc, String exchangeKey) throws XPathExpressionException, TokenParseException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, DatatypeConfigurationException {

        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        String funcCode = xpath.evaluate("/TokenExchangeResponse/result/funcCode",doc);
        // XPath evaluate returns an empty string for a missing node, so an absent funcCode also
        // fails this check.
        if (!funcCode.equals(InvoiceReceiver.C_RETCODE_OK)) throw new TokenParseException("TokenRequest code failure!");
        String encodedExchangeToken = xpath.evaluate("/TokenExchangeResponse/encodedExchangeToken",doc);

        // getBytes uses the platform default charset, and the result must be a valid AES key
        // length (16, 24 or 32 bytes) or cipher.init throws InvalidKeyException.
        byte[] keyBytes = exchangeKey.getBytes();
        Key keySpec = new SecretKeySpec(keyBytes,"AES");

        // Plain "AES" lets the provider choose mode and padding; with the standard SunJCE provider
        // that is ECB with PKCS5 padding.
        Cipher cipher=Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE,keySpec);
        byte[] encryptedBytes=Base64.decodeBase64(encodedExchangeToken);

        byte[] decValue = cipher.doFinal(encryptedBytes);
        // The decrypted bytes are turned into text with the platform default charset.
        setExhangeToken(new String(decValue));
        setTokenValidityTo(xpath.evaluate("/TokenExchangeResponse/tokenValidityTo",doc));

    }

    private boolean tokenExpired()
    {
        // token counts as expired a few seconds before its UTC validity end
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(timeZone);
        // Example: now is 12:00:00 and validTo is 12:00:20; adding 30 seconds gives 12:00:30,
        // which is later than validTo, so the token counts as expired and is refetched.
        calendar.add(Calendar.SECOND,C_TOKENTRESHOLD);
        Date timestamp=calendar.getTime();
        return timestamp.compareTo(getValidTo()) > 0;
    }

    private void getNewExchangeToken(final String serviceUrl, final String ifid, final UserKeyData userkeydata, final SoftwareData softwaredata, final ProxyConfig proxyConfig, final int timeOutConnection, final int timeOutSocket) throws ParserConfigurationException, XPathExpressionException, SAXException, IOException, TokenParseException, TransformerFactoryConfigurationError, TransformerException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, DatatypeConfigurationException {
        // Builds the request document, posts it, parses the XML reply and decodes it; any failure
        // propagates and leaves the cached token unchanged.
        Document doc=NavRestHandler.getExchangeTokenDoc(ifid,userkeydata,softwaredata);
        String respString = NavRestHandler.postMessage(doc, serviceUrl,"/invoiceService/v3/tokenExchange",proxyConfig,timeOutConnection,timeOutSocket);
        Document respdoc = NavRestHandler.getDocumentFromXML(respString);
        parseTokenResponse(respdoc,userkeydata.getExchangekey());
    }

}
