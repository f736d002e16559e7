#!/usr/bin/env python3
"""Stand-ins for the servers the app talks to, none of which can be had here. They answer from the request and
from stubs/data.json, and serve the small files of stubs/media for every stream:
  - the control panel (https://control.example): bootstrap, sources, login in each mode, resolve, config confirm,
    logout, the device QR code and the device's licence status; it keeps its sessions in memory;
  - an Xtream-style IPTV provider (the provider url of data.json, plain HTTP): player_api.php, get.php, streams;
  - https://service.example (metadata, demo streams), https://media-hub.example (sports, teams, subtitles,
    releases), the TMDB trending list and images, team logos, https://api.example (app update);
  - the licence hosts' /v1/panel-signature/verify, which always refuses;
  - the DNS-over-HTTPS resolvers https://cloudflare-dns.com and https://dns.google (POST /dns-query): an A record
    for a name of data.json's dns table, else NXDOMAIN.
Start: python3 stubs/servers.py (root, for port 443). It makes target/stubs/cert.pem and the Java trust store
target/stubs/truststore.p12 (password changeit) on first start, prints READY once it listens, and runs until killed.
"""
import base64, datetime, hashlib, json, os, re, secrets, socket, ssl, struct, subprocess, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "target", "stubs")
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
PROVIDER = DATA["provider"]
HTTPS_HOSTS = ["control.example", "service.example", "media-hub.example", "api.example", "api.themoviedb.org",
               "image.tmdb.org", "a.espncdn.com", "primary.example", "painel.primary.example", "fallback.example",
               "painel.fallback.example", "cloudflare-dns.com", "dns.google"]
SESSIONS = {}  # token -> session payload
STARTED = int(time.time()) // 60  # the guide is laid out in minutes around the one the stand-ins started in
LOCK = threading.Lock()


def certificates():
    os.makedirs(OUT, exist_ok=True)
    cert, key, store = (os.path.join(OUT, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(store):
        san = ",".join("DNS:" + h for h in HTTPS_HOSTS)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365", "-subj",
                        "/CN=stubs", "-addext", "subjectAltName=" + san, "-keyout", key, "-out", cert],
                       check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-storetype", "PKCS12", "-storepass", "changeit",
                        "-alias", "stubs", "-file", cert, "-keystore", store], check=True, capture_output=True)
    return cert, key


