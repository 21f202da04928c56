#!/usr/bin/env python3
"""Stand-in for the tracker backend, which can't be had here: answers login and pulse calls for
the users on its command line and prints each pulse. Usage: backend.py PORT USER:PASSWORD ..."""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

USERS = dict(user.split(":", 1) for user in sys.argv[2:])


class Backend(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        form = {key: values[0] for key, values in parse_qs(body).items()}
        code, data = 404, None
        if (form.get("username"), form.get("password")) in USERS.items():
            if self.path.endswith("/api/login"):
                code, data = 200, {"token": secrets.token_hex(16)}
            elif self.path.endswith("/api/pulse"):
                code = 200
                print(f"pulse from {form['username']}: {form.get('latitude')}, {form.get('longitude')}", flush=True)
        answer = json.dumps({"data": data}).encode()
        self.send_response(code)
        self.end_headers()
        self.wfile.write(answer)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Backend).serve_forever()
