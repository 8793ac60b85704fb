#!/usr/bin/env python3
"""Stand-in for the Sonora Plaza site's REST API and the few web pages the app reads.

Not the real site: written so the app can run here, pointed at this machine through the JVM system
property catedral.server=http://127.0.0.1:PORT. Python 3 standard library only.

    python3 stubs/server.py --port 8765 [--data stubs/data.json] [--access-ttl 3600]

Serves, on 127.0.0.1 only:
  /wp-json/sonora-plaza/v1/...   the app's API (CatedralApiService), answers computed from data.json and
                                 the request: accounts, tokens, favourites, devices and notification
                                 state live in memory for the run
  /wp-json/wp/v2/{posts,wem_event,sr_playlist}?slug=   the WordPress slug look-up
  /eventos/  and  /eventos/{slug}/                     the venue's archive and each event's page
  /media/img/{name}.png  /media/audio/{name}.wav       solid-colour placeholders and a short tone, made here
Any other path gets a 404 page.
Every URL it hands out is built from the request's Host header, so it always points back at this server.
Each write (POST) is printed on stdout with its body (passwords masked) and the status it got.
"""
import argparse
import array
import colorsys
import hashlib
import html
import json
import math
import os
import re
import secrets
import struct
import sys
import threading
import time
import unicodedata
import zlib
from datetime import datetime, timedelta, timezone
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

API = "/wp-json/sonora-plaza/v1/"
WP = "/wp-json/wp/v2/"
MANAGUA = timezone(timedelta(hours=-6))  # America/Managua has no daylight saving time
MONTHS = ["enero", "febrero", "marzo", "abril", "mayo", "junio", "julio", "agosto", "septiembre",
          "octubre", "noviembre", "diciembre"]
PER_PAGE = {"musica-nica": 4, "galerias": 4, "blog": 5}
TONE_RATE = 8000


class ApiError(Exception):
    """An error answered in the WordPress REST form {code, message, data: {status}}."""

    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


# ---------------------------------------------------------------- state kept for the run

class State:
    def __init__(self, data, access_ttl, refresh_ttl):
        self.lock = threading.Lock()
        self.data = data
        self.access_ttl, self.refresh_ttl = access_ttl, refresh_ttl
        self.users = {}                       # email (lower case) -> user
        for u in data.get("users", []):
            self.users[u["email"].lower()] = dict(u)
        self.next_user_id = max([u["id"] for u in self.users.values()] + [0]) + 1
        self.access = {}                      # access token -> {uid, exp, refresh}
        self.refresh = {}                     # refresh token -> {uid, exp, access}
        self.favorites = {}                   # user id -> {(item_type, item_id): item}
        self.devices = {}                     # device_uuid -> device record
        self.next_device_id = 1
        self.delivery = {}                    # device_uuid -> {notification id: {"received": t, "read": t}}
        self.activity = []
        self.plays = {}                       # play_session_id -> last event received

    def user_by_id(self, uid):
        return next((u for u in self.users.values() if u["id"] == uid), None)

    def issue_tokens(self, user):
        now = time.time()
        at, rt = secrets.token_urlsafe(24), secrets.token_urlsafe(32)
        self.access[at] = {"uid": user["id"], "exp": now + self.access_ttl, "refresh": rt}
        self.refresh[rt] = {"uid": user["id"], "exp": now + self.refresh_ttl, "access": at}
        return {"access_token": at, "refresh_token": rt}

    def revoke_pair(self, access=None, refresh=None):
        a = self.access.pop(access, None) if access else None
        r = self.refresh.pop(refresh, None) if refresh else None
        if a:
            self.refresh.pop(a["refresh"], None)
        if r:
            self.access.pop(r["access"], None)


def user_json(u):
    return {"id": u["id"], "name": u["name"], "email": u["email"]}


def iso(ts):
    return datetime.fromtimestamp(ts, MANAGUA).isoformat(timespec="seconds")


# ---------------------------------------------------------------- data -> DTO-shaped JSON

def today():
    return datetime.now(MANAGUA).date()


def post_date(days_ago):
    d = today() - timedelta(days=days_ago)
    return f"{d.isoformat()}T09:00:00"


def fold(text):
    """Lower case without accents, for matching q."""
    text = unicodedata.normalize("NFKD", str(text).lower())
    return "".join(c for c in text if not unicodedata.combining(c))


def matches(q, *fields):
    words = fold(q).split()
    hay = fold(" ".join(str(f) for f in fields)).replace("-", " ")
    return all(w in hay for w in words)


def strip_tags(s):
    return re.sub(r"<[^>]+>", " ", s)


