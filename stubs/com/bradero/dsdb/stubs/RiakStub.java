/*
 * Values live only in memory and are lost on stop, whereas a Riak node keeps them in its storage
 * backend.
 */
package com.bradero.dsdb.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shaded.com.basho.riak.protobuf.RiakKvPB;
import shaded.com.basho.riak.protobuf.RiakMessageCodes;
import shaded.com.basho.riak.protobuf.RiakPB;
import shaded.com.basho.riak.protobuf.RiakSearchPB;
import shaded.com.google.protobuf.ByteString;
import shaded.com.google.protobuf.MessageLite;

/**
 * Stand-in for a single Riak node, which these machines lack; not Riak itself. It serves what
 * DsdbClient sends over protocol buffers: put, get, delete and search, one thread a connection.
 * Values are kept in memory by bucket type, bucket and key. Each value that is a JSON object in a
 * bucket associated with an index (index=type/bucket, given at start) is a document of that index:
 * its top-level fields as strings, and its key as _yz_rk. Queries: *:*, field:value (a value ending
 * in * matches a prefix), terms joined by AND; sort "field asc|desc", numeric where both values are
 * numbers. The same documents and queries answer the HTTP search on port 8098 (fixed, as DsdbClient
 * fixes it): /search/query/index with group, stats and facet in Solr's JSON shape.
 *
 * <p>Start by hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.bradero.dsdb.stubs.RiakStub -Dexec.args="8087 people=default/people"
 */
public class RiakStub {
  /** type/bucket -> key -> value */
  private final Map<String, Map<String, byte[]>> buckets =
      new ConcurrentHashMap<String, Map<String, byte[]>>();
  /** index -> type/bucket */
  private final Map<String, String> indexes;
  private final ServerSocket pbServer;
  private final HttpServer httpServer;

