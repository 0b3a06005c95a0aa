/*
 * Runs a small WebSocket server on raw TCP sockets that passes JSON text messages between
 * connected peers. start spawns a daemon accept thread, which gives each socket its own daemon
 * thread running Client.run: upgrade handshake, id assignment, a hello message, then a
 * frame-reading loop. Text frames go to relay, which tags them with the sender's id and sends them
 * through the shared conns map. When a registered client closes, the others receive a leave
 * message.
 */
package com.sydatia.game;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class WsHub {
    final int port;
    ServerSocket serverSocket;
    volatile boolean running;
    Thread acceptThread;
    /**
     * Read and incremented only under the hub's lock, so ids run c1, c2, … without repeats for the
     * hub's lifetime.
     */
    int clientCount = 0;
    /**
     * Holds only clients that finished the handshake, keyed by id, and is written from many client
     * threads.
     */
    final Map<String, Client> conns = new ConcurrentHashMap<>();

    public WsHub(int port) { this.port = port; }

    void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        running = true;
        acceptThread = new Thread(new Runnable() { public void run() {
            while (running) {
                try {
                    final Socket s = serverSocket.accept();
                    s.setTcpNoDelay(true);
                    Thread t = new Thread(new Runnable() { public void run() { new Client(s).run(); } }, "hub-client");
                    t.setDaemon(true);
                    t.start();
                } catch (Exception e) {
                    // Closing the server socket in stop makes accept throw, and with running
                    // already false the thread exits; other errors are ignored and accepting
                    // continues.
                    if (!running) return;
                }
            }
        } }, "hub-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    void stop() {
        running = false;
        try { if (serverSocket != null) serverSocket.close(); } catch (Exception e) {}
        // The socket stays listening until the blocked accept() returns.
        try { if (acceptThread != null) acceptThread.join(); } catch (InterruptedException e) {}
        // Each close also removes its entry and tells the remaining peers, which the concurrent
        // map allows during iteration.
        for (Client c : conns.values()) c.close();
        conns.clear();
    }

    class Client {
        final Socket socket;
        InputStream in;
        OutputStream out;
        String id;
        /**
         * Set once by close and checked by the writers and the read loop, so nothing further is
         * written or read.
         */
        volatile boolean dead;

        Client(Socket s) { this.socket = s; }

        /**
         * Writes one unfragmented, unmasked text frame in the shortest length form: for example,
         * 300 bytes gives 126 then 0x01 0x2C. It is synchronized so frames from different relaying
         * threads don't interleave, and any write failure closes the connection.
         */
        synchronized void send(String text) {
            if (dead) return;
            try {
                byte[] data = text.getBytes("UTF-8");
                ByteArrayOutputStream hdr = new ByteArrayOutputStream();
                hdr.write(0x81);
                if (data.length < 126) {
                    hdr.write(data.length);
                } else if (data.length < 65536) {
                    hdr.write(126);
                    hdr.write(data.length >> 8);
                    hdr.write(data.length & 0xff);
                } else {
                    hdr.write(127);
                    for (int i = 7; i >= 0; i--) hdr.write((int) (((long) data.length >> (8 * i)) & 0xff));
                }
                out.write(hdr.toByteArray());
                out.write(data);
                out.flush();
            } catch (Exception e) {
                close();
            }
        }

        /**
         * The dead flag makes repeat calls no-ops; only a client still registered broadcasts
         * leave, so a failed handshake sends nothing.
         */
        void close() {
            if (dead) return;
            dead = true;
            try { socket.close(); } catch (Exception e) {}
            if (id != null && conns.remove(id) != null) {
                final String leaveMsg = "{\"sys\":\"leave\",\"id\":\"" + id + "\"}";
                for (Client c : conns.values()) c.send(leaveMsg);
            }
        }

        /**
         * Maps bytes to chars one to one, which suits ASCII headers, and drops CR.
         */
        private String readLine() throws IOException {
            StringBuilder sb = new StringBuilder();
            int b;
            while (true) {
                b = in.read();
                if (b == -1) throw new EOFException();
                if (b == '\n') break;
                if (b != '\r') sb.append((char) b);
            }
            return sb.toString();
        }

        /**
         * Loops because read may return fewer bytes than asked.
         */
        private void readFully(byte[] buf, int len) throws IOException {
            int off = 0;
            while (off < len) {
                int n = in.read(buf, off, len - off);
                if (n < 0) throw new EOFException();
                off += n;
            }
        }

        /**
         * Keeps the Sec-WebSocket-Key header, matching its name case-insensitively, and returns
         * false without a reply if it is absent. The accept value is Base64 of SHA-1 over the key
         * plus the fixed protocol constant.
         */
        private boolean handshake() throws Exception {
            String wsKey = null;
            while (true) {
                String line = readLine();
                if (line.length() <= 0) break;
                int c = line.indexOf(':');
                if (c > 0) {
                    String k = line.substring(0, c).trim();
                    if (k.equalsIgnoreCase("Sec-WebSocket-Key")) wsKey = line.substring(c + 1).trim();
                }
            }
            if (wsKey == null) return false;
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update((wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes("UTF-8"));
            String accept = Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
            String resp = "HTTP/1.1 101 Switching Protocols\r\n"
                    + "Upgrade: websocket\r\n"
                    + "Connection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n"
                    + "\r\n";
            out.write(resp.getBytes("UTF-8"));
            out.flush();
            return true;
        }

        void run() {
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
                if (!handshake()) { close(); return; }
                synchronized (WsHub.this) { id = "c" + (++clientCount); }
                conns.put(id, this);

                // 告知自身 id
                send("{\"sys\":\"hello\",\"id\":\"" + id + "\"}");

                byte[] head = new byte[2];
                while (!dead) {
                    readFully(head, 2);
                    // For example, the bytes 0x81 0xFE give a masked text frame whose length is
                    // read from the next two bytes.
                    int opcode = head[0] & 0x0f;
                    boolean masked = (head[1] & 0x80) != 0;
                    long len = head[1] & 0x7f;
                    if (len == 126) {
                        byte[] e = new byte[2];
                        readFully(e, 2);
                        len = ((e[0] & 0xffL) << 8) | (e[1] & 0xffL);
                    } else if (len == 127) {
                        byte[] e = new byte[8];
                        readFully(e, 8);
                        len = 0;
                        for (int i = 0; i < 8; i++) len = (len << 8) | (e[i] & 0xffL);
                    }
                    byte[] mask = null;
                    if (masked) { mask = new byte[4]; readFully(mask, 4); }
                    // Frames over 4 MiB end the connection, which also keeps the int cast in
                    // range.
                    if (len > 4096 * 1024) { close(); return; }
                    byte[] payload = new byte[(int) len];
                    readFully(payload, payload.length);
                    // Unmasks by XOR, cycling through the four key bytes with i & 3.
                    if (masked) for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i & 3];

                    // Close ends the session and ping gets a pong echoing its payload; other
                    // non-text opcodes, continuation frames included, are skipped.
                    if (opcode == 0x8) { close(); return; }
                    if (opcode == 0x9) { sendFrame(0xA, payload); continue; }
                    if (opcode != 0x1) continue;
                    relay(new String(payload, "UTF-8"));
                }
            } catch (Exception e) {
                // 连接断开
                close();
            } finally {
                close();
            }
        }

        /**
         * Uses the same framing as send but with a caller-chosen opcode, here only for pong
         * replies.
         */
        synchronized void sendFrame(int opcode, byte[] payload) {
            if (dead) return;
            try {
                ByteArrayOutputStream hdr = new ByteArrayOutputStream();
                hdr.write(0x80 | opcode);
                if (payload.length < 126) {
                    hdr.write(payload.length);
                } else if (payload.length < 65536) {
                    hdr.write(126);
                    hdr.write(payload.length >> 8);
                    hdr.write(payload.length & 0xff);
                } else {
                    hdr.write(127);
                    for (int i = 7; i >= 0; i--) hdr.write((int) (((long) payload.length >> (8 * i)) & 0xff));
                }
                out.write(hdr.toByteArray());
                out.write(payload);
                out.flush();
            } catch (Exception e) {
                close();
            }
        }

        /**
         * Given {"to":"c2","d":…} from c1, sends {"from":"c1","d":…} to c2; an absent or empty to,
         * or "*", broadcasts to all others. A missing d, an unknown or own target, and unparsable
         * text are dropped silently.
         */
        private void relay(String text) {
            try {
                JSONObject j = new JSONObject(text);
                String to = j.optString("to", "*");
                Object d = j.opt("d");
                if (d == null) return;
                JSONObject env = new JSONObject();
                env.put("from", id);
                env.put("d", d);
                String msg = env.toString();
                if (to == null || to.length() == 0 || "*".equals(to)) {
                    for (Client c : conns.values()) if (c != this) c.send(msg);
                } else {
                    Client c = conns.get(to);
                    if (c != null && c != this) c.send(msg);
                }
            } catch (Exception e) {
            }
        }
    }
}
