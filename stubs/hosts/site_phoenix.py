# Stands in for Phoenix (fengshows): the live auth-url Phoenix.live asks on api.fengshows.cn
# (GET /hub/live/auth-url?live_qa=&live_id=, an optional "token" header -> JSON), the sign-in on
# m.fengshows.com (POST /api/v3/mp/user/login, JSON phone and password -> data.token) and the live
# streams on ilive.fengshows.cn (http): fhd as an .flv file, hd as an HLS playlist whose live_url
# names a CDN host the app re-hosts to ilive. Stream addresses carry a signature ilive checks.
# The one account it accepts is in phoenix.json; a token is a keyed hash of its phone under a
# key made at start, so only tokens this run issued pass.
import hashlib
import hmac
import json
import os
import re
import time

import site_cctv
from common import serve_file

API, ILIVE, M = "api.fengshows.cn", "ilive.fengshows.cn", "m.fengshows.com"
HOSTS = [API, ILIVE, M]
HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "phoenix.json")) as f:
    ACCOUNT = json.load(f)
LIVE_IDS = ("fhzw", "fhzw720")
KEY = os.urandom(16)


def sign(text):
    return hmac.new(KEY, text.encode(), hashlib.sha256).hexdigest()


def answer(obj):
    return 200, {"Content-Type": "application/json; charset=utf-8"}, json.dumps(obj, ensure_ascii=False).encode()


def handle(req):
    path = req.path.split("?")[0]
    if req.host == API and path == "/hub/live/auth-url":
        return auth_url(req)
    if req.host == M and path == "/api/v3/mp/user/login" and req.method == "POST":
        return login(req)
    if req.host == ILIVE:
        return stream(req, path)
    return None


def auth_url(req):
    live_id, qa = req.query.get("live_id", ""), req.query.get("live_qa", "")
    if live_id not in LIVE_IDS:
        return answer({"status": 404, "message": "直播不存在：" + live_id})
    if qa == "fhd":
        if not hmac.compare_digest(req.headers.get("token") or "", sign(ACCOUNT["phone"])):
            return answer({"status": 401, "message": "登录已失效，请重新登录"})
        path = "/live/%s/fhd.flv" % live_id
        return answer({"status": 0, "data": {"live_url": "http://%s%s?sign=%s" % (ILIVE, path, sign(path))}})
    if qa == "hd":
        path = "/live/%s/hd.m3u8" % live_id
        return answer({"status": 0, "data": {"live_url": "https://pull.fengshows.cn%s?sign=%s" % (path, sign(path))}})
    return answer({"status": 400, "message": "不支持的清晰度：" + qa})


def login(req):
    try:
        body = json.loads(req.body or b"{}")
    except ValueError:
        return 400, {"Content-Type": "text/plain"}, b"bad json"
    if body.get("phone") != ACCOUNT["phone"] or body.get("password") != ACCOUNT["password"]:
        return answer({"status": 1001, "message": "手机号或密码错误", "data": None})
    return answer({"status": 0, "message": "登录成功", "data": {"token": sign(ACCOUNT["phone"])}})


def stream(req, path):
    m = re.fullmatch(r"/live/(\w+)/(fhd\.flv|hd\.m3u8|(\d+)\.ts)", path)
    if not m or m.group(1) not in LIVE_IDS:
        return None
    if m.group(3) is not None:
        seq, now = int(m.group(3)), int(time.time()) // site_cctv.SEG_SECONDS
        if not now - 3 * site_cctv.WINDOW <= seq <= now:
            return None
        return serve_file(req, os.path.join(site_cctv.MEDIA, "seg%d.ts" % (seq % site_cctv.LOOP)), "video/mp2t")
    if not hmac.compare_digest(req.query.get("sign", ""), sign(path)):
        return 403, {"Content-Type": "text/plain"}, b"bad sign"
    if m.group(2) == "fhd.flv":
        return serve_file(req, os.path.join(HERE, "media", "phoenix.flv"), "video/x-flv")
    now = int(time.time()) // site_cctv.SEG_SECONDS
    return 200, {"Content-Type": "application/vnd.apple.mpegurl"}, \
        site_cctv.playlist(now - site_cctv.WINDOW + 1, now).encode()