  public RiakStub(int pbPort, Map<String, String> indexes) throws IOException {
    this.indexes = indexes;
    pbServer = new ServerSocket(pbPort, 50, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      while (!pbServer.isClosed()) {
        try {
          Socket socket = pbServer.accept();
          Thread connection = new Thread(() -> serve(socket));
          connection.setDaemon(true);
          connection.start();
        } catch (IOException e) {
          // closed by stop()
        }
      }
    }).start();
    httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8098), 0);
    httpServer.createContext("/search/query/", this::httpSearch);
    httpServer.start();
  }

  public void stop() throws IOException {
    pbServer.close();
    httpServer.stop(0);
  }

  private void serve(Socket socket) {
    try (Socket s = socket) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      while (true) {
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        byte code = frame[0];
        ByteString body = ByteString.copyFrom(frame, 1, frame.length - 1);
        MessageLite answer;
        byte answerCode;
        try {
          answer = answer(code, body);
          answerCode = (byte) (code + 1);
        } catch (Exception e) {
          answer = RiakPB.RpbErrorResp.newBuilder().setErrcode(0)
              .setErrmsg(ByteString.copyFromUtf8(String.valueOf(e.getMessage()))).build();
          answerCode = RiakMessageCodes.MSG_ErrorResp;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toByteArray();
        out.writeInt(bytes.length + 1);
        out.writeByte(answerCode);
        out.write(bytes);
        out.flush();
      }
    } catch (IOException e) {
      // the client closed the connection
    }
  }

  private MessageLite answer(byte code, ByteString body) throws Exception {
    switch (code) {
      case RiakMessageCodes.MSG_PutReq: {
        RiakKvPB.RpbPutReq req = RiakKvPB.RpbPutReq.parseFrom(body);
        // Only the value is kept; content type, vclock and options such as return_body are
        // ignored, where Riak would return the stored content when return_body is set.
        bucket(req.getType(), req.getBucket()).put(req.getKey().toStringUtf8(),
            req.getContent().getValue().toByteArray());
        return null;
      }
      case RiakMessageCodes.MSG_GetReq: {
        RiakKvPB.RpbGetReq req = RiakKvPB.RpbGetReq.parseFrom(body);
        byte[] value = bucket(req.getType(), req.getBucket()).get(req.getKey().toStringUtf8());
        RiakKvPB.RpbGetResp.Builder resp = RiakKvPB.RpbGetResp.newBuilder();
        if (value != null)
          resp.addContent(RiakKvPB.RpbContent.newBuilder().setValue(ByteString.copyFrom(value))
              .setContentType(ByteString.copyFromUtf8("application/json")))
              .setVclock(ByteString.copyFromUtf8("stub"));
        return resp.build();
      }
      case RiakMessageCodes.MSG_DelReq: {
        RiakKvPB.RpbDelReq req = RiakKvPB.RpbDelReq.parseFrom(body);
        bucket(req.getType(), req.getBucket()).remove(req.getKey().toStringUtf8());
        return null;
      }
      case RiakMessageCodes.MSG_SearchQueryReq: {
        RiakSearchPB.RpbSearchQueryReq req = RiakSearchPB.RpbSearchQueryReq.parseFrom(body);
        List<String> fl = new ArrayList<String>();
        for (ByteString f : req.getFlList())
          fl.add(f.toStringUtf8());
        List<Map<String, List<String>>> found = query(req.getIndex().toStringUtf8(),
            req.getQ().toStringUtf8(), req.hasSort() ? req.getSort().toStringUtf8() : null);
        RiakSearchPB.RpbSearchQueryResp.Builder resp =
            RiakSearchPB.RpbSearchQueryResp.newBuilder().setNumFound(found.size());
        for (Map<String, List<String>> doc : page(found, req.getStart(),
            req.hasRows() ? req.getRows() : 10, fl)) {
          RiakSearchPB.RpbSearchDoc.Builder d = resp.addDocsBuilder();
          for (Map.Entry<String, List<String>> field : doc.entrySet())
            for (String value : field.getValue())
              d.addFields(RiakPB.RpbPair.newBuilder().setKey(ByteString.copyFromUtf8(field.getKey()))
                  .setValue(ByteString.copyFromUtf8(value)));
        }
        return resp.build();
      }
      default:
        throw new IllegalArgumentException("unknown message code " + code);
    }
  }

  private void httpSearch(HttpExchange exchange) throws IOException {
    Map<String, List<String>> params = AucStub.decode(exchange.getRequestURI().getRawQuery());
    int status = 200;
    JSONObject answer = new JSONObject(true);
    try {
      String index = exchange.getRequestURI().getPath().substring("/search/query/".length());
      List<Map<String, List<String>>> found =
          query(index, AucStub.param(params, "q", "*:*"), AucStub.param(params, "sort", null));
      int start = Integer.parseInt(AucStub.param(params, "start", "0"));
      int rows = Integer.parseInt(AucStub.param(params, "rows", "10"));
      List<String> fl = params.containsKey("fl")
          ? List.of(AucStub.param(params, "fl", "").split(",")) : List.<String>of();
      if ("true".equals(AucStub.param(params, "group", null)))
        answer.put("grouped", groups(found, params.getOrDefault("group.field", List.of()), start,
            rows, fl));
      if ("true".equals(AucStub.param(params, "stats", null)))
        answer.put("stats", Map.of("stats_fields", stats(found, params.getOrDefault("stats.field",
            List.of()))));
      if ("true".equals(AucStub.param(params, "facet", null)))
        answer.put("facet_counts", Map.of("facet_fields", facets(found,
            params.getOrDefault("facet.field", List.of()))));
    } catch (RuntimeException e) {
      status = 400;
      answer.put("error", Map.of("msg", String.valueOf(e.getMessage())));
    }
    AucStub.reply(exchange, status, answer.toJSONString());
  }

  /** Groups in the order of their first match; start and rows page the groups. */
  private static Map<String, Object> groups(List<Map<String, List<String>>> found,
      List<String> fields, int start, int rows, List<String> fl) {
    Map<String, Object> grouped = new LinkedHashMap<String, Object>();
    for (String field : fields) {
      Map<String, List<Map<String, List<String>>>> byValue =
          new LinkedHashMap<String, List<Map<String, List<String>>>>();
      for (Map<String, List<String>> doc : found) {
        List<String> values = doc.getOrDefault(field, List.of());
        byValue.computeIfAbsent(values.isEmpty() ? null : values.get(0),
            k -> new ArrayList<Map<String, List<String>>>()).add(doc);
      }
      List<Object> groups = new ArrayList<Object>();
      for (Map.Entry<String, List<Map<String, List<String>>>> group : new ArrayList<>(
          byValue.entrySet()).subList(Math.min(start, byValue.size()),
              Math.min(start + rows, byValue.size()))) {
        List<Object> docs = new ArrayList<Object>();
        // Every document of each group is returned, whereas Solr's group.limit defaults to one
        // document per group.
        for (Map<String, List<String>> doc : page(group.getValue(), 0, group.getValue().size(), fl)) {
          Map<String, Object> json = new LinkedHashMap<String, Object>();
          for (Map.Entry<String, List<String>> f : doc.entrySet())
            json.put(f.getKey(), f.getValue().size() == 1 ? f.getValue().get(0) : f.getValue());
          docs.add(json);
        }
        Map<String, Object> one = new LinkedHashMap<String, Object>();
        one.put("groupValue", group.getKey());
        one.put("doclist", Map.of("numFound", docs.size(), "start", 0, "docs", docs));
        groups.add(one);
      }
      grouped.put(field, Map.of("matches", found.size(), "groups", groups));
    }
    return grouped;
  }

  /** min, max, count, missing, sum and mean of each field's numeric values in found. */
  private static Map<String, Object> stats(List<Map<String, List<String>>> found,
      List<String> fields) {
    Map<String, Object> statsFields = new LinkedHashMap<String, Object>();
    for (String field : fields) {
      double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY, sum = 0;
      int count = 0, missing = 0;
      for (Map<String, List<String>> doc : found) {
        if (doc.getOrDefault(field, List.of()).isEmpty())
          missing++;
        for (String value : doc.getOrDefault(field, List.of())) {
          double v;
          try {
            v = Double.parseDouble(value);
          } catch (NumberFormatException e) {
            continue;
          }
          min = Math.min(min, v);
          max = Math.max(max, v);
          sum += v;
          count++;
        }
      }
      Map<String, Object> stats = new LinkedHashMap<String, Object>();
      stats.put("min", count == 0 ? null : min);
      stats.put("max", count == 0 ? null : max);
      stats.put("count", count);
      stats.put("missing", missing);
      stats.put("sum", sum);
      // Solr's stats also report sumOfSquares and stddev, which this stub leaves out.
      stats.put("mean", count == 0 ? null : sum / count);
      statsFields.put(field, stats);
    }
    return statsFields;
  }

  /** Each field's values in found with their counts, highest first: [value, count, ...]. */
  private static Map<String, Object> facets(List<Map<String, List<String>>> found,
      List<String> fields) {
    Map<String, Object> facetFields = new LinkedHashMap<String, Object>();
    for (String field : fields) {
      Map<String, Integer> counts = new HashMap<String, Integer>();
      for (Map<String, List<String>> doc : found)
        for (String value : doc.getOrDefault(field, List.of()))
          counts.merge(value, 1, Integer::sum);
      List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
      // Only values present in the matches are listed, and there is no limit, whereas Solr's field
      // facets default to facet.mincount 0 and facet.limit 100.
      sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
          .thenComparing(Map.Entry.comparingByKey()));
      List<Object> list = new ArrayList<Object>();
      for (Map.Entry<String, Integer> e : sorted) {
        list.add(e.getKey());
        list.add(e.getValue());
      }
      facetFields.put(field, list);
    }
    return facetFields;
  }

  private Map<String, byte[]> bucket(ByteString type, ByteString bucket) {
    String t = type.isEmpty() ? "default" : type.toStringUtf8();
    return buckets.computeIfAbsent(t + "/" + bucket.toStringUtf8(),
        k -> new ConcurrentHashMap<String, byte[]>());
  }

  /** The documents of index that match q, sorted by sort ("field asc|desc") when it is given. */
  List<Map<String, List<String>>> query(String index, String q, String sort) {
    String typeBucket = indexes.get(index);
    if (typeBucket == null)
      throw new IllegalArgumentException("No index <<\"" + index + "\">> found.");
    List<Map<String, List<String>>> found = new ArrayList<Map<String, List<String>>>();
    for (Map.Entry<String, byte[]> entry : buckets.getOrDefault(typeBucket, Map.of()).entrySet()) {
      Map<String, List<String>> doc = document(entry.getKey(), entry.getValue());
      if (doc != null && matches(doc, q))
        found.add(doc);
    }
    if (sort != null && !sort.isEmpty()) {
      String[] parts = sort.trim().split("\\s+");
      Comparator<Map<String, List<String>>> order = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
      found.sort(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? order.reversed() : order);
    }
    return found;
  }

  /** start, rows and fl applied to found. */
  static List<Map<String, List<String>>> page(List<Map<String, List<String>>> found, int start,
      int rows, List<String> fl) {
    List<Map<String, List<String>>> page = new ArrayList<Map<String, List<String>>>();
    for (Map<String, List<String>> doc : found.subList(Math.min(start, found.size()),
        Math.min(start + rows, found.size()))) {
      Map<String, List<String>> shown = new LinkedHashMap<String, List<String>>(doc);
      if (!fl.isEmpty())
        shown.keySet().retainAll(fl);
      page.add(shown);
    }
    return page;
  }

  private static Map<String, List<String>> document(String key, byte[] value) {
    Object json;
    try {
      json = JSON.parse(new String(value, StandardCharsets.UTF_8));
    } catch (RuntimeException e) {
      return null;
    }
    if (!(json instanceof JSONObject))
      return null;
    Map<String, List<String>> doc = new LinkedHashMap<String, List<String>>();
    doc.put("_yz_rk", List.of(key));
    // A nested JSON object becomes one string value here, whereas Riak Search's JSON extractor
    // flattens nested fields into dotted names.
    for (Map.Entry<String, Object> field : ((JSONObject) json).entrySet()) {
      List<String> values = new ArrayList<String>();
      if (field.getValue() instanceof JSONArray)
        for (Object v : (JSONArray) field.getValue())
          values.add(String.valueOf(v));
      else if (field.getValue() != null)
        values.add(String.valueOf(field.getValue()));
      doc.put(field.getKey(), values);
    }
    return doc;
  }

  private static boolean matches(Map<String, List<String>> doc, String q) {
    for (String term : q.trim().split("\\s+AND\\s+")) {
      if (term.equals("*:*"))
        continue;
      int colon = term.indexOf(':');
      if (colon < 0)
        throw new IllegalArgumentException("unsupported query term: " + term);
      String value = term.substring(colon + 1);
      boolean prefix = value.endsWith("*");
      boolean any = false;
      for (String v : doc.getOrDefault(term.substring(0, colon), List.of()))
        any |= prefix ? v.startsWith(value.substring(0, value.length() - 1)) : v.equals(value);
      if (!any)
        return false;
    }
    return true;
  }

  /** Numeric where both values are numbers; a missing value sorts first. */
  private static int compare(List<String> a, List<String> b) {
    String x = a == null || a.isEmpty() ? null : a.get(0);
    String y = b == null || b.isEmpty() ? null : b.get(0);
    if (x == null || y == null)
      return x == null ? (y == null ? 0 : -1) : 1;
    try {
      return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
    } catch (NumberFormatException e) {
      return x.compareTo(y);
    }
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> indexes = new ConcurrentHashMap<String, String>();
    for (int i = 1; i < args.length; i++)
      indexes.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
    new RiakStub(Integer.parseInt(args[0]), indexes);
    System.out.println("Riak stand-in on port " + args[0] + ", indexes " + indexes);
  }
}
