#!/usr/bin/env python3
"""Plain stand-in for the device-management cloud platform the app talks to.

The real platform is a server that commands other machines; it is not rebuilt here. This is
our own small code, written from the app's calls (CloudProfile, ProfileSync, OperationService,
SplashScreenActivity, HttpRequests), Python 3 standard library only. It serves HTTPS on
127.0.0.1 and routes by path (the Host header only goes into "self" links):

  GET  /storage/d/SERVER_LIST_ID            the --servers XML file (no login)
  GET  /storage/d/DASHBOARD_TEMPLATE_ID     the --dashboard JSON file (no login)
  POST /devicecontrol/deviceCredentials     bootstrap login; 404 --accept-after times, then 201
  GET  /identity/externalIds/{type}/{value}
  POST /identity/globalIds/{id}/externalIds
  GET  /inventory/managedObjects[?fragmentType=&type=&pageSize=&currentPage=&withTotalPages=]
  POST /inventory/managedObjects
  GET  /inventory/managedObjects/{id}
  PUT  /inventory/managedObjects/{id}       merges the top-level fragments sent
  POST /measurement/measurements            kept and printed
  POST /event/events                        kept and printed
  POST /devicecontrol/operations            operator creates an operation (PENDING)
  GET  /devicecontrol/operations[?status=&deviceId=]
  PUT  /devicecontrol/operations/{id}       sets status (and what else is sent)
  POST /devicecontrol/notifications         Bayeux: handshake, subscribe, connect (long poll)

Logins: the bootstrap user (as "<user>" or "management/<user>") may only ask for device
credentials; the credentials handed to a device ("<tenant>/<username>" or "<username>") and the
optional operator login (--operator-user/--operator-password, as "<user>" or "<tenant>/<user>")
are valid for every platform path. Anything else gets 401.

Everything it answers is built from the requests and the files named on the command line; it
keeps state in memory only and prints one line per request and its answer.
"""

import argparse
import base64
import itertools
import json
import secrets
import ssl
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def now_iso():
    return datetime.now(timezone.utc).isoformat(timespec="milliseconds")


