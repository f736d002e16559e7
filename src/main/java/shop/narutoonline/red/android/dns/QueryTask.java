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
        if (session.closed) return;
        byte[] cached = session.cache.get(session.mode, query, TurboDnsVpnService.now());
        if (cached != null) {
            reply.complete(cached);
            return;
        }
        long revision;
        synchronized (session) {
            revision = session.networkRevision;
        }
        byte[] answer;
        try {
            answer = session.doh.query(session.mode, query);
        } catch (IOException ignored) {
            // close() disconnects requests in flight; a closed session gets no reply and no count.
            if (session.closed) return;
            synchronized (session) {
                // A failure that straddles a rebind belongs to the old network, which the opener
                // has already written off.
                if (session.networkRevision == revision) {
                    session.failures.incrementAndGet();
                    if (session.firstFailureAtMs == 0L) session.firstFailureAtMs = TurboDnsVpnService.now();
                }
            }
            // The reply goes out before fail(true), which ends the service once the counter above
            // has reached 6 and then drops later writes.
            reply.complete(DnsPacketCodec.failure(query));
            session.fail(true);
            return;
        }
        if (session.closed) return;
        synchronized (session) {
            // The put happens under the lock so a rebind cannot clear the cache between the
            // revision check and the put.
            if (session.networkRevision == revision) {
                session.cache.put(session.mode, query, answer, TurboDnsVpnService.now());
            }
            session.failures.set(0);
            session.firstFailureAtMs = 0L;
        }
        // Completed outside the lock: a TCP reply takes the DnsTcpSession lock and then writes
        // through Session.write, so holding the Session lock here could deadlock.
        reply.complete(answer);
    }
}
