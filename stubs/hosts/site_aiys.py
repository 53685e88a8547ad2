# Stands in for api.aiys.net's parse API for video-account (视频号) share links, which CastExtractor
# asks: GET /api/wxsph?url=<share link> looks the link's id up among the works it knows and answers
# {"code":0,"msg":"ok","data":{"title","url"}} with the work's video address on its media host
# (finder.video.qq.com, the cast test host of stubs/netns), or a non-zero code and msg for a link
# it can't parse or a work it doesn't know.
import json
import re

HOSTS = ["api.aiys.net"]
MEDIA = "http://finder.video.qq.com"
WORKS = {  # share id -> work
    "Ab3xQ9": {"title": "小猫午睡", "url": MEDIA + "/media/clip.mp4"},
}


def handle(req):
    if req.method != "GET" or req.path.split("?")[0] != "/api/wxsph":
        return None
    m = re.fullmatch(r"https?://weixin\.qq\.com/sph/([A-Za-z0-9_-]+)/?", req.query.get("url", ""))
    if not m:
        answer = {"code": 400, "msg": "不是视频号分享链接"}
    elif m.group(1) not in WORKS:
        answer = {"code": 404, "msg": "作品不存在或已删除"}
    else:
        answer = {"code": 0, "msg": "ok", "data": WORKS[m.group(1)]}
    return 200, {"Content-Type": "application/json; charset=utf-8"}, json.dumps(answer, ensure_ascii=False).encode()
