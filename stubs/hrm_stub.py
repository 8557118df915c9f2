# Stand-in for the HRM server's JSON API (https://api.example/api/...) and for the Nominatim
# reverse-geocoding service (https://nominatim.openstreetmap.org/reverse), for the tests and the
# start command. One HTTPS server answers both host names (stubs/hosts maps them to 127.0.0.1 for
# the app's JVM) and dispatches on the path: /reverse is the geocoder, /api/... the HRM API,
# /downloads/HRM-Employee.apk the update file, / the web portal's page. All state lives in memory,
# seeded from stubs/seed.json. The TLS certificate and the JVM's trust store are made on first start in
# stubs/.state/. OTP codes go to the stand-in WhatsApp outbox stubs/.state/outbox.txt (one line per
# code: "<phone> ... <code>") and to stdout.
#
# --apk PATH offers a copy of that APK, signed with the app signing key that the stub makes.
#
#   python3 stubs/hrm_stub.py [--port 443] [--apk PATH] [--version-code N] [--bad-hash]
import argparse, base64, binascii, hashlib, html, itertools, json, math, os, secrets, ssl, subprocess, sys
import threading, time, traceback
from collections import defaultdict
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STATE = os.path.join(HERE, ".state")
ADMIN_ROLES = {"super_admin", "admin", "hr_manager"}
WEEKDAYS = ["Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"]
OTP_TTL = 300
APK_PATH = "downloads/HRM-Employee.apk"


class ApiError(Exception):
    def __init__(self, status, error, **extra):
        super().__init__(error)
        self.status, self.body = status, {"success": False, "error": error, **extra}


def now():
    return datetime.now().replace(microsecond=0)


def hms(t):
    return t.strftime("%H:%M:%S")


def stamp(t):
    return t.strftime("%Y-%m-%d %H:%M:%S")


def parse_day(s, field):
    try:
        return datetime.strptime(str(s).strip(), "%Y-%m-%d").date()
    except ValueError:
        raise ApiError(400, f"{field} must be a date in YYYY-MM-DD form")


def minutes_between(a, b):
    """Whole minutes from time a to time b, both "HH:MM:SS"; negative when b is earlier."""
    ta, tb = (datetime.strptime(x, "%H:%M:%S") for x in (a, b))
    return math.floor((tb - ta).total_seconds() / 60)


