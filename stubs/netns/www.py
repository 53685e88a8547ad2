#!/usr/bin/env python3
# Stands in for web sites and media hosts a phone casts from (see host.sh, which runs this on the
# test host 203.0.113.2): answers GET on port 80 with the file under www/ that the path names (query
# left out), with Range, for every host name; prints READY.
import os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "hosts"))
from common import serve_file

WWW = os.path.join(os.path.dirname(os.path.abspath(__file__)), "www")
TYPES = {".html": "text/html; charset=utf-8", ".mp4": "video/mp4", ".m3u8": "application/vnd.apple.mpegurl",
         ".ts": "video/mp2t"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        path = os.path.normpath(self.path.split("?")[0]).lstrip("/")
        full = os.path.join(WWW, path)
        res = None if path.startswith("..") else serve_file(self, full, TYPES.get(os.path.splitext(path)[1], "application/octet-stream"))
        status, headers, body = res or (404, {"Content-Type": "text/plain"}, b"not found")
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        if isinstance(body, bytes):
            self.send_header("Content-Length", str(len(body)))
            body = [body]
        self.end_headers()
        for chunk in body:
            self.wfile.write(chunk)

    def log_message(self, fmt, *args):
        pass


ThreadingHTTPServer.daemon_threads = True
server = ThreadingHTTPServer(("0.0.0.0", 80), Handler)
print("READY", flush=True)
server.serve_forever()
