package shop.narutoonline.red.android.dns;

import java.io.IOException;

/** Answers one DNS query from the session cache, or over DoH with the session's mode. */
final class QueryTask implements Runnable {
    private final TurboDnsVpnService.Session session;
    private final byte[] query;
    private final DnsTcpSession.Reply reply;

    QueryTask(TurboDnsVpnService.Session session, byte[] query, DnsTcpSession.Reply reply) {
        this.session = session;
        this.query = query;
        this.reply = reply;
    }

    @Override public void run() {
        final TurboDnsVpnService.Session s = session;
        if (s.closed) return;
        byte[] cached = s.cache.get(s.mode, query, TurboDnsVpnService.now());
        if (cached != null) {
            reply.complete(cached);
            return;
        }
        long revision;
        synchronized (s) {
            revision = s.networkRevision;
        }
        byte[] answer;
        try {
            answer = s.doh.query(s.mode, query);
        } catch (IOException ignored) {
            // close() disconnects requests in flight; a closed session gets no reply and no count.
            if (s.closed) return;
            synchronized (s) {
                // A failure that straddles a rebind belongs to the old network, which the opener
                // has already written off.
                if (s.networkRevision == revision) {
                    s.failures.incrementAndGet();
                    if (s.firstFailureAtMs == 0L) s.firstFailureAtMs = TurboDnsVpnService.now();
                }
            }
            // The reply goes out before fail(true), which ends the service once the counter above
            // has reached 6 and then drops later writes.
            reply.complete(DnsPacketCodec.failure(query));
            s.fail(true);
            return;
        }
        if (s.closed) return;
        synchronized (s) {
            // The put happens under the lock so a rebind cannot clear the cache between the
            // revision check and the put.
            if (s.networkRevision == revision) {
                s.cache.put(s.mode, query, answer, TurboDnsVpnService.now());
            }
            s.failures.set(0);
            s.firstFailureAtMs = 0L;
        }
        // Completed outside the lock: a TCP reply takes the DnsTcpSession lock and then writes
        // through Session.write, so holding the Session lock here could deadlock.
        reply.complete(answer);
    }
}