def haversine_m(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 6371000.0 * 2 * math.atan2(math.sqrt(a), math.sqrt(1 - a))


def fmt_dist(m):
    return f"{m / 1000:.1f} km" if m >= 1000 else f"{round(m)} m"


def number(body, key, lo, hi):
    try:
        v = float(body.get(key))
    except (TypeError, ValueError):
        raise ApiError(400, f"{key} is required and must be a number")
    if not lo <= v <= hi:
        raise ApiError(400, f"{key} is out of range")
    return v


def coords(body):
    lat, lng = number(body, "latitude", -90, 90), number(body, "longitude", -180, 180)
    if lat == 0 and lng == 0:
        raise ApiError(400, "GPS location unavailable; enable location services and try again")
    return lat, lng


class Hrm:
    def __init__(self, seed, apk, version_code, bad_hash, base_url):
        self.lock = threading.Lock()
        today = date.today()
        self.users = {u["id"]: dict(u) for u in seed["users"]}
        self.stores = seed["stores"]
        self.leave_types = seed["leave_types"]
        self.tasks = [{**{k: v for k, v in t.items() if k != "due_in_days"},
                       "due_date": str(today + timedelta(days=t.get("due_in_days", 0)))} for t in seed["tasks"]]
        self.announcements = [{"id": i + 1, **a} for i, a in enumerate(seed["announcements"])]
        self.payslips = seed["payslips"]
        self.attendance = {}  # (user_id, "YYYY-MM-DD") -> record
        for a in seed["attendance"]:
            d = str(today - timedelta(days=a["days_ago"]))
            rec = {k: v for k, v in a.items() if k != "days_ago"}
            rec.update(attendance_date=d, on_break=0, break_count=1 if a.get("break_minutes") else 0)
            self.attendance[(a["user_id"], d)] = rec
        self.otps, self.tokens, self.locations = {}, {}, {}
        self.week_offs, self.leaves, self.alerts = [], [], []
        self.ids = defaultdict(lambda: itertools.count(1))
        self.apk, up = apk, seed.get("update", {})
        self.update = {"success": True, "apk_available": False, "version_code": 0, "version_name": "",
                       "apk_url": "", "apk_sha256": "", "apk_size": 0, "release_notes": "",
                       "force_update": False, "public_base_url": base_url}
        if apk:
            h = hashlib.sha256()
            with open(apk, "rb") as f:
                for chunk in iter(lambda: f.read(1 << 16), b""):
                    h.update(chunk)
            sha = h.hexdigest()
            if bad_hash:  # a well-formed digest that is not the file's
                sha = hashlib.sha256(sha.encode()).hexdigest()
            self.update.update(
                apk_available=True, apk_url=base_url + APK_PATH, apk_sha256=sha, apk_size=os.path.getsize(apk),
                version_code=version_code if version_code is not None else up.get("version_code", 2),
                version_name=up.get("version_name", ""), release_notes=up.get("release_notes", ""),
                force_update=bool(up.get("force_update", False)))

    # ---- helpers -------------------------------------------------------------------------------
    def auth(self, header):
        scheme, _, token = (header or "").partition(" ")
        uid = self.tokens.get(token.strip()) if scheme.lower() == "bearer" else None
        if uid is None:
            raise ApiError(401, "Unauthorized")
        return uid

    def admin(self, uid):
        if self.users[uid].get("role_slug") not in ADMIN_ROLES:
            raise ApiError(403, "Only admins can review geofence alerts")
        return self.users[uid]

    def nearest(self, lat, lng):
        """((nearest store, distance m), (nearest store whose radius covers the point, distance) or None)"""
        best = inside = None
        for s in self.stores:
            d = haversine_m(lat, lng, s["latitude"], s["longitude"])
            if best is None or d < best[1]:
                best = (s, d)
            if d <= s.get("geofence_radius_m", 250) and (inside is None or d < inside[1]):
                inside = (s, d)
        return best, inside

    def place_name(self, lat, lng):
        (s, d), _ = self.nearest(lat, lng)
        return f"Near {s['name']}, {s.get('address', '')} ({fmt_dist(d)})"

    def is_off(self, u, d):
        return WEEKDAYS[d.weekday()] == u.get("effective_week_off") or any(
            w["user_id"] == u["id"] and w["off_date"] == str(d) for w in self.week_offs)

    def on_leave(self, u, d):
        return any(l["user_id"] == u["id"] and l["status"] == "Approved" and l["start_date"] <= str(d) <= l["end_date"]
                   for l in self.leaves)

    def user_view(self, u):
        primary = next((s for s in self.stores if s["name"] == u.get("primary_store_name")), self.stores[0])
        offs = sorted((w for w in self.week_offs if w["user_id"] == u["id"]), key=lambda w: w["off_date"])
        return {**u, "is_today_week_off": self.is_off(u, date.today()), "custom_week_off_dates": offs,
                "stores": self.stores, "branch_lat": primary["latitude"], "branch_lng": primary["longitude"]}

    def today_rec(self, uid, day=None):
        return self.attendance.get((uid, str(day or date.today())))

    def att_view(self, rec):
        u = self.users[rec["user_id"]]
        cin, cout, brk = rec.get("check_in_time"), rec.get("check_out_time"), rec.get("break_minutes", 0)
        start, end = u.get("shift_start", "09:30:00"), u.get("shift_end", "18:30:00")
        late = max(0, minutes_between(start, cin)) if cin else 0
        stop = cout or (hms(now()) if cin and rec["attendance_date"] == str(date.today()) else None)
        if rec.get("on_break") and not cout:
            brk += max(0, minutes_between(rec["_break_started"], hms(now())))
        worked = max(0, minutes_between(cin, stop) - brk) if cin and stop else 0
        return {**{k: v for k, v in rec.items() if not k.startswith("_")},
                "full_name": u["full_name"], "emp_code": u.get("emp_code", ""),
                "status": "Late" if late else "Present", "late_minutes": late,
                "early_in_minutes": max(0, minutes_between(cin, start)) if cin else 0,
                "early_out_minutes": max(0, minutes_between(cout, end)) if cout else 0,
                "work_hours": round(worked / 60, 2), "break_exceeded": int(rec.get("break_minutes", 0) > 180)}

    def activity(self, uid):
        rec = self.today_rec(uid)
        if not rec or not rec.get("check_in_time"):
            return "Not Checked In"
        return "Checked Out" if rec.get("check_out_time") else "On Break" if rec.get("on_break") else "Checked In"

    def add_alert(self, u, kind, lat, lng, address, store, dist):
        a = {"id": next(self.ids["alert"]), "user_id": u["id"], "full_name": u["full_name"],
             "emp_code": u.get("emp_code", ""), "branch_name": u.get("primary_store_name") or u.get("branch_name", ""),
             "attempt_type": kind, "latitude": lat, "longitude": lng, "attempted_address": address,
             "nearest_store": store["name"], "distance_m": round(dist),
             "allowed_radius_m": store.get("geofence_radius_m", 250), "created_at": stamp(now()),
             "is_acknowledged": 0, "resolution": "", "delivered": 0}
        self.alerts.append(a)
        return a

    def find_alert(self, body):
        try:
            aid = int(body.get("id"))
        except (TypeError, ValueError):
            raise ApiError(400, "id is required")
        a = next((a for a in self.alerts if a["id"] == aid), None) if aid else None
        if aid and a is None:
            raise ApiError(404, f"Alert {aid} not found")
        return a

    def record_punch(self, u, action, t, address, place, lat, lng, body):
        d = str(t.date())
        rec = self.attendance.setdefault((u["id"], d), {"user_id": u["id"], "attendance_date": d,
                                                        "break_minutes": 0, "break_count": 0, "on_break": 0})
        rec.update({f"{action}_time": hms(t), f"{action}_address": address, f"{action}_store": place,
                    f"{action}_latitude": lat, f"{action}_longitude": lng})
        for k in ("face_score", "battery_level", "device"):
            if k in body:
                rec[f"{action}_{k}"] = body[k]
        return rec

    def punch_blocker(self, rec, action):
        """Why this punch cannot go on today's record, or None."""
        if action == "check_in":
            return rec and rec.get("check_in_time") and f"Already checked in today at {rec['check_in_time']}"
        if not rec or not rec.get("check_in_time"):
            return "You have not checked in today"
        if rec.get("check_out_time"):
            return f"Already checked out today at {rec['check_out_time']}"
        return "End your break before checking out" if rec.get("on_break") else None

    # ---- auth ----------------------------------------------------------------------------------
    def by_phone(self, phone):
        digits = "".join(c for c in str(phone or "") if c.isdigit())
        if len(digits) < 8:
            raise ApiError(400, "Enter your registered mobile number")
        u = next((u for u in self.users.values() if digits == u["phone"] or digits.endswith(u["phone"])), None)
        if u is None:
            raise ApiError(404, "This mobile number is not registered")
        return u

    def send_otp(self, uid, q, body):
        u = self.by_phone(body.get("phone"))
        code = f"{secrets.randbelow(10 ** 6):06d}"
        self.otps[u["phone"]] = (code, time.time() + OTP_TTL)
        os.makedirs(STATE, exist_ok=True)
        with open(os.path.join(STATE, "outbox.txt"), "a") as f:
            f.write(f"{u['phone']} {stamp(now())} WhatsApp: Your HRM Pro login code is {code}\n")
        print(f"OTP for {u['phone']}: {code}", flush=True)
        return {"success": True, "message": f"OTP sent to your WhatsApp ending {u['phone'][-4:]}",
                "expires_in": OTP_TTL}

    def verify_otp(self, uid, q, body):
        u = self.by_phone(body.get("phone"))
        code, expires = self.otps.get(u["phone"], (None, 0))
        if code is None:
            raise ApiError(400, "Request an OTP first")
        if time.time() > expires:
            del self.otps[u["phone"]]
            raise ApiError(400, "OTP expired; request a new one")
        if str(body.get("otp", "")).strip() != code:
            raise ApiError(401, "Invalid OTP")
        del self.otps[u["phone"]]
        token = secrets.token_hex(24)
        self.tokens[token] = u["id"]
        return {"success": True, "message": f"Welcome, {u['full_name']}", "token": token, "user": self.user_view(u)}

    def me(self, uid, q, body):
        rec = self.today_rec(uid)
        return {"success": True, "user": self.user_view(self.users[uid]),
                "today_attendance": self.att_view(rec) if rec else None, "server_time": stamp(now())}

    # ---- attendance ----------------------------------------------------------------------------
    def attendance_list(self, uid, q, body):
        u, today = self.users[uid], date.today()
        recs = sorted((self.att_view(r) for (i, _), r in self.attendance.items() if i == uid),
                      key=lambda r: r["attendance_date"], reverse=True)
        month = [r for r in recs if r["attendance_date"][:7] == str(today)[:7]]
        days = {r["attendance_date"] for r in month}
        absents = sum(1 for n in range(1, today.day) if str(d := today.replace(day=n)) not in days
                      and not self.is_off(u, d) and not self.on_leave(u, d))
        summary = {"present_days": len(month), "absents": absents,
                   "lates": sum(1 for r in month if r["late_minutes"] > 0),
                   "early_in": sum(1 for r in month if r["early_in_minutes"] > 0),
                   "early_out": sum(1 for r in month if r["early_out_minutes"] > 0)}
        return {"success": True, "attendance": recs, "summary": summary}

    def punch(self, uid, q, body):
        action, u, t = q["action"], self.users[uid], now()
        rec = self.today_rec(uid, t.date())
        blocker = self.punch_blocker(rec, action)
        if blocker:
            raise ApiError(400, blocker)
        photo = str(body.get("photo") or "")
        try:
            raw = base64.b64decode(photo.split(",", 1)[1] if photo.startswith("data:") else photo, validate=True)
        except (binascii.Error, ValueError, IndexError):
            raw = b""
        if not raw:
            raise ApiError(400, "A face photo (base64) is required")
        lat, lng = coords(body)
        (store, dist), inside = self.nearest(lat, lng)
        address = str(body.get("address") or "").strip() or self.place_name(lat, lng)
        word = action.replace("_", " ")
        if not inside and not u.get("allow_outside_geofence"):
            a = self.add_alert(u, action, lat, lng, address, store, dist)
            radius = store.get("geofence_radius_m", 250)
            raise ApiError(400, f"You are {fmt_dist(dist)} from {store['name']} (allowed {radius} m). "
                                f"Move inside the store to {word}.", geofence_blocked=True,
                           distance_m=round(dist), allowed_radius_m=radius, nearest_store=store["name"], alert_id=a["id"])
        place = inside[0]["name"] if inside else "Outside geofence (allowed)"
        rec = self.record_punch(u, action, t, address, place, lat, lng, body)
        done = "Checked in" if action == "check_in" else "Checked out"
        return {"success": True, "message": f"{done} at {hms(t)[:5]}, {place} ({fmt_dist((inside or (0, dist))[1])})",
                "attendance": self.att_view(rec)}

    def brk(self, uid, q, body):
        rec, t = self.today_rec(uid), now()
        if not rec or not rec.get("check_in_time") or rec.get("check_out_time"):
            raise ApiError(400, "Breaks are only possible while checked in")
        if q["action"] == "break_start":
            if rec.get("on_break"):
                raise ApiError(400, "You are already on a break")
            if rec.get("break_count", 0) >= 1:
                raise ApiError(400, "Only one break is allowed per shift")
            rec.update(on_break=1, break_count=rec.get("break_count", 0) + 1, _break_started=hms(t))
            msg = f"Break started at {hms(t)[:5]} (max 3h)"
        else:
            if not rec.get("on_break"):
                raise ApiError(400, "You are not on a break")
            mins = max(0, minutes_between(rec.pop("_break_started"), hms(t)))
            rec.update(on_break=0, break_minutes=rec.get("break_minutes", 0) + mins)
            msg = f"Break ended after {mins} min"
        return {"success": True, "message": msg, "attendance": self.att_view(rec)}

    def week_off_list(self, uid, q, body):
        return {"success": True, "week_offs": self.user_view(self.users[uid])["custom_week_off_dates"]}

    def week_off_add(self, uid, q, body):
        d = parse_day(body.get("off_date"), "off_date")
        if d < date.today():
            raise ApiError(400, "A weekly off date cannot be in the past")
        if any(w["user_id"] == uid and w["off_date"] == str(d) for w in self.week_offs):
            raise ApiError(400, f"{d} is already a weekly off")
        w = {"id": next(self.ids["week_off"]), "user_id": uid, "off_date": str(d),
             "note": str(body.get("note") or "").strip(), "created_at": stamp(now())}
        self.week_offs.append(w)
        return {"success": True, "message": f"Weekly off set for {d}", "week_off": w}

    def week_off_delete(self, uid, q, body):
        w = next((w for w in self.week_offs if w["user_id"] == uid and str(w["id"]) == q.get("id")), None)
        if w is None:
            raise ApiError(404, "Weekly off not found")
        if w["off_date"] < str(date.today()):
            raise ApiError(400, "Past weekly offs cannot be removed")
        self.week_offs.remove(w)
        return {"success": True, "message": f"Weekly off on {w['off_date']} removed"}

    def geofence_alerts(self, uid, q, body):
        self.admin(uid)
        pending = [dict(a) for a in self.alerts if not a["delivered"] and not a["is_acknowledged"] and not a["resolution"]]
        if q.get("consume") == "1":
            for a in self.alerts:
                if any(p["id"] == a["id"] for p in pending):
                    a["delivered"] = 1
        return {"success": True, "popup_alerts": pending, "recent": [dict(a) for a in reversed(self.alerts[-50:])],
                "pending_count": sum(1 for a in self.alerts if not a["is_acknowledged"] and not a["resolution"])}

    def accept_alert(self, uid, q, body):
        admin, a = self.admin(uid), self.find_alert(body)
        if a is None:
            raise ApiError(400, "id is required")
        a.update(resolution="accepted", is_acknowledged=1, resolved_by=admin["full_name"], resolved_at=stamp(now()))
        msg = f"Violation by {a['full_name']} accepted"
        if a["attempt_type"] in ("check_in", "check_out"):  # the blocked punch counts after all
            t = datetime.strptime(a["created_at"], "%Y-%m-%d %H:%M:%S")
            u = self.users[a["user_id"]]
            if not self.punch_blocker(self.today_rec(u["id"], t.date()), a["attempt_type"]):
                self.record_punch(u, a["attempt_type"], t, a["attempted_address"],
                                  f"Outside geofence (accepted by {admin['full_name']})", a["latitude"], a["longitude"], {})
                msg += f"; {a['attempt_type'].replace('_', '-')} recorded at {hms(t)[:5]}"
        return {"success": True, "message": msg, "alert": dict(a)}

    def ack_alert(self, uid, q, body):
        admin, a = self.admin(uid), self.find_alert(body)
        todo = [a] if a else [x for x in self.alerts if not x["is_acknowledged"] and not x["resolution"]]
        for x in todo:
            x.update(is_acknowledged=1, acknowledged_by=admin["full_name"], acknowledged_at=stamp(now()))
        return {"success": True, "message": f"{len(todo)} alert(s) acknowledged", "acknowledged": len(todo)}

    # ---- tracking ------------------------------------------------------------------------------
    def loc_view(self, loc):
        status = self.activity(loc["user_id"]) + ("" if loc["inside_geofence"] else " • Outside Geofence")
        return {**loc, "activity_status": status}

    def track_post(self, uid, q, body):
        u = self.users[uid]
        if not u.get("live_tracking_enabled", 1):
            raise ApiError(400, "Live tracking is disabled for this account")
        lat, lng = coords(body)
        (store, dist), inside = self.nearest(lat, lng)
        prev = self.locations.get(uid)
        loc = {"user_id": uid, "full_name": u["full_name"], "emp_code": u.get("emp_code", ""),
               "latitude": lat, "longitude": lng, "accuracy": float(body.get("accuracy") or 0),
               "address": self.place_name(lat, lng), "nearest_store": store["name"], "distance_m": round(dist),
               "inside_geofence": int(inside is not None), "recorded_at": stamp(now())}
        self.locations[uid] = loc
        alert = None  # raised when tracked staff leave every store's radius, once per excursion
        if (not inside and not u.get("allow_outside_geofence") and u.get("role_slug") not in ADMIN_ROLES
                and (prev is None or prev["inside_geofence"])):
            alert = self.add_alert(u, "tracking", lat, lng, loc["address"], store, dist)["id"]
        return {"success": True, "message": "Location recorded", "location": self.loc_view(loc), "alert_id": alert}

    def track_get(self, uid, q, body):
        admin = self.users[uid].get("role_slug") in ADMIN_ROLES
        locs = [self.loc_view(l) for l in self.locations.values() if admin or l["user_id"] == uid]
        return {"success": True, "locations": sorted(locs, key=lambda l: l["recorded_at"], reverse=True)}

    # ---- leaves, payroll, tasks, notices, update -----------------------------------------------
    def leaves_get(self, uid, q, body):
        mine = [l for l in self.leaves if l["user_id"] == uid]
        return {"success": True, "leaves": sorted(mine, key=lambda l: l["id"], reverse=True)}

    def leave_apply(self, uid, q, body):
        t = next((t for t in self.leave_types if str(t["id"]) == str(body.get("leave_type_id"))), None)
        if t is None:
            raise ApiError(400, "Choose a valid leave type")
        start, end = parse_day(body.get("start_date"), "start_date"), parse_day(body.get("end_date"), "end_date")
        if end < start:
            raise ApiError(400, "End date cannot be before start date")
        for l in self.leaves:
            if l["user_id"] == uid and l["status"] != "Rejected" and l["start_date"] <= str(end) and str(start) <= l["end_date"]:
                raise ApiError(400, f"Overlaps your {l['leave_type_name']} request {l['start_date']} to {l['end_date']}")
        days = (end - start).days + 1
        l = {"id": next(self.ids["leave"]), "user_id": uid, "leave_type_id": t["id"], "leave_type_name": t["name"],
             "start_date": str(start), "end_date": str(end), "total_days": days,
             "reason": str(body.get("reason") or "").strip() or "Personal", "status": "Pending", "applied_at": stamp(now())}
        self.leaves.append(l)
        return {"success": True, "message": f"{t['name']} for {days} day(s) submitted; status Pending", "leave": l}

    def payroll_get(self, uid, q, body):
        slips = []
        for p in sorted((p for p in self.payslips if p["user_id"] == uid),
                        key=lambda p: (p["pay_year"], p["pay_month"]), reverse=True):
            gross = float(p["basic_salary"]) + float(p["allowances"])
            slips.append({**p, "month_label": date(p["pay_year"], p["pay_month"], 1).strftime("%B %Y"),
                          "gross_earnings": f"{gross:.2f}", "total_deductions": p["tax_pf"]})
        return {"success": True, "payroll": slips}

    def task_checkin(self, uid, q, body):
        try:
            tid = int(body.get("id"))
        except (TypeError, ValueError):
            raise ApiError(400, "id is required")
        t = next((t for t in self.tasks if t["id"] == tid), None)
        if t is None:
            raise ApiError(404, f"Task {tid} not found")
        if t["status"] == "Completed":
            raise ApiError(400, f"Task '{t['title']}' is already completed")
        lat, lng = coords(body)
        t.update(status="Completed", completed_at=stamp(now()), completed_by=self.users[uid]["full_name"],
                 completion_notes=str(body.get("completion_notes") or ""), checkin_latitude=lat,
                 checkin_longitude=lng, checkin_address=self.place_name(lat, lng))
        return {"success": True, "message": f"Task '{t['title']}' completed", "task": t}

    def announcements_get(self, uid, q, body):
        return {"success": True, "announcements": [{**a, "body": a["content"]} for a in self.announcements]}

    def reverse(self, q):
        try:
            lat, lng = float(q.get("lat")), float(q.get("lon"))
        except (TypeError, ValueError):
            raise ApiError(400, "lat and lon are required numbers")
        (s, d), _ = self.nearest(lat, lng)
        return {"lat": str(lat), "lon": str(lng), "name": s["name"], "display_name": self.place_name(lat, lng),
                "distance_m": round(d)}

    def handle(self, method, path, q, body, authorization):
        if path == "reverse":
            return self.reverse(q)
        key = (path, q.get("module"), q.get("action"))
        route = ROUTES.get(key)
        if route is None:
            raise ApiError(404, f"Not found: /{path}")
        uid = None if key in PUBLIC else self.auth(authorization)
        if method not in route:
            raise ApiError(405, f"{method} is not allowed here")
        return route[method](self, uid, q, body)


A, H = "api/attendance.php", Hrm
ROUTES = {
    ("api/auth.php", None, "send_otp"): {"POST": H.send_otp},
    ("api/auth.php", None, "verify_otp"): {"POST": H.verify_otp},
    ("api/auth.php", None, "me"): {"GET": H.me},
    (A, None, None): {"GET": H.attendance_list},
    (A, None, "check_in"): {"POST": H.punch},
    (A, None, "check_out"): {"POST": H.punch},
    (A, None, "break_start"): {"POST": H.brk},
    (A, None, "break_end"): {"POST": H.brk},
    (A, None, "my_week_off"): {"GET": H.week_off_list, "POST": H.week_off_add, "DELETE": H.week_off_delete},
    (A, None, "geofence_alerts"): {"GET": H.geofence_alerts},
    (A, None, "accept_alert"): {"POST": H.accept_alert},
    (A, None, "ack_alert"): {"POST": H.ack_alert},
    ("api/tracking.php", None, None): {"GET": H.track_get, "POST": H.track_post},
    ("api/leaves.php", None, None): {"GET": H.leaves_get, "POST": H.leave_apply},
    ("api/leaves.php", None, "apply"): {"POST": H.leave_apply},
    ("api/leaves.php", None, "types"): {"GET": lambda h, uid, q, b: {"success": True, "leave_types": h.leave_types}},
    ("api/payroll.php", None, None): {"GET": H.payroll_get},
    ("api/operations.php", "tasks", None): {"GET": lambda h, uid, q, b: {"success": True, "tasks": h.tasks}},
    ("api/operations.php", "tasks", "checkin"): {"POST": H.task_checkin},
    ("api/hr_suite.php", "announcements", None): {"GET": H.announcements_get},
    ("api/app_update.php", None, None): {"GET": lambda h, uid, q, b: h.update},
}
PUBLIC = {("api/auth.php", None, "send_otp"), ("api/auth.php", None, "verify_otp")}


class Handler(BaseHTTPRequestHandler):
    server_version = "HRMStub/1.0"

    def log_message(self, *args):
        pass

    def do_GET(self): self.dispatch("GET")
    def do_POST(self): self.dispatch("POST")
    def do_DELETE(self): self.dispatch("DELETE")
    def do_PUT(self): self.dispatch("PUT")
    def do_HEAD(self): self.dispatch("HEAD")

    def read_body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not raw.strip():
            return {}
        if "application/x-www-form-urlencoded" in (self.headers.get("Content-Type") or ""):
            return {k: v[-1] for k, v in parse_qs(raw.decode("utf-8", "replace")).items()}
        try:
            body = json.loads(raw)
        except ValueError:
            raise ApiError(400, "Invalid JSON body")
        if not isinstance(body, dict):
            raise ApiError(400, "JSON body must be an object")
        return body

    def dispatch(self, method):
        url, hrm = urlsplit(self.path), self.server.hrm
        path, q = url.path.strip("/"), {k: v[-1] for k, v in parse_qs(url.query).items()}
        try:
            if path == APK_PATH and method in ("GET", "HEAD") and hrm.apk:
                return self.send_apk(hrm.apk, method == "HEAD")
            if path == "" and method == "GET":
                return self.send_portal(hrm)
            body = self.read_body()
            with hrm.lock:
                status, out = 200, hrm.handle(method, path, q, body, self.headers.get("Authorization", ""))
        except ApiError as e:
            status, out = e.status, e.body
        except Exception:
            traceback.print_exc()
            status, out = 500, {"success": False, "error": "Internal stub error"}
        self.send_data(status, "application/json; charset=utf-8", json.dumps(out).encode(), method == "HEAD")

    def send_data(self, status, content_type, data, head=False):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if not head:
            self.wfile.write(data)

    def send_portal(self, hrm):
        # The web portal's home page for the session's user; without a valid token, its sign-in page.
        with hrm.lock:
            try:
                u = hrm.users[hrm.auth(self.headers.get("Authorization", ""))]
                text = f"Signed in as {u['full_name']} ({u.get('emp_code', '')})"
            except ApiError:
                text = "Please sign in"
        page = f"<html><head><title>HRM Pro web portal</title></head><body><h1>HRM Pro web portal</h1><p>{html.escape(text)}</p></body></html>"
        self.send_data(200, "text/html; charset=utf-8", page.encode())

    def send_apk(self, apk, head):
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(os.path.getsize(apk)))
        self.end_headers()
        if not head:
            with open(apk, "rb") as f:
                for chunk in iter(lambda: f.read(1 << 16), b""):
                    self.wfile.write(chunk)


