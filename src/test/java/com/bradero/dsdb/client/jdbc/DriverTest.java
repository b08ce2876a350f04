/*
 * Reaches the jdbc Driver only through DriverManager, with an AucStub on port 18090 that signs in
 * inst-1/key-1 and answers with a PostgreSQL at localhost:5432. A prepared statement round-trips a
 * value over the resulting connection. Refused sign-ins must surface as SQLException. The driver's
 * minor version and property info are compared with those of org.postgresql.Driver.
 */
package com.bradero.dsdb.client.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradero.dsdb.stubs.AucStub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The driver as a JDBC user reaches it: through DriverManager, against the AUC stand-in, which
 * hands out the local PostgreSQL that .ci/run sets up.
 */
public class DriverTest {
  static final String AUC_URL = "http://localhost:18090/auc";
  static AucStub auc;

  @BeforeClass
  public static void startAuc() throws Exception {
    auc = new AucStub(18090, "inst-1", "key-1", "jdbc:postgresql://localhost:5432/dsdb", "dsdb",
        "dsdb");
  }

  @AfterClass
  public static void stopAuc() {
    auc.stop();
  }

  private static Properties props(String instanceId, String instanceKey) {
    Properties info = new Properties();
    if (instanceId != null)
      info.setProperty("instanceId", instanceId);
    info.setProperty("instanceKey", instanceKey);
    return info;
  }

  /**
   * Driver here is this package's class, so this finds the instance registered with DriverManager,
   * and fails the test if none is registered.
   */
  private static Driver registeredDriver() {
    for (java.sql.Driver d : Collections.list(DriverManager.getDrivers()))
      if (d instanceof Driver)
        return (Driver) d;
    throw new AssertionError("Driver is not registered");
  }

  @Test
  public void connectsThroughAucAndRoundTripsAValue() throws Exception {
    Driver driver = registeredDriver();
    // Before any connection through it, the driver does not accept the AUC url; after a successful
    // connection, the later check expects it to.
    assertFalse(driver.acceptsURL(AUC_URL));

    try (Connection c = DriverManager.getConnection(AUC_URL, props("inst-1", "key-1"));
        PreparedStatement ps = c.prepareStatement("SELECT ? || '-back'")) {
      ps.setString(1, "there");
      try (ResultSet rs = ps.executeQuery()) {
        assertTrue(rs.next());
        assertEquals("there-back", rs.getString(1));
      }
    }
    assertTrue(driver.acceptsURL(AUC_URL));
  }

  @Test
  public void refusedSignInsThrowSQLException() {
    try {
      DriverManager.getConnection(AUC_URL, props("inst-1", "wrong"));
      fail();
    } catch (SQLException e) {
      // A wrong key gets a 403 from the stub, and that status must show up in the SQLException
      // message.
      assertTrue(e.getMessage(), e.getMessage().contains("AUCException:403"));
    }
    try {
      DriverManager.getConnection(AUC_URL, props(null, "key-1"));
      fail();
    } catch (SQLException e) {
      // A missing instanceId is refused with exactly this message.
      assertEquals("instanceId or instanceKey is null", e.getMessage());
    }
  }

  @Test
  public void versionAndPropertyInfoComeFromThePostgresDriver() throws Exception {
    Driver driver = registeredDriver();
    java.sql.Driver pg = new org.postgresql.Driver();
    // Expected value is the PostgreSQL major version times 100 plus its minor version; for
    // example, major 3 and minor 1 would give 301.
    assertEquals(pg.getMajorVersion() * 100 + pg.getMinorVersion(), driver.getMinorVersion());
    // An url the driver does not know gives an empty property list rather than an exception.
    assertEquals(0, driver.getPropertyInfo("http://localhost:18090/unknown", new Properties()).length);
  }
}
