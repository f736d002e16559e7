/*
 * Reads raw IPv4 packets that carry DNS traffic and builds the IPv4 replies that go back to their
 * senders. parse accepts only unfragmented UDP or TCP packets to port 53 whose destination is on a
 * fixed address list, and turns them into Packet values. udpResponse and tcpResponse then build
 * replies from a Packet, swapping its addresses and ports and filling in checksums. The DNS
 * helpers check queries, pair responses with their queries, build failure or truncated replies,
 * and pick a UDP size limit. They share one name walker that follows compression pointers.
 */
package shop.narutoonline.red.android.dns;

import java.io.IOException;
import java.util.Arrays;

/** Minimal IPv4 parser and DNS response builder. */
final class DnsPacketCodec {
    /**
     * Default destination used by the shorter Packet constructor, and one of the accepted
     * destinations in parse.
     */
    static final byte[] DNS_IP = {(byte) 192, 0, 2, 2};
    /**
     * Destination addresses parse accepts; packets to any other address are dropped.
     */
    private static final byte[][] ALLOWED_DESTINATIONS = {
            {1, 1, 1, 1},
            {1, 0, 0, 1},
            {8, 8, 8, 8},
            {8, 8, 4, 4},
            DNS_IP
    };
    static final int MAX_DNS = 65535;
    static final int MAX_UDP = 32739;

    /**
     * Compares the four destination bytes starting at offset with each listed address in turn.
     */
    private static boolean allowedDestination(byte[] p, int offset) {
        for (byte[] a : ALLOWED_DESTINATIONS) {
            if (p[offset] == a[0] && p[offset + 1] == a[1]
                    && p[offset + 2] == a[2] && p[offset + 3] == a[3]) return true;
        }
        return false;
    }

    /**
     * Fields of one parsed packet; flags, window, sequence and acknowledgement are zero for UDP.
     */
    static final class Packet {
        final byte[] source;
        final byte[] destination;
        final int sourcePort;
        final int protocol;
        final int flags;
        final int window;
        final long sequence;
        final long acknowledgement;
        final byte[] payload;

        Packet(byte[] source, int sourcePort, int protocol, int flags, int window, long sequence,
               long acknowledgement, byte[] payload) {
            this(source, DNS_IP, sourcePort, protocol, flags, window, sequence, acknowledgement, payload);
        }

        Packet(byte[] source, byte[] destination, int sourcePort, int protocol, int flags, int window,
               long sequence, long acknowledgement, byte[] payload) {
            this.source = source;
            this.destination = destination;
            this.sourcePort = sourcePort;
            this.protocol = protocol;
            this.flags = flags;
            this.window = window;
            this.sequence = sequence;
            this.acknowledgement = acknowledgement;
            this.payload = payload;
        }

        String key() {
            return (source[0] & 0xff) + "." + (source[1] & 0xff) + "." + (source[2] & 0xff) + "."
                    + (source[3] & 0xff) + ":" + sourcePort + "@"
                    + (destination[0] & 0xff) + "." + (destination[1] & 0xff) + "."
                    + (destination[2] & 0xff) + "." + (destination[3] & 0xff);
        }
    }