class TlsServer(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        # The TLS handshake runs here, in the connection's own thread, not in the accept loop.
        request.settimeout(30)
        try:
            conn = self.ctx.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        try:
            self.RequestHandlerClass(conn, client_address, self)
        finally:
            conn.close()

    def handle_error(self, request, client_address):
        pass  # dropped connections; handler errors are reported in Handler.dispatch


def run(cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(f"hrm_stub: {cmd[0]} failed: {r.stderr.strip()}")


def signed_update(apk):
    # The app's signing key in this setting is made here on first start (stubs/.state/update-key.p12,
    # its certificate in update-cert.der, which the host reports for the installed app). The update
    # offered is a copy of the given APK signed with it (JAR signature).
    store, cert, out = (os.path.join(STATE, n) for n in ("update-key.p12", "update-cert.der", "HRM-Employee.apk"))
    if not os.path.exists(store):
        run(["keytool", "-genkeypair", "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit",
             "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=HRM app signing"])
    if not os.path.exists(cert):
        run(["keytool", "-exportcert", "-keystore", store, "-storepass", "changeit", "-alias", "update", "-file", cert])
    if apk:
        run(["jarsigner", "-keystore", store, "-storepass", "changeit", "-signedjar", out, apk, "update"])
        return out


def ensure_tls_files():
    os.makedirs(STATE, exist_ok=True)
    cert, key, trust = (os.path.join(STATE, n) for n in ("cert.pem", "key.pem", "truststore.p12"))

    if not (os.path.exists(cert) and os.path.exists(key)):
        if os.path.exists(trust):
            os.remove(trust)  # it trusts the old certificate
        run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
             "-days", "3650", "-subj", "/CN=api.example",
             "-addext", "subjectAltName=DNS:api.example,DNS:nominatim.openstreetmap.org"])
    if not os.path.exists(trust):
        run(["keytool", "-importcert", "-noprompt", "-alias", "hrmstub", "-storetype", "PKCS12",
             "-keystore", trust, "-storepass", "changeit", "-file", cert])
    hosts = os.path.join(HERE, "hosts")
    if not os.path.exists(hosts):
        with open(hosts, "w") as f:
            f.write("127.0.0.1 api.example nominatim.openstreetmap.org\n")
    return cert, key


