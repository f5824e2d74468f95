#!/usr/bin/env python3
"""Stand-in for the game's config server and the SDK's server, which we cannot reach.

python3 stubs/server.py PORT [SETTINGS]  (loopback only, PORT 0 picks a free one; SETTINGS defaults to settings.json beside
this file and is read at every request: "packages" for the config server, "apps" for the SDK's;
accounts, roles and orders are kept in memory)

GET  /hiddenleaf/login.php?package=P  [0, "", gameUrl, serverState, gameId, gameKey], or [1, reason]
POST /sdk/<endpoint>, a form          {"code": 0 (success) or 1, "msg": reason, "data": {...}}
GET  /state                           the state in memory, for tests
"""
import base64
import hashlib
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

SETTINGS = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "settings.json")
STATE = {"devices": {}, "users": {}, "roles": {}, "orders": {}}
LOCK = threading.Lock()


class Refused(Exception):
    pass


def settings():
    with open(SETTINGS, encoding="utf-8") as f:
        return json.load(f)


def user_of(form):
    user = STATE["users"].get(form.get("user_id"))
    if user is None:
        raise Refused("unknown user")
    return user


def init(form, host):
    app = settings()["apps"].get(form.get("app_id"))
    if app is None or app["key"] != form.get("app_key"):
        raise Refused("wrong app id or key")
    return app["game"]


def visitor_login(form, host):
    device = form.get("device_id")
    if not device:
        raise Refused("no device id")
    if device not in STATE["devices"]:
        uid = str(100001 + len(STATE["users"]))
        STATE["devices"][device] = uid
        STATE["users"][uid] = {"userId": uid, "loginName": "guest" + uid, "tpOpen": 0}
    user = STATE["users"][STATE["devices"][device]]
    user.update(token=secrets.token_hex(16), tokenExpire=str(int(time.time()) + 86400))
    return user


def auto_login(form, host):
    user = user_of(form)
    if form.get("token") != user["token"]:
        raise Refused("login expired, please log in again")
    return user


def role(form, host):
    user_of(form)
    keys = ("role_id", "role_name", "zone_id", "zone_name", "role_level", "role_vip_level")
    STATE["roles"][form["user_id"]] = {k: form.get(k, "") for k in keys}
    return {}


def register_order(form):
    user_of(form)
    order = STATE["orders"].setdefault(form.get("order_id"), {"paid": False})
    if order["paid"]:
        raise Refused("order already paid")
    order.update({k: form.get(k) for k in ("user_id", "product_id", "amount", "currency")})
    return {"order_id": form.get("order_id")}


def google_order(form, host):
    return register_order(form)


def google_verify(form, host):
    data = form.get("purchase_data", "")
    digest = base64.b64encode(hashlib.sha256(data.encode()).digest()).decode()
    if form.get("signature") != digest:
        raise Refused("bad signature")
    purchase = json.loads(data)
    order = STATE["orders"].get(purchase.get("developerPayload"))
    if order is None or order["paid"] or order["product_id"] != purchase.get("productId"):
        raise Refused("purchase matches no unpaid order")
    order.update(paid=True, purchaseToken=purchase.get("purchaseToken"))
    return {"order_id": purchase["developerPayload"]}


def pay_type(form, host):
    order_id = register_order(form)["order_id"]
    return {"url": "http://%s/pay/%s?order=%s" % (host, quote(form.get("pay_type", "")), quote(order_id))}


ENDPOINTS = {f.__name__: f for f in (init, visitor_login, auto_login, role, google_order, google_verify, pay_type)}


class Handler(BaseHTTPRequestHandler):
    def reply(self, body):
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == "/hiddenleaf/login.php":
            package = parse_qs(url.query).get("package", [""])[0]
            g = settings()["packages"].get(package)
            self.reply([0, "", g["gameUrl"], g["serverState"], g["gameId"], g["gameKey"]] if g
                       else [1, "unknown package: " + package])
        elif url.path == "/state":
            with LOCK:
                self.reply(STATE)
        else:
            self.send_error(404)

    def do_POST(self):
        endpoint = ENDPOINTS.get(urlparse(self.path).path.rsplit("/", 1)[-1])
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        if endpoint is None:
            return self.send_error(404)
        with LOCK:
            try:
                self.reply({"code": 0, "msg": "", "data": endpoint(form, self.headers.get("Host"))})
            except Refused as e:
                self.reply({"code": 1, "msg": str(e), "data": None})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("127.0.0.1:%d listening, settings %s" % (server.server_port, SETTINGS), flush=True)
    server.serve_forever()
