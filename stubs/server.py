#!/usr/bin/env python3
"""Stand-in for the app's backend (shared/api.md), in memory: HTTPS on 127.0.0.1:443 with the
certificate that the build makes in target/; HTTP on 127.0.0.1:80 only redirects there. Each text it "sends" is a
line of target/outbox.txt.
python3 stubs/server.py            serves until stopped
python3 stubs/server.py CMD ARG..  serves while CMD runs, then exits with its code"""
import json, os, random, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

OUTBOX = "target/outbox.txt"
lock = threading.Lock()
phones, users, networks, shares, downloads = {}, {}, {}, set(), set()


def text(cc, number, message):
    with open(OUTBOX, "a") as f:
        f.write(f"{cc} {number} {message}\n")


def error(message):
    return {"status": "error", "message": message}


def new_code(phone):
    phone["code"] = "%06d" % random.randrange(10 ** 6)
    text(phone["cc"], phone["number"], "Your verification code is " + phone["code"])


def send_sms(f):
    if not f.get("phone_number") or not f.get("country_code"):
        return error("Phone number is required")
    phone_id = str(len(phones) + 1)
    phones[phone_id] = phone = {"cc": f["country_code"], "number": f["phone_number"]}
    new_code(phone)
    return {"status": "success", "phone_id": phone_id}


def resend_sms(f):
    if f.get("phone_id") not in phones:
        return error("Unknown phone")
    new_code(phones[f["phone_id"]])
    return {"status": "sent", "message": "A new verification code has been sent"}


def verify(f):
    phone = phones.get(f.get("phone_id"))
    if not phone or not phone["code"] or phone["code"] != f.get("code"):
        return error("Invalid verification code")
    phone["code"] = None
    user = next((u for u in users.values() if (str(u["country_code"]), u["phone_number"]) == (phone["cc"], phone["number"])), None)
    if not user:
        user = {"id": len(users) + 1, "phone_number": phone["number"], "country_code": int(phone["cc"]), "max": 3, "download_count": 0}
        users[user["id"]] = user
    return {"status": "success", "user": user}


def user_of(f):
    return users.get(int(f.get("user_id") or 0))


def get_networks(f):
    user = user_of(f)
    if not user:
        return error("Unknown user")
    mine = [n for n in networks.values() if n["user_id"] == user["id"]]
    friends = []
    for nid in sorted({nid for nid, cc, number in shares if (cc, number) == (str(user["country_code"]), user["phone_number"])}):
        n, done = networks[nid], (user["id"], nid) in downloads
        friends.append({"id": nid, "ssid": n["ssid"], "password": n["password"], "sender_name": users[n["user_id"]]["phone_number"],
                        "is_locked": int(not done and user["download_count"] >= user["max"]), "is_downloaded": int(done)})
    return {"status": "success", "my_networks": [{k: n[k] for k in ("id", "ssid", "password", "security_type")} for n in mine],
            "friend_networks": friends}


def save_network(f):
    if not user_of(f):
        return error("Unknown user")
    if not f.get("ssid"):
        return error("SSID is required")
    nid = len(networks) + 1
    networks[nid] = {"id": nid, "user_id": user_of(f)["id"], "ssid": f["ssid"], "password": f.get("password", ""),
                     "security_type": int(f.get("security_type") or 0)}
    return {"status": "success"}


def edit_network(f):
    n = networks.get(int(f.get("network_id") or 0))
    if not n:
        return error("Unknown network")
    n.update(ssid=f.get("ssid", n["ssid"]), password=f.get("password", ""), security_type=int(f.get("security_type") or 0))
    return {"status": "success"}


def share_network(f):
    user, nid = user_of(f), int(f.get("network_id") or 0)
    if not user or networks.get(nid, {}).get("user_id") != user["id"]:
        return error("Unknown network")
    friends = json.loads(f.get("friends") or "[]")
    for friend in friends:
        shares.add((nid, str(friend["country_code"]), str(friend["phone_number"])))
        text(friend["country_code"], friend["phone_number"], f.get("message", ""))
    return {"status": "success", "message": f"Network shared with {len(friends)} friends"}


def download_file(f):
    user, nid = user_of(f), int(f.get("id") or 0)
    if not user or not any(s[0] == nid and s[1:] == (str(user["country_code"]), user["phone_number"]) for s in shares):
        return error("This network was not shared with you")
    if (user["id"], nid) in downloads:
        return {"status": "success", "is_updated_download_count": "0"}
    if user["download_count"] >= user["max"]:
        return error("No networks remaining")
    downloads.add((user["id"], nid))
    user["download_count"] += 1
    return {"status": "success", "is_updated_download_count": "1"}


def purchase(f):
    user = user_of(f)
    if not user:
        return error("Unknown user")
    user["max"] += 10
    return {"status": "success", "user": user}


CALLS = {c.__name__: c for c in (send_sms, resend_sms, verify, get_networks, save_network, edit_network,
                                  share_network, download_file, purchase)}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        fields = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        call = CALLS.get(self.path.rsplit("/", 1)[-1])
        with lock:
            answer = call(fields) if call else error("Unknown call")
        data = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


class Redirect(BaseHTTPRequestHandler):  # the backend takes no cleartext calls
    def do_POST(self):
        self.send_response(301)
        self.send_header("Location", "https://" + self.headers.get("Host", "") + self.path)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, *args):
        pass


class TLSServer(ThreadingHTTPServer):
    context = None

    def get_request(self):  # the certificate is read at the first connection: the build may make it after the start
        sock, addr = super().get_request()
        if not self.context:
            self.context = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
            self.context.load_cert_chain("target/server.crt", "target/server.key")
        return self.context.wrap_socket(sock, server_side=True), addr


if __name__ == "__main__":
    os.makedirs("target", exist_ok=True)
    open(OUTBOX, "w").close()
    servers = [ThreadingHTTPServer(("127.0.0.1", 80), Redirect), TLSServer(("127.0.0.1", 443), Handler)]
    threads = [threading.Thread(target=s.serve_forever, daemon=True) for s in servers]
    for t in threads:
        t.start()
    if len(sys.argv) > 1:
        sys.exit(subprocess.call(sys.argv[1:]))
    threads[0].join()
