#!/usr/bin/env python3
"""Stand-in for the internet services the app reaches, on 127.0.0.1 only (see the README):
 - channel lists and XMLTV feeds by address: the files of FOLDER under their names;
 - an Xtream server: player_api.php (get_live_categories, get_live_streams), xmltv.php and
   live/USER/PASSWORD/ID.m3u8, computed from the first .m3u list of FOLDER;
 - the backup service: kopia.php?code=C (POST stores the body under C, GET returns it, 404 if none).

Usage: python3 stubs/server.py FOLDER PORT [USER PASSWORD]   (Xtream login; default demo demo)
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

FOLDER = os.path.abspath(sys.argv[1])
PORT = int(sys.argv[2])
USER, PASSWORD = (sys.argv[3], sys.argv[4]) if len(sys.argv) > 4 else ("demo", "demo")
BACKUPS = {}
ATTR = re.compile(r'([a-zA-Z0-9-]+)="([^"]*)"')
TYPES = {".m3u": "audio/x-mpegurl", ".m3u8": "application/vnd.apple.mpegurl", ".xml": "application/xml",
         ".gz": "application/gzip", ".json": "application/json"}


def first_file(*endings):
    names = sorted(n for n in os.listdir(FOLDER) if n.endswith(endings))
    return os.path.join(FOLDER, names[0]) if names else None


def m3u_channels():
    """The #EXTINF entries of the folder's list: name, url, group, tvg-id, logo."""
    path = first_file(".m3u")
    channels, info = [], None
    if path is None:
        return channels
    with open(path, encoding="utf-8") as f:
        for line in (l.strip() for l in f):
            if line.startswith("#EXTINF"):
                attrs = {k.lower(): v for k, v in ATTR.findall(line)}
                # The name follows the first comma after the attributes; it may hold commas itself.
                after = max([m.end() for m in ATTR.finditer(line)], default=0)
                name = line[after:].split(",", 1)[1].strip() if "," in line[after:] else ""
                info = {"name": name or attrs.get("tvg-name", ""), "group": attrs.get("group-title", ""),
                        "tvg_id": attrs.get("tvg-id", ""), "logo": attrs.get("tvg-logo", "")}
            elif line.startswith("#EXTGRP:") and info is not None:
                info["group"] = line[8:].strip() or info["group"]
            elif line and not line.startswith("#"):
                channels.append(dict(info or {"name": "", "group": "", "tvg_id": "", "logo": ""}, url=line))
                info = None
    return channels


def xtream():
    """Categories from the groups in list order, streams numbered from 1."""
    channels = m3u_channels()
    groups = list(dict.fromkeys(c["group"] or "Inne" for c in channels))
    cats = [{"category_id": str(i + 1), "category_name": g} for i, g in enumerate(groups)]
    streams = [{"name": c["name"] or "Kanał %d" % (i + 1), "stream_id": i + 1,
                "stream_icon": c["logo"], "epg_channel_id": c["tvg_id"],
                "category_id": str(groups.index(c["group"] or "Inne") + 1)} for i, c in enumerate(channels)]
    return cats, streams


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body=b"", ctype="text/plain; charset=utf-8", headers=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def logged_in(self, user, password):
        if (user, password) == (USER, PASSWORD):
            return True
        self.send(401, b"Niepoprawny login lub haslo.")
        return False

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split("/") if p]
        if url.path == "/kopia.php":
            body = BACKUPS.get(q.get("code", ""))
            return self.send(200, body, "application/json") if body is not None else self.send(404, b"Brak kopii.")
        if url.path == "/player_api.php":
            if not self.logged_in(q.get("username"), q.get("password")):
                return
            cats, streams = xtream()
            answer = {"get_live_categories": cats, "get_live_streams": streams}.get(q.get("action"))
            if answer is None:
                return self.send(400, b"Nieznana akcja.")
            return self.send(200, json.dumps(answer, ensure_ascii=False).encode(), "application/json")
        if url.path == "/xmltv.php":
            if not self.logged_in(q.get("username"), q.get("password")):
                return
            return self.send_file(first_file(".xml", ".xml.gz"))
        if len(parts) == 4 and parts[0] == "live":
            if not self.logged_in(unquote(parts[1]), unquote(parts[2])):
                return
            channels = m3u_channels()
            sid = parts[3].split(".")[0]
            if sid.isdigit() and 1 <= int(sid) <= len(channels):
                return self.send(302, headers=[("Location", channels[int(sid) - 1]["url"])])
            return self.send(404, b"Brak strumienia.")
        if len(parts) == 1:
            return self.send_file(os.path.join(FOLDER, parts[0]))
        self.send(404, b"Nie znaleziono.")

    do_HEAD = do_GET

    def send_file(self, path):
        if path is None or not os.path.isfile(path):
            return self.send(404, b"Nie znaleziono.")
        with open(path, "rb") as f:
            body = f.read()
        self.send(200, body, TYPES.get(os.path.splitext(path)[1], "application/octet-stream"))

    def do_POST(self):
        url = urlsplit(self.path)
        code = parse_qs(url.query).get("code", [""])[0]
        if url.path != "/kopia.php" or not code:
            return self.send(404, b"Nie znaleziono.")
        BACKUPS[code] = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        self.send(200, b"OK")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print("stand-in server on http://127.0.0.1:%d/ serving %s" % (PORT, FOLDER), flush=True)
    server.serve_forever()
