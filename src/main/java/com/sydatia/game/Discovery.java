/*
 * Lets devices on one local network find a game host. startBroadcast runs a daemon thread that
 * resends one fixed datagram every two seconds to every broadcast address it can find. startListen
 * runs a second daemon thread that parses matching datagrams and records each by sender IP with
 * its arrival time. found reads that record under the lock on seen and reports only recent hosts.
 * stop ends both threads.
 */
package com.sydatia.game;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** UDP broadcast beacon + listener. The host sends "SYDATIA1|{json}" every two
 *  seconds on the limited broadcast address and every interface's broadcast
 *  address; a client on the same network collects the beacons and can list
 *  hosts without typing the IP. */
public class Discovery {
  static final int PORT = 8766;
  volatile boolean listening;
  volatile Thread beacon; // the one broadcast thread that may go on sending
  volatile DatagramSocket receiver;
  /**
   * Latest beacon JSON per sender IP; the receiver thread updates it and the when map together
   * under the lock on seen, so found sees each beacon with its timestamp.
   */
  final Map<String, JSONObject> seen = new HashMap<>();
  final Map<String, Long> when = new HashMap<>();

  void startBroadcast(final String payload) {
    stopBroadcast();
    Thread t = new Thread(new Runnable() { public void run() {
      byte[] bytes = ("SYDATIA1|" + payload).getBytes();
      try {
        DatagramSocket s = new DatagramSocket();
        s.setBroadcast(true);
        while (beacon == Thread.currentThread()) {
          try {
            // limited broadcast + each interface's directed broadcast
            java.util.List<InetAddress> bcs = new ArrayList<InetAddress>();
            // The address list is rebuilt every round, so interfaces that come up after
            // broadcasting starts are reached on the next cycle.
            bcs.add(InetAddress.getByName("255.255.255.255"));
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
              if (nif.isUp() && !nif.isLoopback())
                for (InterfaceAddress ia : nif.getInterfaceAddresses())
                  if (ia.getBroadcast() != null) bcs.add(ia.getBroadcast());
            // A failed send to one address is swallowed so the remaining addresses still get this
            // round's beacon.
            for (InetAddress bc : bcs)
              try { s.send(new DatagramPacket(bytes, bytes.length, bc, PORT)); } catch (Exception e) {}
            Thread.sleep(2000);
          } catch (Exception e) {}
        }
        s.close();
      } catch (Exception e) {}
    }}, "disc-bc");
    beacon = t; t.setDaemon(true); t.start();
  }

  void stopBroadcast() { beacon = null; }

  void startListen() {
    if (listening) return;
    listening = true; synchronized (seen) { seen.clear(); when.clear(); }
    try {
      // Created unbound so SO_REUSEADDR can be set before bind takes effect; it then binds PORT
      // on all local addresses. Bound here, so a stopListen that follows closes this socket.
      receiver = new DatagramSocket(null);
      receiver.setReuseAddress(true);
      receiver.bind(new InetSocketAddress(PORT));
    } catch (Exception e) { if (receiver != null) receiver.close(); listening = false; return; }
    final DatagramSocket rx = receiver;
    Thread t = new Thread(new Runnable() { public void run() {
      byte[] buf = new byte[2048];
      try {
        while (listening) {
          DatagramPacket pkt = new DatagramPacket(buf, buf.length);
          // Blocks until a datagram arrives; stopListen closing this socket makes it throw, which
          // leaves the loop; listening is cleared only while this socket is still the current one,
          // so a listener started since runs on.
          rx.receive(pkt);
          String msg = new String(pkt.getData(), 0, pkt.getLength());
          // substring(9) drops exactly the nine characters of "SYDATIA1|", so "SYDATIA1|{"n":1}"
          // parses as {"n":1}; beacons longer than the 2048-byte buffer are cut, fail to parse and
          // are ignored.
          if (!msg.startsWith("SYDATIA1|")) continue;
          try {
            JSONObject obj = new JSONObject(msg.substring(9));
            // The packet's source address overwrites any ip in the payload, so the map key and the
            // reported ip always match.
            obj.put("ip", pkt.getAddress().getHostAddress());
            synchronized (seen) { seen.put(obj.getString("ip"), obj); when.put(obj.getString("ip"), System.currentTimeMillis()); }
          } catch (Exception ignore) {}
        }
      } catch (Exception e) {}
      if (receiver == rx) listening = false;
    }}, "disc-rx");
    t.setDaemon(true); t.start();
  }

  void stopListen() {
    listening = false;
    // Cleared before the close, so the stopped thread never finds its socket current.
    DatagramSocket r = receiver; receiver = null;
    try { if (r != null) r.close(); } catch (Exception e) {}
  }

  /** snapshot of hosts seen recently (drop entries unheard for 8 s) */
  String found() {
    JSONArray arr = new JSONArray();
    long now = System.currentTimeMillis();
    synchronized (seen) {
      for (String ip : seen.keySet()) {
        // Stale entries are skipped but kept, so a host that resumes beaconing reappears; heard at
        // 1000 ms and read at 9000 ms gives 8000, which is dropped.
        Long t = when.get(ip); if (t == null || now - t >= 8000) continue;
        arr.put(seen.get(ip));
      }
    }
    return arr.toString();
  }

  void stop() { stopBroadcast(); stopListen(); }
}
