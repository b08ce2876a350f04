package com.bradero.dsdb.client;

import com.alibaba.fastjson.JSON;
import com.basho.riak.client.api.RiakClient;
import com.basho.riak.client.api.commands.buckets.StoreBucketProperties;
import com.basho.riak.client.api.commands.kv.DeleteValue;
import com.basho.riak.client.api.commands.kv.FetchValue;
import com.basho.riak.client.api.commands.kv.StoreValue;
import com.basho.riak.client.api.commands.search.StoreIndex;
import com.basho.riak.client.api.commands.search.StoreSchema;
import com.basho.riak.client.core.RiakCluster;
import com.basho.riak.client.core.RiakFuture;
import com.basho.riak.client.core.RiakNode;
import com.basho.riak.client.core.operations.SearchOperation;
import com.basho.riak.client.core.query.Location;
import com.basho.riak.client.core.query.Namespace;
import com.basho.riak.client.core.query.RiakObject;
import com.basho.riak.client.core.query.search.YokozunaIndex;
import com.basho.riak.client.core.query.search.YokozunaSchema;
import com.basho.riak.client.core.util.BinaryValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Thin wrapper over a single Riak node. Key/value calls go through riakClient, and searches go
 * through riakCluster or the node's HTTP search endpoint. Every data call needs connect() first.
 * After disconnect() both handles are null again, and calls fail with the "not connected"
 * DsdbException.
 */
public class DsdbClient {
  protected RiakClient riakClient;
  private RiakCluster riakCluster;

  private String remoteAddress;
  private int port;
  private String instanceId;
  private String instanceKey;
  private String certificateFilePath;
  private boolean ssl;
  private int minConnections;
  private int maxConnections;

  /**
   * DsdbClient builder
   * 
   */
  public static class Builder {
    /**
     * Defaults used when withConnectionPooling is not called. They reach the node only on the
     * non-ssl connect path.
     */
    private static final int DEFAULT_MIN_CONNECTIONS = 10;
    private static final int DEFAULT_MAX_CONNECTIONS = 50;

    private String remoteAddress;
    private int port;
    private String instanceId;
    private String instanceKey;
    private String certificateFilePath;
    private boolean ssl = false;
    private int min = DEFAULT_MIN_CONNECTIONS;
    private int max = DEFAULT_MAX_CONNECTIONS;

    /**
     * Construct with remoteAddress and port
     * 
     * @param remoteAddress The remote address of DSDB
     * @param port port of DSDB
     * @throws DsdbException If illegal parameters
     */
    public Builder(String remoteAddress, int port) throws DsdbException {
      // Port 0 is accepted; only negative ports or ports above 65535 are rejected. The address is
      // checked only for being non-empty.
      if (remoteAddress == null || remoteAddress.length() == 0 || port < 0 || port > 65535) throw new DsdbException(
          "error illegal parameters");

      this.remoteAddress = remoteAddress;
      this.port = port;
    }

    /**
     * Set authentication information of DSDB.
     * 
     * If you set it, you will connect to DSDB with ssl
     * 
     * @param instanceId instanceId of DSDB
     * @param instanceKey instanceKey of DSDB
     * @param certificateFilePath absolute file path of your certificate
     * @return
     */
    public Builder withAuth(String instanceId, String instanceKey, String certificateFilePath) {
      // Any auth switches connect() to the TLS branch, which reads certificateFilePath and ignores
      // the pool sizes.
      this.ssl = true;
      this.instanceId = instanceId;
      this.instanceKey = instanceKey;
      this.certificateFilePath = certificateFilePath;

      return this;
    }

    /**
     * Set connection pooling.
     * 
     * @param min The min connections you may want to establish to DSDB
     * @param max The max connections you may want to establish to DSDB
     * @return
     */
    public Builder withConnectionPooling(int min, int max) {
      // Neither min <= max nor positive values are checked. The numbers go as they are to
      // RiakNode.Builder in connect().
      this.min = min;
      this.max = max;

      return this;
    }

    /**
     * Each build() returns a new client that is not yet connected; call connect() before use.
     */
    public DsdbClient build() {
      return new DsdbClient(this);
    }
  }