    /**
     * Returns null for any packet it will not handle, so callers check only for null.
     */
    static Packet parse(byte[] p, int size) {
        // 28 bytes is the smallest IPv4 header plus a UDP header, and the high nibble must be 4.
        if (p == null || size < 28 || size > p.length || (p[0] & 0xf0) != 0x40) return null;
        int headerLength = (p[0] & 0x0f) * 4;
        int totalLength = u16(p, 2);
        // Masking the flags-and-offset word with 0x3fff rejects fragments: either the
        // more-fragments bit or a nonzero fragment offset.
        if (headerLength < 20 || totalLength > size || totalLength < headerLength + 8
                || (u16(p, 6) & 0x3fff) != 0) return null;
        if (!allowedDestination(p, 16)) return null;
        int protocol = p[9] & 0xff;
        // The destination port must be 53 and the source port nonzero; both ports are read before
        // the protocol is known because UDP and TCP keep them at the same offsets.
        if (u16(p, headerLength + 2) != 53 || u16(p, headerLength) == 0) return null;
        byte[] source = Arrays.copyOfRange(p, 12, 16);
        byte[] destination = Arrays.copyOfRange(p, 16, 20);
        if (protocol == 17) {
            int udpLength = u16(p, headerLength + 4);
            // 20 is an 8-byte UDP header plus a 12-byte DNS header, and the UDP length must match
            // what the IP header implies.
            if (udpLength < 20 || udpLength != totalLength - headerLength) return null;
            return new Packet(source, destination, u16(p, headerLength), protocol, 0, 0, 0, 0, Arrays.copyOfRange(p, headerLength + 8, totalLength));
        }
        if (protocol != 6 || totalLength < headerLength + 20) return null;
        // The TCP data offset sits in the high nibble of byte 12 and counts 32-bit words, so 5
        // gives 20 bytes.
        int tcpHeaderLength = ((p[headerLength + 12] & 0xff) >>> 4) * 4;
        if (tcpHeaderLength < 20 || totalLength < headerLength + tcpHeaderLength) return null;
        return new Packet(source, destination, u16(p, headerLength), protocol,
                p[headerLength + 13] & 0xff, u16(p, headerLength + 14), u32(p, headerLength + 4),
                u32(p, headerLength + 8), Arrays.copyOfRange(p, headerLength + tcpHeaderLength, totalLength));
    }

    /**
     * Wraps a DNS reply in UDP from port 53 back to the requester's source port; replies over
     * MAX_UDP throw instead.
     */
    static byte[] udpResponse(Packet request, byte[] dns) throws IOException {
        if (dns.length > MAX_UDP) throw new IOException("DNS reply too large");
        byte[] r = ip(request, 17, 8 + dns.length);
        put16(r, 20, 53);
        put16(r, 22, request.sourcePort);
        put16(r, 24, 8 + dns.length);
        System.arraycopy(dns, 0, r, 28, dns.length);
        int checksum = transportChecksum(r, 20, r.length - 20, 17);
        // A computed checksum of 0 is sent as 0xffff, because 0 in UDP means no checksum.
        put16(r, 26, checksum == 0 ? 0xffff : checksum);
        return r;
    }

    /**
     * Builds a TCP segment from port 53 with the caller's sequence, acknowledgement and flags.
     */
    static byte[] tcpResponse(Packet request, long sequence, long acknowledgement, int flags,
                              byte[] payload) {
        // When the SYN bit (0x02) is set, 4 bytes of options are added so that an MSS option can
        // be sent.
        int optionsLength = (flags & 0x02) != 0 ? 4 : 0;
        byte[] r = ip(request, 6, 20 + optionsLength + payload.length);
        put16(r, 20, 53);
        put16(r, 22, request.sourcePort);
        put32(r, 24, sequence);
        put32(r, 28, acknowledgement);
        // Data offset in 32-bit words: 5 normally, 6 with the MSS option.
        r[32] = (byte) ((20 + optionsLength) / 4 << 4);
        r[33] = (byte) flags;
        // Advertises a fixed receive window of 0x8000 bytes.
        put16(r, 34, 0x8000);
        if (optionsLength != 0) {
            // MSS option, kind 2 and length 4, with the value 1200.
            r[40] = 2;
            r[41] = 4;
            put16(r, 42, 1200);
        }
        System.arraycopy(payload, 0, r, 40 + optionsLength, payload.length);
        put16(r, 36, transportChecksum(r, 20, r.length - 20, 6));
        return r;
    }

