// Stand-in for Slack's Web API, which cannot be reached here: serves
// http://localhost:PORT/api/METHOD for the methods that SlackClient calls, in Slack's JSON shape,
// computing every answer from a workspace file.
package com.ixsadex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SlackApiServer {

  private static final ObjectMapper MAPPER = new ObjectMapper();
  /** The list methods, and the workspace key that each one answers with. */
  private static final Map<String, String> LISTS = new HashMap<>();
  /** The history methods, and the workspace list whose containers each one reads. */
  private static final Map<String, String> HISTORIES = new HashMap<>();

  static {
    LISTS.put("users.list", "members");
    LISTS.put("channels.list", "channels");
    LISTS.put("groups.list", "groups");
    LISTS.put("im.list", "ims");
    HISTORIES.put("channels.history", "channels");
    HISTORIES.put("groups.history", "groups");
    HISTORIES.put("im.history", "ims");
  }

  private final JsonNode workspace;

  private SlackApiServer(JsonNode workspace) {
    this.workspace = workspace;
  }

  /** Serves the workspace on localhost; port 0 takes a free port. */
  public static HttpServer start(File workspaceFile, int port) throws IOException {
    SlackApiServer api = new SlackApiServer(MAPPER.readTree(workspaceFile));
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/", api::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
    System.out.println("Slack Web API stand-in at http://localhost:" + server.getAddress().getPort() + "/api/");
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestURI().getPath().substring("/api/".length());
    Map<String, String> params = new HashMap<>();
    // Arguments are read only from the query string, unlike Slack, which also takes them from a
    // form-encoded POST body.
    String query = exchange.getRequestURI().getRawQuery();
    for (String pair : query == null ? new String[0] : query.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    byte[] body = MAPPER.writeValueAsBytes(answer(method, params));
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private ObjectNode answer(String method, Map<String, String> params) {
    // A request with no token gets invalid_auth here, unlike Slack, which answers not_authed.
    if (!workspace.path("token").asText().equals(params.get("token"))) {
      return error("invalid_auth");
    }
    ObjectNode ok = MAPPER.createObjectNode().put("ok", true);
    if ("auth.test".equals(method)) {
      for (String key : new String[] {"url", "team", "user", "user_id", "team_id"}) {
        ok.set(key, workspace.get(key));
      }
      return ok;
    } else if (LISTS.containsKey(method)) {
      // The whole list comes back in one answer, with cursor and limit ignored, unlike Slack,
      // which pages these lists by cursor.
      ok.set(LISTS.get(method), workspace.path(LISTS.get(method)));
      return ok;
    } else if (HISTORIES.containsKey(method)) {
      // A history method needs its scope, named as the method is with a colon: channels:history.
      boolean granted = false;
      for (JsonNode scope : workspace.path("scopes")) {
        granted |= scope.asText().equals(method.replace('.', ':'));
      }
      if (!granted) {
        return error("missing_scope");
      }
      return history(HISTORIES.get(method), params, ok);
    }
    return error("unknown_method");
  }

  /** The container's messages older than latest, newest first, one page of them. */
  private ObjectNode history(String listKey, Map<String, String> params, ObjectNode ok) {
    String channel = params.get("channel");
    boolean known = false;
    for (JsonNode container : workspace.path(listKey)) {
      known |= container.path("id").asText().equals(channel);
    }
    if (!known) {
      return error("channel_not_found");
    }
    // Only latest bounds the page, and it is always exclusive; Slack also honours oldest and
    // inclusive, which are ignored here.
    BigDecimal latest = params.containsKey("latest") ? new BigDecimal(params.get("latest")) : null;
    List<JsonNode> older = new ArrayList<>();
    for (JsonNode message : workspace.path("messages").path(channel)) {
      if (latest == null || ts(message).compareTo(latest) < 0) {
        older.add(message);
      }
    }
    older.sort(Comparator.comparing(SlackApiServer::ts).reversed());
    // Count is not clamped to Slack's maximum of 1000.
    int count = Integer.parseInt(params.containsKey("count") ? params.get("count") : "100");
    if (workspace.has("page_size")) {
      count = Math.min(count, workspace.get("page_size").asInt());
    }
    ArrayNode messages = ok.putArray("messages");
    older.stream().limit(count).forEach(messages::add);
    ok.put("has_more", older.size() > count);
    return ok;
  }

  private static BigDecimal ts(JsonNode message) {
    return new BigDecimal(message.path("ts").asText());
  }

  private static ObjectNode error(String error) {
    return MAPPER.createObjectNode().put("ok", false).put("error", error);
  }
}
