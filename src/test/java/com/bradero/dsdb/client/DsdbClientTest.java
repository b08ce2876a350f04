/*
 * Drives DsdbClient's put, get, delete, search, stats and facet against one RiakStub started for
 * the whole class. The stub listens on port 18087 and maps index people to default/people. Each
 * test builds and connects a fresh client and disconnects it afterwards. Failures are checked only
 * by the start of the DsdbException message, through assertRefused.
 */
package com.bradero.dsdb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradero.dsdb.stubs.RiakStub;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DsdbClient as a caller uses it, against the Riak stand-in started in-process.
 */
public class DsdbClientTest {
  /**
   * Shared by every test, and its stored values are never cleared, so data outlives each test.
   * Tests that reuse keys overwrite them rather than relying on an empty store.
   */
  static RiakStub riak;
  DsdbClient client;

  @BeforeClass
  public static void startRiak() throws Exception {
    riak = new RiakStub(18087, Map.of("people", "default/people"));
  }

  @AfterClass
  public static void stopRiak() throws Exception {
    riak.stop();
  }

  @Before
  public void connect() throws Exception {
    client = new DsdbClient.Builder("localhost", 18087).build();
    client.connect();
  }

  @After
  public void disconnect() {
    client.disconnect();
  }

  /**
   * Fails if the call returns normally, and passes only when the DsdbException message starts with
   * message. Any runtime exception propagates and fails the test.
   */
  private static void assertRefused(String message, ThrowingCall call) {
    try {
      call.run();
      fail("expected: " + message);
    } catch (DsdbException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  /**
   * Runnable cannot throw the checked DsdbException, so lambdas and method references for
   * assertRefused need this interface.
   */
  interface ThrowingCall {
    void run() throws DsdbException;
  }

  @Test
  public void afterDisconnectCallsFailAsNotConnected() throws Exception {
    // This put succeeds first, so the later refusal can only come from disconnect.
    client.put(null, "kv", "k", "{}");
    client.disconnect();
    assertRefused("not connected to a DSDB instance", () -> client.put(null, "kv", "k", "{}"));
  }

  @Test
  public void withAuthConnectsOverTheCertificateBranch() throws Exception {
    DsdbClient tls = new DsdbClient.Builder("localhost", 18087)
        .withAuth("inst-1", "key-1", "/nonexistent/cacert.pem").build();
    // The certificate path does not exist, so the expected failure shows that connect took the
    // withAuth branch and tried to read the file. The stub itself needs no TLS for this.
    assertRefused("FileNotFoundException:", tls::connect);
  }

  @Test
  public void putGetDeleteInDefaultAndNamedType() throws Exception {
    // The default type (null) and the named type "maps" get the same round trip. The check after
    // the loop shows the two types keep separate values under the same bucket and key.
    for (String type : Arrays.asList(null, "maps")) {
      client.put(type, "kv", "k1", "{\"n\":\"" + type + "\"}");
      assertEquals("{\"n\":\"" + type + "\"}", client.get(type, "kv", "k1"));
      client.delete(type, "kv", "k1");
      assertNull(client.get(type, "kv", "k1"));
    }
    client.put(null, "kv", "only-default", "v");
    assertNull(client.get("maps", "kv", "only-default"));
    // An empty key is refused with this message.
    assertRefused("key is null or the length is zero", () -> client.put(null, "kv", "", "v"));
  }

  private void putPeople() throws DsdbException {
    // The oslo ages are 30, 4, 100 and 7 (sum 141), and bergen has only 25. The search, group and
    // stats expectations below are worked out from these values.
    String[][] people = {{"p1", "Ann", "30", "oslo"}, {"p2", "Bob", "4", "oslo"},
        {"p3", "Cid", "25", "bergen"}, {"p4", "Dan", "100", "oslo"}, {"p5", "Eve", "7", "oslo"}};
    for (String[] p : people)
      client.put(null, "people", p[0],
          "{\"name\":\"" + p[1] + "\",\"age\":" + p[2] + ",\"city\":\"" + p[3] + "\"}");
  }

  private static DsdbSearch people(String cond) {
    DsdbSearch ds = new DsdbSearch();
    ds.index = "people";
    ds.condtion = cond;
    return ds;
  }

  @Test
  public void searchFiltersSortsPagesAndPicksFields() throws Exception {
    putPeople();
    // A value that is put and then deleted must not be counted by the search.
    client.put(null, "people", "gone", "{\"name\":\"Gus\",\"age\":1,\"city\":\"oslo\"}");
    client.delete(null, "people", "gone");

    // Four people match: p1, p2, p4 and p5. Sorted by age descending as numbers, they come as Dan
    // 100, Ann 30, Eve 7, Bob 4. Start 1 with 2 rows then yields Ann and Eve.
    DsdbSearch ds = people("city:oslo AND name:*");
    ds.sortFiled = "age desc";
    ds.start = 1;
    ds.rows = 2;
    ds.returnFields = Arrays.asList("name", "age");
    DsdbClient.SearchResult result = client.search(ds);

    // numResults counts every match, not just the two on the page.
    assertEquals(4, result.numResults);
    assertEquals(2, result.results.size());
    // Each field comes back as a list of strings, numbers included. Only name and age remain
    // because returnFields drops _yz_rk and city.
    assertEquals(Map.of("name", List.of("Ann"), "age", List.of("30")), result.results.get(0));
    assertEquals(Map.of("name", List.of("Eve"), "age", List.of("7")), result.results.get(1));
  }

  @Test
  public void searchOfUnknownIndexIsAResultException() {
    DsdbSearch ds = people("*:*");
    ds.index = "nowhere";
    // The stub rejects an unknown index, and the client reports that under the ResultException
    // prefix.
    assertRefused("ResultException:", () -> client.search(ds));
  }

  @Test
  public void groupSearchHoldsEveryDocumentAndCountsGroups() throws Exception {
    putPeople();
    DsdbSearch ds = people("age:*");
    ds.group = "group=true&group.field=city";
    ds.sortFiled = "age asc";
    ds.returnFields = Arrays.asList("name");
    DsdbClient.SearchResult result = client.search(ds);

    // Sorted by age ascending, the matches are Bob, Eve, Cid, Ann, Dan. Groups follow their first
    // match, so oslo comes first with Bob, Eve, Ann and Dan, then bergen with Cid. numResults is
    // the two groups, while results holds all five documents with Bob first and Cid last.
    assertEquals(2, result.numResults);
    assertEquals(5, result.results.size());
    assertEquals(Map.of("name", List.of("Bob")), result.results.get(0));
    assertEquals(Map.of("name", List.of("Cid")), result.results.get(4));
  }

  @Test
  public void statsAndFacetOverTheMatches() throws Exception {
    putPeople();
    DsdbSearch ds = people("city:oslo");
    ds.stats = "stats=true&stats.field=age";
    // The oslo ages 30, 4, 100 and 7 give min 4, max 100, sum 141, count 4 and mean 35.25. Values
    // are read through Number so that either an integer or a double parse passes.
    Map<?, ?> age = (Map<?, ?>) client.stats(ds).get(0).get("age");
    assertEquals(4.0, ((Number) age.get("min")).doubleValue(), 0);
    assertEquals(100.0, ((Number) age.get("max")).doubleValue(), 0);
    assertEquals(141.0, ((Number) age.get("sum")).doubleValue(), 0);
    assertEquals(4, ((Number) age.get("count")).intValue());
    assertEquals(35.25, ((Number) age.get("mean")).doubleValue(), 0);

    ds = people("*:*");
    ds.facet = "facet=true&facet.field=city";
    Map<?, ?> facetFields = (Map<?, ?>) client.facet(ds).get(0).get("facet_fields");
    // The facet list alternates value and count, with the highest count first.
    assertEquals(List.of("oslo", 4, "bergen", 1), facetFields.get("city"));
  }

  @Test
  public void statsAndFacetNeedTheirParameterBeforeAConnection() {
    // This client never connects, yet a null stats and an empty facet are still refused with their
    // own messages. That shows the parameter checks come before any use of a connection.
    DsdbClient unconnected = new DsdbClient();
    DsdbSearch ds = people("*:*");
    assertRefused("stats is null or the length is zero", () -> unconnected.stats(ds));
    ds.facet = "";
    assertRefused("facet is null or the length is zero", () -> unconnected.facet(ds));
  }
}
