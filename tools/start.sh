#!/usr/bin/env bash
# The start command: starts the app in its host stand-in. The stand-in server of stubs/ serves a
# small M3U list and an XMLTV guide made here (programmes around the current time) and takes the
# backups; Robolectric then runs the real MainActivity for a few seconds with one list, added by the
# list's address, prints the texts on screen and writes target/start.png (StartApp).
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8765}
data=$(mktemp -d)
python3 - "$data" "$port" <<'PY'
import json, sys, time
folder, port = sys.argv[1], sys.argv[2]
base = "http://127.0.0.1:%s" % port
channels = [("tvp1", "TVP 1", "Ogólne"), ("tvn", "TVN", "Ogólne"), ("eurosport", "Eurosport", "Sport")]
with open(folder + "/lista.m3u", "w") as f:
    f.write('#EXTM3U url-tvg="%s/epg.xml"\n' % base)
    for cid, name, group in channels:
        f.write('#EXTINF:-1 tvg-id="%s" group-title="%s",%s\n%s/%s.m3u8\n' % (cid, group, name, base, cid))
hour = int(time.time()) // 3600 * 3600
t = lambda s: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(s))
with open(folder + "/epg.xml", "w") as f:
    f.write("<tv>\n")
    for cid, name, _ in channels:
        f.write('<channel id="%s"><display-name>%s</display-name></channel>\n' % (cid, name))
        for i in range(-1, 4):
            f.write('<programme channel="%s" start="%s" stop="%s"><title>%s: audycja %d</title><desc>Opis audycji.</desc></programme>\n'
                    % (cid, t(hour + i * 3600), t(hour + (i + 1) * 3600), name, i + 2))
    f.write("</tv>\n")
state = {"playlists": [{"id": "pl_start", "name": "Lista z serwera", "config": {"m3uUrl": base + "/lista.m3u"}}],
         "activeId": "pl_start", "cloudCode": "dom1"}
with open(folder + "/state.json", "w") as f:
    json.dump(state, f)
PY
python3 stubs/server.py "$data" "$port" > "$data/server.log" 2>&1 &
server=$!
trap 'kill $server; rm -rf "$data"' EXIT
mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dmidalio.backup.url="http://127.0.0.1:$port/kopia.php" -Dmidalio.start.state="$data/state.json"
