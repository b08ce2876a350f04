/*
 * A JDBC driver that registers itself with DriverManager when the class loads. On connect it
 * passes the caller's url and the instanceId and instanceKey properties to AUC.connect and parses
 * the reply as JSON. The reply's url, username and password fields open the real connection
 * through DriverManager. Each caller url is mapped to its resolved url in a synchronized map, so
 * acceptsURL and getPropertyInfo can delegate to the static inner driver, which is loaded
 * reflectively at startup and later replaced by the driver DriverManager picks.
 */
package com.bradero.dsdb.client.jdbc;

import com.bradero.dsdb.client.DsdbException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.apache.http.util.TextUtils;

public class Driver implements java.sql.Driver {

    /**
     * Copyright.
     */
    public static final String COPYRIGHT = "(c) 2016 Sample Software Co.";

    /**
     * Class name.
     */
    static final String CLASS_NAME = Driver.class.getName();

    /**
     * Logger.
     */
    static final Logger LOGGER = Logger.getLogger(CLASS_NAME);

    /**
     * Major version.
     */
    static final int MAJOR_VERSION = 1;

    /**
     * Mapping from auc url to pg url.
     */
    private Map<String, String> aucToPg = Collections.synchronizedMap(new HashMap<String, String>());

    /*
     * Real pg driver
     */
    private static java.sql.Driver pgDriver;

    static {
        // A failure here is only logged and leaves pgDriver null. acceptsURL, getPropertyInfo,
        // getMinorVersion and jdbcCompliant then fall back to false, an empty array or zero.
        try {
            pgDriver = ((java.sql.Driver) Class.forName("org.postgresql.Driver").newInstance());
        } catch (Exception e) {
            LOGGER.warning("Loading of inner JDBC driver failed, please make sure that you have the complete DSDB SDK added!");
        }
        try {
            // The registered instance starts with an empty aucToPg map, so it accepts no url until
            // connect has been called on it.
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            LOGGER.warning("Registering of DSDB JDBC driver failed: " + e.getMessage());
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {

        if (TextUtils.isEmpty(url)) {
            throw new SQLException("url is null");
        }

        // A missing property yields null, which isEmpty rejects just as it rejects an empty
        // string.
        final String instanceId = info.getProperty("instanceId");
        final String instanceKey = info.getProperty("instanceKey");
        if (TextUtils.isEmpty(instanceId) || TextUtils.isEmpty(instanceKey)) {
            throw new SQLException("instanceId or instanceKey is null");
        }

        String service = "dsdb";
        String retFromAuc;
        try {
            // DsdbException is wrapped so callers only ever see SQLException.
            retFromAuc = AUC.connect(url, instanceId, instanceKey, service);
        } catch (DsdbException e) {
            throw new SQLException(e);
        }
        try {
            ObjectMapper objMap = new ObjectMapper();
            JsonNode retNode = objMap.readTree(retFromAuc);
            // The mapping is stored before the connection is attempted, so the url stays known to
            // acceptsURL even if getConnection below fails. Absent JSON fields read as empty
            // strings through path().asText().
            aucToPg.put(url, retNode.path("url").asText());
            String urlFromAuc = retNode.path("url").asText();
            String userFromAuc = retNode.path("username").asText();
            String passwordFromAuc = retNode.path("password").asText();
            Connection c = DriverManager.getConnection(urlFromAuc, userFromAuc,
                    passwordFromAuc);

            try {
                // Replaces the shared inner driver with the one DriverManager chose for the
                // resolved url. Any failure keeps the previous driver.
                pgDriver = DriverManager.getDriver(urlFromAuc);
            } catch (Exception e2) {
                /* ignored */
            }
            return c;

        } catch (Exception e) {
            // Also wraps JSON parse errors and connection failures from the block above.
            throw new SQLException(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        // Returns false for any url this instance has not yet passed through connect.
        String pgUrl = aucToPg.get(url);
        if (pgUrl == null) {
            return false;
        }
        if (pgDriver == null) {
            return false;
        }
        return pgDriver.acceptsURL(pgUrl);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException {
        String pgUrl = aucToPg.get(url);
        if (pgUrl == null) {
            return new DriverPropertyInfo[0];
        }
        if (pgDriver != null) {
            return pgDriver.getPropertyInfo(pgUrl, info);
        }
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion() {
        if (pgDriver != null) {
            // Packs the inner driver's version into one number, so version 42.2 gives 42 * 100 + 2
            // = 4202.
            return pgDriver.getMajorVersion() * 100 + pgDriver.getMinorVersion();
        }
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        if (pgDriver != null) {
            return pgDriver.jdbcCompliant();
        }

        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Returns the class's own logger instead of throwing.
        return LOGGER;
    }

}
