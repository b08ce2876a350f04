package com.bradero.dsdb.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AUC sign-in service, which these machines lack; not the real service. It knows
 * one instanceId and instanceKey and answers a POST of them with service "dsdb" by the JSON
 * {"url", "username", "password"} of the PostgreSQL instance it was started with; anything else
 * gets 403.
 *
 * <p>Start by hand: java stubs/com/bradero/dsdb/stubs/AucStub.java port instanceId instanceKey
 * pgUrl pgUser pgPassword
 */
public class AucStub {
  private final HttpServer server;

  public AucStub(int port, String instanceId, String instanceKey, String pgUrl, String pgUser,
      String pgPassword) throws IOException {
    String answer = "{\"url\":" + quote(pgUrl) + ",\"username\":" + quote(pgUser)
        + ",\"password\":" + quote(pgPassword) + "}";
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      Map<String, List<String>> form = decode(
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      if ("POST".equals(exchange.getRequestMethod())
          && instanceId.equals(param(form, "instanceId", null))
          && instanceKey.equals(param(form, "instanceKey", null))
          && "dsdb".equals(param(form, "service", null)))
        reply(exchange, 200, answer);
      else
        reply(exchange, 403, "forbidden");
    });
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** The name=value pairs of a form body or query string, decoded, each name's values in order. */
  static Map<String, List<String>> decode(String encoded) {
    Map<String, List<String>> params = new HashMap<String, List<String>>();
    for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0)
        params.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            k -> new ArrayList<String>())
            .add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return params;
  }

  static String param(Map<String, List<String>> params, String name, String otherwise) {
    return params.containsKey(name) ? params.get(name).get(0) : otherwise;
  }

  static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String quote(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  public static void main(String[] args) throws IOException {
    new AucStub(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], args[5]);
    System.out.println("AUC stand-in on port " + args[0]);
  }
}
