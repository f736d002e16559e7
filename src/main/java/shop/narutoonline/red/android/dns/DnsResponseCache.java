/*
 * Caches positive DNS answers keyed by the exact question bytes with the ID zeroed, together with
 * an int mode. key only admits single-question A or AAAA queries of class 1. put only stores a
 * response that matches its query, has no error, and holds only A, AAAA or CNAME records of class
 * 1. get hands back a copy with the caller's ID and with the TTLs lowered by the time spent in the
 * cache. The map is in access order, so expired entries are purged on put and the least recently
 * used entries beyond 64 are evicted.
 */
package shop.narutoonline.red.android.dns;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** Bounded exact-question cache for DNS answers. */
final class DnsResponseCache {
    private static final int MAX_ENTRIES = 64;
    private static final int MAX_NAME = 255;
    private static final int MAX_ANSWER = 4096;
    private static final int MAX_TTL = Integer.MAX_VALUE;

    /**
     * Equality is by mode and query bytes; the hash is computed once from the copied bytes.
     */
    private static final class Key {
        final int mode;
        final byte[] query;
        final int hash;

        Key(int mode, byte[] query) {
            this.mode = mode;
            this.query = query.clone();
            // Zeroing the two ID bytes lets the same question asked with different IDs share one
            // entry.
            this.query[1] = 0;
            this.query[0] = 0;
            hash = mode * 31 + Arrays.hashCode(this.query);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object value) {
            if (!(value instanceof Key)) return false;
            Key key = (Key) value;
            return key.mode == mode && Arrays.equals(key.query, query);
        }
    }

    /**
     * Stores the response with the byte offsets of its TTL fields and a lifetime in milliseconds.
     */
    private static final class Entry {
        final byte[] answer;
        final int[] offsets;
        final long created;
        final long lifetime;

        Entry(byte[] answer, int[] offsets, long created, long lifetime) {
            this.answer = answer;
            this.offsets = offsets;
            this.created = created;
            this.lifetime = lifetime;
        }
    }

    /**
     * Access order, set by the third argument, makes each get move the entry to the end, so the
     * first key is always the least recently used.
     */
    private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(16, .75f, true);

    synchronized void clear() {
        entries.clear();
    }

    /**
     * Returns null on a miss or when the query is not cacheable. An entry is dropped when its age
     * is negative or has reached its lifetime.
     */
    synchronized byte[] get(int mode, byte[] query, long now) {
        Key key = key(mode, query);
        Entry entry = key == null ? null : entries.get(key);
        if (entry == null) return null;
        long age = now - entry.created;
        if (age < 0 || age >= entry.lifetime) {
            entries.remove(key);
            return null;
        }
        byte[] answer = entry.answer.clone();
        answer[0] = query[0];
        answer[1] = query[1];
        // Elapsed time is rounded up to whole seconds. For example, 1500 ms gives 2, so a TTL of
        // 300 is returned as 298, and it never drops below 0.
        long seconds = (age + 999) / 1000;
        for (int offset : entry.offsets) {
            DnsPacketCodec.put32(answer, offset,
                    Math.max(0, DnsPacketCodec.u32(answer, offset) - seconds));
        }
        return answer;
    }