class Content:
    """Builds each kind of item from data.json for one request's base address."""

    def __init__(self, data, base):
        self.d, self.base = data, base

    def fill(self, text):
        return text.replace("{base}", self.base)

    def img(self, name):
        return f"{self.base}/media/img/{name}.png" if name else ""

    def categories(self):
        posts = self.d["posts"]
        return [dict(c, count=sum(1 for p in posts if c["id"] in p["categories"])) for c in self.d["categories"]]

    def post_summary(self, p):
        cats = [c for c in self.categories() if c["id"] in p["categories"]]
        return {"id": p["id"], "slug": p["slug"], "title": p["title"], "excerpt": p["excerpt"],
                "date": post_date(p["days_ago"]), "image": self.img(p["image"]), "url": f"{self.base}/{p['slug']}/",
                "author": p["author"], "categories": cats, "count": 0}

    def post_detail(self, p):
        related = [self.post_summary(o) for o in self.posts()
                   if o["id"] != p["id"] and set(o["categories"]) & set(p["categories"])][:3]
        return dict(self.post_summary(p), contentHtml=self.fill(p["content"]), related=related)

    def posts(self):
        return sorted(self.d["posts"], key=lambda p: p["days_ago"])

    def photos(self, a):
        return [{"url": self.img(f"{a['slug']}-{i + 1}"), "caption": c} for i, c in enumerate(a["captions"])]

    def album_summary(self, a):
        return {"id": a["id"], "slug": a["slug"], "title": a["title"], "excerpt": a["excerpt"],
                "date": post_date(a["days_ago"]), "image": self.photos(a)[0]["url"],
                "url": f"{self.base}/galerias/{a['slug']}/", "author": "", "categories": [],
                "count": len(a["captions"])}

    def album_detail(self, a):
        s = self.album_summary(a)
        return {"id": a["id"], "title": a["title"], "date": s["date"], "image": s["image"], "url": s["url"],
                "photos": self.photos(a)}

    def albums(self):
        return sorted(self.d["albums"], key=lambda a: a["days_ago"])

    def tracks(self, s):
        artist, _, album = s["title"].partition(" – ")
        secs = TONE_SECONDS
        return [{"trackKey": f"st{s['id']}-t{n}", "stationId": s["id"], "stationTitle": s["title"], "number": n,
                 "title": t, "artist": artist, "album": album or s["title"],
                 "audioUrl": f"{self.base}/media/audio/st{s['id']}-t{n}.wav", "cover": self.img(s["slug"]),
                 "duration": f"{secs // 60}:{secs % 60:02d}"}
                for n, t in enumerate(s["tracks"], start=1)]

    def station(self, s):
        tracks = self.tracks(s)
        return {"id": s["id"], "slug": s["slug"], "title": s["title"], "excerpt": s["excerpt"],
                "date": post_date(s["days_ago"]), "image": self.img(s["slug"]),
                "url": f"{self.base}/musica-nica/{s['slug']}/", "tracks": tracks, "hasAudio": bool(tracks),
                "contentHtml": self.fill(s["content"])}

    def stations(self):
        return sorted(self.d["stations"], key=lambda s: s["days_ago"])

    def event(self, e):
        info = event_info(e)
        return {"id": e["id"], "slug": e["slug"], "title": e["title"], "date": info["start"].isoformat(),
                "time": e["time"], "venue": e["venue"], "city": e["city"], "price": e["price"],
                "ticketUrl": f"{self.base}/entradas/{e['slug']}/", "mapUrl": f"{self.base}/mapa/{e['slug']}/",
                "flyer": self.img(f"flyer-{e['slug']}"), "status": info["status"],
                "url": f"{self.base}/eventos/{e['slug']}/", "excerpt": e["excerpt"],
                "contentHtml": self.fill(e["content"]), "isOnline": bool(e.get("online")), "bands": list(e["bands"])}

    def events(self):
        return sorted(self.d["events"], key=lambda e: e["day_offset"])

    def find(self, kind, item_id):
        item = next((x for x in self.d[kind] if x["id"] == item_id), None)
        if item is None:
            raise ApiError(404, "rest_post_invalid_id", "El contenido solicitado no existe.")
        return item


