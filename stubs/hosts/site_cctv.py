# Stands in for CCTV's live service: the live-address endpoint CctvLiveResolver asks on live.cctv.cn
# (GET /api/live?livePid=&channel=&defn= -> JSON) and the *.ysp.cctv.cn hosts serving each
# channel's live HLS playlist, which moves on with the clock over placeholder segments in media/.
import json
import os
import re
import time

from common import serve_file

RESOLVER = "live.cctv.cn"
YSP = ["mobilelive.ysp.cctv.cn", "bkmobilelive.ysp.cctv.cn"]
HOSTS = [RESOLVER] + YSP
CHANNELS = {"2024078201": "600001859"}  # channel id -> live pid (cctv1)
DEFNS = ("fhd", "shd", "hd")
MEDIA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "media")
SEG_SECONDS, LOOP, WINDOW = 2, 5, 4  # media/seg0..4.ts play as one 10 s loop; 4 in a playlist


def handle(req):
    if req.host == RESOLVER:
        return resolve(req) if req.path.startswith("/api/live?") else None
    m = re.fullmatch(r"/live/(\d+)/(\w+)/(index\.m3u8|(\d+)\.ts)", req.path.split("?")[0])
    if not m or CHANNELS.get(m.group(1)) is None or m.group(2) not in DEFNS:
        return None
    now = int(time.time()) // SEG_SECONDS
    if m.group(4) is None:
        return 200, {"Content-Type": "application/vnd.apple.mpegurl"}, playlist(now - WINDOW + 1, now).encode()
    seq = int(m.group(4))
    if not now - 3 * WINDOW <= seq <= now:
        return None
    return serve_file(req, os.path.join(MEDIA, "seg%d.ts" % (seq % LOOP)), "video/mp2t")


def resolve(req):
    q = req.query
    channel, pid, defn = q.get("channel", ""), q.get("livePid", ""), q.get("defn", "")
    if CHANNELS.get(channel) != pid:
        answer = {"code": 404, "msg": "no live stream for channel %s pid %s" % (channel, pid)}
    elif defn not in DEFNS:
        answer = {"code": 400, "msg": "unknown defn " + defn}
    else:
        answer = {"code": 0, "msg": "ok", "data": {
            "host": YSP[0], "backupHost": YSP[1], "livePid": pid, "cdn": "ysp",
            "path": "/live/%s/%s/index.m3u8" % (channel, defn)}}
    return 200, {"Content-Type": "application/json"}, json.dumps(answer).encode()


def playlist(first, last):
    # The loop restarts its timestamps at every seg0, so a discontinuity is marked there.
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEG_SECONDS,
             "#EXT-X-MEDIA-SEQUENCE:%d" % first, "#EXT-X-DISCONTINUITY-SEQUENCE:%d" % (first // LOOP)]
    for seq in range(first, last + 1):
        if seq % LOOP == 0:
            lines.append("#EXT-X-DISCONTINUITY")
        lines += ["#EXTINF:%d.000," % SEG_SECONDS, "%d.ts" % seq]
    return "\n".join(lines) + "\n"
