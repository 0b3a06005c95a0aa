package com.sydatia.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// Runs inside the test command's network namespace: the hub and discovery use fixed ports, and
// discovery broadcasts.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Fixed hub port; the tests assume nothing else holds it.
   */
  static final int HUB = 8765;
  /**
   * Only these two bits are compared, so other visibility flags the activity sets don't matter.
   */
  static final int BARS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
  ActivityController<MainActivity> controller;
  MainActivity a;
  ShadowWebView web;
  MainActivity.Bridge calNet;

  @Before public void launch() {
    // goneCount is static, so it outlives activities and tests; resetting it makes each test count
    // renderer losses from zero.
    MainActivity.goneCount = 0;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    a = controller.get();
    web = shadowOf(a.web);
    // The bridge is registered with the WebView under "CalNet"; the cast lets tests call its Java
    // methods directly.
    calNet = (MainActivity.Bridge) web.getJavascriptInterface("CalNet");
  }

  @After public void shutDown() {
    // controller.get() is the current activity, the new one after a recreate; a test that
    // destroyed it already is skipped.
    if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
  }

  /**
   * The added blank line ends the header block. readAllBytes only returns once the server closes
   * the connection.
   */
  static String http(int port, String request) throws Exception {
    try (Socket s = new Socket("127.0.0.1", port)) {
      s.getOutputStream().write((request + "\r\n\r\n").getBytes("UTF-8"));
      return new String(s.getInputStream().readAllBytes(), "UTF-8");
    }
  }

  /**
   * Read from the source tree, so the tests must run from the project root.
   */
  static String page() throws Exception {
    return new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), "UTF-8");
  }

  @Test public void launchSetsUpTheWindowTheWebViewAndTheLocksThenLoadsThePage() throws Exception {
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(BARS, a.getWindow().getDecorView().getSystemUiVisibility() & BARS);
    assertNotNull(calNet);
    assertTrue(a.mlock.isHeld());
    assertTrue(a.wlock.isHeld());
    assertEquals("http://127.0.0.1:" + a.assetPort + "/index.html", web.getLastLoadedUrl());
    String r = http(a.assetPort, "GET /index.html HTTP/1.1");
    assertTrue(r.startsWith("HTTP/1.1 200 OK"));
    // The body must be the file's bytes exactly.
    assertTrue(r.endsWith(page()));
  }

  @Test public void assetServerGivesTheAssetWithItsTypeAndLength() throws Exception {
    String r = http(a.assetPort, "GET /index.html HTTP/1.1");
    assertTrue(r.contains("Content-Type: text/html; charset=utf-8\r\n"));
    // The length is counted in UTF-8 bytes, not characters.
    assertTrue(r.contains("Content-Length: " + page().getBytes("UTF-8").length + "\r\n"));
  }

  @Test public void assetServerRules() throws Exception {
    int p = a.assetPort;
    // The query and fragment are stripped, the path is percent-decoded, "/" maps to the page, and
    // a POST is answered with the page whatever path it names. A missing asset gives 404, and an
    // encoded ".." gives 403 instead of leaving the asset root.
    assertTrue(http(p, "GET /index.html?v=2#top HTTP/1.1").endsWith(page()));
    assertTrue(http(p, "GET /index%2Ehtml HTTP/1.1").endsWith(page()));
    assertTrue(http(p, "GET / HTTP/1.1").endsWith(page()));
    assertTrue(http(p, "POST /other.js HTTP/1.1").endsWith(page()));
    assertTrue(http(p, "GET /missing.js HTTP/1.1").startsWith("HTTP/1.1 404 Not Found"));
    assertTrue(http(p, "GET /%2E%2E/index.html HTTP/1.1").startsWith("HTTP/1.1 403 Forbidden"));
  }

  @Test public void ownPortStaysInTheWebViewOtherLinksGoOut() {
    WebViewClient c = web.getWebViewClient();
    // false means the WebView loads the URL itself. true means the activity took it and started an
    // ACTION_VIEW intent, checked below.
    assertFalse(c.shouldOverrideUrlLoading(a.web, "http://127.0.0.1:" + a.assetPort + "/b.html"));
    assertTrue(c.shouldOverrideUrlLoading(a.web, "https://example.org/x"));
    Intent out = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://example.org/x", out.getDataString());
  }

  /**
   * Stub loss report that says the renderer crashed.
   */
  static RenderProcessGoneDetail crashed() {
    return new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return 0; }
    };
  }

  @Test public void rendererLossIsLoggedAndRecreatesTheActivity() {
    MainActivity.goneCount = 2; // the third loss still recreates
    assertTrue(web.getWebViewClient().onRenderProcessGone(a.web, crashed()));
    // The recreate is posted to the main looper, so it only happens once the looper is idled.
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(a, controller.get());
    assertTrue(calNet.readCrashLog().contains(" renderer gone, crashed=true\n"));
  }

  @Test public void fourthRendererLossShowsAToastInstead() {
    // Makes this the fourth loss, which must leave the same activity in place and only show a
    // toast.
    MainActivity.goneCount = 3;
    assertTrue(web.getWebViewClient().onRenderProcessGone(a.web, crashed()));
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(a, controller.get());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Renderer keeps crashing"));
  }

  @Test public void uncaughtExceptionIsLoggedThenHandedOn() {
    // Kept so finally can restore the JVM-wide handler. The second activity is built after the
    // recording handler is set, so its handler must log and then pass the error on to this one.
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    final List<Throwable> handedOn = new ArrayList<>();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
    ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
    try {
      Throwable boom = new IllegalStateException("boom");
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
      assertEquals(List.of(boom), handedOn);
      String log = calNet.readCrashLog();
      // The log line must carry the exception and its first stack frame inside the app's package.
      assertTrue(log.contains(" java crash: java.lang.IllegalStateException: boom\n\tat com.sydatia.game."));
    } finally {
      second.pause().stop().destroy();
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }

  // The host's part: under Robolectric the WebView has no provider for parseResult.
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowFileChooserParams {
    /**
     * Returns the picked Uri only for RESULT_OK with data; otherwise null, as for a cancelled
     * pick.
     */
    @Implementation public static Uri[] parseResult(int res, Intent data) {
      return res == Activity.RESULT_OK && data != null ? new Uri[] { data.getData() } : null;
    }
  }

  @Config(shadows = ShadowFileChooserParams.class)
  @Test public void filePickerAnswersThePage() {
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] { "*/*" }; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };
    List<Uri[]> answers = new ArrayList<>();
    WebChromeClient chrome = web.getWebChromeClient();
    assertTrue(chrome.onShowFileChooser(a.web, answers::add, params));
    assertEquals(77, shadowOf(a).getNextStartedActivityForResult().requestCode);
    // A second request while one is pending must first answer the old callback with null, then
    // start a new picker.
    assertTrue(chrome.onShowFileChooser(a.web, answers::add, params));
    ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    Uri picked = Uri.parse("content://docs/1");
    // The result is delivered to the second request's callback only.
    shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] { picked }, answers.get(1));
  }

  @Test public void pageHooksForPauseResumeFocusAndBack() {
    controller.pause();
    // Pausing calls the page's pause hook and pauses the WebView.
    assertTrue(web.getLastEvaluatedJavascript().contains("window.onAndroidPause()"));
    assertTrue(web.wasOnPauseCalled());
    // The bars are cleared by hand so that resume, and then a focus gain, each have to hide them
    // again.
    a.getWindow().getDecorView().setSystemUiVisibility(0);
    controller.resume();
    assertEquals(BARS, a.getWindow().getDecorView().getSystemUiVisibility() & BARS);
    a.getWindow().getDecorView().setSystemUiVisibility(0);
    a.onWindowFocusChanged(true);
    assertEquals(BARS, a.getWindow().getDecorView().getSystemUiVisibility() & BARS);
    a.onBackPressed();
    assertTrue(web.getLastEvaluatedJavascript().contains("window.onAndroidBack()"));
    // "true" from the page's back hook means the page handled Back; "false" lets the activity
    // finish.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(a.isFinishing());
    a.onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(a.isFinishing());
  }

  @Test public void destroyStopsServersReleasesLocksAndTheWebView() throws Exception {
    // Hub and listener are started so teardown has them to stop. Their objects are captured before
    // destroy so they can still be checked afterwards.
    assertTrue(calNet.startHub(HUB));
    calNet.startListen();
    WsHub hub = a.hub;
    java.net.DatagramSocket receiver = a.disc.receiver;
    controller.pause().stop().destroy();
    assertTrue(a.assetServer.isClosed());
    assertTrue(hub.serverSocket.isClosed());
    assertFalse(a.disc.listening);
    assertTrue(receiver.isClosed());
    assertFalse(a.mlock.isHeld());
    assertFalse(a.wlock.isHeld());
    assertTrue(web.wasDestroyCalled());
  }

  // A raw WebSocket client: masked frames out, frames in.
  static class Ws {
    final Socket s;
    final DataInputStream in;
    final OutputStream out;
    int opcode;

    Ws(int port) throws Exception {
      s = new Socket("127.0.0.1", port);
      // A hung hub fails the test after 5 s instead of blocking it.
      s.setSoTimeout(5000);
      in = new DataInputStream(s.getInputStream());
      out = s.getOutputStream();
      out.write(("GET / HTTP/1.1\r\nHost: h\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
          + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes("UTF-8"));
      StringBuilder h = new StringBuilder();
      while (h.indexOf("\r\n\r\n") < 0) h.append((char) in.readUnsignedByte());
      assertTrue(h.toString(), h.toString().startsWith("HTTP/1.1 101 "));
      // The accept value the handshake must derive from the fixed key sent above.
      assertTrue(h.toString().contains("\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
    }

    /**
     * Client frames must be masked. The first byte sets FIN plus the opcode, and the length
     * follows in the shortest form: inline below 126, 126 plus two big-endian bytes below 65536,
     * else 127 plus eight bytes. For example, 300 is sent as 126, 0x01, 0x2C.
     */
    void send(int op, byte[] p) throws Exception {
      out.write(0x80 | op);
      if (p.length < 126) out.write(0x80 | p.length);
      else if (p.length < 65536) { out.write(0x80 | 126); out.write(p.length >> 8); out.write(p.length & 0xff); }
      else { out.write(0x80 | 127); for (int i = 7; i >= 0; i--) out.write((int) ((long) p.length >> (8 * i)) & 0xff); }
      byte[] mask = { 1, 2, 3, 4 };
      out.write(mask);
      // Masks a copy so the caller's array is left unchanged. Each byte is XORed with mask[i & 3].
      byte[] m = p.clone();
      for (int i = 0; i < m.length; i++) m[i] ^= mask[i & 3];
      out.write(m);
      out.flush();
    }

    void send(String text) throws Exception { send(1, text.getBytes("UTF-8")); }

    /**
     * Expects unmasked, final server frames. The low nibble is the opcode and 0x7f drops the mask
     * bit, then the 16- or 64-bit extended length is read when flagged.
     */
    byte[] read() throws Exception {
      opcode = in.readUnsignedByte() & 0x0f;
      long len = in.readUnsignedByte() & 0x7f;
      if (len == 126) len = in.readUnsignedShort();
      else if (len == 127) len = in.readLong();
      byte[] p = new byte[(int) len];
      in.readFully(p);
      return p;
    }

    String text() throws Exception { return new String(read(), "UTF-8"); }
  }

  @Test public void hubRelaysBetweenClients() throws Exception {
    assertTrue(calNet.startHub(HUB));
    Ws c1 = new Ws(HUB);
    // Each connection is greeted with an id, numbered in connection order.
    assertEquals("{\"sys\":\"hello\",\"id\":\"c1\"}", c1.text());
    Ws c2 = new Ws(HUB);
    assertEquals("{\"sys\":\"hello\",\"id\":\"c2\"}", c2.text());
    Ws c3 = new Ws(HUB);
    assertEquals("{\"sys\":\"hello\",\"id\":\"c3\"}", c3.text());
    // A message with no "to" goes to every other client, not back to the sender. The hub stamps
    // "from" and keeps only "d".
    c1.send("{\"d\":{\"x\":1}}");
    assertEquals("{\"from\":\"c1\",\"d\":{\"x\":1}}", c2.text());
    assertEquals("{\"from\":\"c1\",\"d\":{\"x\":1}}", c3.text());
    // "to" routes the message to that one client.
    c2.send("{\"to\":\"c3\",\"d\":\"only you\"}");
    assertEquals("{\"from\":\"c2\",\"d\":\"only you\"}", c3.text());
    c3.s.close();
    assertEquals("{\"sys\":\"leave\",\"id\":\"c3\"}", c1.text());
    assertEquals("{\"sys\":\"leave\",\"id\":\"c3\"}", c2.text()); // c2's message went to c3 alone
    calNet.stopHub();
    // After stopHub the port must refuse connections.
    try { new Socket("127.0.0.1", HUB).close(); fail("hub still open"); } catch (java.net.ConnectException expected) {}
  }

  @Test public void hubFrames() throws Exception {
    assertTrue(calNet.startHub(HUB));
    Ws c1 = new Ws(HUB);
    c1.text();
    Ws c2 = new Ws(HUB);
    c2.text();
    // Ping, opcode 9, must be answered with pong, 0xA, echoing the payload.
    c1.send(9, "p".getBytes("UTF-8"));
    assertEquals("p", new String(c1.read(), "UTF-8"));
    assertEquals(0xA, c1.opcode);
    // 300 takes the 16-bit length form and 70000 the 64-bit form, both on the way in and on the
    // way out.
    for (int size : new int[] { 300, 70000 }) {
      String d = "x".repeat(size);
      c1.send("{\"d\":\"" + d + "\"}");
      assertEquals("{\"from\":\"c1\",\"d\":\"" + d + "\"}", c2.text());
    }
    // A close frame makes the hub close the socket (read gives -1) and tell the others c1 left.
    c1.send(8, new byte[0]);
    assertEquals(-1, c1.in.read());
    assertEquals("{\"sys\":\"leave\",\"id\":\"c1\"}", c2.text());
    Ws c3 = new Ws(HUB);
    c3.text();
    c3.out.write(new byte[] { (byte) 0x81, 127, 0, 0, 0, 0, 0, 0x50, 0, 0 }); // 5 MiB, unmasked
    c3.out.flush();
    // The hub closes the connection on that frame, and the rest get a leave.
    assertEquals(-1, c3.in.read());
    assertEquals("{\"sys\":\"leave\",\"id\":\"c3\"}", c2.text());
  }

  @Test public void localIpsListsTheUpNonLoopbackIpv4Addresses() throws Exception {
    assertEquals("[\"10.77.0.1\"]", calNet.localIps()); // the test command's namespace address
  }

  @Test public void broadcastSendsTheBeaconEveryTwoSeconds() throws Exception {
    try (DatagramSocket rx = new DatagramSocket(null)) {
      rx.setReuseAddress(true);
      rx.bind(new InetSocketAddress(Discovery.PORT));
      rx.setSoTimeout(5000);
      // Beacons are "SYDATIA1|" followed by the payload. The second must arrive more than 1.5 s
      // after the first.
      calNet.startBroadcast("{\"n\":1}");
      DatagramPacket p = new DatagramPacket(new byte[100], 100);
      rx.receive(p);
      long first = System.nanoTime();
      assertEquals("SYDATIA1|{\"n\":1}", new String(p.getData(), 0, p.getLength(), "UTF-8"));
      rx.receive(p);
      assertTrue(System.nanoTime() - first > 1_500_000_000L);
      calNet.stopBroadcast();
    }
  }

  @Test public void listenReportsEachRecentSenderOnce() throws Exception {
    calNet.startListen();
    // Two identical beacons from one address; the extra 100 ms lets the second one be handled
    // before the check.
    for (int i = 0; i < 2; i++) DiscoveryTest.beacon("SYDATIA1|{\"n\":5}");
    long end = System.currentTimeMillis() + 3000;
    while (calNet.pollFound().equals("[]") && System.currentTimeMillis() < end) Thread.sleep(20);
    Thread.sleep(100);
    JSONArray found = new JSONArray(calNet.pollFound());
    assertEquals(1, found.length());
    JSONObject host = found.getJSONObject(0);
    // The payload's fields are kept, and the sender's address is added as "ip".
    assertEquals(5, host.getInt("n"));
    assertEquals("127.0.0.1", host.getString("ip"));
    calNet.stopListen();
  }

  @Test public void saveFileWritesIntoTheDocumentsFolder() throws Exception {
    // Returns an absolute path, and the text is written as UTF-8.
    String path = calNet.saveFile("save.json", "{\"lvl\":\"é\"}");
    assertTrue(path.startsWith("/"));
    assertEquals("{\"lvl\":\"é\"}", new String(Files.readAllBytes(Paths.get(path)), "UTF-8"));
    // A failed write, here into a folder that doesn't exist, returns "".
    assertEquals("", calNet.saveFile("no-such-folder/save.json", "x"));
  }

  @Test public void crashLogIsReadAndShared() throws Exception {
    String big = "y".repeat(45000);
    // Written through saveFile under the crash log's name, so both calls must use the same folder.
    calNet.saveFile("sydatia-crash-log.txt", big);
    // Reading keeps only the first 40000 characters.
    assertEquals(big.substring(0, 40000), calNet.readCrashLog());
    assertTrue(calNet.shareCrashLog());
    // Sharing is posted to the main looper, so it must be idled before the chooser is started.
    shadowOf(Looper.getMainLooper()).idle();
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(big.substring(0, 40000), send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test public void emptyCrashLogIsNotShared() {
    // With no log written in this test, reading gives "" and sharing returns false.
    assertEquals("", calNet.readCrashLog());
    assertFalse(calNet.shareCrashLog());
  }
}
