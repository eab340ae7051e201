#!/usr/bin/env python3
"""Stand-in for the tracker, the phone that stays on board: posts one fix to the server stand-in
as that tracker would.

  python3 stubs/tracker.py http://127.0.0.1:PORT CODE LAT LON [--no-gps] [--battery 0.8] [--ts ISO]"""
import argparse, json, urllib.request

p = argparse.ArgumentParser()
p.add_argument("server"); p.add_argument("code"); p.add_argument("lat", type=float); p.add_argument("lon", type=float)
p.add_argument("--no-gps", action="store_true"); p.add_argument("--battery", type=float); p.add_argument("--ts")
a = p.parse_args()
body = {"code": a.code, "lat": a.lat, "lon": a.lon, "gps": not a.no_gps, "battery": a.battery, "ts": a.ts}
req = urllib.request.Request(a.server.rstrip("/") + "/tracker/fix", json.dumps(body).encode(),
                             {"Content-Type": "application/json"}, method="POST")
print(urllib.request.urlopen(req).read().decode())
