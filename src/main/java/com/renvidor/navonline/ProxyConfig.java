/*
 * HTTP proxy settings: built by InvoiceReceiver from the command line, adjusted from the
 * properties file, and read by NavRestHandler.postMessage for each request.
 */
package com.renvidor.navonline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A mutable holder whose setters check nothing, so a port or protocol is validated only where it
 * is used, such as the Integer.parseInt in NavRestHandler.postMessage.
 */
public class ProxyConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyConfig.class);

    /**
     * Master switch: when false, postMessage ignores every other field.
     */
    private boolean httpuseproxy;
    /**
     * Read only when httpuseproxy is true; the user and password are then registered as
     * credentials for the proxy.
     */
    private boolean httpuseproxyuser;
    private String httpproxyprotocol;
    private String httpproxyhost;
    /**
     * Kept as text and parsed to an int only when a proxied request is sent.
     */
    private String httpproxyport;
    private String httpproxyuser;
    private String httpproxypassword;

    /**
     * Stores the values as given; the password may be null, as in NavServiceTest's no-proxy
     * configuration.
     */
    public ProxyConfig(boolean httpuseproxy, boolean httpuseproxyuser, String httpproxyprotocol, String httpproxyhost, String httpproxyport, String httpproxyuser, String httpproxypassword) {
        this.httpuseproxy = httpuseproxy;
        this.httpuseproxyuser = httpuseproxyuser;
        this.httpproxyprotocol = httpproxyprotocol;
        this.httpproxyhost = httpproxyhost;
        this.httpproxyport = httpproxyport;
        this.httpproxyuser = httpproxyuser;
        this.httpproxypassword = httpproxypassword;
    }

    public boolean isHttpuseproxy() {
        return httpuseproxy;
    }

    public void setHttpuseproxy(boolean httpuseproxy) {
        this.httpuseproxy = httpuseproxy;
    }

    /**
     * Renders the flag as the text true or false.
     */
    public String getHttpuseproxyString() {
        return Boolean.toString(httpuseproxy);
    }

    public boolean isHttpuseproxyuser() {
        return httpuseproxyuser;
    }

    public void setHttpuseproxyuser(boolean httpuseproxyuser) {
        this.httpuseproxyuser = httpuseproxyuser;
    }

    public String getHttpuseproxyuserString() {
        return Boolean.toString(httpuseproxyuser);
    }

    public String getHttpproxyprotocol() {
        return httpproxyprotocol;
    }

    public void setHttpproxyprotocol(String httpproxyprotocol) {
        this.httpproxyprotocol = httpproxyprotocol;
    }

    public String getHttpproxyhost() {
        return httpproxyhost;
    }

    public void setHttpproxyhost(String httpproxyhost) {
        this.httpproxyhost = httpproxyhost;
    }

    public String getHttpproxyport() {
        return httpproxyport;
    }

    public void setHttpproxyport(String httpproxyport) {
        this.httpproxyport = httpproxyport;
    }

    public String getHttpproxyuser() {
        return httpproxyuser;
    }

    public void setHttpproxyuser(String httpproxyuser) {
        this.httpproxyuser = httpproxyuser;
    }

    public String getHttpproxypassword() {
        return httpproxypassword;
    }

    public void setHttpproxypassword(String httpproxypassword) {
        this.httpproxypassword = httpproxypassword;
    }

    /**
     * Each call logs the current values, so calling it after the setters shows the settings in
     * effect.
     */
    public void logProxyConfig() {
        // The password is never logged.
        LOGGER.info("Proxy: use={} protocol={} host={} port={} useuser={} user={}", httpuseproxy, httpproxyprotocol, httpproxyhost, httpproxyport, httpuseproxyuser, httpproxyuser);
    }
}
