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
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
 * GET /static/NAME answers the file NAME of the folder's "static" folder (pages and pictures the
 * data links to).
 * <p/>
 * GET /podcast/NAME (an episode's audio, whatever NAME) answers 60 s of a tone as 8 kHz 16-bit
 * mono PCM WAV; GET /stream/NAME (a live stream) the same tone, endless and of no length, as
 * Matroska PCM blocks of 100 ms. The player reads both without a codec. Each request has a thread
 * of its own, as a stream's request lasts while it plays.
 * <p/>
 * GET /songinfo?channelKey=K (what plays now on stream K; without K, on the file's first stream)
 * answers K's entry of the file songinfo.json of the folder: {"K": {"title", "artist", "cover"}...};
 * POST /playlist (what plays now on every stream) answers
 * {"d": [{"streamkey", "title", "artist", "coverurl"}...]} from the same file.
 * <p/>
 * POST /konsole/event (the app's Konsole tracking events) is kept in konsoleEvents as its body
 * ("e=10&dk=...") and answered 200.
 * <p/>
 * GET /get-playlist-day.php?date=yyyy-MM-dd&channel=C (the songs played that day on channel C)
 * answers {"data": [{"i": tid, "values": song}]} from the file playlist.json of the folder:
 * {"C": {"0": [songs of today], "1": [songs of yesterday]...}}, a song holding tid, k1 (artist),
 * k2 (title) and st (start time).
 * <p/>
 * POST /upload (the reporter's form) is kept in uploads: its form fields (multipart or url-encoded)
 * and a multipart file part's name and bytes; answered 200.
 * <p/>
 * Under /sdk/, the analytics SDK's servers (its config host and its event endpoint, which the app's
 * settings ope_config_url and the config point at): GET /sdk/config.json answers the config
 * {"endpoint": this server's /sdk/event, "framework": "tcf_v2"}; a POST to /sdk/event is kept in
 * sdkEvents as its body; every request under /sdk/ is kept in sdkRequests ("METHOD /path body");
 * other paths answer 404.
 * <p/>
 * Start: java contentserver.ContentServer [port (8089)] [data folder (stubs/server-data)]
 */
public class ContentServer
{
  public static final int DEFAULT_PORT = 8089;

  private final File dataDir;
  private final HttpServer server;
  public final List<String> konsoleEvents = new CopyOnWriteArrayList<String>();
  public final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();
  public final List<String> sdkEvents = new CopyOnWriteArrayList<String>();
  public final List<String> sdkRequests = new CopyOnWriteArrayList<String>();

  /** One POST to /upload. */
  public static class Upload
  {
    public final Map<String, String> fields = new HashMap<String, String>();
    public String fileName;
    public byte[] file;
  }

  public ContentServer(File dataDir, int port) throws IOException
  {
    this.dataDir = dataDir;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task);
      thread.setDaemon(true);
      return(thread);
    }));
    server.createContext("/data", this::data);
    server.createContext("/static/", this::file);
    server.createContext("/songinfo", this::songInfo);
    server.createContext("/playlist", this::songInfo);
    server.createContext("/get-playlist-day.php", this::playlist);
    server.createContext("/upload", this::upload);
    server.createContext("/stream/", this::stream);
    server.createContext("/podcast/", this::audio);
    server.createContext("/sdk/", this::sdk);
    server.createContext("/konsole/event", exchange -> {
      konsoleEvents.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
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

  /**
   * Stops with a second's grace: stop(0) can leave a request that arrives while it stops open and
   * unanswered, and a client without a read timeout (the app's playlist poll) then waits forever.
   */
  public void stop()
  {
    server.stop(1);
  }

  /** The tone: 8 kHz 16-bit mono PCM samples, from the sample index on. */
  private static byte[] tone(long from, int samples)
  {
    ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    for(long i = from; i < from + samples; i++)
      pcm.putShort((short) ((i % 20) * 1600 - 16000));
    return(pcm.array());
  }

  private void audio(HttpExchange exchange) throws IOException
  {
    byte[] pcm = tone(0, 8000 * 60);
    ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
    wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(8000).putInt(8000 * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
    exchange.getResponseHeaders().set("Content-Type", "audio/wav");
    exchange.sendResponseHeaders(200, wav.capacity());
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(wav.array());
    } catch(IOException closedByPlayer) {
      // the player stops reading when it is stopped or seeks
    }
  }

  /** An EBML element: its id, its size (8 bytes; all ones: unknown) and its content. */
  private static byte[] ebml(int id, long size, byte[]... content) throws IOException
  {
    java.io.ByteArrayOutputStream element = new java.io.ByteArrayOutputStream();
    for(int shift = 24; shift >= 0; shift -= 8)
      if ((id >>> shift) != 0)
        element.write(id >>> shift);
    long length = 0;
    for(byte[] part: content)
      length += part.length;
    element.write(ByteBuffer.allocate(8).putLong((size < 0? length : size) | 0x0100000000000000L).array());
    for(byte[] part: content)
      element.write(part);
    return(element.toByteArray());
  }

  private static byte[] ebml(int id, long value) throws IOException
  {
    return(ebml(id, -1, ByteBuffer.allocate(8).putLong(value).array()));
  }

  private void stream(HttpExchange exchange) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", "audio/x-matroska");
    exchange.sendResponseHeaders(200, 0);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(ebml(0x1A45DFA3, -1, ebml(0x4286, 1), ebml(0x42F7, 1), ebml(0x42F2, 4), ebml(0x42F3, 8),
          ebml(0x4282, -1, "matroska".getBytes()), ebml(0x4287, 4), ebml(0x4285, 2)));
      out.write(ebml(0x18538067, 0x00FFFFFFFFFFFFFFL, new byte[0]));
      out.write(ebml(0x1549A966, -1, ebml(0x2AD7B1, 1000000)));
      out.write(ebml(0x1654AE6B, -1, ebml(0xAE, -1, ebml(0xD7, 1), ebml(0x73C5, 1), ebml(0x83, 2), ebml(0x86, -1, "A_PCM/INT/LIT".getBytes()),
          ebml(0xE1, -1, ebml(0xB5, -1, ByteBuffer.allocate(4).putFloat(8000).array()), ebml(0x9F, 1), ebml(0x6264, 16)))));
      for(long ms = 0; ; ms += 100)
        out.write(ebml(0x1F43B675, -1, ebml(0xE7, ms), ebml(0xA3, -1, new byte[] {(byte) 0x81, 0, 0, (byte) 0x80}, tone(ms * 8, 800))));
    } catch(IOException closedByPlayer) {
      // the player stops reading when it is stopped
    }
  }

  private void file(HttpExchange exchange) throws IOException
  {
    File file = new File(dataDir, exchange.getRequestURI().getPath());
    byte[] body = file.isFile()? Files.readAllBytes(file.toPath()) : new byte[0];
    String type = URLConnection.guessContentTypeFromName(file.getName());
    exchange.getResponseHeaders().set("Content-Type", type != null? type : "application/octet-stream");
    exchange.sendResponseHeaders(file.isFile()? 200 : 404, body.length > 0? body.length : -1);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static Map<String, String> form(String encoded) throws IOException
  {
    Map<String, String> query = new HashMap<String, String>();
    for(String param: (encoded != null? encoded : "").split("&")) {
      String[] nameValue = param.split("=", 2);
      query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1? URLDecoder.decode(nameValue[1], "UTF-8") : "");
    }
    return query;
  }

  private void playlist(HttpExchange exchange) throws IOException
  {
    Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
    File file = new File(dataDir, "playlist.json");
    JSONArray data = new JSONArray();
    try {
      long daysAgo = ChronoUnit.DAYS.between(LocalDate.parse(query.getOrDefault("date", "")), LocalDate.now());
      JSONObject channel = (file.isFile()? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject()).optJSONObject(query.getOrDefault("channel", ""));
      JSONArray songs = channel != null? channel.optJSONArray(String.valueOf(daysAgo)) : null;
      for(int i = 0; songs != null && i < songs.length(); i++)
        data.put(new JSONObject().put("i", songs.getJSONObject(i).optString("tid")).put("values", songs.getJSONObject(i)));
    } catch(JSONException | RuntimeException exception) {
      exchange.sendResponseHeaders(400, -1);
      exchange.close();
      return;
    }
    byte[] body = ("{\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** /songinfo: the song of the channel asked (channelKey), else of the first; /playlist: all of them. */
  private void songInfo(HttpExchange exchange) throws IOException
  {
    File file = new File(dataDir, "songinfo.json");
    JSONObject response;
    try {
      JSONObject songs = new JSONObject(file.isFile()? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", getBaseUrl()) : "{}");
      if (exchange.getRequestURI().getPath().equals("/playlist")) {
        JSONArray d = new JSONArray();
        for(java.util.Iterator<String> keys = songs.keys(); keys.hasNext(); ) {
          String key = keys.next();
          JSONObject song = songs.getJSONObject(key);
          d.put(new JSONObject().put("streamkey", key).put("title", song.optString("title")).put("artist", song.optString("artist")).put("coverurl", song.optString("cover")));
        }
        response = new JSONObject().put("d", d);
      } else {
        String channel = form(exchange.getRequestURI().getRawQuery()).get("channelKey");
        response = songs.length() == 0? new JSONObject() : songs.optJSONObject(channel != null? channel : songs.keys().next());
      }
    } catch(JSONException exception) {
      response = null;
    }
    byte[] body = String.valueOf(response).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(response != null? 200 : 404, response != null? body.length : -1);
    try (OutputStream out = exchange.getResponseBody()) {
      if (response != null)
        out.write(body);
    }
  }

  private void upload(HttpExchange exchange) throws IOException
  {
    // ISO-8859-1 keeps every byte as one char, so a file part's bytes come back unchanged
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    Upload upload = new Upload();
    if (type.contains("boundary=")) {
      String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
      for(String part: body.split(java.util.regex.Pattern.quote(boundary))) {
        int lf = part.indexOf("\n\n"), crlf = part.indexOf("\r\n\r\n");
        int headerEnd = (crlf >= 0 && (lf < 0 || crlf < lf))? crlf + 4 : (lf >= 0? lf + 2 : -1);
        java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
        if (headerEnd < 0 || !name.find() || name.start() > headerEnd)
          continue;
        String content = part.substring(headerEnd).replaceFirst("\r?\n\\z", "");
        if (name.group(3) != null) {
          upload.fileName = name.group(3);
          upload.file = content.getBytes(StandardCharsets.ISO_8859_1);
        } else
          upload.fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
      }
    } else
      upload.fields.putAll(form(body));
    uploads.add(upload);
    exchange.sendResponseHeaders(200, -1);
    exchange.close();
  }

  private void sdk(HttpExchange exchange) throws IOException
  {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    sdkRequests.add(route + " " + body);
    if (route.equals("POST /sdk/event"))
      sdkEvents.add(body);
    byte[] answer = route.equals("GET /sdk/config.json")? ("{\"endpoint\":\"" + getBaseUrl() + "/sdk/event\",\"framework\":\"tcf_v2\"}").getBytes(StandardCharsets.UTF_8) : new byte[0];
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(answer.length > 0 || route.equals("POST /sdk/event")? 200 : 404, answer.length > 0? answer.length : -1);
    exchange.getResponseBody().write(answer);
    exchange.close();
  }

  private void data(HttpExchange exchange) throws IOException
  {
    Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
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
