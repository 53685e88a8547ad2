# Helpers the site modules of the outside-hosts stand-in (hosts.py) share.
import os
import re


def serve_file(req, path, content_type):
    """Answers with the file at path, whole or the one byte range asked for (Range: bytes=a-b,
    a- or -n), streamed in chunks; None (404) when there is no such file."""
    if not os.path.isfile(path):
        return None
    size = os.path.getsize(path)
    start, end, status = 0, size - 1, 200
    m = re.fullmatch(r"bytes=(\d*)-(\d*)", (req.headers.get("Range") or "").strip())
    if m and (m.group(1) or m.group(2)):
        if m.group(1):
            start = int(m.group(1))
            end = min(int(m.group(2)), size - 1) if m.group(2) else size - 1
        else:
            start = max(0, size - int(m.group(2)))
        if start > end:
            return 416, {"Content-Range": "bytes */%d" % size}, b""
        status = 206
    headers = {"Content-Type": content_type, "Accept-Ranges": "bytes", "Content-Length": str(end - start + 1)}
    if status == 206:
        headers["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)

    def chunks():
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                data = f.read(min(65536, left))
                if not data:
                    break
                left -= len(data)
                yield data
    return status, headers, chunks()
