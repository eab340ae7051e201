#!/usr/bin/env python3
"""Stand-in for the ZenbeRel server, which can't be had here: a small working replacement that
serves exactly the calls the app's net.Api makes, plus the tracker's fix upload, keeping all
state in memory and computing every answer from what it was sent.

  python3 stubs/server.py [--port N] [--latest VERSION] [--apk-url URL] USER [USER ...]

Prints "PORT <n>" and one "CODE <user> <pairing code>" line per user (the stand-in for the
account page's "link the app" code), then serves until killed. --port 0 takes a free port.
A tracker (a phone on board) posts fixes to POST /tracker/fix; stubs/tracker.py does that.
GET /stub/state dumps the whole state, for tests to look at."""
import argparse, datetime, json, math, secrets, string, sys, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

LOCK = threading.Lock()
S = {"users": {}, "codes": {}, "tokens": {}, "vessels": {}, "trackers": {}, "markers": {}}
ARGS = None


def now():
    return datetime.datetime.now(datetime.timezone.utc)


def iso(t):
    return t.isoformat(timespec="milliseconds").replace("+00:00", "Z")


def parse_iso(s):
    return datetime.datetime.fromisoformat(s.replace("Z", "+00:00"))


def dist_m(la1, lo1, la2, lo2):
    p1, p2 = math.radians(la1), math.radians(la2)
    h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lo2 - lo1) / 2) ** 2
    return 2 * 6371000.0 * math.asin(math.sqrt(h))


def version_tuple(v):
    return tuple(int(x) if x.isdigit() else 0 for x in (v or "0").split("."))


class Fail(Exception):
    def __init__(self, code, message):
        self.code, self.message = code, message


def new_anchor(old=None):
    a = {"armed": False, "lat": None, "lon": None, "radiusM": 65, "chainM": 40, "intervalSec": 5, "confirmFixes": 3}
    if old:
        a.update({k: old[k] for k in ("radiusM", "chainM", "intervalSec", "confirmFixes")})
    return a


def vessel_json(v, host):
    out = {k: v[k] for k in ("id", "name", "mmsi", "latest", "lastPositionAt", "anchor", "drift", "tracker", "panic")}
    out["shareUrl"] = f"http://{host}/live/{v['id']}"
    return out


def owned(uid, vid):
    v = S["vessels"].get(vid)
    if not v or v["owner"] != uid:
        raise Fail(404, "No such vessel")
    return v


def marker_json(m, uid):
    owner = S["users"][m["owner"]]["name"] or ""
    out = {k: m[k] for k in ("id", "scope", "kind", "lat", "lon", "title", "note", "createdAt")}
    out.update(mine=m["owner"] == uid, by=owner.split(" ")[0] or None)
    return out


def seen_by(m, uid):
    return m["scope"] == "GLOBAL" or m["owner"] == uid


def visible_marker(uid, mid):
    m = S["markers"].get(mid)
    if not m or not seen_by(m, uid):
        raise Fail(404, "No such marker")
    return m


def own_marker(uid, mid):
    m = visible_marker(uid, mid)
    if m["owner"] != uid:
        raise Fail(403, "Only the sailor who added this marker can change it")
    return m


def take_fix(v, b):
    """A tracker fix: position, track, tracker status, then drift against the armed anchor."""
    t = parse_iso(b["ts"]) if b.get("ts") else now()
    v["tracker"].update(seenAt=iso(t), inSync=True, battery=b.get("battery"))
    if not b.get("gps", True):
        if not (v["drift"].get("active") and v["drift"].get("reason") == "gps_lost"):
            v["drift"] = {"active": True, "since": iso(t), "reason": "gps_lost"}
        return
    pos = {"ts": iso(t), "lat": b["lat"], "lon": b["lon"], "source": "tracker"}
    v["latest"], v["lastPositionAt"] = pos, pos["ts"]
    v["track"].append(pos)
    if v["drift"].get("reason") == "gps_lost":
        v["drift"] = {}
    a = v["anchor"]
    if not a["armed"]:
        return
    d = dist_m(a["lat"], a["lon"], b["lat"], b["lon"])
    if d <= a["radiusM"]:
        v["outside"], v["drift"] = 0, {}
        return
    v["outside"] += 1
    if v["drift"].get("active"):
        v["drift"].update(lat=b["lat"], lon=b["lon"], distM=d)
    elif v["outside"] >= a["confirmFixes"]:
        v["drift"] = {"active": True, "since": iso(t), "lat": b["lat"], "lon": b["lon"], "distM": d, "reason": "drift"}


