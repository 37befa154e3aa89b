/*
 * Runs the stub HTTP server in its own java process on a free port and checks it over real
 * connections. The feed must list one item per media file with title, size description, audio URL,
 * length and type. Byte ranges must return the right slices with 206, give 416 past the end and
 * give 404 for unknown files. The status page must count a live listener while it is connected and
 * drop it after it disconnects.
 */
package com.fenmevia.quranmajeed.siddiqelminshawi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** stubs/StubServer.java over HTTP; a server of its own, so no other listener of the shared one counts. */
public class StubServerTest {

    private static Process server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port. The socket is closed before the server
        // starts so that the child process can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The java launcher runs the single source file directly. Both paths are relative to the
        // working directory, so the test has to run from the project root. inheritIO sends the
        // server's output to the test console.
        server = new ProcessBuilder("java", "stubs/StubServer.java", String.valueOf(port), "stubs/media")
                .inheritIO().start();
        base = "http://127.0.0.1:" + port;
        // Tries a plain socket connect up to 400 times, 50 ms apart (about 20 s), and returns on
        // the first success. A failed connect means the server is not listening yet.
        for (int i = 0; i < 400; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("stub server did not start");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void feedListsTheAudioFiles() throws Exception {
        HttpURLConnection feed = open("/feed/Podcast31518.xml", null);
        assertEquals(200, feed.getResponseCode());
        String xml = new String(feed.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        List<String> items = new ArrayList<>();
        // Each match captures the title, description, enclosure URL, length and type of one item.
        // Matching starts at the first <item> tag, so the channel's own title and description are
        // skipped.
        Matcher m = Pattern.compile("<title>(.*?)</title>\\s*<description>(.*?)</description>[\\s\\S]*?"
                + "<enclosure url=\"(.*?)\" length=\"(\\d+)\" type=\"(.*?)\"/>").matcher(xml.substring(xml.indexOf("<item>")));
        while (m.find())
            items.add(m.group(1) + " " + m.group(2) + " " + m.group(3) + " " + m.group(4) + " " + m.group(5));
        List<String> expected = new ArrayList<>();
        File[] files = new File("stubs/media").listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            expected.add(name.substring(0, name.lastIndexOf('.')) + " " + name + ", " + file.length() + " bytes "
                    + base + "/audio/" + name + " " + file.length() + " audio/wav");
        }
        assertEquals(expected, items);
        assertEquals(404, open("/feed/Unknown.xml", null).getResponseCode());
    }

    @Test
    public void rangedRequestsGiveThatPartOfTheFile() throws Exception {
        byte[] file = Files.readAllBytes(new File("stubs/media/track2.wav").toPath());
        HttpURLConnection part = open("/audio/track2.wav", "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 100-199/" + file.length, part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(file, 100, 200), part.getInputStream().readAllBytes());

        // A suffix range with no start asks for the last 44 bytes of the file.
        HttpURLConnection tail = open("/audio/track2.wav", "bytes=-44");
        assertEquals(206, tail.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(file, file.length - 44, file.length), tail.getInputStream().readAllBytes());

        // A start equal to the file length points one past the last byte, so the server must
        // answer 416.
        assertEquals(416, open("/audio/track2.wav", "bytes=" + file.length + "-").getResponseCode());
        assertEquals(404, open("/audio/none.wav", null).getResponseCode());
    }

    @Test
    public void statusReportsTheListenersConnectedNow() throws Exception {
        assertEquals("0", status()[0]);
        HttpURLConnection live = open("/live", null);
        InputStream in = live.getInputStream();
        // Reading the 44-byte WAV header shows the server has entered its streaming branch, which
        // counts the listener before writing. Only then is the status read.
        assertEquals("RIFF", new String(in.readNBytes(44), 0, 4, StandardCharsets.US_ASCII));
        String[] status = status();
        // With one open connection, the current listener count, the stream status and the peak
        // must all be 1.
        assertEquals(Arrays.asList("1", "1", "1"), Arrays.asList(status[0], status[1], status[2]));

        live.disconnect();
        // The server notices the disconnect only when a write fails, so the count is polled up to
        // 100 times, 50 ms apart. The peak stays 1 afterwards.
        for (int i = 0; i < 100 && !"0".equals(status[0]); i++) {
            Thread.sleep(50);
            status = status();
        }
        assertEquals(Arrays.asList("0", "1"), Arrays.asList(status[0], status[2]));
    }

    /** current listeners,status,peak,max,unique,bitrate,song title */
    private static String[] status() throws Exception {
        String html = new String(open("/7.html", null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return html.replace("<html><body>", "").replace("</body></html>", "").split(",");
    }

    /**
     * Opening a connection sends nothing yet. The request goes out at the first getResponseCode or
     * getInputStream call, and the Range header set here goes with it.
     */
    private static HttpURLConnection open(String path, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        if (range != null)
            connection.setRequestProperty("Range", range);
        return connection;
    }
}
