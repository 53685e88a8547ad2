# Stands in for the app's own server, which UpdateManager and DiagUploader reach at
# https://tv.app.example/ and its mirror https://www.app.example/tv/. Each serves version.json
# (a version code one above the app's manifest, and the sha256 of the apk it names), that apk,
# built at start with aapt from the app's manifest and resources at the higher version code, and
# a diagnostics endpoint (POST diag, JSON {kind, data}) that appends what it accepts to
# target/stubs/diag-received.jsonl.
import hashlib
import json
import os
import re
import subprocess
import threading

from common import serve_file

HOSTS = ["tv.app.example", "www.app.example"]
PREFIX = {"tv.app.example": "/", "www.app.example": "/tv/"}
ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", ".."))
OUT = os.path.join(ROOT, "target", "stubs")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
DIAG_LOG = os.path.join(OUT, "diag-received.jsonl")
LOCK = threading.Lock()

with open(MANIFEST, encoding="utf-8") as f:
    VERSION_CODE = int(re.search(r'android:versionCode="(\d+)"', f.read()).group(1)) + 1
VERSION_NAME = "1.%d" % (VERSION_CODE - 1)
APK_NAME = "lanronia-tv-%d.apk" % VERSION_CODE
APK = os.path.join(OUT, APK_NAME)
os.makedirs(OUT, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-M", MANIFEST, "-S", os.path.join(ROOT, "src", "main", "res"),
                "-I", FRAMEWORK, "--version-code", str(VERSION_CODE), "--version-name", VERSION_NAME,
                "--replace-version", "-F", APK], check=True, capture_output=True)
with open(APK, "rb") as f:
    SHA256 = hashlib.sha256(f.read()).hexdigest()


def handle(req):
    prefix = PREFIX[req.host]
    path = req.path.split("?")[0]
    if not path.startswith(prefix):
        return None
    name = path[len(prefix):]
    if name == "version.json" and req.method == "GET":
        info = {"versionCode": VERSION_CODE, "versionName": VERSION_NAME,
                "changelog": "修复若干播放问题，提升启动速度。", "apk": APK_NAME, "sha256": SHA256}
        return 200, {"Content-Type": "application/json; charset=utf-8"}, json.dumps(info, ensure_ascii=False).encode()
    if name == APK_NAME and req.method in ("GET", "HEAD"):
        return serve_file(req, APK, "application/vnd.android.package-archive")
    if name == "diag" and req.method == "POST":
        try:
            msg = json.loads(req.body.decode("utf-8"))
            ok = isinstance(msg, dict) and isinstance(msg.get("kind"), str) and "data" in msg
        except ValueError:
            ok = False
        if not ok:
            return 400, {"Content-Type": "application/json"}, b'{"ok":false,"error":"need {kind, data}"}'
        with LOCK, open(DIAG_LOG, "a", encoding="utf-8") as f:
            f.write(json.dumps({"host": req.host, "kind": msg["kind"], "data": msg["data"]}, ensure_ascii=False) + "\n")
        return 200, {"Content-Type": "application/json"}, b'{"ok":true}'
    return None
