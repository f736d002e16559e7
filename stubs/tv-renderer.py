#!/usr/bin/env python3
"""Stand-in for a plain DLNA TV (a UPnP MediaRenderer with one AVTransport:1 service), the
receiver that cast/DlnaClient discovers and drives. Own code, written from DlnaClient's requests.

- SSDP: answers M-SEARCH on 239.255.255.250:1900 with a unicast reply to the sender only.
- HTTP on --addr:49152: GET /description.xml, POST /AVTransport/control (SOAP),
  GET /state.json (transport state and everything fetched, for tests).
- Play fetches CurrentURI with a GET (at most 256 KiB); a non-live item then plays for 10 minutes.

Log: one line per event on stdout, "TV <event> key=value ...". A value holding spaces, quotes or
'=' is JSON-quoted. Events: ready, search, describe, action (name=, ok=1 or error=<code>, state=),
fetch (path=, status=, bytes=, type=), playing, fetch-failed, ended. Python 3 stdlib only; run inside the namespace that stubs/tv-net.sh makes.
"""
import argparse, html, json, re, socket, struct, threading, time, urllib.parse, urllib.request
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import escape

GROUP, SSDP_PORT = "239.255.255.250", 1900
AVT = "urn:schemas-upnp-org:service:AVTransport:1"
RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
PORT, NAME, UDN = 49152, "Stub TV", "uuid:5a1d7e57-0000-4000-8000-0000000000d1"
DURATION, MAX_BYTES = 600.0, 256 * 1024
T0 = time.monotonic()


def log(event, **fields):
    parts = ["TV", event]
    for key, value in fields.items():
        text = str(value)
        if not text or re.search(r'[\s"=\\]', text) or not text.isprintable():
            text = json.dumps(text)
        parts.append("%s=%s" % (key, text))
    parts.append("t=%.3f" % (time.monotonic() - T0))
    print(" ".join(parts), flush=True)


