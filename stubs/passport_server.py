#!/usr/bin/env python3
"""Stand-in for the Passport sign-in server (a service that can't be had here).

Keeps its state in memory and does the work of each call of the app's RestService: an SMS code
is made for a phone and printed on this console in place of the SMS; verifying it with the client
secret answers a token; the other calls need a known `access_token` header. Errors answer
{"code": ..., "message": ...}. Settings: PASSPORT_PORT (8980), PASSPORT_CLIENT_SECRET, as in the
app's res/values/passport.xml.
"""
import json, os, random, secrets, sys, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(os.environ.get("PASSPORT_PORT", "8980"))
CLIENT_SECRET = os.environ.get("PASSPORT_CLIENT_SECRET", "passport-local-secret")
CODE_LIFETIME = int(os.environ.get("PASSPORT_CODE_LIFETIME", "300"))

lock = threading.Lock()
codes = {}      # phone -> (code, expires at)
accounts = {}   # uuid -> {"phone", "deleted"}
tokens = {}     # token -> {"uuid", "logged_out"}


class Error(Exception):
    def __init__(self, status, code, message):
        self.status, self.code, self.message = status, code, message


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        h = self.headers
        print(f"{self.command} {self.path} package={h.get_all('package')} version={h.get_all('version')} "
              f"platform={h.get('platform')} token={'yes' if h.get('access_token') else 'no'} -> {args[1]}", flush=True)

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def account(self):
        session = tokens.get(self.headers.get("access_token"))
        if session is None or session["logged_out"]:
            raise Error(401, 401, "Unauthorized")
        if accounts[session["uuid"]]["deleted"]:
            raise Error(401, 7, "Account deleted")
        return session["uuid"]

    def route(self):
        path = self.path.split("?")[0].strip("/")
        if self.command == "POST" and path == "phone":
            phone = str(self.body().get("phone", ""))
            if not (phone.isdigit() and len(phone) == 11):
                raise Error(400, 1001, "Wrong phone number")
            code = f"{random.randint(0, 9999):04d}"
            codes[phone] = (code, time.time() + CODE_LIFETIME)
            print(f"SMS to {phone}: code {code}", flush=True)
            return {"lifetime": CODE_LIFETIME}
        if self.command == "POST" and path == "phone/verify":
            body = self.body()
            if body.get("client_secret") != CLIENT_SECRET:
                raise Error(403, 1003, "Unknown client")
            phone = body.get("phone")
            code, expires = codes.get(phone, (None, 0))
            if code is None or body.get("sms_code") != code:
                raise Error(400, 1002, "Wrong SMS code")
            del codes[phone]
            if time.time() > expires:
                raise Error(400, 1004, "SMS code expired")
            account = next((u for u, a in accounts.items() if a["phone"] == phone and not a["deleted"]), None)
            if account is None:
                account = str(uuid.uuid4())
                accounts[account] = {"phone": phone, "deleted": False}
            token = secrets.token_hex(16)
            tokens[token] = {"uuid": account, "logged_out": False}
            return {"access_token": token}
        own = self.account()
        if self.command == "GET" and path == "account":
            return {"uuid": own, "phone": accounts[own]["phone"]}
        if self.command == "POST" and path == "account/switch":
            other = accounts.get(self.body().get("uuid"))
            if other is None or other["deleted"]:
                raise Error(404, 1005, "Unknown account")
            return {}
        if self.command == "POST" and path in ("push", "push/custom"):
            if not self.body().get("push_device_id"):
                raise Error(400, 1006, "No push device id")
            return {}
        if self.command == "DELETE" and path.startswith("account/"):
            target = accounts.get(path[len("account/"):])
            if target is None:
                raise Error(404, 1005, "Unknown account")
            target["deleted"] = True
            return {}
        if self.command == "POST" and path == "logout":
            tokens[self.headers.get("access_token")]["logged_out"] = True
            return {}
        raise Error(404, 404, "Not found")

    def handle_call(self):
        try:
            with lock:
                result = self.route()
            self.answer(200, result)
        except Error as e:
            self.answer(e.status, {"code": e.code, "message": e.message})

    do_GET = do_POST = do_DELETE = handle_call


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print(f"Passport stand-in on http://127.0.0.1:{server.server_port}/", flush=True)
    server.serve_forever()