    /**
     * Builds a 20-byte IPv4 header with TTL 64 and zero identification and flags, placing the
     * request's destination as the source and its source as the destination.
     */
    private static byte[] ip(Packet request, int protocol, int payloadLength) {
        byte[] r = new byte[20 + payloadLength];
        r[0] = 0x45;
        put16(r, 2, r.length);
        r[8] = 64;
        r[9] = (byte) protocol;
        System.arraycopy(request.destination, 0, r, 12, 4);
        System.arraycopy(request.source, 0, r, 16, 4);
        // The header checksum is computed while its own field is still zero, as the IPv4 checksum
        // requires.
        put16(r, 10, checksum(r, 0, 20, 0));
        return r;
    }

    /**
     * Accepts only a standard query: the QR bit is clear, the opcode bits (mask 0x78) are zero,
     * there is exactly one question, and that question parses in full.
     */
    static boolean validQuery(byte[] q) {
        if (q == null || q.length < 12 || q.length > MAX_DNS || (q[2] & 0x80) != 0
                || (q[2] & 0x78) != 0 || u16(q, 4) != 1) return false;
        try {
            questionEnd(q);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * A response matches when it has the QR bit set, the same ID, one question, and the same
     * case-folded name, type and class as the query.
     */
    static boolean matches(byte[] query, byte[] response) {
        if (query == null || query.length < 12 || response == null || response.length < 12
                || response.length > MAX_DNS || (response[2] & 0x80) == 0
                || u16(response, 0) != u16(query, 0) || u16(response, 4) != 1) return false;
        try {
            int[] q = {12};
            int[] r = {12};
            return name(query, q).equals(name(response, r)) && q[0] + 4 <= query.length
                    && r[0] + 4 <= response.length && u16(query, q[0]) == u16(response, r[0])
                    && u16(query, q[0] + 2) == u16(response, r[0] + 2);
        } catch (IOException ignored) {
            return false;
        }
    }

    static byte[] failure(byte[] query) {
        return shortResponse(query, false);
    }

    /**
     * Sends the response as is if it fits the size the query allows, and otherwise a truncated
     * reply with only the question.
     */
    static byte[] fitUdp(byte[] query, byte[] response) {
        return response.length <= udpLimit(query) ? response : shortResponse(query, true);
    }

    /**
     * Copies the header and question, sets QR, keeps RD and CD from the query, and sets either TC
     * or rcode 2; the answer, authority and additional counts are zeroed.
     */
    private static byte[] shortResponse(byte[] query, boolean truncated) {
        int length;
        try {
            length = questionEnd(query);
        } catch (IOException ignored) {
            // If the question does not parse, only the 12-byte header is kept.
            length = 12;
        }
        byte[] r = Arrays.copyOf(query, length);
        r[2] = (byte) (0x80 | (query[2] & 0x01) | (truncated ? 0x02 : 0));
        r[3] = (byte) (0x80 | (query[3] & 0x10) | (truncated ? 0 : 2));
        for (int i = 6; i < 12; i++) r[i] = 0;
        return r;
    }

    /**
     * Walks every answer, authority and additional record after the question, looking for an OPT
     * record. For example, an advertised 4096 gives 4096, and 100 is raised to 512. A query with
     * more than 64 records, a short record or no OPT record falls back to 512.
     */
    private static int udpLimit(byte[] query) {
        try {
            int offset = questionEnd(query);
            int records = u16(query, 6) + u16(query, 8) + u16(query, 10);
            // Caps the walk so a large declared count cannot make it loop for long.
            if (records > 64) return 512;
            for (int i = 0; i < records; i++) {
                int[] cursor = {offset};
                name(query, cursor);
                offset = cursor[0];
                if (offset + 10 > query.length) return 512;
                int type = u16(query, offset);
                int length = u16(query, offset + 8);
                offset += 10;
                if (offset + length > query.length) return 512;
                // OPT record: its class field carries the requester's UDP payload size.
                if (type == 41) return Math.min(MAX_UDP, Math.max(512, u16(query, offset - 8)));
                offset += length;
            }
        } catch (IOException ignored) {
        }
        return 512;
    }

    /**
     * Returns the offset just past the first question's type and class, and throws if those 4
     * bytes are missing.
     */
    private static int questionEnd(byte[] q) throws IOException {
        int[] cursor = {12};
        name(q, cursor);
        if (cursor[0] + 4 > q.length) throw new IOException("Short DNS question");
        return cursor[0] + 4;
    }

    private static String name(byte[] p, int[] cursor) throws IOException {
        int offset = cursor[0];
        StringBuilder name = new StringBuilder();
        int resume = -1;
        int wireLength = 0;
        for (int jumps = 0; jumps < 128; jumps++) {
            if (offset >= p.length) throw new IOException("Short DNS name");
            int length = p[offset++] & 0xff;
            if (length == 0) {
                // After a pointer, reading resumes just past the first pointer, not at the end of
                // the target name.
                cursor[0] = resume >= 0 ? resume : offset;
                return name.toString();
            }
            if ((length & 0xc0) == 0xc0) {
                if (offset >= p.length) throw new IOException("Short DNS pointer");
                int target = ((length & 0x3f) << 8) | (p[offset++] & 0xff);
                // A pointer must lead strictly backwards, before the pointer's own two bytes.
                // Together with the 128-step limit, this stops a pointer loop.
                if (target < 12 || target >= offset - 2) throw new IOException("Invalid DNS pointer");
                if (resume < 0) resume = offset;
                offset = target;
                continue;
            }
            // wireLength counts each label and its length byte, without the final zero byte, and
            // caps the total at 255.
            if (length > 63 || offset + length > p.length
                    || (wireLength += length + 1) > 255) throw new IOException("Invalid DNS label");
            name.append((char) length);
            for (int i = 0; i < length; i++) {
                int c = p[offset++] & 0xff;
                name.append((char) (c >= 'A' && c <= 'Z' ? c + 32 : c));
            }
        }
        throw new IOException("DNS pointer cycle");
    }

    /**
     * Big-endian unsigned 16-bit read.
     */
    static int u16(byte[] p, int o) {
        return ((p[o] & 0xff) << 8) | (p[o + 1] & 0xff);
    }

    static long u32(byte[] p, int o) {
        return ((long) u16(p, o) << 16) | u16(p, o + 2);
    }

    static void put16(byte[] p, int o, int v) {
        p[o] = (byte) (v >>> 8);
        p[o + 1] = (byte) v;
    }

    static void put32(byte[] p, int o, long v) {
        put16(p, o, (int) (v >>> 16));
        put16(p, o + 2, (int) v);
    }

    /**
     * Adds to a 32-bit sequence number, wrapping modulo 2^32.
     */
    static long plus(long a, int b) {
        return (a + b) & 0xffffffffL;
    }

    /**
     * Seeds the sum with the pseudo-header: the protocol, the segment length, and the source and
     * destination addresses from bytes 12 to 19 of the IP header.
     */
    static int transportChecksum(byte[] p, int o, int length, int protocol) {
        long sum = protocol + length;
        for (int i = 12; i < 20; i += 2) sum += u16(p, i);
        return checksum(p, o, length, sum);
    }

    /**
     * Internet checksum: sums 16-bit words, folds the carries back into the low 16 bits, and
     * returns the ones' complement.
     */
    static int checksum(byte[] p, int o, int length, long initial) {
        long sum = initial;
        int end = o + length;
        while (o + 1 < end) {
            sum += u16(p, o);
            o += 2;
        }
        // An odd final byte is treated as the high byte of a word padded with zero.
        if (o < end) sum += (p[o] & 0xff) << 8;
        while ((sum >>> 16) != 0) sum = (sum & 0xffff) + (sum >>> 16);
        return (int) (~sum & 0xffff);
    }
}
