/*
 * Reads version details from "version.properties", looked up through the launcher, where every key
 * carries the prefix "application.". It builds dotted version strings from the major, minor, sub
 * and bugfix parts, adds a development or testing suffix, and converts the parts to a Version. A
 * static helper compares dotted version strings number by number.
 */
package fad.app.impl;

import fad.lang.Types;
import fad.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import galteza.core.Version;

/**
 * loads version information from properties-files and returns these values
 * accordingly
 */
@Deprecated
public class Application_version {
    private String date;
    /**
     * Null until load() runs or the one-argument constructor supplies it; every accessor reads
     * through it.
     */
    private Properties properties;

    public Application_version() {
    }

    public Application_version(Properties properties) {
        this.properties = properties;
    }

    public void load(Application_launcher app_launcher) throws IOException {
        properties = new Properties();
        try (InputStream stream = app_launcher.find_resource_by_filename_as_stream("version.properties")) {
            properties.load(stream);
        }
    }

    public String plain_version() {
        StringBuffer text_buffer = new StringBuffer();
        text_buffer.append(major());
        text_buffer.append('.');
        text_buffer.append(minor());
        text_buffer.append('.');
        text_buffer.append(sub());
        text_buffer.append('.');
        text_buffer.append(bugfix());
        return text_buffer.toString();
    }

    public String number_version_string() {
        StringBuffer text_buffer = new StringBuffer();
        text_buffer.append(major());
        text_buffer.append('.');
        text_buffer.append(minor());
        text_buffer.append('.');
        text_buffer.append(sub());
        text_buffer.append('.');
        text_buffer.append(bugfix());
        return text_buffer.toString();
    }

    public String version_string() {
        String text_buffer = number_version_string();
        if (is_development()) {
            text_buffer = text_buffer.concat("_dev");
        } else if (is_testing()) {
            text_buffer = text_buffer.concat("_test");
        }

        return text_buffer;
    }

    public final String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String buildno() {
        return resource_string(bugfix());
    }

    public static int versionCmp(String version1, String version2) {
        String[] v1 = StringUtil.explode(version1, ".");
        String[] v2 = StringUtil.explode(version2, ".");
        int result = 0;
        int i = 0;
        while (i < Math.max(v1.length, v2.length)) {
            int v1No = i < v1.length ? Integer.valueOf(v1[i]) : 0;
            int v2No = i < v2.length ? Integer.valueOf(v2[i]) : 0;

            if (v1No < v2No) {
                //version1 < version2
                return -1;
            } else if (v2No < v1No) {
                //version2 < version1
                return 1;
            }
            //we have to continue and take a look at the next digit

            i++;
        }
        return result;
    }

    public String major() {
        return resource_string("major-version");
    }

    public String minor() {
        return resource_string("minor-version");
    }

    public String sub() {
        return resource_string("minor-subversion");
    }

    public String bugfix() {
        return resource_string("minor-bugfix-version");
    }

    public boolean is_development() {
        // Boolean.valueOf is true only for "true", ignoring case, so a missing key counts as
        // false.
        return Boolean.valueOf(resource_string("development"));
    }

    public boolean is_testing() {
        return Boolean.valueOf(resource_string("testing"));
    }

    public Version to_version() {
        int major = Types.decodeInt(major());
        int minor = Types.decodeInt(minor());
        int sub = Types.decodeInt(sub());
        int bugfix = Types.decodeInt(bugfix(), 1);
        // Major, minor and sub are narrowed to byte, so values above 127 wrap, e.g. 200 becomes
        // -56.
        return new Version((byte) major, (byte) minor, (byte) sub, bugfix);
    }

    public Properties resource_bundle() {
        return properties;
    }

    private String resource_string(String key) {
        // For example, "major-version" is read as "application.major-version".
        return resource_bundle().getProperty("application." + key);
    }
}
