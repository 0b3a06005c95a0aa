/*
 * Runs the game as a full-screen page in one WebView, fed by an HTTP server on a system-chosen
 * loopback port that returns bundled assets. onCreate installs a crash logger, starts that server,
 * configures the WebView and its clients and takes Wi-Fi locks. It loads index.html last, because
 * the URL needs the server's port. The Bridge object, called from page JavaScript, creates the
 * shared WsHub and Discovery on demand. onDestroy shuts them, the server and the locks down.
 */
package com.sydatia.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.json.JSONArray;

// Hosts the game page in a WebView served from a loopback HTTP server and
// exposes native networking (WebSocket hub, UDP discovery) plus file helpers
// to the page as window.CalNet.
public class MainActivity extends Activity {
  /**
   * Static so the count survives recreate(), which builds a new instance in the same process; it
   * caps renderer-loss recoveries at three per process.
   */
  static int goneCount;
  /** The crash logger that the latest onCreate installed, and the handler it hands on to. */
  static Thread.UncaughtExceptionHandler crashLogger, crashLoggerPrev;
  WebView web;
  WsHub hub;
  Discovery disc;
  ServerSocket assetServer;

  @SuppressLint("SetJavaScriptEnabled")
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // crash log: append any uncaught Java exception (with stack) to
    // sydatia-crash-log.txt in the docs dir, then hand it to the previous handler; a logger left by
    // an earlier onCreate is replaced, not wrapped.
    Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
    final Thread.UncaughtExceptionHandler prev = crashLoggerPrev = cur == crashLogger ? crashLoggerPrev : cur;
    Thread.setDefaultUncaughtExceptionHandler(crashLogger = new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable e) {
        try { File d = docsDir(); d.mkdirs();
          java.io.FileOutputStream fos = new java.io.FileOutputStream(new File(d, "sydatia-crash-log.txt"), true);
          fos.write((new java.util.Date() + " java crash: " + Log.getStackTraceString(e) + "\n").getBytes("UTF-8"));
          fos.close();
        } catch (Exception ex) {}
        // Passing the throwable on keeps the platform's normal crash handling after the log line
        // is written.
        if (prev != null) prev.uncaughtException(t, e);
      }
    });
    // keep screen on
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    hideSystemBars();

    startAssetServer(); // serve bundled assets over loopback HTTP

    web = new WebView(this);
    web.setBackgroundColor(Color.BLACK);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);   // localStorage
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setSupportZoom(false); s.setBuiltInZoomControls(false); s.setDisplayZoomControls(false);
    s.setUseWideViewPort(true);           // honor the page's viewport meta tag
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    web.addJavascriptInterface(new Bridge(), "CalNet");

    web.setWebViewClient(new WebViewClient() {
      // keep our own pages in-app; everything else goes to an external app
      @Override public boolean shouldOverrideUrlLoading(WebView view, String u) {
        // Only URLs on this server's own port stay in the WebView; anything else, including other
        // loopback ports, goes to an ACTION_VIEW intent, and a URL no app can open is dropped.
        if (u != null && u.startsWith("http://127.0.0.1:" + assetPort)) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception e) {}
        return true;
      }
      // Renderer process gone: log it, then recreate this Activity with a new
      // WebView, which reloads the page. After more than 3 losses in this process
      // lifetime, stop recreating and tell the user to reopen.
      @Override public boolean onRenderProcessGone(final android.webkit.WebView view, final android.webkit.RenderProcessGoneDetail d) {
        try { File dd = docsDir(); dd.mkdirs();
          java.io.FileOutputStream fos = new java.io.FileOutputStream(new File(dd, "sydatia-crash-log.txt"), true);
          fos.write((new java.util.Date() + " renderer gone, crashed=" + d.didCrash() + "\n").getBytes("UTF-8"));
          fos.close();
        } catch (Exception e) {}
        goneCount++;
        // Returning true tells WebView the loss was handled, which keeps the process alive; the
        // fourth loss makes goneCount 4, so a toast is shown and no recreate follows.
        if (goneCount > 3) {
          runOnUiThread(new Runnable() { public void run() {
            Toast.makeText(MainActivity.this, "Renderer keeps crashing (memory). Close other apps and reopen.", Toast.LENGTH_SHORT).show();
          }});
          return true; // no more recreates; user must reopen
        }
        // drop the dead WebView and recreate the Activity so the page reloads
        runOnUiThread(new Runnable() { public void run() {
          // The dead WebView is detached and destroyed; failures there are ignored so recreate
          // still runs.
          try { android.view.ViewGroup p = (android.view.ViewGroup) view.getParent();
            if (p != null) p.removeView(view); view.destroy(); } catch (Exception e) {}
          recreate(); // fresh Activity -> onCreate builds a new WebView
        }});
        return true; // handled: the app survives the renderer loss
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // wire <input type=file> to the system file picker
      @Override public boolean onShowFileChooser(android.webkit.WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // An earlier unanswered callback is resolved with null first, so its request completes
        // with no file before the new callback replaces it.
        if (chooser != null) { chooser.onReceiveValue(null); }
        chooser = cb;
        try {
          // Request code 77 is matched in onActivityResult; if no activity takes the picker
          // intent, the callback is cleared and false is returned.
          startActivityForResult(p.createIntent(), 77);
          return true;
        } catch (Exception e) { chooser = null; return false; }
      }
    });
    setContentView(web);

    try {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      mlock = wm.createMulticastLock("sydatia");
      // The multicast lock lets Wi-Fi deliver the broadcast datagrams Discovery listens for; it is
      // not reference-counted, so the single release in onDestroy frees it.
      mlock.setReferenceCounted(false); mlock.acquire();
      wlock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "sydatia");
      wlock.acquire();
    } catch (Exception e) {}

    // Runs after startAssetServer because the URL needs assetPort, which stays 0 if the server
    // could not start.
    web.loadUrl("http://127.0.0.1:" + assetPort + "/index.html");
  }

  int assetPort; volatile boolean serving;

  // app documents dir (external app-owned Documents); fallback: internal files dir
  private File docsDir() {
    File d = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
    if (d == null) d = getFilesDir();
    return d;
  }

  // ---------------- fullscreen (re-applied every focus gain) ----------------
  private void hideSystemBars() {
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
  }
  @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) hideSystemBars(); }

  // ---------------- back + file chooser --------------------------------------
  ValueCallback<Uri[]> chooser;

  @Override protected void onActivityResult(int req, int res, Intent data) {
    if (req == 77 && chooser != null) {
      // parseResult turns the picker's result code and intent into the Uri array the page's file
      // input receives; the callback is then dropped so it is answered once.
      chooser.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
      chooser = null;
    }
  }

  @Override public void onBackPressed() {
    if (web == null) { finish(); return; }
    // evaluateJavascript reports the result as JSON text, so only a truthy window.onAndroidBack
    // return yields "true" and keeps the activity; a missing hook or a thrown error yields "false"
    // and finish().
    String js = "(function(){try{return !!(window.onAndroidBack&&window.onAndroidBack());}catch(e){return false;}})()";
    web.evaluateJavascript(js, new ValueCallback<String>() {
      public void onReceiveValue(String v) { if (!"true".equals(v)) finish(); }
    });
  }

  @Override protected void onPause()  {
    // The page's hook runs before the WebView is paused, and errors inside it are caught in the
    // script.
    if (web != null) { web.evaluateJavascript("(function(){try{window.onAndroidPause&&window.onAndroidPause();}catch(e){}})()", null); web.onPause(); }
    super.onPause();
  }
  @Override protected void onResume() { super.onResume(); hideSystemBars(); if (web != null) web.onResume(); }

  @Override protected void onDestroy() {
    // Clearing serving and closing the socket makes the blocked accept() throw, so the server loop
    // exits.
    serving = false;
    try { if (assetServer != null) assetServer.close(); } catch (Exception e) {}
    if (hub != null) hub.stop();
    if (disc != null) disc.stop();
    try {
      if (mlock != null) mlock.release();
      if (wlock != null) wlock.release();
    } catch (Exception e) {}
    if (web != null) web.destroy();
    super.onDestroy();
  }

  WifiManager.MulticastLock mlock;
  WifiManager.WifiLock wlock; // keeps the Wi-Fi radio in high-performance mode

  // ---------------- local asset HTTP server -------------------------------
  // serves assets/ on a loopback port for the WebView
  private void startAssetServer() {
    try {
      assetServer = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
      assetPort = assetServer.getLocalPort(); serving = true;
      Thread t = new Thread(new Runnable() { public void run() {
        // Connections are served one at a time on this thread; each socket is closed in finally
        // after its one response, matching the Connection: close header.
        while (serving) {
          Socket s = null;
          try { s = assetServer.accept(); serve(s); }
          catch (Exception e) {}
          finally { try { if (s != null) s.close(); } catch (Exception e2) {} }
        }
      }}, "sydatia-assets");
      t.setDaemon(true); t.start();
    } catch (Exception e) { assetPort = 0; }
  }

  private void serve(Socket s) {
    try {
      InputStream in = s.getInputStream();
      ByteArrayOutputStream hb = new ByteArrayOutputStream();
      int count = 0; // read header until \r\n\r\n (at most 8192 bytes)
      while (true) {
        int c = in.read();
        if (c == -1 || count >= 8192) break;
        count++;
        if (c == '\n') {
          byte[] b2 = hb.toByteArray();
          // At a newline, a buffer already ending in "\n\r" means the blank line of "\r\n\r\n" has
          // arrived, so reading stops without storing that last newline.
          if (b2.length >= 2 && b2[b2.length - 1] == '\r' && b2[b2.length - 2] == '\n') break;
        }
        hb.write(c);
      }
      String req = new String(hb.toByteArray(), "UTF-8");
      String path = "/index.html";
      // "GET /img/a%20b.png?v=2 HTTP/1.1" gives parts[1] "/img/a%20b.png?v=2", which becomes
      // "img/a b.png" once the query is cut, the path decoded and leading slashes removed; a
      // non-GET or empty header serves index.html.
      String[] parts = req.split("\\s+");
      if (parts.length >= 2 && parts[0].startsWith("GET")) path = parts[1];
      int q = path.indexOf('?'); if (q >= 0) path = path.substring(0, q);
      int hsh = path.indexOf('#'); if (hsh >= 0) path = path.substring(0, hsh);
      path = java.net.URLDecoder.decode(path, "UTF-8");
      while (path.startsWith("/")) path = path.substring(1);
      if (path.length() == 0) path = "index.html";
      // Any path still holding ".." after decoding gets a 403 before the asset manager is asked.
      if (path.contains("..")) { write(s, 403, "text/plain", "forbidden".getBytes("UTF-8")); return; }
      byte[] body;
      try {
        // The whole asset is buffered so Content-Length can be sent; a missing asset throws and
        // produces a 404.
        InputStream is = getAssets().open(path);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384]; int r;
        while ((r = is.read(buf)) > 0) bo.write(buf, 0, r);
        is.close();
        body = bo.toByteArray();
      } catch (Exception e) { write(s, 404, "text/plain", "not found".getBytes("UTF-8")); return; }
      write(s, 200, mime(path), body);
    } catch (Exception e) {}
  }

  private void write(Socket s, int code, String mime, byte[] body) throws Exception {
    OutputStream o = s.getOutputStream();
    // Any code other than 200 or 404 gets the Forbidden phrase, which fits the only other code
    // used, 403.
    String h = "HTTP/1.1 " + code + (code == 200 ? " OK" : code == 404 ? " Not Found" : " Forbidden") + "\r\n"
      + "Content-Type: " + mime + "\r\n"
      + "Content-Length: " + body.length + "\r\n"
      + "Cache-Control: no-cache\r\n"
      + "Connection: close\r\n\r\n";
    o.write(h.getBytes("UTF-8")); o.write(body); o.flush();
  }

  private static String mime(String p) {
    // Matching is on the lowercased suffix, so "A.PNG" gets image/png; unknown suffixes fall back
    // to application/octet-stream.
    String l = p.toLowerCase();
    if (l.endsWith(".html") || l.endsWith(".htm")) return "text/html; charset=utf-8";
    if (l.endsWith(".js")) return "application/javascript; charset=utf-8";
    if (l.endsWith(".css")) return "text/css; charset=utf-8";
    if (l.endsWith(".json")) return "application/json; charset=utf-8";
    if (l.endsWith(".webmanifest")) return "application/manifest+json; charset=utf-8";
    if (l.endsWith(".png")) return "image/png";
    if (l.endsWith(".jpg") || l.endsWith(".jpeg")) return "image/jpeg";
    if (l.endsWith(".svg")) return "image/svg+xml";
    if (l.endsWith(".ttf")) return "font/ttf";
    if (l.endsWith(".woff2")) return "font/woff2";
    if (l.endsWith(".mp3")) return "audio/mpeg";
    if (l.endsWith(".ogg")) return "audio/ogg";
    if (l.endsWith(".wav")) return "audio/wav";
    return "application/octet-stream";
  }

  // ---------------- JS bridge: window.CalNet --------------------------------
  class Bridge {
    /**
     * Bridge methods run on a WebView background thread, not the UI thread. A hub that reports
     * running is reused and the requested port is ignored; any exception while creating or
     * starting it returns false.
     */
    @android.webkit.JavascriptInterface public boolean startHub(int port) {
      try {
        if (hub != null && hub.running) return true;
        hub = new WsHub(port); hub.start(); return true;
      } catch (Exception e) { return false; }
    }
    @android.webkit.JavascriptInterface public void stopHub() {
      if (hub != null) { hub.stop(); hub = null; }
    }
    @android.webkit.JavascriptInterface public String localIps() {
      JSONArray a = new JSONArray();
      try {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
          if (!nif.isUp() || nif.isLoopback()) continue;
          for (InetAddress ia : Collections.list(nif.getInetAddresses()))
            if (ia instanceof Inet4Address && !ia.isLoopbackAddress()) a.put(ia.getHostAddress());
        }
      } catch (Exception e) {}
      return a.toString();
    }
    @android.webkit.JavascriptInterface public void startBroadcast(String payload) {
      // One Discovery is created lazily and shared by broadcasting, listening and pollFound, so
      // onDestroy stops both with one call.
      if (disc == null) disc = new Discovery();
      disc.startBroadcast(payload);
    }
    @android.webkit.JavascriptInterface public void stopBroadcast() { if (disc != null) disc.stopBroadcast(); }
    @android.webkit.JavascriptInterface public void startListen() {
      if (disc == null) disc = new Discovery();
      disc.startListen();
    }
    @android.webkit.JavascriptInterface public void stopListen() { if (disc != null) disc.stopListen(); }
    @android.webkit.JavascriptInterface public String pollFound() {
      return disc == null ? "[]" : disc.found();
    }
    /** write a text file to the app docs dir; returns absolute path or "" */
    @android.webkit.JavascriptInterface public String saveFile(String name, String content) {
      try {
        File docs = docsDir(); docs.mkdirs();
        // The name is used as given under the docs dir, and an existing file is overwritten rather
        // than appended.
        File out = new File(docs, name);
        java.io.FileOutputStream fos = new java.io.FileOutputStream(out);
        fos.write(content.getBytes("UTF-8")); fos.close();
        return out.getAbsolutePath();
      } catch (Exception e) { return ""; }
    }
    /** read up to 40000 bytes of the crash log written by the uncaught-exception
     *  handler and the renderer-gone hook. Returns "" if none yet. */
    @android.webkit.JavascriptInterface public String readCrashLog() {
      try { File f = new File(docsDir(), "sydatia-crash-log.txt"); if (!f.exists()) return "";
        java.io.FileInputStream fis = new java.io.FileInputStream(f);
        // Reads at most the first 40000 bytes, which are the oldest entries of the appended log;
        // the loop repeats because read may return fewer bytes than asked.
        int max = (int) Math.min(f.length(), 40000); byte[] bytes = new byte[max]; int got = 0;
        while (got < max) { int n = fis.read(bytes, got, max - got); if (n <= 0) break; got += n; }
        fis.close(); return got > 0 ? new String(bytes, 0, got, "UTF-8") : ""; } catch (Exception e) { return ""; }
    }
    /** hand the crash log text to the Android share sheet */
    @android.webkit.JavascriptInterface public boolean shareCrashLog() {
      // Returns false only for an empty log; otherwise true as soon as the share is queued on the
      // UI thread, even if no app then takes it.
      final String text = readCrashLog(); if (text.length() == 0) return false;
      runOnUiThread(new Runnable() { public void run() {
        try { Intent si = new Intent(Intent.ACTION_SEND); si.setType("text/plain");
          si.putExtra(Intent.EXTRA_SUBJECT, "sydatia-crash-log.txt"); si.putExtra(Intent.EXTRA_TEXT, text);
          Intent ch = Intent.createChooser(si, "sydatia-crash-log.txt"); ch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(ch);
        } catch (Exception e) { Toast.makeText(MainActivity.this, "no app to share with", Toast.LENGTH_SHORT).show(); } }});
      return true;
    }
  }
}