class Platform:
    """In-memory state of the platform; one lock, one condition for the long polls."""

    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.changed = threading.Condition(self.lock)
        self.ids = itertools.count(1)
        self.credential_requests = {}  # device request id -> 404s answered so far
        self.device_users = {}         # device request id -> credentials dict
        self.passwords = {}            # username -> password
        self.managed_objects = {}      # id -> dict
        self.external_ids = {}         # (type, value) -> managed object id
        self.measurements = []
        self.events = []
        self.operations = {}           # id -> dict (in creation order)
        self.clients = {}              # Bayeux clientId -> {"subscriptions": set, "queue": list}

    def next_id(self):
        return str(next(self.ids))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "CloudStandIn"
    platform = None  # set in main

    # ---- plumbing -------------------------------------------------------------------------

    def log_message(self, fmt, *args):
        pass  # one line per request is printed by answer()

    def handle(self):
        try:
            # The listening socket does not shake hands in accept(); do it here, on this
            # connection's own thread.
            self.request.do_handshake()
            super().handle()
        except (ssl.SSLError, ConnectionError, OSError) as e:
            print("connection from %s ended: %s" % (self.client_address[0], e), flush=True)

    def answer(self, status, body=None, content_type="application/json; charset=utf-8", note=None):
        if body is None:
            data = b""
        elif isinstance(body, (bytes, bytearray)):
            data = bytes(body)
        else:
            data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        if data:
            self.send_header("Content-Type", content_type)
        if status == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="Cumulocity"')
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        line = "%s %s -> %d" % (self.command, self.path, status)
        if note is not None:
            line += " " + note
        print(line, flush=True)

    def error(self, status, error, message):
        self.answer(status, {"error": error, "message": message})

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if not raw:
            return {}
        return json.loads(raw.decode("utf-8"))

    def login(self):
        """Returns "bootstrap", "device", "operator" or None for the request's basic auth."""
        value = self.headers.get("Authorization") or ""
        if not value.startswith("Basic "):
            return None
        try:
            user, _, password = base64.b64decode(value[6:]).decode("utf-8").partition(":")
        except (ValueError, UnicodeDecodeError):
            return None
        a = self.platform.args
        if password == a.bootstrap_password and user in (a.bootstrap_user, "management/" + a.bootstrap_user):
            return "bootstrap"
        if user.startswith(a.tenant + "/"):
            user = user[len(a.tenant) + 1:]
        if a.operator_user and user == a.operator_user and password == a.operator_password:
            return "operator"
        with self.platform.lock:
            if user in self.platform.passwords and self.platform.passwords[user] == password:
                return "device"
        return None

    def self_link(self, path):
        return "https://%s%s" % (self.headers.get("Host", "127.0.0.1"), path)

    # ---- dispatch -------------------------------------------------------------------------

    def do_GET(self):
        self.dispatch()

    def do_POST(self):
        self.dispatch()

    def do_PUT(self):
        self.dispatch()

    def dispatch(self):
        url = urlsplit(self.path)
        path = url.path.rstrip("/") or "/"
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        parts = path.strip("/").split("/")
        a = self.platform.args
        try:
            body = self.read_json() if self.command in ("POST", "PUT") else {}
        except ValueError as e:
            return self.error(422, "general/invalidJson", str(e))

        if self.command == "GET" and path == a.servers_path:
            return self.serve_file(a.servers, "application/xml; charset=utf-8")
        if self.command == "GET" and path == a.dashboard_path:
            return self.serve_file(a.dashboard, "application/json; charset=utf-8")

        who = self.login()
        if who is None:
            return self.error(401, "security/Unauthorized", "Invalid credentials!")
        if path == "/devicecontrol/deviceCredentials" and self.command == "POST":
            if who != "bootstrap":
                return self.error(403, "security/Forbidden", "Only the bootstrap user asks for device credentials")
            return self.device_credentials(body)
        if who == "bootstrap":
            return self.error(403, "security/Forbidden", "The bootstrap user may only ask for device credentials")

        route = (self.command, parts[0] if parts else "", len(parts))
        if route == ("GET", "identity", 4) and parts[1] == "externalIds":
            return self.get_external_id(parts[2], parts[3])
        if route == ("POST", "identity", 4) and parts[1] == "globalIds" and parts[3] == "externalIds":
            return self.post_external_id(parts[2], body)
        if parts[:2] == ["inventory", "managedObjects"]:
            if route == ("GET", "inventory", 2):
                return self.list_managed_objects(query)
            if route == ("POST", "inventory", 2):
                return self.create_managed_object(body)
            if route == ("GET", "inventory", 3):
                return self.get_managed_object(parts[2])
            if route == ("PUT", "inventory", 3):
                return self.update_managed_object(parts[2], body)
        if route == ("POST", "measurement", 2) and parts[1] == "measurements":
            return self.keep(self.platform.measurements, body, "/measurement/measurements/")
        if route == ("POST", "event", 2) and parts[1] == "events":
            return self.keep(self.platform.events, body, "/event/events/")
        if parts[:2] == ["devicecontrol", "operations"]:
            if route == ("POST", "devicecontrol", 2):
                return self.create_operation(body)
            if route == ("GET", "devicecontrol", 2):
                return self.list_operations(query)
            if route == ("PUT", "devicecontrol", 3):
                return self.update_operation(parts[2], body)
        if route == ("POST", "devicecontrol", 2) and parts[1] == "notifications":
            return self.notifications(body)
        return self.error(404, "general/notFound", "No route for %s %s" % (self.command, path))

    def serve_file(self, name, content_type):
        try:
            with open(name, "rb") as f:
                data = f.read()
        except OSError as e:
            return self.error(404, "general/notFound", str(e))
        self.answer(200, data, content_type)

    # ---- device credentials ---------------------------------------------------------------

    def device_credentials(self, body):
        p = self.platform
        request_id = str(body.get("id", ""))
        if not request_id:
            return self.error(422, "devicecontrol/invalidRequest", "id is missing")
        with p.lock:
            asked = p.credential_requests.get(request_id, 0)
            if asked < p.args.accept_after:
                p.credential_requests[request_id] = asked + 1
                credentials = None
            else:
                # Accepted: the counter starts again, a later request waits once more.
                p.credential_requests.pop(request_id, None)
                credentials = p.device_users.get(request_id)
                if credentials is None:
                    username = "device_" + request_id
                    credentials = {"id": request_id, "tenantId": p.args.tenant,
                                   "username": username, "password": secrets.token_urlsafe(12),
                                   "self": self.self_link("/devicecontrol/deviceCredentials/" + request_id)}
                    p.device_users[request_id] = credentials
                    p.passwords[username] = credentials["password"]
        if credentials is None:
            return self.error(404, "devicecontrol/Not Found",
                              "There is no newDeviceRequest for id = '%s' accepted yet" % request_id)
        self.answer(201, credentials, note="user %s/%s" % (credentials["tenantId"], credentials["username"]))

    # ---- identity -------------------------------------------------------------------------

    def get_external_id(self, kind, value):
        p = self.platform
        with p.lock:
            mo_id = p.external_ids.get((kind, value))
        if mo_id is None:
            return self.error(404, "identity/Not Found", "External id not found; external id = ID [type=%s, value=%s]" % (kind, value))
        self.answer(200, self.external_id_json(kind, value, mo_id))

    def post_external_id(self, mo_id, body):
        p = self.platform
        kind, value = body.get("type"), body.get("externalId")
        if not kind or not value:
            return self.error(422, "identity/invalidRequest", "type and externalId are required")
        with p.lock:
            if mo_id not in p.managed_objects:
                known = False
            else:
                known = True
                p.external_ids[(kind, str(value))] = mo_id
        if not known:
            return self.error(404, "inventory/Not Found", "Managed object %s not found" % mo_id)
        self.answer(201, self.external_id_json(kind, str(value), mo_id))

    def external_id_json(self, kind, value, mo_id):
        return {"externalId": value, "type": kind,
                "self": self.self_link("/identity/externalIds/%s/%s" % (kind, value)),
                "managedObject": {"id": mo_id, "self": self.self_link("/inventory/managedObjects/" + mo_id)}}

    # ---- inventory ------------------------------------------------------------------------

    def list_managed_objects(self, query):
        p = self.platform
        with p.lock:
            found = [mo for mo in p.managed_objects.values()
                     if ("fragmentType" not in query or query["fragmentType"] in mo)
                     and ("type" not in query or mo.get("type") == query["type"])]
            found = json.loads(json.dumps(found))
        page_size = int(query.get("pageSize", 5))
        current = int(query.get("currentPage", 1))
        statistics = {"pageSize": page_size, "currentPage": current}
        if query.get("withTotalPages") == "true":
            statistics["totalPages"] = (len(found) + page_size - 1) // page_size
        page = found[(current - 1) * page_size:current * page_size]
        self.answer(200, {"managedObjects": page, "statistics": statistics, "self": self.self_link(self.path)})

    def create_managed_object(self, body):
        p = self.platform
        with p.lock:
            mo = dict(body)
            mo["id"] = p.next_id()
            mo["self"] = self.self_link("/inventory/managedObjects/" + mo["id"])
            mo["creationTime"] = mo["lastUpdated"] = now_iso()
            p.managed_objects[mo["id"]] = mo
            reply = json.loads(json.dumps(mo))
        self.answer(201, reply, note="id %s" % reply["id"])

    def get_managed_object(self, mo_id):
        p = self.platform
        with p.lock:
            mo = p.managed_objects.get(mo_id)
            reply = json.loads(json.dumps(mo)) if mo is not None else None
        if reply is None:
            return self.error(404, "inventory/Not Found", "Managed object %s not found" % mo_id)
        self.answer(200, reply)

    def update_managed_object(self, mo_id, body):
        p = self.platform
        with p.lock:
            mo = p.managed_objects.get(mo_id)
            if mo is not None:
                for key, value in body.items():
                    if key not in ("id", "self", "creationTime"):
                        mo[key] = value
                mo["lastUpdated"] = now_iso()
                reply = json.loads(json.dumps(mo))
        if mo is None:
            return self.error(404, "inventory/Not Found", "Managed object %s not found" % mo_id)
        self.answer(200, reply, note="fragments %s" % ",".join(sorted(body)))

    # ---- measurements and events ----------------------------------------------------------

    def keep(self, store, body, prefix):
        p = self.platform
        with p.lock:
            item = dict(body)
            item["id"] = p.next_id()
            item["self"] = self.self_link(prefix + item["id"])
            item["creationTime"] = now_iso()
            store.append(item)
        self.answer(201, item, note=json.dumps(body))

    # ---- device control -------------------------------------------------------------------

    def create_operation(self, body):
        p = self.platform
        device_id = str(body.get("deviceId", ""))
        with p.lock:
            device = p.managed_objects.get(device_id)
            if device is not None:
                op = dict(body)
                op["id"] = p.next_id()
                op["deviceId"] = device_id
                op["deviceName"] = device.get("name")
                op["self"] = self.self_link("/devicecontrol/operations/" + op["id"])
                op["creationTime"] = now_iso()
                op["status"] = "PENDING"
                p.operations[op["id"]] = op
                # Queue it for every client subscribed to the device's channel; wake the polls.
                for client in p.clients.values():
                    if "/" + device_id in client["subscriptions"]:
                        client["queue"].append(op["id"])
                p.changed.notify_all()
                reply = json.loads(json.dumps(op))
        if device is None:
            return self.error(422, "devicecontrol/invalidRequest", "deviceId '%s' is no managed object" % device_id)
        self.answer(201, reply, note=json.dumps(body))

    def list_operations(self, query):
        p = self.platform
        with p.lock:
            found = [op for op in p.operations.values()
                     if ("status" not in query or op.get("status") == query["status"])
                     and ("deviceId" not in query or op.get("deviceId") == query["deviceId"])]
            found = json.loads(json.dumps(found))
        self.answer(200, {"operations": found, "statistics": {"pageSize": len(found), "currentPage": 1},
                          "self": self.self_link(self.path)})

    def update_operation(self, op_id, body):
        p = self.platform
        with p.lock:
            op = p.operations.get(op_id)
            if op is not None:
                for key, value in body.items():
                    if key not in ("id", "self", "creationTime", "deviceId"):
                        op[key] = value
                reply = json.loads(json.dumps(op))
        if op is None:
            return self.error(404, "devicecontrol/Not Found", "Operation %s not found" % op_id)
        self.answer(200, reply, note=json.dumps(body))

    # ---- Bayeux notifications -------------------------------------------------------------

    def notifications(self, body):
        messages = body if isinstance(body, list) else [body]
        replies = []
        for message in messages:
            replies.extend(self.bayeux(message))
        self.answer(200, replies, note=" ".join(
            "%s:%s" % (r.get("channel"), "ok" if r.get("successful") else r.get("error", "data"))
            for r in replies))

    def bayeux(self, message):
        p = self.platform
        channel = message.get("channel")
        client_id = message.get("clientId")
        reply = {"channel": channel}
        if message.get("id") is not None:
            reply["id"] = message["id"]
        if channel == "/meta/handshake":
            client_id = secrets.token_hex(12)
            with p.lock:
                p.clients[client_id] = {"subscriptions": set(), "queue": []}
            reply.update({"version": "1.0", "minimumVersion": "0.9", "clientId": client_id,
                          "supportedConnectionTypes": ["long-polling"], "successful": True})
            return [reply]
        with p.lock:
            client = p.clients.get(client_id)
        if client is None:
            reply.update({"successful": False, "error": "402::Unknown client",
                          "advice": {"reconnect": "handshake", "interval": 0}})
            if client_id is not None:
                reply["clientId"] = client_id
            return [reply]
        reply["clientId"] = client_id
        if channel == "/meta/subscribe":
            subscription = message.get("subscription")
            with p.lock:
                client["subscriptions"].add(subscription)
            reply.update({"subscription": subscription, "successful": True})
            return [reply]
        if channel == "/meta/connect":
            with p.changed:
                p.changed.wait_for(lambda: client["queue"] or client_id not in p.clients,
                                   timeout=p.args.poll_seconds)
                delivered = [{"channel": "/" + p.operations[op_id]["deviceId"],
                              "data": json.loads(json.dumps(p.operations[op_id]))}
                             for op_id in client["queue"]]
                del client["queue"][:]
            reply.update({"successful": True, "advice": {"interval": 0}})
            return delivered + [reply]
        reply.update({"successful": False, "error": "400::Unknown channel %s" % channel})
        return [reply]


