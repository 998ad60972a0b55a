package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's content server: serves the versioned data that the data layer syncs
 * (HttpDataLoader, KonsoleLabsDataUpdateStrategy1, JsonDataProcessor) from one JSON file per
 * typ/subtyp in a folder (stubs/server-data), on 127.0.0.1.
 * <p/>
 * GET /data?typ=T&subtyp=S&ver=V reads T.json (T_S.json for a subtyp):
 * {"ver":N, "minver":M, "del":["did",...], "data":[rows]}, a row holding did, k1..k3, sort, i1,
 * data and its own ver (else N). It answers {"typ","subtyp","ver":N,"eof":1} and, when V &lt; N,
 * "data" with the rows newer than V (all rows when V &lt; M, with "minver"), and "del". A missing
 * file is empty data of version 0. "{base}" in a file is this server's url.
 * <p/>
 * Start: java contentserver.ContentServer [port (8089)] [data folder (stubs/server-data)]
 */
public class ContentServer
{
  public static final int DEFAULT_PORT = 8089;

  private final File dataDir;
  private final HttpServer server;

  public ContentServer(File dataDir, int port) throws IOException
  {
    this.dataDir = dataDir;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/data", this::data);
  }

  public static void main(String[] args) throws IOException
  {
    ContentServer contentServer = new ContentServer(new File(args.length > 1? args[1] : "stubs/server-data"), args.length > 0? Integer.parseInt(args[0]) : DEFAULT_PORT);
    contentServer.start();
    System.out.println("content server on " + contentServer.getBaseUrl());
  }

  public String getBaseUrl()
  {
    return("http://127.0.0.1:" + server.getAddress().getPort());
  }

  public void start()
  {
    server.start();
  }

  public void stop()
  {
    server.stop(0);
  }

  private void data(HttpExchange exchange) throws IOException
  {
    Map<String, String> query = new HashMap<String, String>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    for(String param: (rawQuery != null? rawQuery : "").split("&")) {
      String[] nameValue = param.split("=", 2);
      query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1? URLDecoder.decode(nameValue[1], "UTF-8") : "");
    }
    String typ = query.getOrDefault("typ", "");
    String subtyp = query.getOrDefault("subtyp", "");

    byte[] body;
    int status = 200;
    try {
      long ver = Long.parseLong(query.getOrDefault("ver", "0"));
      File file = new File(dataDir, typ + (subtyp.isEmpty()? "" : "_" + subtyp) + ".json");
      JSONObject content = file.isFile()? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", getBaseUrl())) : new JSONObject();
      long current = content.optLong("ver", 0);
      long minver = content.optLong("minver", 0);

      JSONObject response = new JSONObject().put("typ", typ).put("subtyp", subtyp).put("ver", current).put("eof", 1);
      if (ver < current) {
        JSONArray rows = content.optJSONArray("data");
        JSONArray data = new JSONArray();
        for(int i = 0; (rows != null) && (i < rows.length()); i++) {
          JSONObject row = rows.getJSONObject(i);
          if ((ver < minver) || (row.optLong("ver", current) > ver))
            data.put(row.put("typ", typ).put("subtyp", subtyp).put("ver", row.optLong("ver", current)));
        }
        response.put("data", data);
        if (ver < minver)
          response.put("minver", minver);
        if (content.has("del"))
          response.put("del", content.getJSONArray("del"));
      }
      body = response.toString().getBytes(StandardCharsets.UTF_8);
    } catch(JSONException | NumberFormatException exception) {
      status = 500;
      body = String.valueOf(exception).getBytes(StandardCharsets.UTF_8);
    }

    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