def png(width, height, pixel):
    """A PNG whose pixel (x, y) has the RGB colour pixel(x, y) gives."""
    rows = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))
    chunk = lambda kind, body: (struct.pack(">I", len(body)) + kind + body
                                + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def artwork(path):
    """One solid square per image path, its colour taken from the path."""
    colour = zlib.crc32(path.encode()).to_bytes(4, "big")[:3]
    return png(32, 32, lambda x, y: colour)


def qr(text):
    """25x25 modules of 4 px: a corner mark, and the bits of the text's SHA-256 digest."""
    bits = int.from_bytes(hashlib.sha256(text.encode()).digest() * 3, "big")
    dark = lambda x, y: (x < 28 and y < 28) or (bits >> ((y // 4) * 25 + x // 4)) & 1
    return png(100, 100, lambda x, y: (0, 0, 0) if dark(x, y) else (255, 255, 255))


def programmes(channel):
    """The channel's guide as (title, begin ms, end ms)."""
    return [(title, (STARTED + start) * 60000, (STARTED + start + minutes) * 60000)
            for title, start, minutes in channel["epg"]]


def account(username, password):
    for a in DATA["accounts"]:
        if a["username"] == username and a["password"] == password:
            return a
    return None


def stamp(ms):
    return datetime.datetime.fromtimestamp(ms / 1000).strftime("%Y-%m-%d %H:%M:%S")


def session_payload(mode, username, password, url, m3u="", code="", playlist=""):
    token = secrets.token_hex(24)
    acc = account(username, password)
    payload = {"token": token, "provider": playlist or PROVIDER["name"], "providerId": PROVIDER["id"],
               "revision": PROVIDER["revision"], "routingRevision": 1, "demo": bool(acc and acc.get("demo")),
               "changed": True, "tmdbAvailable": True, "configurationConfirmed": False,
               "source": {"id": PROVIDER["id"], "name": playlist or PROVIDER["name"], "url": url,
                          "revision": PROVIDER["revision"], "demo": bool(acc and acc.get("demo")), "mode": mode,
                          "credentials": {"username": username, "password": password, "mode": mode, "m3uUrl": m3u,
                                          "partnerCode": code, "playlistName": playlist}}}
    if acc:
        payload["expiresAt"] = int(time.time() * 1000) + acc["days"] * 86400000
    with LOCK:
        SESSIONS[token] = payload
    return payload


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def send(self, status, body, kind="application/json; charset=utf-8", headers=None):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode() if kind.startswith("application/json") else body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def error(self, status, code, message):
        self.send(status, {"error": code, "message": message})

    def media(self, name):
        """A file of stubs/media, with a single byte range when one is asked for."""
        body = open(os.path.join(HERE, "media", name), "rb").read()
        kind = {"m3u8": "application/vnd.apple.mpegurl", "ts": "video/mp2t", "mp4": "video/mp4"}[name.rsplit(".", 1)[1]]
        wanted = re.match(r"bytes=(\d*)-(\d*)$", self.headers.get("Range", ""))
        if wanted and wanted.group(1) and name != "index.m3u8":
            start = int(wanted.group(1))
            end = min(int(wanted.group(2) or len(body) - 1), len(body) - 1)
            return self.send(206, body[start:end + 1], kind, {"Content-Range": "bytes %d-%d/%d" % (start, end, len(body)),
                                                             "Accept-Ranges": "bytes"})
        self.send(200, body, kind, {"Accept-Ranges": "bytes"})

    def body(self):
        return json.loads(self.raw or b"{}")

    def bearer(self):
        value = self.headers.get("Authorization", "")
        with LOCK:
            return SESSIONS.get(value[7:]) if value.startswith("Bearer ") else None

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        # The body is read before any reply, so a refusal leaves none of it on a kept-alive connection.
        length = int(self.headers.get("Content-Length") or 0)
        self.raw = self.rfile.read(length) if length else b""
        host = (self.headers.get("Host") or "").split(":")[0]
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            if host == urlsplit(PROVIDER["url"]).hostname:
                return self.provider(url.path, query)
            if host == "control.example":
                return self.control(method, url.path, query)
            if host.endswith("primary.example") or host.endswith("fallback.example"):
                return self.send(403, {"ok": False, "error": "LICENSE_REFUSED",
                                       "message": "Assinatura do painel recusada por este servidor."})
            if host == "service.example":
                return self.service(method, url.path)
            if host == "media-hub.example":
                return self.hub(url.path, query)
            if host == "api.themoviedb.org" and url.path == "/3/trending/all/week":
                return self.send(200, {"results": DATA["trending"]})
            if host in ("image.tmdb.org", "a.espncdn.com"):
                return self.send(200, artwork(url.path), "image/png")
            if host in ("cloudflare-dns.com", "dns.google") and method == "POST" and url.path == "/dns-query":
                return self.dns(self.raw)
            if host == "api.example" and url.path == "/v1/app-update":
                return self.send(200, dict(DATA["update"], app=query.get("app", ""), os=query.get("os", "")))
            self.error(404, "NOT_FOUND", "Endereço não encontrado.")
        except StopIteration:
            self.error(404, "NOT_FOUND", "Conteúdo não encontrado.")
        except (KeyError, ValueError) as bad:
            self.error(400, "BAD_REQUEST", "Pedido inválido: %s" % bad)

    # control panel -------------------------------------------------------------------------------------------
    def control(self, method, path, query):
        if method == "GET" and path == "/api/qr/device.png":
            if "mac" not in query or query.get("app") != "dalred":
                return self.error(400, "BAD_REQUEST", "mac e app são obrigatórios.")
            return self.send(200, qr(query["mac"] + "|" + query.get("key", "")), "image/png")
        if method == "GET" and path == "/api/mac/status":
            if "mac" not in query:
                return self.error(400, "BAD_REQUEST", "mac é obrigatório.")
            return self.send(200, {"license": DATA["device"]})
        if method == "GET" and path == "/v1/resolve":
            session = self.bearer()
            return self.send(200, session) if session else self.error(401, "UNAUTHORIZED", "Sessão expirada.")
        if method != "POST":
            return self.error(405, "METHOD_NOT_ALLOWED", "Método não permitido.")
        body = self.body()
        if "deviceId" not in body and path != "/v1/config/confirm" and path != "/v1/logout":
            return self.error(400, "DEVICE_REQUIRED", "Aparelho não identificado.")
        if path == "/v1/bootstrap":
            # "demo" says whether the demo is offered, and within a session it is that session's own flag.
            return self.send(200, dict({"demo": True}, **(self.bearer() or {})))
        if path == "/v1/sources":
            return self.send(200, {"sources": [{k: PROVIDER[k] for k in ("id", "name", "url", "revision")}]})
        if path == "/v1/login":
            return self.login(body)
        if path in ("/v1/config/confirm", "/v1/logout"):
            session = self.bearer()
            if not session:
                return self.error(401, "UNAUTHORIZED", "Sessão expirada.")
            with LOCK:
                if path == "/v1/logout":
                    SESSIONS.pop(session["token"], None)
                else:
                    session["changed"], session["configurationConfirmed"] = False, True
            return self.send(200, {"ok": True})
        self.error(404, "NOT_FOUND", "Endereço não encontrado.")

    def login(self, body):
        mode = body.get("mode", "panel")
        if mode == "m3u":
            url = body["m3uUrl"]
            return self.send(200, session_payload("m3u", "", "", url, m3u=url, playlist=body.get("playlistName", "")))
        if mode == "xc":
            return self.send(200, session_payload("xc", body["username"], body["password"], body["dns"],
                                                  playlist=body.get("playlistName", "")))
        if mode == "code":
            owner = DATA["codes"].get(body["code"].upper())
            if owner is None:
                return self.error(404, "INVALID_CODE", "Código do provedor não encontrado.")
            acc = next(a for a in DATA["accounts"] if a["username"] == owner)
            return self.send(200, session_payload("code", acc["username"], acc["password"], PROVIDER["url"],
                                                  code=body["code"]))
        if body.get("providerId") != PROVIDER["id"] or not account(body["username"], body["password"]):
            return self.error(401, "INVALID_CREDENTIALS", "Usuário ou senha incorretos.")
        return self.send(200, session_payload("panel", body["username"], body["password"], PROVIDER["url"]))

    # IPTV provider -------------------------------------------------------------------------------------------
    def provider(self, path, query):
        parts = path.strip("/").split("/")
        if path == "/player_api.php" or path == "/get.php":
            acc = account(query.get("username", ""), query.get("password", ""))
            if path == "/get.php":
                return self.send(200, self.m3u(query), "audio/x-mpegurl") if acc else self.error(401, "UNAUTHORIZED", "")
            if not acc:
                return self.send(200, {"user_info": {"auth": 0}})
            return self.send(200, self.player_api(acc, query))
        if len(parts) >= 4 and parts[0] in ("live", "movie", "series", "timeshift"):
            if not account(parts[1], parts[2]):
                return self.error(403, "FORBIDDEN", "Acesso negado.")
            name = parts[-1]
            if re.match(r"seg\d+\.ts$", name):
                return self.media(name)
            if parts[0] == "timeshift" and not self.archived(parts):
                return self.error(404, "NOT_FOUND", "Programa fora do arquivo.")
            # A movie is a minute long, so that it can be left part-way; episodes are the 2 s clip.
            return self.media("index.m3u8" if name.endswith(".m3u8") else "clip.ts" if name.endswith(".ts")
                              else "film.mp4" if parts[0] == "movie" else "clip.mp4")
        self.error(404, "NOT_FOUND", "Endereço não encontrado.")

    def archived(self, parts):
        """Whether timeshift/<user>/<password>/<minutes>/<yyyy-MM-dd:HH-mm>/<id>.ts names an ended programme of an
        archiving channel, its start in this machine's zone."""
        channel = next((c for c in DATA["live"] if len(parts) == 6 and c["id"] + ".ts" == parts[5]), None)
        return bool(channel and channel["archive"]) and any(
            end < time.time() * 1000 and parts[3] == str((end - begin) // 60000)
            and parts[4] == datetime.datetime.fromtimestamp(begin / 1000).strftime("%Y-%m-%d:%H-%M")
            for _, begin, end in programmes(channel))

    def player_api(self, acc, query):
        action, now = query.get("action", ""), int(time.time())
        kinds = {"get_live_categories": "live", "get_vod_categories": "movie", "get_series_categories": "series"}
        if action in kinds:
            return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0}
                    for c in DATA["categories"][kinds[action]]]
        if action == "get_live_streams":
            return [{"num": i + 1, "stream_id": c["id"], "name": c["name"], "category_id": c["category"],
                     "stream_icon": "https://image.tmdb.org/t/p/w92/canal%s.png" % c["id"],
                     "tv_archive": 1 if c["archive"] else 0, "added": str(now - 86400 * (i + 1))}
                    for i, c in enumerate(DATA["live"])]
        if action == "get_vod_streams":
            return [{"num": i + 1, "stream_id": m["id"], "name": m["name"], "category_id": m["category"],
                     "stream_icon": "https://image.tmdb.org/t/p/w342/filme%s.jpg" % m["id"], "rating": m["rating"],
                     "container_extension": m["ext"], "added": str(m["added"])} for i, m in enumerate(DATA["movies"])]
        if action == "get_series":
            return [{"num": i + 1, "series_id": s["id"], "name": s["name"], "category_id": s["category"],
                     "cover": "https://image.tmdb.org/t/p/w342/serie%s.jpg" % s["id"], "plot": s["plot"],
                     "genre": s["genre"], "rating": s["rating"], "releaseDate": s["year"] + "-01-01",
                     "last_modified": str(s["added"])} for i, s in enumerate(DATA["series"])]
        if action == "get_vod_info":
            m = next(m for m in DATA["movies"] if m["id"] == query["vod_id"])
            return {"info": {"plot": m["plot"], "movie_image": "https://image.tmdb.org/t/p/w342/filme%s.jpg" % m["id"],
                             "genre": m["genre"], "cast": m["cast"], "director": m["director"], "rating": m["rating"],
                             "releasedate": m["year"] + "-06-01", "duration_secs": m["minutes"] * 60},
                    "movie_data": {"stream_id": m["id"], "name": m["name"], "container_extension": m["ext"]}}
        if action == "get_series_info":
            s = next(s for s in DATA["series"] if s["id"] == query["series_id"])
            episodes = {season: [{"id": "%s%s%02d" % (s["id"], season, n + 1), "episode_num": n + 1, "title": title,
                                  "container_extension": "mp4", "season": int(season),
                                  "info": {"plot": "%s, episódio %d." % (title, n + 1), "duration": "00:42:00",
                                           "rating": s["rating"], "releasedate": s["year"] + "-02-01"}}
                                 for n, title in enumerate(titles)] for season, titles in s["seasons"].items()}
            return {"info": {"name": s["name"], "plot": s["plot"], "cover": "https://image.tmdb.org/t/p/w342/serie%s.jpg"
                             % s["id"], "genre": s["genre"], "cast": s["cast"], "director": s["director"],
                             "rating": s["rating"], "releaseDate": s["year"] + "-01-01"}, "episodes": episodes}
        if action in ("get_short_epg", "get_simple_data_table"):
            channel = next(c for c in DATA["live"] if c["id"] == query["stream_id"])
            listings = []
            for n, (title, begin, end) in enumerate(programmes(channel)):
                if action == "get_short_epg" and end < now * 1000:
                    continue
                listings.append({"id": "%s-%d" % (channel["id"], n), "epg_id": channel["id"],
                                 "title": base64.b64encode(title.encode()).decode(),
                                 "description": base64.b64encode(("%s em %s." % (title, channel["name"])).encode()).decode(),
                                 "start": stamp(begin), "end": stamp(end), "start_timestamp": str(begin // 1000),
                                 "stop_timestamp": str(end // 1000),
                                 "has_archive": "1" if channel["archive"] and end < now * 1000 else "0"})
            return {"epg_listings": listings[:int(query.get("limit", 100))]}
        return {"user_info": {"username": acc["username"], "auth": 1,
                              "status": "Active" if acc["days"] >= 0 else "Expired",
                              "exp_date": str(now + acc["days"] * 86400), "active_cons": "0",
                              "max_connections": str(acc["max_connections"])},
                "server_info": {"url": urlsplit(PROVIDER["url"]).hostname, "port": str(urlsplit(PROVIDER["url"]).port),
                                "timestamp_now": now}}

    def m3u(self, query):
        base = "%s/%%s/%s/%s/%%s" % (PROVIDER["url"], query["username"], query["password"])
        groups = {c["id"]: c["name"] for kind in DATA["categories"].values() for c in kind}
        lines = ["#EXTM3U"]
        for c in DATA["live"]:
            lines += ['#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="https://image.tmdb.org/t/p/w92/canal%s.png" '
                      'group-title="%s",%s' % (c["id"], c["name"], c["id"], groups[c["category"]], c["name"]),
                      base % ("live", c["id"] + ".ts")]
        for m in DATA["movies"]:
            lines += ['#EXTINF:-1 tvg-name="%s" group-title="%s",%s' % (m["name"], groups[m["category"]], m["name"]),
                      base % ("movie", m["id"] + "." + m["ext"])]
        return "\n".join(lines) + "\n"

    # service, hub --------------------------------------------------------------------------------------------
    def service(self, method, path):
        if method == "POST" and path == "/v1/metadata":
            if not self.bearer():
                return self.error(401, "UNAUTHORIZED", "Sessão expirada.")
            name = self.body()["name"]
            item = next((i for i in DATA["movies"] + DATA["series"] if i["name"].lower() == name.lower()), None)
            return self.send(200, {"metadata": item and {
                "image": "https://image.tmdb.org/t/p/w342/meta%s.jpg" % item["id"], "plot": item["plot"],
                "rating": item["rating"], "year": item["year"], "genres": item["genre"]}})
        demo = re.match(r"/media/(?:hls/[123]/(index\.m3u8|seg\d+\.ts)|[123]\.(ts|mp4))$", path)
        if demo:
            return self.media(demo.group(1) or "clip." + demo.group(2))
        self.error(404, "NOT_FOUND", "Endereço não encontrado.")

    def hub(self, path, query):
        teams = {t["id"]: t for t in DATA["teams"]}
        if path == "/api/hub/sports" and "teams" in query:
            return self.send(200, {"teams": [dict(t, logo="https://a.espncdn.com/i/teamlogos/soccer/500/%s.png" % t["id"])
                                             for t in DATA["teams"]]})
        if path == "/api/hub/sports" and "team" in query:
            if query["team"] not in teams:
                return self.error(404, "TEAM_NOT_FOUND", "Time não encontrado.")
            mine = [self.match(m) for m in DATA["matches"] if query["team"] in (m["home"], m["away"])]
            now = time.time() * 1000
            upcoming = sorted((m for m in mine if m["timestamp"] > now), key=lambda m: m["timestamp"])
            live = [m for m in mine if m["isLive"]]
            return self.send(200, {"team": teams[query["team"]], "date": datetime.date.today().isoformat(),
                                   "currentMatch": live[0] if live else None, "upcomingMatches": upcoming,
                                   "recentMatches": [m for m in mine if m["state"] == "post"],
                                   "nextMatch": upcoming[0] if upcoming else None})
        if path == "/v1/tv/sports":
            offset = int(query.get("offset", "0"))
            day = datetime.date.today() + datetime.timedelta(days=offset)
            matches = [self.match(m) for m in DATA["matches"]]
            return self.send(200, {"matches": [m for m in matches if m["date"] == day.isoformat()]})
        if path == "/v1/hub/subtitles":
            found = [s for s in DATA["subtitles"] if s["title"].lower() == query.get("title", "").lower()
                     and str(s.get("season", "")) == query.get("s", "") and str(s.get("episode", "")) == query.get("e", "")]
            return self.send(200, {"subtitles": [{"id": s["id"], "lang": s["lang"], "langLabel": s["langLabel"],
                                                  "label": s["release"], "release": s["release"],
                                                  "downloads": s["downloads"]} for s in found]})
        if path == "/v1/hub/subtitle-file":
            sub = next((s for s in DATA["subtitles"] if s["id"] == query.get("id")), None)
            if sub is None:
                return self.error(404, "NOT_FOUND", "Legenda não encontrada.")
            clock = lambda s: "%02d:%02d:%06.3f" % (s // 3600, s % 3600 // 60, s % 60)
            cues = ["%s --> %s\n%s\n" % (clock(a), clock(b), text) for a, b, text in sub["cues"]]
            return self.send(200, "WEBVTT\n\n" + "\n".join(cues), "text/vtt; charset=utf-8")
        if path == "/v1/releases":
            return self.send(200, {"releases": DATA["releases"]})
        self.error(404, "NOT_FOUND", "Endereço não encontrado.")

    def dns(self, query):
        """Answers a wire-format DNS query with its id and question: an A record (TTL 300) for a listed name asked
        for A, no record for a listed name asked for another type, NXDOMAIN for any other name."""
        labels, end = [], 12
        while query[end]:
            labels.append(query[end + 1:end + 1 + query[end]].decode().lower())
            end += 1 + query[end]
        address = DATA["dns"].get(".".join(labels))
        found = address is not None and query[end + 1:end + 5] == b"\0\1\0\1"
        flags = 0x8080 | (query[2] & 1) << 8 | (0 if address else 3)
        answer = b"\xc0\x0c" + struct.pack(">HHIH", 1, 1, 300, 4) + socket.inet_aton(address) if found else b""
        self.send(200, query[:2] + struct.pack(">HHHHH", flags, 1, int(found), 0, 0) + query[12:end + 5] + answer,
                  "application/dns-message")

    def match(self, m):
        """A match of data.json at its time relative to now, as the sports endpoints list it."""
        teams = {t["id"]: t for t in DATA["teams"]}
        start = (int(time.time()) // 60 + m["minutes"]) * 60
        now = time.time()
        state = "pre" if start > now else "in" if now - start < 7200 else "post"
        when = datetime.datetime.fromtimestamp(start)
        logo = "https://a.espncdn.com/i/teamlogos/soccer/500/%s.png"
        return {"id": m["id"], "cat": "futebol", "lg": m["lg"], "home": teams[m["home"]]["name"],
                "away": teams[m["away"]]["name"], "homeLogo": logo % m["home"], "awayLogo": logo % m["away"],
                "homeId": m["home"], "awayId": m["away"], "score": m.get("score", "") if state != "pre" else "",
                "state": state, "upcoming": state == "pre", "isToday": when.date() == datetime.date.today(),
                "isLive": state == "in", "date": when.date().isoformat(), "dateLabel": when.strftime("%d/%m"),
                "statusText": {"pre": "Agendado", "in": "Ao vivo", "post": "Encerrado"}[state],
                "time": when.strftime("%H:%M"), "timestamp": start * 1000, "tv": m["tv"], "channels": [m["tv"]]}


def main():
    cert, key = certificates()
    secure = ThreadingHTTPServer(("0.0.0.0", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True, do_handshake_on_connect=False)
    plain = ThreadingHTTPServer(("0.0.0.0", urlsplit(PROVIDER["url"]).port), Handler)
    for server in (secure, plain):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("READY", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