  /**
   * Builder state is copied once, so later changes to the Builder do not affect this client.
   */
  private DsdbClient(Builder builder) {
    remoteAddress = builder.remoteAddress;
    port = builder.port;
    instanceId = builder.instanceId;
    instanceKey = builder.instanceKey;
    certificateFilePath = builder.certificateFilePath;
    ssl = builder.ssl;
    minConnections = builder.min;
    maxConnections = builder.max;
  }

  /**
   * Construct with nothing
   * 
   * @see Builder
   */
  public DsdbClient() {}

  @SuppressWarnings("unused")
  private void startRiakCluster() {
    RiakNode.Builder builder = new RiakNode.Builder();
    builder.withMinConnections(Builder.DEFAULT_MIN_CONNECTIONS);
    builder.withMaxConnections(Builder.DEFAULT_MAX_CONNECTIONS);

    // Will return a list with a single node in it.
    List<String> addresses = new LinkedList<String>();
    addresses.add(remoteAddress);

    List<RiakNode> nodes = RiakNode.Builder.buildNodes(builder, addresses);

    // This cluster object takes our one node as an argument.
    riakCluster = new RiakCluster.Builder(nodes).build();

    // The cluster must be started to work, otherwise you will see errors
    riakCluster.start();

    riakClient = new RiakClient(riakCluster);
  }

