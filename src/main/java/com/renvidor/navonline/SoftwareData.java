/*
 * The software block that every NAV request carries, read from the properties file.
 */
package com.renvidor.navonline;

import java.util.Properties;

/**
 * Immutable: all fields are final and set once from the Properties passed in, so later changes to
 * that Properties object do not reach an instance.
 */
public class SoftwareData {

    private final String softwareid;
    private final String softwarename;
    private final String softwareoperation;
    private final String softwaremainversion;
    private final String softwaredevname;
    private final String softwaredevcontact;
    private final String softwaredevcountrycode;
    private final String softwaredevtaxnumber;

    /**
     * Reads eight keys. Properties.getProperty returns null for a missing key, so that getter
     * returns null and NavRestHandler writes an empty element.
     */
    public SoftwareData(Properties props) {
        softwareid = props.getProperty("softwareid");
        softwarename = props.getProperty("softwarename");
        softwareoperation = props.getProperty("softwareoperation");
        softwaremainversion = props.getProperty("softwaremainversion");
        softwaredevname = props.getProperty("softwaredevname");
        softwaredevcontact = props.getProperty("softwaredevcontact");
        softwaredevcountrycode = props.getProperty("softwaredevcountrycode");
        softwaredevtaxnumber = props.getProperty("softwaredevtaxnumber");
    }

    public String getSoftwareid() {
        return softwareid;
    }

    public String getSoftwarename() {
        return softwarename;
    }

    public String getSoftwareoperation() {
        return softwareoperation;
    }

    public String getSoftwaremainversion() {
        return softwaremainversion;
    }

    public String getSoftwaredevname() {
        return softwaredevname;
    }

    public String getSoftwaredevcontact() {
        return softwaredevcontact;
    }

    public String getSoftwaredevcountrycode() {
        return softwaredevcountrycode;
    }

    public String getSoftwaredevtaxnumber() {
        return softwaredevtaxnumber;
    }
}