def route(method, path, query, b, token, version, host):
    if (method, path) == ("POST", "/app/claim"):
        uid = S["codes"].get((b.get("code") or "").strip().upper())
        if not uid:
            raise Fail(400, "That code isn't valid. Open “Link the app” on your account page for a new one.")
        tk = secrets.token_hex(16)
        S["tokens"][tk] = uid
        return {"token": tk, "user": S["users"][uid]}
    if (method, path) == ("POST", "/tracker/fix"):
        vid = S["trackers"].get(b.get("code"))
        if not vid:
            raise Fail(404, "This tracker isn't linked to a vessel")
        take_fix(S["vessels"][vid], b)
        return {"ok": True}
    if (method, path) == ("GET", "/stub/state"):
        return S
    uid = S["tokens"].get(token)
    if not uid:
        raise Fail(401, "Not linked")
    parts = path.strip("/").split("/")
    if (method, path) == ("POST", "/app/logout"):
        del S["tokens"][token]
        return {"ok": True}
    if (method, path) == ("GET", "/app/vessels"):
        out = {"now": iso(now()), "user": S["users"][uid],
               "vessels": [vessel_json(v, host) for v in S["vessels"].values() if v["owner"] == uid]}
        if ARGS.latest and version_tuple(version) < version_tuple(ARGS.latest):
            out["update"] = {"version": ARGS.latest, "apkUrl": ARGS.apk_url}
        return out
    if (method, path) == ("POST", "/app/vessels"):
        name = (b.get("name") or "").strip()
        if not name:
            raise Fail(400, "Give her a name")
        vid = uuid.uuid4().hex[:12]
        S["vessels"][vid] = {"id": vid, "owner": uid, "name": name, "mmsi": b.get("mmsi"), "latest": None,
                             "lastPositionAt": None, "anchor": new_anchor(), "drift": {}, "tracker": {},
                             "panic": {"active": False}, "track": [], "outside": 0}
        return {"vessel": vessel_json(S["vessels"][vid], host)}
    if len(parts) == 4 and parts[:2] == ["app", "vessels"]:
        v = owned(uid, parts[2])
        if (method, parts[3]) == ("GET", "track"):
            since = now() - datetime.timedelta(hours=int(query.get("hours", ["24"])[0]))
            return {"points": [p for p in v["track"] if parse_iso(p["ts"]) >= since]}
        if (method, parts[3]) == ("POST", "anchor"):
            act, a = b.get("action"), v["anchor"]
            if act in ("arm", "config"):
                if act == "arm" or b.get("lat") is not None:
                    lat = b.get("lat") if b.get("lat") is not None else (v["latest"] or {}).get("lat")
                    lon = b.get("lon") if b.get("lon") is not None else (v["latest"] or {}).get("lon")
                    if lat is None or lon is None:
                        raise Fail(400, "No position yet: link her tracker first, or set the anchor on the chart")
                    a.update(lat=lat, lon=lon)
                for k in ("radiusM", "chainM", "intervalSec", "confirmFixes"):
                    if b.get(k) is not None:
                        a[k] = b[k]
                if act == "arm":
                    a["armed"], v["drift"] = True, {}
                v["outside"] = 0
            elif act == "ack":
                if v["drift"].get("active"):
                    v["drift"]["ackAt"] = iso(now())
            elif act == "disarm":
                v["anchor"], v["drift"], v["outside"] = new_anchor(a), {}, 0
            else:
                raise Fail(400, "Unknown anchor action")
            return {"vessel": vessel_json(v, host)}
        if (method, parts[3]) == ("POST", "panic"):
            v["panic"] = ({"active": True, "since": iso(now()), "message": b.get("message") or None}
                          if b.get("on") else {"active": False})
            return {"vessel": vessel_json(v, host)}
        if (method, parts[3]) == ("POST", "tracker"):
            code = (b.get("code") or "").strip().upper()
            if len(code) != 8 or not code.isalnum():
                raise Fail(400, "A tracker code has 8 letters and digits")
            S["trackers"][code] = v["id"]
            v["tracker"] = {"inSync": False}
            return {"ok": True}
    if (method, path) == ("GET", "/app/markers"):
        return {"markers": [marker_json(m, uid) for m in S["markers"].values() if seen_by(m, uid)]}
    if (method, path) == ("POST", "/app/markers"):
        mid = uuid.uuid4().hex[:12]
        S["markers"][mid] = {"id": mid, "owner": uid, "createdAt": iso(now()), "reports": []}
        S["markers"][mid].update(marker_fields(b))
        return {"marker": marker_json(S["markers"][mid], uid)}
    if len(parts) >= 3 and parts[:2] == ["app", "markers"]:
        if method == "PUT" and len(parts) == 3:
            m = own_marker(uid, parts[2])
            m.update(marker_fields(b))
            return {"marker": marker_json(m, uid)}
        if method == "DELETE" and len(parts) == 3:
            own_marker(uid, parts[2])
            del S["markers"][parts[2]]
            return {"ok": True}
        if method == "POST" and parts[3:] == ["report"]:
            m = visible_marker(uid, parts[2])
            m["reports"].append({"by": uid, "reason": b.get("reason") or ""})
            return {"ok": True}
    raise Fail(404, "No such call")


