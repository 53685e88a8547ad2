# Stands in for the short-video site's video CDN, which the feed items' play addresses point at:
# GET /video/tos/<...>/<name>.mp4 on either host answers a 3 s placeholder clip (media/short.mp4,
# 360x640, with Range); any other path is 404.
import os
import re

from common import serve_file

HOSTS = ["v3-web.douyinvod.com", "v26-web.douyinvod.com"]
CLIP = os.path.join(os.path.dirname(os.path.abspath(__file__)), "media", "short.mp4")


def handle(req):
    if re.fullmatch(r"/video/tos/[\w/-]+\.mp4", req.path.split("?")[0]):
        return serve_file(req, CLIP, "video/mp4")
    return None
