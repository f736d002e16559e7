#!/bin/bash
# Stand-in for the home network between the phone and a DLNA TV: a network namespace holding
# stubs/tv-renderer.py (the TV) on 10.77.0.2, reached from this host over a veth pair (host side
# 10.77.0.1/24), plus a host route that sends SSDP multicast (239.255.255.250) out that veth only.
# Own code. Run as root:  stubs/tv-net.sh up|down   (log and pid in <repo>/target/stubs/tv.log, tv.pid)
set -u
NS=dalred-tv HOST_IF=dalred-tv0 NS_IF=dalred-tv1
HOST_IP=10.77.0.1 TV_IP=10.77.0.2 SSDP=239.255.255.250
ROOT=$(cd "$(dirname "$0")/.." && pwd)
OUT=$ROOT/target/stubs
LOG=$OUT/tv.log PID=$OUT/tv.pid

down() {
    if [ -f "$PID" ]; then
        pid=$(cat "$PID")
        # Only the renderer this script started, by its id.
        if [ -n "$pid" ] && grep -q tv-renderer.py "/proc/$pid/cmdline" 2>/dev/null; then
            kill "$pid" 2>/dev/null
            for _ in 1 2 3 4 5 6 7 8 9 10; do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
        fi
        rm -f "$PID"
    fi
    ip route del "$SSDP/32" dev "$HOST_IF" 2>/dev/null
    ip link del "$HOST_IF" 2>/dev/null          # removes the peer too
    ip netns del "$NS" 2>/dev/null
    return 0
}

up() {
    down
    mkdir -p "$OUT"
    set -e
    ip netns add "$NS"
    ip link add "$HOST_IF" type veth peer name "$NS_IF"
    ip link set "$NS_IF" netns "$NS"
    sysctl -qw "net.ipv6.conf.$HOST_IF.disable_ipv6=1" 2>/dev/null || true
    ip netns exec "$NS" sysctl -qw "net.ipv6.conf.$NS_IF.disable_ipv6=1" 2>/dev/null || true
    ip addr add "$HOST_IP/24" dev "$HOST_IF"
    ip link set "$HOST_IF" up
    ip netns exec "$NS" ip addr add "$TV_IP/24" dev "$NS_IF"
    ip netns exec "$NS" ip link set "$NS_IF" up
    ip netns exec "$NS" ip link set lo up
    ip route add "$SSDP/32" dev "$HOST_IF"
    set +e
    nohup ip netns exec "$NS" python3 -u "$ROOT/stubs/tv-renderer.py" --addr "$TV_IP" >"$LOG" 2>&1 </dev/null &
    echo $! >"$PID"
    for _ in $(seq 50); do
        grep -q '^TV ready ' "$LOG" && { echo "tv up: $(grep '^TV ready ' "$LOG")"; return 0; }
        kill -0 "$(cat "$PID")" 2>/dev/null || break
        sleep 0.1
    done
    echo "tv-renderer did not start; see $LOG" >&2
    cat "$LOG" >&2
    down
    return 1
}

case "${1:-}" in
    up) up ;;
    down) down ;;
    *) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