def hms(seconds):
    s = int(max(0, seconds))
    return "%d:%02d:%02d" % (s // 3600, s // 60 % 60, s % 60)


def parse_hms(value):
    m = re.fullmatch(r"\+?(\d{1,9}):(\d{1,2}):(\d{1,2})(\.\d+)?", value or "")
    if not m:
        return None
    return int(m[1]) * 3600 + int(m[2]) * 60 + int(m[3]) + float(m[4] or 0)


class Fault(Exception):
    def __init__(self, code, text):
        super().__init__(text)
        self.code, self.text = code, text


class Renderer:
    def __init__(self):
        self.lock = threading.Lock()
        self.uri, self.meta, self.title, self.live = "", "", "", False
        self.state, self.base, self.since, self.duration, self.gen = "NO_MEDIA_PRESENT", 0.0, None, 0.0, 0
        self.fetches, self.actions = [], []
        self.opener = urllib.request.build_opener(urllib.request.ProxyHandler({}))

    def position(self):  # under lock; a non-live item stops on its own at its duration
        pos = self.base + (time.monotonic() - self.since if self.state == "PLAYING" else 0.0)
        if self.state == "PLAYING" and self.duration > 0 and pos >= self.duration:
            self.state, self.base, self.since, pos = "STOPPED", self.duration, None, self.duration
            log("ended", uri=self.uri, position=hms(pos))
        return pos

    def act(self, name, a):
        if a.get("InstanceID", "0") != "0":
            raise Fault(718, "Invalid InstanceID")
        with self.lock:
            pos, st = self.position(), self.state
            if name == "SetAVTransportURI":
                self.uri, self.meta = a.get("CurrentURI", ""), a.get("CurrentURIMetaData", "")
                self.title, self.live = self.didl(self.meta)
                self.state = "STOPPED" if self.uri else "NO_MEDIA_PRESENT"
                self.base, self.since, self.duration, self.gen = 0.0, None, 0.0, self.gen + 1
                return {}, dict(uri=self.uri, title=self.title, live=int(self.live))
            if name == "Play":
                if st == "NO_MEDIA_PRESENT":
                    raise Fault(701, "Transition not available")
                if st == "PAUSED_PLAYBACK":
                    self.state, self.since = "PLAYING", time.monotonic()
                elif st == "STOPPED":
                    self.state, self.gen = "TRANSITIONING", self.gen + 1
                    threading.Thread(target=self.load, args=(self.gen, self.uri), daemon=True).start()
                return {}, dict(speed=a.get("Speed", ""))
            if name == "Pause":
                if st != "PLAYING":
                    raise Fault(701, "Transition not available")
                self.state, self.base, self.since = "PAUSED_PLAYBACK", pos, None
                return {}, dict(position=hms(pos))
            if name == "Seek":
                if a.get("Unit") not in ("REL_TIME", "ABS_TIME"):
                    raise Fault(710, "Seek mode not supported")
                target = parse_hms(a.get("Target"))
                if target is None or (self.duration > 0 and target > self.duration):
                    raise Fault(711, "Illegal seek target")
                if st == "NO_MEDIA_PRESENT":
                    raise Fault(701, "Transition not available")
                self.base, self.since = target, time.monotonic() if st == "PLAYING" else None
                return {}, dict(target=a.get("Target"))
            if name == "Stop":
                if st != "NO_MEDIA_PRESENT":
                    self.state, self.base, self.since, self.gen = "STOPPED", 0.0, None, self.gen + 1
                return {}, {}
            if name == "GetTransportInfo":
                return {"CurrentTransportState": st, "CurrentTransportStatus": "OK",
                        "CurrentSpeed": "1"}, {}
            if name == "GetPositionInfo":
                return {"Track": "1" if self.uri else "0", "TrackDuration": hms(self.duration),
                        "TrackMetaData": self.meta, "TrackURI": self.uri, "RelTime": hms(pos),
                        "AbsTime": hms(pos), "RelCount": "2147483647",
                        "AbsCount": "2147483647"}, dict(position=hms(pos))
        raise Fault(401, "Invalid Action")

    @staticmethod
    def didl(meta):
        title = re.search(r"<dc:title>(.*?)</dc:title>", meta or "", re.S)
        cls = re.search(r"<upnp:class>(.*?)</upnp:class>", meta or "", re.S)
        return (html.unescape(title[1]) if title else ""), bool(cls and cls[1].strip().endswith("videoBroadcast"))

    def load(self, gen, uri):
        path = urllib.parse.urlsplit(uri).path
        try:
            with self.opener.open(urllib.request.Request(uri), timeout=10) as r:
                body = r.read(MAX_BYTES)
                status, ctype = r.status, r.headers.get("Content-Type", "")
        except Exception as e:
            log("fetch", path=path, status=getattr(e, "code", 0), bytes=0, error=type(e).__name__)
            with self.lock:
                self.fetches.append(dict(url=uri, path=path, status=getattr(e, "code", 0), bytes=0))
                if gen == self.gen:
                    self.state, self.gen = "STOPPED", self.gen + 1
            log("fetch-failed", uri=uri, error="%s: %s" % (type(e).__name__, e))
            return
        log("fetch", path=path, status=status, bytes=len(body), type=ctype)
        with self.lock:
            self.fetches.append(dict(url=uri, path=path, status=status, bytes=len(body), type=ctype))
            if gen == self.gen and self.state == "TRANSITIONING":
                duration = 0.0 if self.live else DURATION
                self.state, self.since, self.duration = "PLAYING", time.monotonic(), duration
                log("playing", uri=uri, duration=hms(duration), fetched=len(self.fetches))


def description():
    return ('<?xml version="1.0" encoding="utf-8"?>\n<root xmlns="urn:schemas-upnp-org:device-1-0">'
            "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
            "<deviceType>%s</deviceType><friendlyName>%s</friendlyName><manufacturer>stub</manufacturer>"
            "<modelName>stub renderer</modelName><UDN>%s</UDN><serviceList><service>"
            "<serviceType>%s</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
            "<SCPDURL>/AVTransport/scpd.xml</SCPDURL><controlURL>/AVTransport/control</controlURL>"
            "<eventSubURL>/AVTransport/event</eventSubURL></service></serviceList></device></root>"
            % (RENDERER, NAME, UDN, AVT))


def make_handler(tv):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, *a):
            pass

        def reply(self, code, body, ctype='text/xml; charset="utf-8"'):
            data = body.encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            if self.path == "/description.xml":
                log("describe", peer=self.client_address[0])
                self.reply(200, description())
            elif self.path == "/state.json":
                with tv.lock:
                    pos = tv.position()
                    s = dict(name=NAME, udn=UDN, state=tv.state, uri=tv.uri,
                             title=tv.title, live=tv.live, position_ms=int(pos * 1000),
                             duration_ms=int(tv.duration * 1000), actions=tv.actions, fetches=tv.fetches)
                self.reply(200, json.dumps(s), "application/json")
            else:
                self.reply(404, "")

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            if self.path != "/AVTransport/control":
                return self.reply(404, "")
            soap, name = (self.headers.get("SOAPACTION") or "").strip('"'), "?"
            try:
                if b"<!DOCTYPE" in body:
                    raise Fault(402, "Invalid Args")
                call = next(iter(ET.fromstring(body).find("{*}Body")))
                name = call.tag.split("}")[-1]
                if soap != AVT + "#" + name:
                    raise Fault(401, "Invalid Action")
                out, info = tv.act(name, {c.tag.split("}")[-1]: c.text or "" for c in call})
            except Fault as f:
                log("action", name=name, error=f.code, state=tv.state)
                tv.actions.append(dict(name=name, error=f.code))
                return self.reply(500, '<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.'
                                  'xmlsoap.org/soap/envelope/"><s:Body><s:Fault><faultcode>s:Client'
                                  '</faultcode><faultstring>UPnPError</faultstring><detail><UPnPError '
                                  'xmlns="urn:schemas-upnp-org:control-1-0"><errorCode>%d</errorCode>'
                                  '<errorDescription>%s</errorDescription></UPnPError></detail>'
                                  '</s:Fault></s:Body></s:Envelope>' % (f.code, f.text))
            except Exception as e:
                log("action", name="?", error=400, reason=type(e).__name__)
                return self.reply(400, "")
            if not name.startswith("Get"):
                log("action", name=name, ok=1, state=tv.state, **info)
                tv.actions.append(dict(name=name, state=tv.state, **info))
            args = "".join("<%s>%s</%s>" % (k, escape(v), k) for k, v in out.items())
            self.reply(200, '<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://'
                       'schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.'
                       'org/soap/encoding/"><s:Body><u:%sResponse xmlns:u="%s">%s</u:%sResponse>'
                       '</s:Body></s:Envelope>' % (name, AVT, args, name))
    return Handler