def event_info(e):
    start = today() + timedelta(days=e["day_offset"])
    end = start + timedelta(days=e.get("days", 1) - 1)
    status = "finished" if end < today() else "upcoming"
    label = "Cancelado" if e.get("cancelled") else ("Finalizado" if status == "finished" else "Próximo")
    if start == end:
        long_date = f"{start.day} de {MONTHS[start.month - 1]} de {start.year}"
        card_date = f"{MONTHS[start.month - 1]} {start.day}, {start.year}"
    elif (start.year, start.month) == (end.year, end.month):
        days = [str((start + timedelta(days=i)).day) for i in range((end - start).days + 1)]
        long_date = f"{', '.join(days[:-1])} y {days[-1]} de {MONTHS[end.month - 1]} de {end.year}"
        card_date = f"{MONTHS[start.month - 1]} {start.day} al {end.day}, {end.year}"
    else:
        long_date = (f"{start.day} de {MONTHS[start.month - 1]} de {start.year} al "
                     f"{end.day} de {MONTHS[end.month - 1]} de {end.year}")
        card_date = f"{MONTHS[start.month - 1]} {start.day}, {start.year} al {MONTHS[end.month - 1]} {end.day}, {end.year}"
    hh, mm = re.match(r"(\d{1,2}):(\d{2})", e["time"]).groups()
    hour = int(hh) % 12 + (12 if e["time"].lower().endswith("pm") else 0)
    return {"start": start, "end": end, "status": status, "label": label, "long_date": long_date,
            "card_date": f"{card_date} · {e['time']}", "start_iso": f"{start.isoformat()}T{hour:02d}:{mm}:00-06:00",
            "end_iso": f"{end.isoformat()}T23:00:00-06:00"}


def paginate(items, page, per_page):
    total = len(items)
    total_pages = max(1, math.ceil(total / per_page))
    chunk = items[(page - 1) * per_page: page * per_page]
    return chunk, {"page": page, "perPage": per_page, "totalPages": total_pages, "total": total}


# ---------------------------------------------------------------- generated media

def colour(name):
    h = hashlib.md5(name.encode()).digest()
    r, g, b = colorsys.hsv_to_rgb(h[0] / 255, 0.45 + h[1] / 1020, 0.55 + h[2] / 1020)
    return int(r * 255), int(g * 255), int(b * 255)


@lru_cache(maxsize=256)
def png(name, width=640, height=400):
    def chunk(kind, payload):
        return struct.pack(">I", len(payload)) + kind + payload + struct.pack(">I", zlib.crc32(kind + payload))
    row = b"\x00" + bytes(colour(name)) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9)) + chunk(b"IEND", b""))


@lru_cache(maxsize=64)
def wav(name):
    freq = 220 + int.from_bytes(hashlib.md5(name.encode()).digest()[:2], "big") % 440
    n = TONE_SECONDS * TONE_RATE
    fade = TONE_RATE // 20
    samples = array.array("h", (int(9000 * math.sin(2 * math.pi * freq * i / TONE_RATE) * min(1, i / fade, (n - i) / fade))
                                for i in range(n)))
    if sys.byteorder == "big":
        samples.byteswap()
    pcm = samples.tobytes()
    return (b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, TONE_RATE, TONE_RATE * 2, 2, 16) + b"data" + struct.pack("<I", len(pcm)) + pcm)


# ---------------------------------------------------------------- HTML pages

def page(title, body, head=""):
    return (f"<!DOCTYPE html>\n<html lang=\"es\"><head><meta charset=\"utf-8\"><title>{html.escape(title)}</title>"
            f"<meta name=\"viewport\" content=\"width=device-width\">{head}</head>\n<body>\n{body}\n</body></html>\n")


def event_page(c, e):
    ev, info = c.event(e), event_info(e)
    ld = {"@context": "https://schema.org", "@type": "Event", "name": e["title"], "description": e["excerpt"],
          "startDate": info["start_iso"], "endDate": info["end_iso"],
          "location": {"@type": "Place", "name": e["venue"], "address": e["city"]}}
    flyer = ev["flyer"]
    bands = "".join(f"<li class=\"wem-band\"><span class=\"wem-band__name\">{html.escape(b)}</span></li>" for b in e["bands"])
    rows = [("Fecha", info["long_date"]), ("Inicio", e["time"]), ("Lugar", e["venue"]), ("Ciudad", e["city"]),
            ("Entradas", e["price"]), ("Estado", info["label"])]
    dl = "".join(f"<dt>{k}</dt><dd>{html.escape(v)}</dd>" for k, v in rows)
    body = (f"<article class=\"wem-single wem-single--{info['status']}\">\n"
            f"<header class=\"wem-hero\"><img class=\"wem-hero__img\" src=\"{flyer}\" srcset=\"{flyer}?w=480 480w, {flyer} 1024w\" alt=\"\">"
            f"<h1 class=\"wem-hero__title\">{html.escape(e['title'])}</h1>"
            f"<p class=\"wem-hero__line\">{html.escape(info['card_date'])}</p>"
            f"<span class=\"wem-status\">{info['label']}</span></header>\n"
            f"<dl class=\"wem-info\">{dl}</dl>\n"
            f"<p><a class=\"wem-tickets\" href=\"{ev['ticketUrl']}\">Comprar entradas</a> · "
            f"<a class=\"wem-map\" href=\"{ev['mapUrl']}\">Cómo llegar</a></p>\n"
            f"<ul class=\"wem-bands\">{bands}</ul>\n"
            f"<div class=\"wem-desc\">{ev['contentHtml']}</div>\n</article>")
    head = (f"<meta property=\"og:image\" content=\"{flyer}\">"
            f"<script type=\"application/ld+json\">{json.dumps(ld, ensure_ascii=False)}</script>")
    return page(f"{e['title']} – Sala de Conciertos", body, head)