def main():
    ap = argparse.ArgumentParser(description="Stand-in HRM API and Nominatim reverse geocoder over HTTPS.")
    ap.add_argument("--port", type=int, default=443, help="HTTPS port on 127.0.0.1 (default 443)")
    ap.add_argument("--apk", help="APK file to offer as the app update")
    ap.add_argument("--version-code", type=int, help="version code to advertise (default: seed's update.version_code)")
    ap.add_argument("--bad-hash", action="store_true", help="advertise a SHA-256 that does not match the APK")
    args = ap.parse_args()
    cert, key = ensure_tls_files()
    apk = os.path.abspath(args.apk) if args.apk and os.path.isfile(args.apk) else None
    if args.apk and not apk:
        print(f"hrm_stub: no APK at {args.apk}; offering no update", file=sys.stderr, flush=True)
    apk = signed_update(apk)
    with open(os.path.join(HERE, "seed.json")) as f:
        seed = json.load(f)
    base = "https://api.example/" if args.port == 443 else f"https://api.example:{args.port}/"
    hrm = Hrm(seed, apk, args.version_code, args.bad_hash, base)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    server = TlsServer(("127.0.0.1", args.port), Handler)
    server.ctx, server.hrm = ctx, hrm
    print(f"HRM stub listening on {args.port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