    synchronized void put(int mode, byte[] query, byte[] response, long now) {
        Key key = key(mode, query);
        // The response must match the query, be at most 4096 bytes, and have a zero opcode, TC bit
        // and rcode, with no authority or additional records.
        if (key == null || response == null || response.length > MAX_ANSWER
                || !DnsPacketCodec.matches(query, response)
                || (response[2] & 0x7a) != 0 || (response[3] & 0x0f) != 0
                || DnsPacketCodec.u16(response, 8) != 0
                || DnsPacketCodec.u16(response, 10) != 0) return;
        int answers = DnsPacketCodec.u16(response, 6);
        // Between 1 and 32 answers; ttlOffsets is sized to that count.
        if (answers < 1 || answers > 32) return;
        try {
            int offset = nameEnd(response, 12) + 4;
            if (offset > response.length) return;
            int[] ttlOffsets = new int[answers];
            // The lifetime starts at 60 seconds and only shrinks. For example, TTLs of 300 and 30
            // give 30 s, stored as 30000 ms.
            long lifetime = 60;
            boolean address = false;
            for (int i = 0; i < answers; i++) {
                offset = nameEnd(response, offset);
                if (offset + 10 > response.length) return;
                int type = DnsPacketCodec.u16(response, offset);
                int length = DnsPacketCodec.u16(response, offset + 8);
                // Each answer must be class 1; type, class, TTL and length sit at offsets 0, 2, 4
                // and 8 of the 10-byte fixed part.
                if (DnsPacketCodec.u16(response, offset + 2) != 1) return;
                offset += 10;
                if (offset + length > response.length) return;
                // Accepts A records with 4 data bytes, AAAA records with 16, and CNAME records
                // whose data is exactly one name; any other record rejects the whole response.
                if ((type == 1 && length == 4) || (type == 28 && length == 16)) {
                    address = true;
                } else if (type != 5 || nameEnd(response, offset) != offset + length) {
                    return;
                }
                // offset has already moved 10 bytes, so offset - 6 is the TTL field.
                long ttl = DnsPacketCodec.u32(response, offset - 6);
                if (ttl == 0 || ttl > MAX_TTL) return;
                ttlOffsets[i] = offset - 6;
                lifetime = Math.min(lifetime, ttl);
                offset += length;
            }
            // At least one address is required, and the records must end exactly at the end of the
            // response.
            if (!address || offset != response.length) return;
            // Removes expired entries before inserting, so they do not count against the size
            // limit.
            Iterator<Entry> iterator = entries.values().iterator();
            while (iterator.hasNext()) {
                Entry entry = iterator.next();
                long age = now - entry.created;
                if (age < 0 || age >= entry.lifetime) iterator.remove();
            }
            entries.put(key, new Entry(response.clone(), ttlOffsets, now, lifetime * 1000L));
            while (entries.size() > MAX_ENTRIES) {
                entries.remove(entries.keySet().iterator().next());
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * 271 bytes is a 12-byte header, a 255-byte name and 4 bytes of type and class. The query must
     * hold exactly one question of class 1 with nothing after it.
     */
    private static Key key(int mode, byte[] query) {
        if ((mode != 1 && mode != 2) || !DnsPacketCodec.validQuery(query)
                || query.length > 271
                || DnsPacketCodec.u16(query, 6) != 0
                || DnsPacketCodec.u16(query, 8) != 0
                || DnsPacketCodec.u16(query, 10) != 0) return null;
        try {
            int offset = nameEnd(query, 12);
            if (offset + 4 != query.length
                    || DnsPacketCodec.u16(query, offset + 2) != 1) return null;
            int type = DnsPacketCodec.u16(query, offset);
            return type == 1 || type == 28 ? new Key(mode, query) : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Walks a name as DnsPacketCodec.name does, but returns only the offset just past it and
     * throws IllegalArgumentException on any bad name.
     */
    private static int nameEnd(byte[] packet, int start) {
        int offset = start;
        int resume = -1;
        int wire = 0;
        for (int jumps = 0; jumps < 128; jumps++) {
            // Offsets inside the 12-byte header are rejected as well as offsets past the end.
            if (offset < 12 || offset >= packet.length) throw new IllegalArgumentException();
            int length = packet[offset++] & 0xff;
            if (length == 0) return resume >= 0 ? resume : offset;
            if ((length & 0xc0) == 0xc0) {
                if (offset >= packet.length) throw new IllegalArgumentException();
                int target = ((length & 0x3f) << 8) | (packet[offset++] & 0xff);
                if (target < 12 || target >= offset - 2) throw new IllegalArgumentException();
                if (resume < 0) resume = offset;
                offset = target;
                continue;
            }
            if (length > 63 || offset + length > packet.length) {
                throw new IllegalArgumentException();
            }
            offset += length;
            wire += length + 1;
            if (wire > MAX_NAME) throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }
}