def marker_fields(b):
    title = (b.get("title") or "").strip()
    if not title:
        raise Fail(400, "A marker needs a name")
    if b.get("scope") not in ("PERSONAL", "GLOBAL"):
        raise Fail(400, "Unknown marker scope")
    return {"scope": b["scope"], "kind": b.get("kind") or "INFO", "lat": b.get("lat"), "lon": b.get("lon"),
            "title": title, "note": b.get("note") or None}


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        u = urlparse(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        auth = self.headers.get("Authorization") or ""
        try:
            body = json.loads(self.rfile.read(n) or b"{}")
            with LOCK:
                out = route(self.command, u.path, parse_qs(u.query), body,
                             auth[7:] if auth.startswith("Bearer ") else None,
                             self.headers.get("X-App-Version"), self.headers.get("Host"))
                data, code = json.dumps(out).encode(), 200
        except Fail as f:
            data, code = json.dumps({"error": f.message}).encode(), f.code
        except (ValueError, KeyError, TypeError) as e:
            data, code = json.dumps({"error": f"Bad request: {e}"}).encode(), 400
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def log_message(self, *a):
        pass


def main():
    global ARGS
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8080)
    p.add_argument("--latest", help="latest app version; older apps are told to update")
    p.add_argument("--apk-url", default=None)
    p.add_argument("users", nargs="+")
    ARGS = p.parse_args()
    srv = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    print("PORT", srv.server_address[1])
    for i, name in enumerate(ARGS.users):
        uid = f"u{i + 1}"
        S["users"][uid] = {"id": uid, "name": name, "email": f"{name.split(' ')[0].lower()}@example.com"}
        code = "".join(secrets.choice(string.ascii_uppercase + string.digits) for _ in range(8))
        S["codes"][code] = uid
        print("CODE", name, code)
    sys.stdout.flush()
    srv.serve_forever()


if __name__ == "__main__":
    main()
