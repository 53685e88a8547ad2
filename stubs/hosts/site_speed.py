# Stands in for the download sources SpeedTest times: the three Ubuntu mirrors (mirrors.163.com,
# mirrors.aliyun.com, mirrors.huaweicloud.com) at /ubuntu-releases/22.04/ubuntu-22.04.5-desktop-amd64.iso
# and the site's test file at https://tv.speedhost.example/speedtest.bin and its mirror
# www.speedhost.example/tv/speedtest.bin. Each answers SIZE bytes at a steady RATE (streamed), so a
# run ends in seconds and measures about RATE; any other path is 404.
import time

HOSTS = ["mirrors.163.com", "mirrors.aliyun.com", "mirrors.huaweicloud.com",
         "tv.speedhost.example", "www.speedhost.example"]
ISO = "/ubuntu-releases/22.04/ubuntu-22.04.5-desktop-amd64.iso"
PATHS = {"tv.speedhost.example": "/speedtest.bin", "www.speedhost.example": "/tv/speedtest.bin"}
RATE = 4 * 1024 * 1024  # bytes a second
SIZE = 4 * 1024 * 1024
CHUNK = bytes(64 * 1024)


def handle(req):
    if req.path.split("?")[0] != PATHS.get(req.host, ISO):
        return None
    return 200, {"Content-Type": "application/octet-stream", "Content-Length": str(SIZE)}, steady()


def steady():
    t0, sent = time.monotonic(), 0
    while sent < SIZE:
        wait = t0 + sent / RATE - time.monotonic()
        if wait > 0:
            time.sleep(wait)
        n = min(len(CHUNK), SIZE - sent)
        yield CHUNK[:n]
        sent += n
