#!/usr/bin/env python3
# Stands in for the outside hosts the app reaches by name (CCTV, Phoenix, mirrors, update server):
# one loopback server that answers each name through the site_<name>.py module listing it.
# Usage: hosts.py <outdir>. Makes a self-signed certificate whose SAN lists every site host,
# writes <outdir>/truststore.p12 (password changeit) for the JVM, serves HTTP on 127.0.0.1:80 and
# HTTPS on 127.0.0.1:443 (a thread per connection; waits while another copy holds them), prints
# READY, and exits with its parent.
import glob, importlib, os, ssl, subprocess, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
SITES = {}  # host name -> site module
for f in sorted(glob.glob(os.path.join(HERE, "site_*.py"))):
    mod = importlib.import_module(os.path.basename(f)[:-3])
    for h in mod.HOSTS:
        SITES[h] = mod


class Req:
    def __init__(self, h):
        self.method, self.path, self.headers = h.command, h.path, h.headers
        self.host = (h.headers.get("Host") or "").split(":")[0].lower()
        self.query = {k: v[0] for k, v in parse_qs(urlsplit(h.path).query).items()}
        n = int(h.headers.get("Content-Length") or 0)
        self.body = h.rfile.read(n) if n else b""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self):
        req = Req(self)
        site = SITES.get(req.host)
        res = site.handle(req) if site else None
        status, headers, body = res if res else (404, {"Content-Type": "text/plain"}, b"not found")
        self.send_response(status)
        for k, v in headers.items():
            self.send_header(k, v)
        if isinstance(body, bytes):
            self.send_header("Content-Length", str(len(body)))
            body = [body]
        elif not any(k.lower() == "content-length" for k in headers):
            self.send_header("Connection", "close")
            self.close_connection = True
        self.end_headers()
        if self.command != "HEAD":
            for chunk in body:
                self.wfile.write(chunk)

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = do_OPTIONS = answer

    def handle(self):
        try:
            super().handle()
        except (ConnectionError, ssl.SSLError, TimeoutError):
            pass

    def log_message(self, fmt, *args):
        pass


class TlsServer(ThreadingHTTPServer):
    # The handshake runs on the connection's own thread, so a slow client can't hold up accept.
    def finish_request(self, request, client_address):
        try:
            request = self.ctx.wrap_socket(request, server_side=True)
        except (OSError, ssl.SSLError):
            return
        super().finish_request(request, client_address)


def make_cert(outdir):
    # Kept while it names the same hosts, so a JVM that loaded the trust store early still trusts it.
    os.makedirs(outdir, exist_ok=True)
    key, crt, store, names = (os.path.join(outdir, n) for n in ("key.pem", "cert.pem", "truststore.p12", "names"))
    san = ",".join("DNS:" + h for h in sorted(SITES))
    if all(os.path.exists(f) for f in (key, crt, store, names)) and open(names).read() == san:
        return crt, key
    subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
                    "-nodes", "-keyout", key, "-out", crt, "-days", "3650", "-subj", "/CN=hosts stand-in",
                    "-addext", "subjectAltName=" + san], check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "hosts", "-file", crt, "-keystore", store,
                    "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    with open(names, "w") as f:
        f.write(san)
    return crt, key


def main():
    with open(os.path.join(HERE, "hosts")) as f:
        missing = set(SITES) - set(f.read().split())
    if missing:  # the JVM could not resolve them
        sys.exit("not in stubs/hosts/hosts: " + " ".join(sorted(missing)))
    crt, key = make_cert(sys.argv[1])
    if sys.argv[2:] == ["--cert-only"]:  # the build makes the trust store before any test runs
        return
    ThreadingHTTPServer.daemon_threads = True
    parent = os.getppid()
    http = https = None
    while https is None:  # another checkout's copy may hold the ports for a while: wait for it
        try:
            http = http or ThreadingHTTPServer(("127.0.0.1", 80), Handler)
            https = TlsServer(("127.0.0.1", 443), Handler)
        except OSError:
            if os.getppid() != parent:
                sys.exit(1)
            time.sleep(1)
    https.ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    https.ctx.load_cert_chain(crt, key)
    for s in (http, https):
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print("READY", flush=True)
    while os.getppid() == parent:  # the parent (a test JVM, a shell) has gone: stop too
        time.sleep(1)


if __name__ == "__main__":
    main()
