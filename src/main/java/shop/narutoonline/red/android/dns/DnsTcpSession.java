/*
 * Runs the server side of one DNS-over-TCP connection from a single peer. The constructor sends
 * the SYN|ACK and receive() completes the handshake, collects in-order bytes and splits them into
 * two-byte-length-prefixed queries for the Resolver. Each reply comes back through
 * receiveAnswer(), is framed the same way and queued, and pump() sends it one segment at a time. A
 * new segment goes out only after the previous one is fully acknowledged. tick() must be called
 * periodically to drive retransmission and the idle timeout, and synchronized methods guard the
 * state shared with resolver callbacks.
 */
package shop.narutoonline.red.android.dns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

final class DnsTcpSession {
    interface Writer {
        void write(byte[] packet) throws IOException;
    }

    interface Reply {
        void complete(byte[] dns);
    }

    interface Resolver {
        void resolve(byte[] query, Reply reply);
    }

    private final DnsPacketCodec.Packet peer;
    private final Writer writer;
    private final Resolver resolver;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> answers = new ArrayDeque<>();
    /**
     * Next sequence number expected from the peer; it is also the acknowledgement number in every
     * segment we send.
     */
    private long clientNext;
    /**
     * Sequence number our next segment will carry; it is advanced as soon as a segment is built.
     */
    private long serverNext;
    private long sentAt;
    private int retransmissions;
    private int peerWindow;
    private int outstanding;
    /**
     * The last segment sent and not yet fully acknowledged; while set, pump() sends nothing new
     * and tick() may resend it.
     */
    private byte[] pending;
    private byte[] response;
    private int responseOffset;
    private boolean established;
    private boolean finishing;
    private boolean finSent;
    private boolean open = true;
    private long lastActivity;

    DnsTcpSession(DnsPacketCodec.Packet peer, long initialServer, long nowMilliseconds, Writer writer, Resolver resolver) throws IOException {
        this.peer = peer;
        this.writer = writer;
        this.resolver = resolver;
        // The client's SYN consumes one sequence number, so its first data byte is at sequence +
        // 1.
        this.clientNext = DnsPacketCodec.plus(peer.sequence, 1);
        this.serverNext = initialServer;
        this.lastActivity = nowMilliseconds;
        peerWindow = peer.window;
        // SYN|ACK
        send(18, new byte[0], nowMilliseconds);
    }

    synchronized boolean isOpen() {
        return open;
    }