def ssdp(addr, sock):
    location = "http://%s:%d/description.xml" % (addr, PORT)
    targets = {RENDERER: RENDERER, AVT: AVT, "upnp:rootdevice": "upnp:rootdevice", UDN: UDN}
    while True:
        data, peer = sock.recvfrom(4096)
        text = data.decode("latin-1")
        head = {l.split(":", 1)[0].strip().upper(): l.split(":", 1)[1].strip()
                for l in text.split("\r\n")[1:] if ":" in l}
        if not text.startswith("M-SEARCH * HTTP/1.1") or head.get("MAN") != '"ssdp:discover"':
            continue
        st = head.get("ST", "")
        sts = list(targets) if st == "ssdp:all" else [st] if st in targets else []
        for t in sts:
            usn = UDN if t == UDN else UDN + "::" + t
            sock.sendto(("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: %s\r\n"
                         "SERVER: Linux/1 UPnP/1.0 stub-renderer/1\r\nST: %s\r\nUSN: %s\r\n\r\n"
                         % (location, t, usn)).encode("latin-1"), peer)
        log("search", peer="%s:%d" % peer, st=st, replies=len(sts))


def main():
    p = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    p.add_argument("--addr", required=True, help="this renderer's IPv4 address")
    addr = p.parse_args().addr
    server = ThreadingHTTPServer((addr, PORT), make_handler(Renderer()))
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    sock.bind(("", SSDP_PORT))
    sock.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP,
                    struct.pack("4s4s", socket.inet_aton(GROUP), socket.inet_aton(addr)))
    threading.Thread(target=ssdp, args=(addr, sock), daemon=True).start()
    log("ready", name=NAME, udn=UDN, location="http://%s:%d/description.xml" % (addr, PORT))
    server.serve_forever()


if __name__ == "__main__":
    main()
