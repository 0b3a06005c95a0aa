/*
 * Exercises Discovery's beacon sender and listener over real UDP on the loopback address. JUnit
 * builds a new test object, and so a new Discovery, for each test, and stop() runs after each one.
 * beacon() sends one datagram to Discovery.PORT from an ephemeral loopback socket. awaitFound()
 * polls found() until a substring shows up or three seconds pass. The tests check that restarting
 * the broadcast switches its payload, that a stopped and restarted listener keeps receiving, and
 * how the listener filters, rewrites and ages out senders.
 */
package com.sydatia.game;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

// Runs inside the test command's network namespace, where the beacon's broadcasts stay.
public class DiscoveryTest {
  final Discovery disc = new Discovery();

  @After public void stop() { disc.stop(); }

  static void beacon(String text) throws Exception {
    byte[] b = text.getBytes("UTF-8");
    try (DatagramSocket tx = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      tx.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), Discovery.PORT));
    }
  }

  /**
   * Returns found() even on timeout, so a missed beacon shows up as a failed assertion on the last
   * list rather than an exception.
   */
  String awaitFound(String part) throws Exception {
    long end = System.currentTimeMillis() + 3000;
    while (!disc.found().contains(part) && System.currentTimeMillis() < end) Thread.sleep(20);
    return disc.found();
  }

  @Test public void replacingTheBeaconStopsTheOldPayload() throws Exception {
    // A null address gives an unbound socket, so reuse can be switched on before bind; it has no
    // effect once bound.
    try (DatagramSocket rx = new DatagramSocket(null)) {
      rx.setReuseAddress(true);
      rx.bind(new InetSocketAddress(Discovery.PORT));
      disc.startBroadcast("{\"n\":1}");
      Thread.sleep(300);
      disc.startBroadcast("{\"n\":2}");
      rx.setSoTimeout(100);
      DatagramPacket p = new DatagramPacket(new byte[100], 100);
      // The 4.5 s window with 100 ms receive timeouts has to catch at least two "n":2 beacons.
      long end = System.currentTimeMillis() + 4500;
      int heard = 0;
      while (System.currentTimeMillis() < end) {
        try { rx.receive(p); } catch (SocketTimeoutException e) { continue; }
        String text = new String(p.getData(), 0, p.getLength(), "UTF-8");
        if (text.equals("SYDATIA1|{\"n\":1}") && heard == 0) continue; // sent before the restart
        assertEquals("SYDATIA1|{\"n\":2}", text);
        heard++;
      }
      assertTrue(heard >= 2);
    }
  }

  @Test public void restartedListenerRunsOn() throws Exception {
    disc.startListen();
    Thread.sleep(100);
    disc.stopListen();
    disc.startListen();
    beacon("SYDATIA1|{\"n\":1}");
    assertTrue(awaitFound("\"n\":1").contains("\"n\":1"));
    Thread.sleep(200);
    beacon("SYDATIA1|{\"n\":2}");
    assertTrue(awaitFound("\"n\":2").contains("\"n\":2"));
    assertTrue(disc.listening);
  }

  @Test public void listenerRules() throws Exception {
    disc.startListen();
    beacon("OTHER|{\"n\":0}");
    // The OTHER-prefixed beacon must be ignored. The ip in the payload is replaced by the packet's
    // source address.
    beacon("SYDATIA1|{\"n\":1,\"ip\":\"10.9.9.9\"}");
    JSONArray found = new JSONArray(awaitFound("\"n\":1"));
    assertEquals(1, found.length());
    assertEquals("127.0.0.1", found.getJSONObject(0).getString("ip"));
    // Ages the entry by editing when under the seen lock. An entry 7900 ms old is still listed and
    // one 8000 ms old is dropped, so the cutoff falls between them.
    synchronized (disc.seen) { disc.when.put("127.0.0.1", System.currentTimeMillis() - 7900); }
    assertEquals(1, new JSONArray(disc.found()).length());
    synchronized (disc.seen) { disc.when.put("127.0.0.1", System.currentTimeMillis() - 8000); }
    assertEquals("[]", disc.found());
  }
}