def main():
    parser = argparse.ArgumentParser(description="Plain stand-in for the device-management cloud platform.")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--cert", required=True, help="PEM certificate (make-certs.sh makes it)")
    parser.add_argument("--key", required=True, help="PEM private key")
    parser.add_argument("--servers", required=True, help="XML server list served at --servers-path")
    parser.add_argument("--dashboard", required=True, help="JSON dashboard template served at --dashboard-path")
    parser.add_argument("--servers-path", default="/storage/d/SERVER_LIST_ID")
    parser.add_argument("--dashboard-path", default="/storage/d/DASHBOARD_TEMPLATE_ID")
    parser.add_argument("--bootstrap-user", required=True, help='e.g. devicebootstrap (also accepted as "management/<user>")')
    parser.add_argument("--bootstrap-password", required=True)
    parser.add_argument("--tenant", required=True, help="tenant id handed out with device credentials, e.g. t1")
    parser.add_argument("--accept-after", type=int, default=1,
                        help="404s a device's credentials request gets before the 201 (default 1)")
    parser.add_argument("--poll-seconds", type=float, default=10,
                        help="longest wait of a Bayeux connect before it answers empty (default 10)")
    parser.add_argument("--operator-user", help="optional operator login valid on every platform path")
    parser.add_argument("--operator-password")
    args = parser.parse_args()
    if args.operator_user and not args.operator_password:
        parser.error("--operator-user needs --operator-password")

    Handler.platform = Platform(args)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("cloud stand-in listening on https://127.0.0.1:%d (tenant %s)" % (args.port, args.tenant), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    sys.exit(main())