  /**
   * Connect to the DSDB
   * 
   * @see Builder
   * @throws DsdbException
   */
  public void connect() throws DsdbException {
    // Each call builds and starts a new cluster and overwrites both fields. Call disconnect()
    // first if one is already running.
    if (ssl) {
      InputStream serverInput = null;
      KeyStore trustStore = null;

      try {
        // CertificateFactory reads one X.509 certificate, PEM or DER, from the start of this file.
        serverInput = new FileInputStream(certificateFilePath);
      } catch (FileNotFoundException e) {
        throw new DsdbException("FileNotFoundException:" + e.getMessage());
      }

      try {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate serverCacert = (X509Certificate) certFactory.generateCertificate(serverInput);
        // load(null, ...) creates an empty in-memory store instead of reading a file. It then
        // holds only this certificate, under alias "cacert".
        trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, "password".toCharArray());
        trustStore.setCertificateEntry("cacert", serverCacert);
      } catch (CertificateException e) {
        throw new DsdbException("CertificateException:" + e.getMessage());
      } catch (KeyStoreException e) {
        throw new DsdbException("KeyStoreException:" + e.getMessage());
      } catch (NoSuchAlgorithmException e) {
        throw new DsdbException("NoSuchAlgorithmException:" + e.getMessage());
      } catch (IOException e) {
        throw new DsdbException("IOException:" + e.getMessage());
      } finally {
        try {
          serverInput.close();
        } catch (IOException e) {
          /* ignored */
        }
      }

      // Only address, port and credentials are set on this branch, so minConnections and
      // maxConnections are not applied and RiakNode.Builder's own defaults hold.
      RiakNode.Builder builder = new RiakNode.Builder();
      RiakNode node =
          builder.withRemoteAddress(remoteAddress).withRemotePort(port)
              .withAuth(instanceId, instanceKey, trustStore).build();
      // start() must run before the RiakClient is used.
      riakCluster = new RiakCluster.Builder(node).build();
      riakCluster.start();
      riakClient = new RiakClient(riakCluster);
    } else {
      RiakNode.Builder builder = new RiakNode.Builder();
      // Pool sizes from the Builder apply only on this plain branch.
      RiakNode node =
          builder.withRemoteAddress(remoteAddress).withRemotePort(port).withMaxConnections(maxConnections)
              .withMinConnections(minConnections).build();
      riakCluster = new RiakCluster.Builder(node).build();
      riakCluster.start();
      riakClient = new RiakClient(riakCluster);
    }
  }

  /**
   * Disconnect from the DSDB
   * 
   */
  public void disconnect() {
    // Calling this again, or before connect(), does nothing because of the null check. Clearing
    // riakClient makes later data calls fail with the "not connected" DsdbException.
    if (riakCluster != null) {
      riakCluster.shutdown();
      riakCluster = null;
      riakClient = null;
    }
  }

  /**
   * Create search schema of DSDB
   * 
   * @param schemaName a string. Name of the schema.
   * @param filePath a string. Path of the file, which is a xml description of the schema.
   * @throws DsdbException If not connected to a DSDB instance or
   *         {@link DsdbException}
   */
  private void createSchema(String schemaName, String filePath) throws DsdbException {
    if (riakClient == null)
      throw new DsdbException("not connected to a DSDB instance (did you execute connect()?)");

    if (schemaName == null || schemaName.length() == 0)
      throw new DsdbException("name is null or the length is zero");
    else if (filePath == null || filePath.length() == 0)
      throw new DsdbException("filePath is null or the length is zero");

    File xml = new File(filePath);
    String xmlString;
    try {
      xmlString = new Scanner(xml).useDelimiter("\\Z").next();
    } catch (FileNotFoundException e1) {
      throw new DsdbException("FileNotFoundException:" + e1.getMessage());
    }
    YokozunaSchema schema = new YokozunaSchema(schemaName, xmlString);
    StoreSchema storeSchemaOp = new StoreSchema.Builder(schema).build();

    try {
      riakClient.execute(storeSchemaOp);
    } catch (ExecutionException e) {
      throw new DsdbException("ExecutionException:" + e.getMessage());
    } catch (InterruptedException e) {
      throw new DsdbException("InterruptedException:" + e.getMessage());
    }
  }

  /**
   * Create index of the DSDB
   * 
   * @param index a string. Name of the index.
   * @param schemaName a string. Name of the schema.
   * @throws DsdbException If not connected to a DSDB instance or
   *         {@link DsdbException}
   */
  private void createIndex(String index, String schemaName) throws DsdbException {
    if (riakClient == null)
      throw new DsdbException("not connected to a DSDB instance (did you execute connect()?)");

    if (index == null || index.length() == 0) {
      throw new DsdbException("index is null or the length is zero");
    }

    YokozunaIndex interIndex;
    if (schemaName == null || schemaName.length() == 0)
      interIndex = new YokozunaIndex(index);
    else
      interIndex = new YokozunaIndex(index, schemaName);
    StoreIndex storeIndex = new StoreIndex.Builder(interIndex).build();

    try {
      riakClient.execute(storeIndex);
    } catch (ExecutionException e) {
      throw new DsdbException("ExecutionException:" + e.getMessage());
    } catch (InterruptedException e) {
      throw new DsdbException("InterruptedException:" + e.getMessage());
    }
  }

  /**
   * Associate index with buckets in DSDB
   * 
   * @param bucketType a string. Name of the bucketType.
   * @param bucket a string. Name of the bucket.
   * @param index a string. Name of the index.
   * @throws DsdbException If not connected to a DSDB instance or
   *         {@link DsdbException}
   */
  private void associateIndex(String bucketType, String bucket, String index) throws DsdbException {
    if (riakClient == null)
      throw new DsdbException("not connected to a DSDB instance (did you execute connect()?)");

    if (bucket == null || bucket.length() == 0)
      throw new DsdbException("bucket is null or the length is zero");
    else if (index == null || index.length() == 0)
      throw new DsdbException("index is null or the length is zero");

    Namespace ns;
    if (bucketType == null || bucketType.length() == 0)
      ns = new Namespace(bucket);
    else
      ns = new Namespace(bucketType, bucket);

    StoreBucketProperties storeProps =
        new StoreBucketProperties.Builder(ns).withSearchIndex(index).build();

    try {
      riakClient.execute(storeProps);
    } catch (ExecutionException e) {
      throw new DsdbException("ExecutionException:" + e.getMessage());
    } catch (InterruptedException e) {
      throw new DsdbException("InterruptedException:" + e.getMessage());
    }

  }

  /**
   * Store key-value in the DSDB
   * 
   * @param bucketType a string, Name of the bucketType.
   * @param bucket a string, Name of the bucket.
   * @param key a string, key.
   * @param value a string, value.
   * @throws DsdbException
   */
  public void put(String bucketType, String bucket, String key, String value) throws DsdbException {
    // Checks run in this order, which decides the message a caller sees: connection, bucket, key,
    // value.
    if (riakClient == null)
      throw new DsdbException("not connected to a DSDB instance (did you execute connect()?)");

    if (bucket == null || bucket.length() == 0)
      throw new DsdbException("bucket is null or the length is zero");
    else if (key == null || key.length() == 0)
      throw new DsdbException("key is null or the length is zero");
    else if (value == null || value.length() == 0)
      throw new DsdbException("value is null or the length is zero");

    Namespace ns;
    // A null or empty bucketType falls back to Namespace(bucket), the default bucket type.
    if (bucketType == null || bucketType.length() == 0) {
      ns = new Namespace(bucket);
    } else {
      ns = new Namespace(bucketType, bucket);
    }

    Location location = new Location(ns, key);

    RiakObject riakObject = new RiakObject();
    riakObject.setValue(BinaryValue.createFromUtf8(value));
    // The value is stored as its UTF-8 bytes and always tagged application/json, whatever the
    // string holds.
    riakObject.setContentType("application/json");

    StoreValue store = new StoreValue.Builder(riakObject).withLocation(location).build();

    try {
      riakClient.execute(store);
    } catch (ExecutionException e) {
      throw new DsdbException("ExecutionException:" + e.getMessage());
    } catch (InterruptedException e) {
      throw new DsdbException("InterruptedException:" + e.getMessage());
    }
  }

  /**
   * Get the value associated with the key from DSDB
   * 
   * @param bucketType a string, Name of the bucketType.
   * @param bucket a string, Name of the bucket.
   * @param key a string, key.
   * @return The value associated with the key, if success.
   * @throws DsdbException
   */
  public String get(String bucketType, String bucket, String key) throws DsdbException {
    if (riakClient == null)
      throw new DsdbException("not connected to a DSDB instance (did you execute connect()?)");

    if (bucket == null || bucket.length() == 0)
      throw new DsdbException("bucket is null or the length is zero");
    else if (key == null || key.length() == 0)
      throw new DsdbException("key is null or the length is zero");

    Namespace ns = null;

    if (bucketType == null || bucketType.length() == 0) {
      ns = new Namespace(bucket);
    } else {
      ns = new Namespace(bucketType, bucket);
    }

    Location location = new Location(ns, key);

    FetchValue fv = new FetchValue.Builder(location).build();
    FetchValue.Response response = null;

    try {
      response = riakClient.execute(fv);
    } catch (ExecutionException e) {
      throw new DsdbException("ExecutionException:" + e.getMessage());
    } catch (InterruptedException e) {
      throw new DsdbException("InterruptedException:" + e.getMessage());
    }
    // A missing key gives null rather than an exception. When several values come back, only the
    // first is returned.
    if (response == null || !response.hasValues())
      return null;

    return response.getValues().get(0).getValue().toStringUtf8();
  }

  /**
   * Delete the key-value pair from the DSDB.
   * 
   * @param bucketType a string, Name of the bucketType.
   * @param bucket a string, Name of the bucket.
   * @param key a string, key.
   * @throws DsdbException
   */
  public void delete(String bucketType, String bucket, String key) throws DsdbException {
    if (riakClient == null)
      throw new DsdbException("not connected to a DSDB instance (did you execute connect()?)");
    if (bucket == null || bucket.isEmpty())
      throw new DsdbException("bucket is null or the length is zero");
    if (key == null || key.isEmpty())
      throw new DsdbException("key is null or the length is zero");

    Namespace ns;
    if (bucketType == null || bucketType.length() == 0) {
      ns = new Namespace(bucket);
    } else {
      ns = new Namespace(bucketType, bucket);
    }

    Location location = new Location(ns, key);

    DeleteValue fv = new DeleteValue.Builder(location).build();
    try {
      riakClient.execute(fv);
    } catch (ExecutionException e) {
      throw new DsdbException("ExecutionException:" + e.getMessage());
    } catch (InterruptedException e) {
      throw new DsdbException("InterruptedException:" + e.getMessage());
    }
  }

  /**
   * The class for search's results
   * 
   * 
   */
  public class SearchResult {
    /**
     * Each map in results is one document, mapping field name to values. For plain search,
     * numResults is the server's total match count and can exceed results.size() when rows limits
     * the page. For group search it counts groups.
     */
    public int numResults;
    public List<Map<String, List<String>>> results;

    public SearchResult() {}

    public SearchResult(int numResults, List<Map<String, List<String>>> results) {
      this.numResults = numResults;
      this.results = results;
    }
  }

  /**
   * Search DSDB data
   * 
   * @param ds a DsdbSearch
   * @see DsdbSearch
   * @return SearchResult
   * @throws DsdbException
   */
  public SearchResult search(DsdbSearch ds) throws DsdbException {
    if (riakClient == null)
      throw new DsdbException("not connected to a DSDB instance (did you execute connect()?)");
    // A non-empty group skips the protocol-buffers search and uses the HTTP query in searchExpand.
    // Index and cond are checked there instead, and start, rows, sort and fields are sent as URL
    // parameters.
    if (ds.group != null && ds.group.length() != 0)
      return searchExpand(ds);
    String index = ds.index;
    if (index == null || index.length() == 0)
      throw new DsdbException("index is null or the length is zero");
    String cond = ds.condtion;
    if (cond == null || cond.length() == 0)
      throw new DsdbException("cond is null or the length is zero");

    SearchOperation.Builder sob = new SearchOperation.Builder(BinaryValue.create(index), cond);

    int start = ds.start;
    // Zero means "not set": start 0 and rows 0 leave the server defaults, so rows=0 cannot be
    // requested.
    if (start != 0)
      sob = sob.withStart(start);
    int rows = ds.rows;
    if (rows != 0)
      sob = sob.withNumRows(rows);

    String sortFiled = ds.sortFiled;
    if (sortFiled != null && sortFiled.length() != 0)
      sob = sob.withSortField(sortFiled);

    List<String> returnFields = ds.returnFields;
    if (returnFields != null && returnFields.size() != 0)
      sob = sob.withReturnFields(returnFields);

    SearchOperation searchOp = sob.build();
    RiakFuture<SearchOperation.Response, BinaryValue> execute;
    try {
      // Runs on riakCluster directly and blocks until done, since await() has no timeout.
      execute = riakCluster.execute(searchOp);
      execute.await();
    } catch (InterruptedException e) {
      throw new DsdbException("InterruptedException:" + e.getMessage());
    }
    List<Map<String, List<String>>> results = null;
    // getNow() is read only after success. A failure is rethrown with the cause's message.
    if (execute.isSuccess()) {
      results = searchOp.getNow().getAllResults();
      int numResults = searchOp.getNow().numResults();
      return new SearchResult(numResults, results);
    } else {
      throw new DsdbException("ResultException:" + execute.cause().getMessage());
    }
  }

  /**
   * Statistical search DSDB data
   * 
   * @param ds a DsdbSearch
   * @see DsdbSearch
   * @return a list contains string and object
   * @throws DsdbException
   */
  public List<Map<String, Object>> stats(DsdbSearch ds) throws DsdbException {
    // The stats parameter is checked before the connection, which getJSONString checks afterwards.
    // A missing stats value is therefore reported even when not connected.
    String stats = ds.stats;
    if (stats == null || stats.length() == 0)
      throw new DsdbException("stats is null or the length is zero");

    // The result is a one-element list holding the stats_fields map.
    String jsonstr = getJSONString(ds);
    return parseStats(jsonstr);
  }

  /**
   * Calculate field facet number.
   * 
   * @param ds a DsdbSearch
   * @see DsdbSearch
   * @return a list contains string and object
   * @throws DsdbException
   */
  public List<Map<String, Object>> facet(DsdbSearch ds) throws DsdbException {
    // As in stats(), the facet parameter is checked before the connection.
    String facet = ds.facet;
    if (facet == null || facet.length() == 0)
      throw new DsdbException("facet is null or the length is zero");

    String jsonstr = getJSONString(ds);
    return parseFacet(jsonstr);
  }

  /**
   * for Group search
   * 
   * @param ds a DsdbSearch
   * @see DsdbSearch
   * @return SearchResult holding the documents of all groups
   * @throws DsdbException
   */
  private SearchResult searchExpand(DsdbSearch ds) throws DsdbException {
    String jsonstr = getJSONString(ds);
    return parseGroup(jsonstr, ds);
  }

  /**
   * Builds a GET query against the search endpoint and returns the raw JSON body. For example,
   * index "idx", cond "name:bob" and rows 10 give the query string
   * ?wt=json&q=name%3Abob&start=0&rows=10.
   */
  private String getJSONString(DsdbSearch ds) throws DsdbException {
    if (riakClient == null)
      throw new DsdbException("not connected to a DSDB instance (did you execute connect()?)");

    String index = ds.index;
    if (index == null || index.length() == 0)
      throw new DsdbException("index is null or the length is zero");
    String cond = ds.condtion;
    if (cond == null || cond.length() == 0)
      throw new DsdbException("cond is null or the length is zero");

    String start;
    // Unlike search(), start is always sent, with 0 when unset.
    if (ds.start != 0)
      start = "&start=" + ds.start;
    else
      start = "&start=0";

    String rows;
    if (ds.rows != 0)
      rows = "&rows=" + ds.rows;
    else
      rows = "";

    String sortFiled;
    if (ds.sortFiled != null && ds.sortFiled.length() != 0) {
      // Spaces become "+", so "price desc" is sent as sort=price+desc, which the query string
      // decodes back to a space. No other character is encoded.
      String sortFiledTurn = ds.sortFiled.replaceAll(" ", "+");
      sortFiled = "&sort=" + sortFiledTurn;
    } else {
      sortFiled = "";
    }

    String returnFieldString;
    if (ds.returnFields != null && ds.returnFields.size() != 0) {
      returnFieldString = "&fl=";
      for (int i = 0; i < ds.returnFields.size(); i++) {
        if (i == 0)
          returnFieldString += ds.returnFields.get(i);
        else
          returnFieldString += ("," + ds.returnFields.get(i));
      }
    } else {
      returnFieldString = "";
    }

    String group;
    // group, stats and facet are appended verbatim after "&", so each must already be in
    // name=value form and encoded by the caller, e.g. "group=true&group.field=city".
    if (ds.group != null && ds.group.length() != 0)
      group = "&" + ds.group;
    else
      group = "";

    String stats = ds.stats;
    if (stats != null && stats.length() != 0)
      stats = "&" + ds.stats;
    else
      stats = "";

    String facet = ds.facet;
    if (facet != null && facet.length() != 0)
      facet = "&" + facet;
    else
      facet = "";

    // Only remoteAddress is used as the host here. The HTTP query always goes to port 8098,
    // whatever port was given to the Builder, and the ssl settings do not apply to it.
    String url = remoteAddress;
    int port = 8098;
    try {
      // Only cond is URL-encoded. Index, sort, fields and the raw group/stats/facet strings go
      // into the URL unchanged. UTF-8 is a charset every JVM must support, so this catch is not
      // reached.
      cond = URLEncoder.encode(cond, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    String http =
        "http://" + url + ":" + port + "/search/query/" + index + "?wt=json&q=" + cond + sortFiled
            + start + rows + returnFieldString + group + facet + stats;

    HttpClient hclient = new HttpClient();
    HttpMethod method = new GetMethod(http);
    String jsonstr = null;

    try {
      // Only transport failures throw here. The HTTP status code is not inspected, so whatever
      // body comes back is returned.
      hclient.executeMethod(method);
    } catch (IOException e) {
      e.printStackTrace();
      throw new DsdbException("UnknownHostException" + e.getMessage());
    }

    try {
      jsonstr = method.getResponseBodyAsString();
    } catch (IOException e) {
      e.printStackTrace();
      method.releaseConnection();
      throw new DsdbException("IOException:" + e.getMessage());
    }
    // Must come after getResponseBodyAsString, because the body is read from the connection being
    // released.
    method.releaseConnection();
    return jsonstr;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private SearchResult parseGroup(String jsonstr, DsdbSearch ds) {
    if (ds.group == null)
      return null;
    // Expects the grouped layout: grouped -> field -> groups[] -> doclist.docs[]. A body without
    // "grouped" leaves resGrouped null, and the loop throws NullPointerException.
    Map resultMap = (Map) JSON.parse(jsonstr);
    Map resGrouped = (Map) resultMap.get("grouped");
    List<Map<String, List<String>>> results = new ArrayList<Map<String, List<String>>>();
    int numResults = 0;
    for (Object key : resGrouped.keySet()) {
      String group = (String) key;
      Map resName = (Map) resGrouped.get(group);
      List<Object> resGroups = (List<Object>) resName.get("groups");
      // numResults counts groups across all group fields, not documents. Two groups holding 3 and
      // 2 docs give numResults 2, while results holds 5 maps.
      numResults += resGroups.size();
      for (Object obj : resGroups) {
        Map temp = (Map) obj;
        Map doclist = (Map) temp.get("doclist");
        List<Object> docs = (List<Object>) doclist.get("docs");
        for (Object obj1 : docs) {
          Map<String, List<String>> resMap = new HashMap<String, List<String>>();
          Map mapObj = (Map) obj1;

          // Each field value is wrapped in a one-element list to match the shape search() returns.
          // A value that is already a JSON array therefore ends up as a list holding one list.
          for (Object key2 : mapObj.keySet()) {
            List ls = new ArrayList<String>();
            ls.add(mapObj.get(key2));
            resMap.put((String) key2, ls);
          }

          results.add(resMap);
        }
      }
    }

    return new SearchResult(numResults, results);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private List<Map<String, Object>> parseStats(String jsonstr) {
    List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
    Map resultMap = (Map) JSON.parse(jsonstr);
    // Expects "stats" containing "stats_fields". The per-field map is returned whole as the only
    // list element.
    Map resStats = (Map) resultMap.get("stats");
    Map resStatsFields = (Map) resStats.get("stats_fields");
    results.add(resStatsFields);
    return results;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private List<Map<String, Object>> parseFacet(String jsonstr) {
    List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
    Map resultMap = (Map) JSON.parse(jsonstr);
    // Returns the whole facet_counts object as one element, without reshaping it.
    Map resFacet = (Map) resultMap.get("facet_counts");
    results.add(resFacet);
    return results;
  }

  /**
   * Search DSDB data
   * 
   * @param index a string. The index/indices which you want to searched
   * @param cond a string. Query to be searched in the specified index
   * @return SearchResult
   * @throws DsdbException
   */
  private SearchResult search(String index, String cond) throws DsdbException {
    if (riakClient == null)
      throw new DsdbException("not connected to a DSDB instance (did you execute connect()?)");
    if (index == null || index.length() == 0)
      throw new DsdbException("index is null or the length is zero");
    if (cond == null || cond.length() == 0)
      throw new DsdbException("cond is null or the length is zero");

    SearchOperation searchOp = new SearchOperation.Builder(BinaryValue.create(index), cond).build();
    RiakFuture<SearchOperation.Response, BinaryValue> execute;
    try {
      execute = riakCluster.execute(searchOp);
      execute.await();
    } catch (InterruptedException e) {
      throw new DsdbException("InterruptedException:" + e.getMessage());
    }
    List<Map<String, List<String>>> results = null;
    if (execute.isSuccess()) {
      results = searchOp.getNow().getAllResults();
      int numResults = searchOp.getNow().numResults();
      return new SearchResult(numResults, results);
    } else {
      throw new DsdbException("ResultException:" + execute.cause().getMessage());
    }
  }


  /**
   * Search DSDB data
   * 
   * @param index a string. The index/indices which you want to searched
   * @param cond a string. Query to be searched in the specified index
   * @param sortFiled sort fields
   * @return SearchResult
   * @throws DsdbException
   */
  private SearchResult search(String index, String cond, String sortFiled) throws DsdbException {
    if (riakClient == null)
      throw new DsdbException("not connected to a DSDB instance (did you execute connect()?)");

    if (index == null || index.length() == 0)
      throw new DsdbException("index is null or the length is zero");
    if (cond == null || cond.length() == 0)
      throw new DsdbException("cond is null or the length is zero");
    if (sortFiled == null || sortFiled.length() == 0)
      throw new DsdbException("sortFiled is null or the length is zero");


    SearchOperation searchOp =
        new SearchOperation.Builder(BinaryValue.create(index), cond).withSortField(sortFiled)
            .build();

    RiakFuture<SearchOperation.Response, BinaryValue> execute;
    try {
      execute = riakCluster.execute(searchOp);
      execute.await();
    } catch (InterruptedException e) {
      throw new DsdbException("InterruptedException:" + e.getMessage());
    }
    List<Map<String, List<String>>> results = null;
    if (execute.isSuccess()) {
      results = searchOp.getNow().getAllResults();
      int numResults = searchOp.getNow().numResults();
      return new SearchResult(numResults, results);
    } else {
      throw new DsdbException("ResultException:" + execute.cause().getMessage());
    }
  }

  /**
   * Search DSDB data
   * 
   * @param index a string. The index/indices which you want to searched
   * @param cond a string. Query to be searched in the specified index
   * @param sortFiled sort fields
   * @param rows an integer. The number of results to return.
   * @return SearchResult
   * @throws DsdbException
   */
  private SearchResult search(String index, String cond, String sortFiled, int rows)
      throws DsdbException {
    if (riakClient == null)
      throw new DsdbException("not connected to a DSDB instance (did you execute connect()?)");
    if (index == null || index.length() == 0)
      throw new DsdbException("index is null or the length is zero");
    if (cond == null || cond.length() == 0)
      throw new DsdbException("cond is null or the length is zero");
    if (sortFiled == null || sortFiled.length() == 0)
      throw new DsdbException("sortFiled is null or the length is zero");

    SearchOperation searchOp =
        new SearchOperation.Builder(BinaryValue.create(index), cond).withSortField(sortFiled)
            .withNumRows(rows).build();

    RiakFuture<SearchOperation.Response, BinaryValue> execute;
    try {
      execute = riakCluster.execute(searchOp);
      execute.await();
    } catch (InterruptedException e) {
      throw new DsdbException("InterruptedException:" + e.getMessage());
    }
    List<Map<String, List<String>>> results = null;
    if (execute.isSuccess()) {
      results = searchOp.getNow().getAllResults();
      int numResults = searchOp.getNow().numResults();
      return new SearchResult(numResults, results);
    } else {
      throw new DsdbException("ResultException:" + execute.cause().getMessage());
    }
  }

  /**
   * Search DSDB data
   * 
   * @param index a string. The index/indices which you want to searched
   * @param cond a string. Query to be searched in the specified index
   * @param sortFiled sort fields
   * @param start an integer. Skip the first start results.
   * @param rows an integer. The number of results to return.
   * @param returnFileds A list contains what fields which value of them you want returned
   * @return SearchResult
   * @throws DsdbException
   */
  private SearchResult search(String index, String cond, String sortFiled, int start, int rows,
      List<String> returnFileds) throws DsdbException {
    if (riakClient == null)
      throw new DsdbException("not connected to a DSDB instance (did you execute connect()?)");
    if (index == null || index.length() == 0)
      throw new DsdbException("index is null or the length is zero");
    if (cond == null || cond.length() == 0)
      throw new DsdbException("cond is null or the length is zero");
    if (sortFiled == null || sortFiled.length() == 0)
      throw new DsdbException("sortFiled is null or the length is zero");

    SearchOperation searchOp =
        new SearchOperation.Builder(BinaryValue.create(index), cond).withSortField(sortFiled)
            .withReturnFields(returnFileds).withNumRows(rows).withStart(start).build();

    RiakFuture<SearchOperation.Response, BinaryValue> execute;
    try {
      execute = riakCluster.execute(searchOp);
      execute.await();
    } catch (InterruptedException e) {
      throw new DsdbException("InterruptedException:" + e.getMessage());
    }
    List<Map<String, List<String>>> results = null;
    if (execute.isSuccess()) {
      results = searchOp.getNow().getAllResults();
      int numResults = searchOp.getNow().numResults();
      return new SearchResult(numResults, results);
    } else {
      throw new DsdbException("ResultException:" + execute.cause().getMessage());
    }
  }
}