def archive_page(c):
    cards = []
    for e in c.events():
        if e.get("in_archive", True) is False:
            continue
        ev, info = c.event(e), event_info(e)
        cards.append(
            f"<article class=\"wem-card wem-card--{info['status']}\">"
            f"<a class=\"wem-card__link\" href=\"{ev['url']}\"><img class=\"wem-card__img\" src=\"{ev['flyer']}\" "
            f"srcset=\"{ev['flyer']}?w=300 300w, {ev['flyer']} 1024w\" alt=\"\"></a>"
            f"<span class=\"wem-status\">{info['label']}</span>"
            f"<h3 class=\"wem-card__title\"><a href=\"{ev['url']}\">{html.escape(e['title'])}</a></h3>"
            f"<p class=\"wem-card__date\">{html.escape(info['card_date'])}</p>"
            f"<ul class=\"wem-card__meta\"><li><i class=\"icon-pin\"></i><span>{html.escape(e['venue'])}</span></li>"
            f"<li><i class=\"icon-city\"></i><span>{html.escape(e['city'])}</span></li></ul>"
            f"<span class=\"wem-price\">Entradas: <strong>{html.escape(e['price'])}</strong></span></article>")
    return page("Eventos – Sala de Conciertos", "<main class=\"wem-archive\">\n<h1>Eventos</h1>\n" + "\n".join(cards) + "\n</main>")


