# Stand-in for the app's server (https://service-api.example), which this machine cannot reach:
# it keeps in memory which qrs each token registered. Run: python3 stubs/server.py PORT
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

registered = {}  # token -> set of qrs


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        qrs = registered.setdefault(body["token"], set())
        endpoint = self.path.rsplit("/", 1)[-1]
        if endpoint == "register.php":
            qrs.add(body["qr"])
            reply = "ok"
        elif endpoint == "removeconn.php":
            qrs.discard(body["qr"])
            reply = "ok"
        elif endpoint == "check.php":
            reply = json.dumps(sorted(qrs)) if qrs else "error"
        else:
            return self.send_error(404)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(reply.encode())


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
