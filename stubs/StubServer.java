/*
 * Stand-in for the app's remote hosts: the podcast feed hosts, the file servers of the episodes and
 * the Shoutcast (v1) radio server of the live stream. The app's track arrays point at
 * http://127.0.0.1:8099/..., so the app and its tests talk to this server instead of the internet.
 *
 *   java stubs/StubServer.java [port] [mediaDir]      (defaults: 8099, stubs/media)
 *
 * Serves:
 *   /audio/<file>   a file of mediaDir, with Content-Length, Content-Type and Range (206)
 *   /feed/<name>.xml  for the feeds the app uses: an RSS feed with one item per file of mediaDir
 *                   (pubDate from the file time, enclosure pointing at /audio/<file>); 404 otherwise
 *   /live           an endless 8 kHz mono 16-bit WAV stream; the tone changes every 10 seconds
 *   /7.html         the Shoutcast v1 status of /live, computed from the server's listener counts
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class StubServer {

    private static final List<String> FEEDS = Arrays.asList("Audio299883", "Podcast31517", "Podcast31518");
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;
    private static final int MAX_LISTENERS = 32;
    private static final long SONG_MILLIS = 10000;
    private static final String[] NOTES = {"A4", "C#5", "E5", "A5"};
    private static final double[] FREQUENCIES = {440.0, 554.37, 659.25, 880.0};

    private final File mediaDir;
    private final long startMillis = System.currentTimeMillis();
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    StubServer(File mediaDir) {
        this.mediaDir = mediaDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File mediaDir = new File(args.length > 1 ? args[1] : "stubs/media");
        StubServer stub = new StubServer(mediaDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("StubServer on http://127.0.0.1:" + port + "/ serving " + mediaDir.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/audio/")) {
                serveAudio(exchange, path.substring("/audio/".length()));
            } else if (path.startsWith("/feed/") && path.endsWith(".xml")
                    && FEEDS.contains(path.substring("/feed/".length(), path.length() - ".xml".length()))) {
                serveFeed(exchange, path.substring("/feed/".length(), path.length() - ".xml".length()));
            } else if (path.equals("/live")) {
                serveLive(exchange);
            } else if (path.equals("/7.html")) {
                serveStatus(exchange);
            } else {
                sendText(exchange, 404, "text/plain", "Not found\n");
            }
        } finally {
            exchange.close();
        }
    }

    private File mediaFile(String name) {
        File file = new File(mediaDir, name);
        return (!name.isEmpty() && !name.contains("/") && !name.contains("..") && file.isFile()) ? file : null;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        return "application/octet-stream";
    }

    private void serveAudio(HttpExchange exchange, String name) throws IOException {
        File file = mediaFile(name);
        if (file == null) {
            sendText(exchange, 404, "text/plain", "No such file\n");
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the first range of a comma-separated list is served, as a single 206 body. A full
        // HTTP server may answer several ranges with one multipart/byteranges body instead.
        if (range != null && range.matches("bytes=(\\d*)-(\\d*)(,.*)?")) {
            String spec = range.substring("bytes=".length()).split(",")[0].trim();
            String first = spec.substring(0, spec.indexOf('-'));
            String last = spec.substring(spec.indexOf('-') + 1);
            if (first.isEmpty() && !last.isEmpty()) {
                start = Math.max(0, length - Long.parseLong(last));
            } else if (!first.isEmpty()) {
                start = Long.parseLong(first);
                if (!last.isEmpty()) end = Math.min(end, Long.parseLong(last));
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        long count = end - start + 1;
        exchange.sendResponseHeaders(code, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) break;
                out.write(buffer, 0, n);
                count -= n;
            }
        }
    }

    private void serveFeed(HttpExchange exchange, String name) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        File[] files = mediaDir.listFiles(File::isFile);
        if (files == null) files = new File[0];
        Arrays.sort(files);
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n")
                .append("<title>").append(escape(name)).append("</title>\n")
                .append("<link>http://").append(escape(host)).append("/feed/").append(escape(name)).append(".xml</link>\n")
                .append("<description>Episodes of ").append(escape(name)).append(" (stub feed)</description>\n");
        for (File file : files) {
            String fileName = file.getName();
            String title = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
            String url = "http://" + host + "/audio/" + fileName;
            xml.append("<item>\n")
                    .append("<title>").append(escape(title)).append("</title>\n")
                    .append("<description>").append(escape(fileName + ", " + file.length() + " bytes")).append("</description>\n")
                    .append("<pubDate>").append(rfc822.format(new Date(file.lastModified()))).append("</pubDate>\n")
                    .append(duration(file))
                    .append("<guid>").append(escape(url)).append("</guid>\n")
                    .append("<enclosure url=\"").append(escape(url)).append("\" length=\"").append(file.length())
                    .append("\" type=\"").append(contentType(fileName)).append("\"/>\n")
                    .append("</item>\n");
        }
        xml.append("</channel>\n</rss>\n");
        sendText(exchange, 200, "application/rss+xml; charset=utf-8", xml.toString());
    }

    /** The itunes:duration element of a file the JDK can read as audio (whole seconds, rounded up), or nothing. */
    private static String duration(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            long seconds = (long) Math.ceil(format.getFrameLength() / format.getFormat().getFrameRate());
            return "<itunes:duration>" + seconds + "</itunes:duration>\n";
        } catch (UnsupportedAudioFileException | IOException e) {
            return "";
        }
    }

    /**
     * This stub streams raw 16-bit PCM in a WAV container, whereas a Shoutcast server passes on
     * the encoded audio its source sends, such as MP3. This stub also ignores an Icy-MetaData
     * request header, while Shoutcast answers it by inserting metadata blocks into the stream.
     */
    private void serveLive(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Stub live stream");
        exchange.getResponseHeaders().set("icy-br", Integer.toString(BITRATE_KBPS));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        int now = listeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(wavHeader());
            // 0.1 s of samples per write, sent in real time
            byte[] chunk = new byte[SAMPLE_RATE / 10 * 2];
            long sample = 0;
            while (true) {
                double frequency = FREQUENCIES[currentSong()];
                for (int i = 0; i < chunk.length; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * frequency * sample / SAMPLE_RATE));
                    chunk[i] = (byte) value;
                    chunk[i + 1] = (byte) (value >> 8);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException ex) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    private int currentSong() {
        return (int) ((System.currentTimeMillis() - startMillis) / SONG_MILLIS % NOTES.length);
    }

    private static byte[] wavHeader() {
        int dataSize = Integer.MAX_VALUE - 36;
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return header.array();
    }

    /** Shoutcast v1: current listeners,status,peak,max,unique,bitrate,song title */
    private void serveStatus(HttpExchange exchange) throws IOException {
        int song = currentSong();
        // The stream status field is fixed at 1 here, whereas Shoutcast reports 0 when no source
        // is connected. Unique listeners are counted by client address, so every local client
        // counts as one, and peak and unique counts last for the life of the process.
        String status = listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE_KBPS + ",Stub tone " + NOTES[song]
                + " (" + Math.round(FREQUENCIES[song]) + " Hz)";
        sendText(exchange, 200, "text/html", "<html><body>" + status + "</body></html>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendText(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