# ---------------------------------------------------------------- request handling

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "SonoraPlazaStandIn/1.0"

    def do_GET(self):
        self.dispatch()

    def do_HEAD(self):
        self.dispatch()

    def do_POST(self):
        self.dispatch()

    def log_message(self, fmt, *args):
        if not self.path.startswith("/media/audio/"):
            sys.stderr.write(f"{time.strftime('%H:%M:%S')} {fmt % args}\n")

    # -- plumbing
    def dispatch(self):
        parts = urlsplit(self.path)
        self.route_path = parts.path
        self.query = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        self.base = f"http://{self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_address[1]}"
        self.content = Content(STATE.data, self.base)
        self.status = 0
        self.body = None
        try:
            if self.command == "POST":
                self.body = self.read_json()
            if self.route_path.startswith(API):
                self.api(self.route_path[len(API):].strip("/"))
            elif self.route_path.startswith(WP):
                self.wp_lookup(self.route_path[len(WP):].strip("/"))
            elif self.route_path.startswith("/media/"):
                self.media(self.route_path[len("/media/"):])
            elif self.command in ("GET", "HEAD"):
                self.pages([s for s in self.route_path.split("/") if s])
            else:
                raise ApiError(404, "rest_no_route", "No se encontró una ruta que coincida con la URL y el método de la solicitud.")
        except ApiError as err:
            self.send_json({"code": err.code, "message": err.message, "data": {"status": err.status}}, err.status)
        if self.command == "POST":
            shown = json.dumps(masked(self.body), ensure_ascii=False) if self.body is not None else "(no JSON body)"
            print(f"{time.strftime('%H:%M:%S')} {self.command} {self.route_path} -> {self.status} {shown}", flush=True)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if not raw.strip():
            return {}
        try:
            value = json.loads(raw.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise ApiError(400, "rest_invalid_json", "El cuerpo de la solicitud no es JSON válido.")
        if not isinstance(value, dict):
            raise ApiError(400, "rest_invalid_json", "Se esperaba un objeto JSON.")
        return value

    def send(self, status, ctype, payload, extra=None):
        self.status = status
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(payload)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(payload)

    def send_json(self, obj, status=200):
        self.send(status, "application/json; charset=UTF-8", json.dumps(obj, ensure_ascii=False).encode("utf-8"))

    def send_html(self, text, status=200):
        self.send(status, "text/html; charset=UTF-8", text.encode("utf-8"))

    def int_param(self, name, default, low=None, high=None):
        raw = self.query.get(name, "")
        if raw == "":
            return default
        try:
            value = int(raw)
        except ValueError:
            raise ApiError(400, "rest_invalid_param", f"Parámetro no válido: {name}.")
        if (low is not None and value < low) or (high is not None and value > high):
            raise ApiError(400, "rest_invalid_param", f"Parámetro fuera de rango: {name}.")
        return value

    def bearer_user(self, required):
        header = self.headers.get("Authorization", "")
        token = header[7:].strip() if header[:7].lower() == "bearer " else ""
        with STATE.lock:
            rec = STATE.access.get(token) if token else None
            user = STATE.user_by_id(rec["uid"]) if rec and rec["exp"] > time.time() else None
        if user is None and required:
            if not token:
                raise ApiError(401, "rest_not_logged_in", "Inicia sesión para continuar.")
            if rec:
                raise ApiError(401, "jwt_auth_token_expired", "Tu sesión expiró. Inicia sesión nuevamente.")
            raise ApiError(401, "jwt_auth_invalid_token", "La sesión no es válida. Inicia sesión nuevamente.")
        return user

    def field(self, name, required=True):
        value = self.body.get(name)
        if isinstance(value, str):
            value = value.strip() if name != "password" else value
        if required and (value is None or value == ""):
            raise ApiError(400, "rest_missing_callback_param", f"Falta el parámetro obligatorio: {name}.")
        return value

    # -- API routes
    def api(self, route):
        routes = [
            ("POST", r"auth/register", self.auth_register), ("POST", r"auth/login", self.auth_login),
            ("POST", r"auth/refresh", self.auth_refresh), ("POST", r"auth/logout", self.auth_logout),
            ("GET", r"home", self.home), ("GET", r"musica-nica", self.musica_nica),
            ("GET", r"musica-nica/tracks", self.all_tracks), ("GET", r"musica-nica/(\d+)", self.station_detail),
            ("GET", r"galerias", self.galerias), ("GET", r"galerias/(\d+)", self.galeria_detail),
            ("GET", r"eventos", self.eventos), ("GET", r"eventos/(\d+)", self.evento_detail),
            ("GET", r"search", self.search), ("GET", r"blog", self.blog), ("GET", r"blog/(\d+)", self.blog_detail),
            ("POST", r"favorites/toggle", self.favorite_toggle), ("POST", r"devices/register", self.device_register),
            ("GET", r"notifications/feed", self.notification_feed),
            ("POST", r"notifications/ack", lambda: self.notification_mark(read=False)),
            ("POST", r"notifications/read", lambda: self.notification_mark(read=True)),
            ("POST", r"activity/track", self.activity_track), ("POST", r"music/track/batch", self.music_batch),
        ]
        method = "GET" if self.command == "HEAD" else self.command
        for verb, pattern, fn in routes:
            m = re.fullmatch(pattern, route)
            if m and verb == method:
                return fn(*[int(g) for g in m.groups()])
        raise ApiError(404, "rest_no_route", "No se encontró una ruta que coincida con la URL y el método de la solicitud.")

    def auth_register(self):
        name, email, password = self.field("name"), self.field("email"), self.field("password")
        if len(name) < 2:
            raise ApiError(400, "invalid_name", "Ingresa tu nombre completo (mínimo 2 caracteres).")
        if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
            raise ApiError(400, "invalid_email", "Ingresa un correo electrónico válido.")
        if len(password) < 8:
            raise ApiError(400, "weak_password", "La contraseña debe tener al menos 8 caracteres.")
        with STATE.lock:
            if email.lower() in STATE.users:
                raise ApiError(409, "email_exists", "Ya existe una cuenta registrada con este correo.")
            user = {"id": STATE.next_user_id, "name": name, "email": email, "password": password}
            STATE.next_user_id += 1
            STATE.users[email.lower()] = user
            tokens = STATE.issue_tokens(user)
        self.send_json({"user": user_json(user), "tokens": tokens}, 201)

    def auth_login(self):
        login, password = self.field("email"), self.field("password")
        with STATE.lock:
            user = STATE.users.get(login.lower()) or next(
                (u for u in STATE.users.values() if fold(u["name"]) == fold(login)), None)
            if user is None or user["password"] != password:
                raise ApiError(401, "invalid_credentials", "Correo o contraseña incorrectos.")
            tokens = STATE.issue_tokens(user)
        self.send_json({"user": user_json(user), "tokens": tokens})

    def auth_refresh(self):
        token = self.field("refresh_token")
        with STATE.lock:
            rec = STATE.refresh.get(token)
            if rec is None or rec["exp"] < time.time():
                STATE.revoke_pair(refresh=token)
                raise ApiError(401, "invalid_refresh_token", "Tu sesión expiró. Inicia sesión nuevamente.")
            user = STATE.user_by_id(rec["uid"])
            STATE.revoke_pair(refresh=token)  # the refresh token is used once; a new pair replaces it
            tokens = STATE.issue_tokens(user)
        self.send_json({"user": user_json(user), "tokens": tokens})

    def auth_logout(self):
        header = self.headers.get("Authorization", "")
        token = header[7:].strip() if header[:7].lower() == "bearer " else ""
        uuid = str(self.body.get("device_uuid") or self.headers.get("X-CM-Device-Uuid") or "")
        with STATE.lock:
            known = token in STATE.access
            STATE.revoke_pair(access=token)
            if uuid in STATE.devices:
                STATE.devices[uuid]["user_id"] = 0
        self.send_json({"logged_out": True, "revoked": known})

    def home(self):
        c = self.content
        upcoming = [c.event(e) for e in c.events() if event_info(e)["status"] == "upcoming"]
        self.send_json({"featured": [c.post_summary(p) for p in c.posts() if p.get("featured")],
                        "musicaNica": [c.station(s) for s in c.stations()[:4]],
                        "galerias": [c.album_summary(a) for a in c.albums()[:4]],
                        "eventos": upcoming,
                        "blog": [c.post_summary(p) for p in c.posts()[:4]]})

    def musica_nica(self):
        c, q = self.content, self.query.get("q", "").strip()
        page_no = self.int_param("page", 1, low=1)
        found = [s for s in c.stations() if matches(q, s["title"], s["slug"], s["excerpt"], " ".join(s["tracks"]))]
        chunk, pagination = paginate(found, page_no, PER_PAGE["musica-nica"])
        news = [c.post_summary(p) for p in c.posts() if 12 in p["categories"]][:3]
        self.send_json({"stations": [c.station(s) for s in chunk], "bandNews": news, "pagination": pagination})

    def all_tracks(self):
        self.bearer_user(required=True)
        c, q = self.content, self.query.get("q", "").strip()
        page_no = self.int_param("page", 1, low=1)
        per_page = self.int_param("per_page", 30, low=1, high=100)
        tracks = [t for s in c.stations() for t in c.tracks(s)
                  if matches(q, t["title"], t["artist"], t["album"], t["stationTitle"])]
        chunk, pagination = paginate(tracks, page_no, per_page)
        self.send_json({"tracks": chunk, "pagination": pagination})

    def station_detail(self, item_id):
        self.send_json(self.content.station(self.content.find("stations", item_id)))

    def galerias(self):
        c = self.content
        chunk, pagination = paginate(c.albums(), self.int_param("page", 1, low=1), PER_PAGE["galerias"])
        self.send_json({"albums": [c.album_summary(a) for a in chunk], "pagination": pagination})

    def galeria_detail(self, item_id):
        self.send_json(self.content.album_detail(self.content.find("albums", item_id)))

    def eventos(self):
        c = self.content
        upcoming = [c.event(e) for e in c.events() if event_info(e)["status"] == "upcoming"]
        finished = [c.event(e) for e in reversed(c.events()) if event_info(e)["status"] == "finished"]
        self.send_json({"upcoming": upcoming, "finished": finished, "items": upcoming + finished})

    def evento_detail(self, item_id):
        self.send_json(self.content.event(self.content.find("events", item_id)))

    def search(self):
        c, q = self.content, self.query.get("q", "").strip()
        if not q:
            return self.send_json({"musicaNica": [], "galerias": [], "eventos": [], "blog": []})
        self.send_json({
            "musicaNica": [c.station(s) for s in c.stations()
                           if matches(q, s["title"], s["slug"], s["excerpt"], " ".join(s["tracks"]))],
            "galerias": [c.album_summary(a) for a in c.albums() if matches(q, a["title"], a["slug"], a["excerpt"])],
            "eventos": [c.event(e) for e in c.events()
                        if matches(q, e["title"], e["slug"], e["excerpt"], e["venue"], e["city"], " ".join(e["bands"]))],
            "blog": [c.post_summary(p) for p in c.posts()
                     if matches(q, p["title"], p["slug"], p["excerpt"], strip_tags(p["content"]))]})

    def blog(self):
        c, q = self.content, self.query.get("q", "").strip()
        category = self.int_param("category", 0, low=0)
        found = [p for p in c.posts() if (category == 0 or category in p["categories"])
                 and matches(q, p["title"], p["slug"], p["excerpt"], strip_tags(p["content"]))]
        chunk, pagination = paginate(found, self.int_param("page", 1, low=1), PER_PAGE["blog"])
        self.send_json({"posts": [c.post_summary(p) for p in chunk], "categories": c.categories(),
                        "pagination": pagination})

    def blog_detail(self, item_id):
        self.send_json(self.content.post_detail(self.content.find("posts", item_id)))

    def favorite_toggle(self):
        user = self.bearer_user(required=True)
        item_type, item_id = self.field("item_type"), self.field("item_id")
        if not isinstance(item_id, int) or item_id <= 0:
            raise ApiError(400, "rest_invalid_param", "Parámetro no válido: item_id.")
        with STATE.lock:
            favs = STATE.favorites.setdefault(user["id"], {})
            key = (item_type, item_id)
            if key in favs:
                del favs[key]
                now_favorite = False
            else:
                favs[key] = {k: self.body.get(k, "") for k in ("item_type", "item_id", "item_title", "item_image", "item_url")}
                now_favorite = True
            total = len(favs)
        self.send_json({"favorited": now_favorite, "is_favorite": now_favorite, "item_type": item_type,
                        "item_id": item_id, "total": total})

    def device_register(self):
        uuid = self.field("device_uuid")
        user = self.bearer_user(required=False)
        action = str(self.body.get("action") or "register")
        guest = bool(self.body.get("explicit_guest")) or action == "logout"
        with STATE.lock:
            dev = STATE.devices.get(uuid)
            if dev is None:
                dev = STATE.devices[uuid] = {"device_id": STATE.next_device_id, "first_seen": time.time()}
                STATE.next_device_id += 1
            dev.update({k: self.body.get(k, d) for k, d in (("device_model", ""), ("device_manufacturer", ""),
                        ("os_version", ""), ("app_version", ""), ("platform", "android"))})
            dev.update(action=action, user_id=0 if guest or user is None else user["id"],
                       status="active", last_seen=time.time())
            answer = {"registered": True, "device_id": dev["device_id"], "user_id": dev["user_id"],
                      "status": dev["status"], "server_time": iso(time.time())}
        self.send_json(answer)

    def notification_items(self, uuid, since_id=0, include_history=False):
        seen = STATE.delivery.get(uuid, {})
        out = []
        for n in sorted(STATE.data["notifications"], key=lambda n: -n["id"]):
            state = seen.get(n["id"], {})
            if n["id"] <= since_id or ("received" in state and not include_history):
                continue
            out.append({"id": n["id"], "title": n["title"], "body": n["body"], "image_url": self.content.img(n["image"]),
                        "category": n["category"], "deep_link": n["deep_link"], "target_type": n.get("target_type", "all"),
                        "created_at": iso(time.time() - 60 * n["minutes_ago"]),
                        "delivery_status": "read" if "read" in state else "received" if "received" in state else "pending_sync",
                        "is_read": "read" in state})
        return out

    def notification_feed(self):
        uuid = self.query.get("device_uuid", "").strip()
        if not uuid:
            raise ApiError(400, "rest_missing_callback_param", "Falta el parámetro obligatorio: device_uuid.")
        since_id = self.int_param("since_id", 0, low=0)
        limit = self.int_param("limit", 30, low=1, high=100)
        history = self.int_param("include_history", 0, low=0, high=1) == 1
        with STATE.lock:
            items = self.notification_items(uuid, since_id, history)
            pending = len(self.notification_items(uuid))
            if uuid in STATE.devices:
                STATE.devices[uuid]["last_feed"] = time.time()
        self.send_json({"items": items[:limit], "pending_count": pending, "server_time": iso(time.time())})

    def notification_mark(self, read):
        uuid, events = self.field("device_uuid"), self.field("events")
        if not isinstance(events, list):
            raise ApiError(400, "rest_invalid_param", "Parámetro no válido: events.")
        known = {n["id"] for n in STATE.data["notifications"]}
        done = []
        with STATE.lock:
            seen = STATE.delivery.setdefault(uuid, {})
            for ev in events:
                nid = ev.get("notification_id") if isinstance(ev, dict) else None
                status = str(ev.get("status", "")) if isinstance(ev, dict) else ""
                if nid not in known:
                    continue
                if read or status in ("received", "read"):
                    seen.setdefault(nid, {}).setdefault("received", time.time())
                    if read or status == "read":
                        seen[nid].setdefault("read", time.time())
                    done.append(nid)
                elif status:
                    seen.setdefault(nid, {})["last_error"] = ev.get("error_message", "")
        self.send_json({"acknowledged": len(done), "notification_ids": done})

    def activity_track(self):
        user = self.bearer_user(required=False)
        with STATE.lock:
            STATE.activity.append(dict(self.body, user_id=user["id"] if user else 0, at=time.time()))
            count = len(STATE.activity)
        self.send_json({"tracked": True, "total": count})

    def music_batch(self):
        events = self.field("events", required=False)
        if not isinstance(events, list):
            raise ApiError(400, "rest_missing_callback_param", "Falta el parámetro obligatorio: events.")
        user = self.bearer_user(required=False)
        taken = []
        with STATE.lock:
            for ev in events:
                if isinstance(ev, dict) and str(ev.get("play_session_id") or "").strip() and str(ev.get("track_key") or "").strip():
                    STATE.plays[ev["play_session_id"]] = dict(ev, user_id=user["id"] if user else 0, at=time.time())
                    taken.append(ev["play_session_id"])
        self.send_json({"processed": len(taken), "play_session_ids": taken})

    # -- WordPress slug look-up
    def wp_lookup(self, kind):
        sources = {"posts": ("posts", "albums"), "wem_event": ("events",), "sr_playlist": ("stations",)}
        if kind not in sources or self.command not in ("GET", "HEAD"):
            raise ApiError(404, "rest_no_route", "No se encontró una ruta que coincida con la URL y el método de la solicitud.")
        c, slug = self.content, self.query.get("slug", "").strip().lower()
        fields = [f for f in self.query.get("_fields", "").split(",") if f]
        found = []
        for source in sources[kind]:
            for item in c.d[source]:
                if item["slug"] != slug:
                    continue
                url = {"posts": f"{self.base}/{item['slug']}/", "albums": f"{self.base}/galerias/{item['slug']}/",
                       "events": f"{self.base}/eventos/{item['slug']}/",
                       "stations": f"{self.base}/musica-nica/{item['slug']}/"}[source]
                full = {"id": item["id"], "slug": item["slug"], "type": kind.replace("posts", "post"), "link": url,
                        "title": {"rendered": html.escape(item["title"])}, "categories": item.get("categories", [])}
                found.append({k: v for k, v in full.items() if k in fields})
        self.send_json(found[:10])

    # -- media
    def media(self, rest):
        m = re.fullmatch(r"(img|audio)/([A-Za-z0-9_.-]+)\.(png|wav)", rest)
        if not m or (m.group(1), m.group(3)) not in (("img", "png"), ("audio", "wav")):
            return self.send_html(page("No encontrado", "<h1>404</h1>"), 404)
        if m.group(1) == "img":
            return self.send(200, "image/png", png(m.group(2)), {"Cache-Control": "max-age=86400"})
        data = wav(m.group(2))
        rng = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if rng and (rng.group(1) or rng.group(2)):
            if rng.group(1):
                start = int(rng.group(1))
                end = min(int(rng.group(2)), len(data) - 1) if rng.group(2) else len(data) - 1
            else:
                start, end = max(0, len(data) - int(rng.group(2))), len(data) - 1
            if start >= len(data) or start > end:
                return self.send(416, "audio/wav", b"", {"Content-Range": f"bytes */{len(data)}"})
            return self.send(206, "audio/wav", data[start:end + 1],
                             {"Content-Range": f"bytes {start}-{end}/{len(data)}", "Accept-Ranges": "bytes"})
        self.send(200, "audio/wav", data, {"Accept-Ranges": "bytes"})

    # -- web pages
    def pages(self, segs):
        c = self.content
        if segs == ["eventos"]:
            return self.send_html(archive_page(c))
        e = next((x for x in c.d["events"] if x["slug"] == segs[1]), None) if len(segs) == 2 and segs[0] == "eventos" else None
        if e:
            return self.send_html(event_page(c, e))
        self.send_html(page("No encontrado", "<h1>Página no encontrada</h1>"), 404)


def masked(body):
    if not isinstance(body, dict):
        return body
    out = dict(body)
    for key in ("password",):
        if key in out:
            out[key] = "***"
    if isinstance(out.get("refresh_token"), str):
        out["refresh_token"] = out["refresh_token"][:6] + "…"
    return out


def main():
    global STATE, TONE_SECONDS
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the Sonora Plaza API and pages (for running the app here).")
    ap.add_argument("--port", type=int, default=8765, help="port on 127.0.0.1 (0 picks a free one)")
    ap.add_argument("--data", default=os.path.join(here, "data.json"))
    ap.add_argument("--access-ttl", type=int, default=3600, help="seconds an access token stays valid")
    ap.add_argument("--refresh-ttl", type=int, default=30 * 86400, help="seconds a refresh token stays valid")
    ap.add_argument("--tone-seconds", type=int, default=TONE_SECONDS, help="length of each generated audio tone")
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as fh:
        data = json.load(fh)
    STATE = State(data, args.access_ttl, args.refresh_ttl)
    TONE_SECONDS = max(1, args.tone_seconds)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"Sonora Plaza stand-in listening on http://127.0.0.1:{server.server_address[1]} "
          f"(API at {API}, access tokens last {args.access_ttl} s)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


STATE = None
TONE_SECONDS = 30

if __name__ == "__main__":
    main()