    synchronized void receive(DnsPacketCodec.Packet packet, long nowMilliseconds) throws IOException {
        if (!open) return;
        lastActivity = nowMilliseconds;
        // RST
        if ((packet.flags & 4) != 0) {
            close();
            return;
        }
        // SYN: retransmit our SYN|ACK while the handshake is incomplete
        if ((packet.flags & 2) != 0) {
            if (!established && pending != null) writer.write(pending);
            return;
        }
        // ACK
        if ((packet.flags & 0x10) == 0) return;
        peerWindow = packet.window;
        // Only an acknowledgement of exactly serverNext clears the pending segment, so a partial
        // ack leaves the whole segment to be retransmitted.
        if (pending != null && packet.acknowledgement == serverNext) {
            pending = null; retransmissions = 0;
            if (!established) established = true;
            // Once our FIN|ACK is acknowledged, the exchange is over and the session closes
            // without replying.
            if (finSent) { close(); return; }
        }
        if (!established) return;
        // payload or FIN
        if (packet.payload.length > 0 || (packet.flags & 1) != 0) {
            // Out-of-order or repeated data is dropped, and we re-acknowledge the byte we still
            // expect so the peer resends it.
            if (packet.sequence != clientNext) { ack(); return; }
            // Buffered input above 65537 bytes aborts the connection instead of growing without
            // limit.
            if (packet.payload.length + incoming.size() > 65537) { reset(); return; }
            incoming.write(packet.payload, 0, packet.payload.length);
            clientNext = DnsPacketCodec.plus(clientNext, packet.payload.length);
            if ((packet.flags & 1) != 0) { clientNext = DnsPacketCodec.plus(clientNext, 1); finishing = true; }
            ack(); drainQueries();
        }
        // Each ACK from the peer gives pump() a chance to send the next chunk of a reply or the
        // FIN.
        pump(nowMilliseconds);
    }
    private void drainQueries() throws IOException {
        byte[] bytes = incoming.toByteArray(); int offset = 0;
        // Each query is a two-byte big-endian length followed by that many bytes; an incomplete
        // trailing frame stays buffered until more data arrives.
        while (offset + 2 <= bytes.length) {
            int length = DnsPacketCodec.u16(bytes, offset);
            // A frame shorter than a 12-byte DNS header cannot be a query, so the connection is
            // reset.
            if (length < 12) { reset(); return; }
            if (offset + 2 + length > bytes.length) break;
            // At most four queries may be waiting for replies; a fifth complete frame resets the
            // session.
            if (outstanding >= 4) { reset(); return; }
            byte[] query = Arrays.copyOfRange(bytes, offset + 2, offset + 2 + length);
            if (!DnsPacketCodec.validQuery(query)) { reset(); return; }
            offset += 2 + length; outstanding++;
            resolver.resolve(query, new Reply(){
                @Override
                public void complete(byte[] dns) {
                    receiveAnswer(query, dns);
                }
            });
        }
        // Consumed frames are dropped from the buffer and any partial frame is kept at its start.
        if (offset > 0) {
            incoming.reset();
            incoming.write(bytes, offset, bytes.length - offset);
        }
    }
    private synchronized void receiveAnswer(byte[] query, byte[] dns) {
        if (!open) return;
        // A reply that does not match its query is replaced by a failure reply built from that
        // query, so the client still gets an answer.
        if (!DnsPacketCodec.matches(query, dns)) dns = DnsPacketCodec.failure(query);
        // Example: a 100-byte reply becomes a 102-byte frame whose first two bytes hold 100.
        byte[] framed = new byte[dns.length + 2]; DnsPacketCodec.put16(framed, 0, dns.length);
        System.arraycopy(dns, 0, framed, 2, dns.length); answers.add(framed);
        try { pump(System.nanoTime()/1_000_000L); } catch (IOException exception) { close(); }
    }
    private void pump(long nowMilliseconds) throws IOException {
        if (!open || pending != null || !established || peerWindow == 0) return;
        if (response == null && !answers.isEmpty()) { response = answers.remove(); responseOffset = 0; }
        if (response != null) {
            // Chunk size is the smallest of 1200, the peer's window and the bytes left; with
            // window 500 a 1302-byte frame is sent as 500, 500 and 302.
            int length = Math.min(Math.min(1200, peerWindow), response.length - responseOffset);
            byte[] data = Arrays.copyOfRange(response, responseOffset, responseOffset + length);
            // A query is counted as answered once the last byte of its reply has been handed to
            // send().
            responseOffset += length; if (responseOffset == response.length) { response = null; outstanding--; }
            // PSH|ACK
            send(24, data, nowMilliseconds);
        } else if (finishing && outstanding == 0) {
            finSent = true;
            // FIN|ACK
            send(17, new byte[0], nowMilliseconds);
        }
    }
    private void ack() throws IOException {
        writer.write(DnsPacketCodec.tcpResponse(peer, serverNext, clientNext, 16, new byte[0]));
    }
    private void send(int flags, byte[] payload, long nowMilliseconds) throws IOException {
        pending = DnsPacketCodec.tcpResponse(peer, serverNext, clientNext, flags, payload);
        // SYN and FIN each consume one sequence number
        serverNext = DnsPacketCodec.plus(serverNext, payload.length + ((flags & 3) != 0 ? 1 : 0));
        sentAt = nowMilliseconds; retransmissions = 0; writer.write(pending);
    }
    synchronized void tick(long nowMilliseconds) throws IOException {
        if (!open) return;
        // A session with no incoming segment for 30 seconds is reset.
        if (nowMilliseconds - lastActivity > 30_000L) { reset(); return; }
        if (pending != null && nowMilliseconds - sentAt >= 1_500L) {
            // A segment is resent every 1.5 seconds at most four times; the fifth timeout resets
            // the session.
            if (++retransmissions > 4) { reset(); return; }
            writer.write(pending);
            sentAt = nowMilliseconds;
        }
    }
    private void reset() throws IOException {
        // RST|ACK
        try { writer.write(DnsPacketCodec.tcpResponse(peer, serverNext, clientNext, 20, new byte[0])); }
        finally { close(); }
    }
    /**
     * Closing sends nothing; clearing pending stops further retransmissions, and the open flag
     * makes later calls return early.
     */
    synchronized void close() { open=false; incoming.reset(); answers.clear(); pending=null; response=null; }
}
