#!/usr/bin/env python3
"""Stand-in for the LAN media server the TV app pairs with (ServerClient, ServerHomeActivity,
ServerSeriesActivity, LanPlaybackActivity), which can't be had here. A small working replacement
on loopback, state in memory: pairing with the code printed at start, a library built from a
folder (series = folder or loose video file, episodes = video files, cover.png/jpg, <stem>*.srt
subtitles) served with Range support, progress per episode, the phone cast and download pages,
one netdisk provider backed by a local folder, and a download queue that copies at a steady rate.

Usage: python3 mediaserver.py PORT [MEDIA_DIR [NETDISK_DIR]]   (PORT 0 = a free port)
The two folders (default: media/ and netdisk/ beside this file) are copied into a temp folder
first, so downloads and deletes never touch the originals. Prints "PAIR <code>" and
"READY http://127.0.0.1:<port>".
"""
import atexit, json, mimetypes, random, re, secrets, shutil, signal, struct, sys, tempfile
import threading, time, urllib.parse, urllib.request
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

HERE = Path(__file__).resolve().parent
VIDEO = {'.mp4', '.m4v', '.mkv', '.mov', '.ts', '.flv', '.webm'}
COVERS = ('cover.png', 'cover.jpg', 'poster.png', 'poster.jpg')
CHUNK, TICK, MAXC, DRIVER = 256, 0.25, 2, 'baidu'   # a download moves CHUNK bytes per TICK (1 KB/s)

lock = threading.RLock()
S = {'code': '%06d' % random.randrange(10 ** 6), 'tokens': set(), 'n': 0, 'seq': 0, 'cast': {}}
keys, series, eps, tasks = {}, {}, {}, []   # stable key -> id; id -> record; task queue in order
LIB = ND = None

def now_ms():
    return int(time.time() * 1000)

def new_id(prefix, key=None):
    key = key and prefix + key
    if key is None or key not in keys:
        S['n'] += 1
        if key is None: return prefix + str(S['n'])
        keys[key] = prefix + str(S['n'])
    return keys[key]

def get_series(key, title, group='', folder=None, hidden=False):
    sid = new_id('s', key)
    if sid not in series:
        series[sid] = {'id': sid, 'title': title, 'cover': None, 'sourceUrl': '', 'groupName': group,
                       'createdAt': now_ms(), 'updatedAt': now_ms(), 'eps': [], 'dir': folder,
                       'hidden': hidden, 'watched': 0}
    return series[sid]

def add_episode(s, key, name, path=None, url='', task=None, nd=''):
    eid = new_id('e', key)
    if eid not in eps:
        eps[eid] = {'id': eid, 'sid': s['id'], 'name': name, 'path': path, 'url': url, 'task': None,
                    'nd': '', 'seconds': 0.0, 'duration': 0}
        s['eps'].append(eid)
        s['updatedAt'] = now_ms()
    e = eps[eid]
    if task: e['task'] = task
    if nd: e['nd'] = nd
    return e

def drop_episode(e):
    eps.pop(e['id'], None)
    s = series.get(e['sid'])
    if s and e['id'] in s['eps']: s['eps'].remove(e['id'])
    if s and not s['eps']: series.pop(s['id'], None)

def find_task(tid):
    return next((t for t in tasks if t['id'] == tid), None)

def pending(e):
    t = find_task(e['task'])
    return t is not None and t['status'] != 'ready'

def ep_status(e):
    t = find_task(e['task'])
    if t and t['status'] != 'ready':
        return {'downloading': 'downloading', 'failed': 'failed'}.get(t['status'], 'queued')
    return 'ready' if e['url'] or (e['path'] and e['path'].is_file()) else 'failed'

def mp4_duration(p):
    """Seconds from the MP4 movie header (mvhd), 0 when there is none."""
    try:
        with p.open('rb') as f: data = f.read(1 << 22)
    except OSError:
        return 0
    i = data.find(b'mvhd')
    if i < 0 or len(data) < i + 36: return 0
    ts, d = struct.unpack('>IQ', data[i + 24:i + 36]) if data[i + 4] else struct.unpack('>II', data[i + 16:i + 24])
    return round(d / ts, 3) if ts else 0

def scan():
    """Adds new video files under LIB (keeping ids of known ones), drops episodes whose file is
    gone, and counts the visible library."""
    for top in sorted(LIB.iterdir()):
        if top.name.endswith('.part'): continue
        files = sorted(f for f in (top.iterdir() if top.is_dir() else [top]) if f.suffix.lower() in VIDEO)
        if not files: continue
        s = get_series('lib:' + top.name, top.name if top.is_dir() else top.stem,
                       folder=top if top.is_dir() else None)
        s['cover'] = next((top / c for c in COVERS if top.is_dir() and (top / c).is_file()), None)
        for f in files: add_episode(s, 'lib:' + str(f.relative_to(LIB)), f.stem, path=f)
    for e in list(eps.values()):
        if e['path'] and not e['path'].exists() and not pending(e): drop_episode(e)
    shown = [s for s in series.values() if not s['hidden']]
    return {'series': len(shown), 'episodes': sum(len(s['eps']) for s in shown)}

def subtitles(e):
    p = e['path']
    if not p: return []
    return sorted(x for x in p.parent.glob('*') if x.suffix in ('.srt', '.vtt')
                  and (x.stem == p.stem or x.name.startswith(p.stem + '.')))

def ep_json(e, i):
    st, t, p = ep_status(e), find_task(e['task']), e['path']
    if st == 'ready' and p and not e['duration']: e['duration'] = mp4_duration(p)
    play = (e['url'] or '/stream/%s%s' % (e['id'], p.suffix)) if st == 'ready' else ''
    return {'id': e['id'], 'name': e['name'], 'status': st, 'kind': 'url' if e['url'] else 'file',
            'playUrl': play, 'error': t['error'] if t else ('' if st == 'ready' else '文件不存在'),
            'number': i + 1, 'index': i, 'segments': chunks(t['totalBytes']) if t else 0,
            'done': chunks(t['bytes']) if t else 0, 'duration': e['duration'],
            'bytes': p.stat().st_size if st == 'ready' and p else 0,
            'positionMs': int(e['seconds'] * 1000), 'active': st == 'downloading'}

def series_json(s):
    return {'id': s['id'], 'title': s['title'], 'cover': '/cover/' + s['id'] if s['cover'] else '',
            'sourceUrl': s['sourceUrl'], 'groupName': s['groupName'], 'createdAt': s['createdAt'],
            'updatedAt': s['updatedAt'], 'episodes': [ep_json(eps[i], n) for n, i in enumerate(s['eps'])]}

def delete_episode(e):
    t = find_task(e['task'])
    if t and t['status'] != 'ready': remove_task(t)
    p = e['path']
    if p and LIB in p.parents:
        p.unlink(missing_ok=True)
        for x in subtitles(e): x.unlink()
    drop_episode(e)

# ---- downloads: a queue of tasks copying a source (file or URL) into the library ----

def chunks(n):
    return -(-n // CHUNK)

def add_task(title, kind, engine, src, dest, s, key, nd=''):
    t = {'id': new_id('t'), 'title': title, 'kind': kind, 'engine': engine, 'src': src, 'dest': dest,
         'status': 'queued', 'bytes': 0, 'totalBytes': src.stat().st_size if isinstance(src, Path) else 0,
         'error': '', 'speed': 0, 'data': None}
    tasks.append(t)
    add_episode(s, key, dest.stem, path=dest, task=t['id'], nd=nd)
    return t

def part(t):
    return t['dest'].with_name(t['dest'].name + '.part')

def remove_task(t):
    tasks.remove(t)
    if t['status'] != 'ready':
        part(t).unlink(missing_ok=True)
        for e in list(eps.values()):
            if e['task'] == t['id'] and not e['path'].exists(): drop_episode(e)

def task_json(t):
    st, size = t['status'], t['totalBytes']
    return {'id': t['id'], 'title': t['title'], 'kind': t['kind'], 'engine': t['engine'], 'status': st,
            'done': chunks(t['bytes']), 'total': chunks(size), 'bytes': t['bytes'], 'totalBytes': size,
            'progress': round(100.0 * t['bytes'] / size, 1) if size else 0,
            'duration': mp4_duration(t['dest']) if st == 'ready' else 0, 'error': t['error'],
            'speed': t['speed'] if st == 'downloading' else 0, 'canPause': st in ('queued', 'downloading'),
            'canRetry': st == 'failed', 'canDelete': True, 'canMove': st != 'ready'}

def control(t, action):
    i, st = tasks.index(t), t['status']
    if action in ('up', 'down'):
        j = i - 1 if action == 'up' else i + 1
        if 0 <= j < len(tasks): tasks[i], tasks[j] = tasks[j], tasks[i]
    elif action == 'pause' and st in ('queued', 'downloading'): t['status'] = 'paused'
    elif action == 'resume' and st in ('paused', 'failed'): t.update(status='queued', error='')
    elif action == 'retry' and st != 'ready':
        part(t).unlink(missing_ok=True)
        t.update(status='queued', error='', bytes=0, data=None)
    elif action == 'delete': remove_task(t)
    elif action not in ('pause', 'resume', 'retry'): raise ValueError('unknown action ' + action)

def load(src):
    if isinstance(src, Path):
        if not src.is_file(): raise OSError('源文件不存在')
        return src.read_bytes()
    with urllib.request.urlopen(src, timeout=20) as r: return r.read()

def worker():
    while True:
        time.sleep(TICK)
        with lock:
            running = [t for t in tasks if t['status'] == 'downloading']
            for t in tasks:
                if len(running) >= MAXC: break
                if t['status'] == 'queued':
                    t['status'] = 'downloading'
                    running.append(t)
        for t in running:
            data = t['data']
            if data is None:
                try: data = load(t['src'])
                except Exception as exc:
                    with lock:
                        if t['status'] == 'downloading': t.update(status='failed', error=str(getattr(exc, 'reason', exc)))
                    continue
            with lock:
                if t['status'] != 'downloading' or t not in tasks: continue
                t['data'], t['totalBytes'] = data, len(data)
                piece = data[t['bytes']:t['bytes'] + CHUNK]
                part(t).parent.mkdir(parents=True, exist_ok=True)
                with part(t).open('ab' if t['bytes'] else 'wb') as f: f.write(piece)
                t['bytes'] += len(piece)
                t['speed'] = int(len(piece) / TICK)
                if t['bytes'] >= len(data):
                    part(t).replace(t['dest'])
                    t.update(status='ready', data=None, speed=0)
                    scan()

# ---- netdisk: one provider backed by the folder ND ----

def nd_file(path):
    f = (ND / (path or '/').strip('/')).resolve()
    if (f != ND and ND not in f.parents) or not f.exists(): raise KeyError(path)
    return f

def nd_rel(f):
    return '/' + str(f.relative_to(ND))

def human(n):
    for unit in ('B', 'KB', 'MB', 'GB'):
        if n < 1024 or unit == 'GB': return '%d B' % n if unit == 'B' else '%.1f %s' % (n, unit)
        n /= 1024.0

def nd_target(f):
    """Where a netdisk file lands in the library: (series, episode key, destination)."""
    r = f.relative_to(ND)
    if len(r.parts) == 1:
        return get_series('lib:' + f.name, f.stem), 'lib:' + f.name, LIB / f.name
    top = r.parts[0]
    return get_series('lib:' + top, top, folder=LIB / top), 'lib:%s/%s' % (top, f.name), LIB / top / f.name

def nd_download(path):
    f = nd_file(path)
    files = sorted(x for x in f.rglob('*') if x.suffix.lower() in VIDEO) if f.is_dir() else [f]
    if not f.is_dir() and f.suffix.lower() not in VIDEO: raise ValueError('不是视频文件')
    out = []
    for x in files:
        s, key, dest = nd_target(x)
        out.append(add_task(x.name, 'netdisk', DRIVER, x, dest, s, key, nd=nd_rel(x)))
    return out

def nd_delete(paths):
    deleted = 0
    for p in paths:
        try: f = nd_file(p)
        except KeyError: continue
        if f == ND: continue
        shutil.rmtree(f) if f.is_dir() else f.unlink()
        deleted += 1
    ok = deleted == len(paths) and deleted > 0
    return {'ok': ok, 'deleted': deleted, 'message': '' if ok else '部分文件不存在或不能删除'}

def nd_ready(path):
    e = next((e for e in eps.values() if e['nd'] == path and ep_status(e) == 'ready'), None)
    return e and {'playUrl': ep_json(e, 0)['playUrl'], 'episodeId': e['id']}

# ---- HTTP ----

ROUTES = []

class Denied(Exception):
    pass

def route(method, pattern, auth=True):
    def add(fn):
        ROUTES.append((method, re.compile(pattern + '$'), auth, fn))
        return fn
    return add

def body(h):
    try: return json.loads(h.body or b'{}')
    except ValueError: raise ValueError('bad json')

def check_driver(h):
    d = h.q.get('driver') or (body(h).get('driver') if h.command == 'POST' else '')
    if d and d != DRIVER: raise KeyError(d)

@route('POST', '/api/pair', auth=False)
def pair(h):
    if str(body(h).get('code', '')).strip() != S['code']:
        return 403, {'error': '配对码错误'}
    token = secrets.token_hex(16)
    S['tokens'].add(token)
    return 200, {'token': token}

@route('GET', '/api/library')
def library(h):
    return 200, [series_json(s) for s in series.values() if not s['hidden']]

@route('GET', '/api/recent')
def recent(h):
    seen = sorted((s for s in series.values() if s['watched'] and not s['hidden']), key=lambda s: -s['watched'])
    return 200, [series_json(s) for s in seen]

@route('GET', '/api/series/([^/]+)')
def one_series(h, sid):
    return 200, series_json(series[sid])

@route('POST', '/api/series/([^/]+)/delete')
def delete_series(h, sid):
    s = series[sid]
    for eid in list(s['eps']): delete_episode(eps[eid])
    if s['dir'] and s['dir'].is_dir(): shutil.rmtree(s['dir'])
    series.pop(sid, None)
    return 200, {'ok': True}

@route('POST', '/api/episode/([^/]+)/delete')
def delete_ep(h, eid):
    delete_episode(eps[eid])
    return 200, {'ok': True}

@route('GET', '/api/episode/([^/]+)/subtitles')
def ep_subs(h, eid):
    out = []
    for i, x in enumerate(subtitles(eps[eid])):
        lang = x.name[len(eps[eid]['path'].stem):].strip('.').split('.')[0]
        lang = lang if lang != x.suffix[1:] else 'und'
        out.append({'id': '%s-%d' % (eid, i), 'language': lang, 'format': x.suffix[1:],
                    'url': '/sub/%s/%d%s' % (eid, i, x.suffix)})
    return 200, out

@route('POST', '/api/scan')
def do_scan(h):
    return 200, scan()

@route('GET', '/api/cast/latest')
def cast_latest(h):
    return 200, dict({'seq': S['seq'], 'seriesId': '', 'episodeId': '', 'title': '', 'kind': ''}, **S['cast'])

@route('GET', '/api/progress/([^/]+)')
def get_progress(h, eid):
    e = eps[eid]
    if not e['duration'] and e['path']: e['duration'] = mp4_duration(e['path'])
    return 200, {'id': eid, 'seconds': e['seconds'], 'duration': e['duration']}

@route('POST', '/api/progress')
def post_progress(h):
    b = body(h)
    e = eps[str(b.get('id', ''))]
    e['seconds'] = max(0.0, float(b.get('seconds', 0)))
    series[e['sid']]['watched'] = now_ms()
    return 200, {'ok': True}

@route('GET', '/api/downloads')
def downloads(h):
    active = [t for t in tasks if t['status'] == 'downloading']
    return 200, {'active': len(active), 'maxConcurrent': MAXC, 'totalSpeed': sum(t['speed'] for t in active),
                 'tasks': [task_json(t) for t in tasks]}

@route('POST', '/api/download/([^/]+)/([^/]*)')
def download_control(h, tid, action):
    t = find_task(tid)
    if t is None: raise KeyError(tid)
    control(t, action)
    return 200, {'ok': True}

@route('GET', '/api/netdisk/providers')
def nd_providers(h):
    return 200, [{'id': DRIVER, 'label': '网盘', 'enabled': True, 'installed': True, 'loggedIn': True,
                  'available': True, 'note': 'stand-in: a local folder'}]

@route('GET', '/api/netdisk/status')
def nd_status(h):
    check_driver(h)
    return 200, {'driver': DRIVER, 'loggedIn': True}

@route('GET', '/api/netdisk/list')
def nd_list(h):
    check_driver(h)
    f = nd_file(h.q.get('path', '/'))
    if not f.is_dir(): raise ValueError('不是目录')
    items = sorted(f.iterdir(), key=lambda x: (not x.is_dir(), x.name))
    return 200, {'path': h.q.get('path', '/'), 'items': [
        {'name': x.name, 'path': nd_rel(x), 'isDir': x.is_dir(), 'size': '' if x.is_dir() else human(x.stat().st_size),
         'date': time.strftime('%Y-%m-%d %H:%M', time.localtime(x.stat().st_mtime))} for x in items]}

@route('POST', '/api/netdisk/download')
def nd_download_route(h):
    check_driver(h)
    b = body(h)
    if 'paths' in b:
        jobs = [t for p in b['paths'] for t in nd_download(p)]
        return 200, {'ok': True, 'jobs': [{'id': t['id'], 'title': t['title']} for t in jobs]}
    path = nd_rel(nd_file(str(b.get('path', ''))))
    if b.get('play'):
        ready = nd_ready(path)
        if ready: return 200, dict(ready, jobId='')
        running = [t for t in tasks if t['status'] != 'ready' and isinstance(t['src'], Path) and nd_rel(t['src']) == path]
        jobs = running or nd_download(path)
        return 200, {'playUrl': '', 'episodeId': '', 'jobId': jobs[0]['id']}
    jobs = nd_download(path)
    return 200, {'ok': True, 'jobId': jobs[0]['id'] if jobs else '', 'jobs': [{'id': t['id']} for t in jobs]}

@route('POST', '/api/netdisk/series')
def nd_series(h):
    check_driver(h)
    f = nd_file(str(body(h).get('path', '')))
    files = sorted(x for x in f.rglob('*') if x.suffix.lower() in VIDEO) if f.is_dir() else [f]
    s = get_series('nd:' + nd_rel(f), f.name if f.is_dir() else f.stem, '网盘', hidden=True)
    for x in files: add_episode(s, 'nd:' + nd_rel(x), x.stem, path=x, nd=nd_rel(x))
    return 200, {'seriesId': s['id'], 'count': len(s['eps'])}

@route('POST', '/api/netdisk/delete')
def nd_delete_route(h):
    check_driver(h)
    b = body(h)
    return 200, nd_delete([str(p) for p in b['paths']] if 'paths' in b else [str(b.get('path', ''))])

@route('GET', '/api/netdisk/jobs')
def nd_jobs(h):
    state = {'ready': 'done', 'failed': 'failed'}
    return 200, [{'id': t['id'], 'title': t['title'], 'status': state.get(t['status'], 'running'),
                  'error': t['error']} for t in tasks if t['kind'] == 'netdisk']

@route('GET', '/api/netdisk/episode')
def nd_episode(h):
    check_driver(h)
    ready = nd_ready(h.q.get('path', ''))
    if not ready: raise KeyError('episode')
    return 200, ready

@route('GET', r'/stream/([^/.]+)(\.\w+)?')
def stream(h, eid, ext):
    p = eps[eid]['path']
    if not p or not p.is_file(): raise KeyError(eid)
    return 200, p

@route('GET', '/cover/([^/]+)')
def cover(h, sid):
    return 200, series[sid]['cover'] or None

@route('GET', r'/sub/([^/]+)/(\d+)\.\w+', auth=False)
def subtitle(h, eid, i):
    x = subtitles(eps[eid])[int(i)]
    return 200, x, 'text/vtt' if x.suffix == '.vtt' else 'application/x-subrip; charset=utf-8'

def page(title, content, status=200):
    return status, ('<!doctype html><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
                    '<title>%s</title><h2>%s</h2>%s' % (title, title, content))

def phone_form(h):
    if h.q.get('t') not in S['tokens']: raise Denied
    return {k: v[0].strip() for k, v in urllib.parse.parse_qs(h.body.decode('utf-8', 'replace')).items()}

@route('(GET|POST)', '/cast', auth=False)
def cast_page(h, method):
    f, msg = phone_form(h), ''
    if method == 'POST':
        addr, title, pick = f.get('address', ''), f.get('title', ''), f.get('episode', '')
        if pick in eps:
            e = eps[pick]
            S['cast'] = {'seriesId': e['sid'], 'episodeId': pick, 'title': e['name'], 'kind': 'file'}
        elif '://' in addr:
            key = 'cast:%d' % (S['seq'] + 1)
            title = title or addr.split('?')[0].rstrip('/').rsplit('/', 1)[-1] or addr
            s = get_series(key, title, '投屏')
            s['sourceUrl'] = addr
            e = add_episode(s, key, title, url=addr)
            S['cast'] = {'seriesId': s['id'], 'episodeId': e['id'], 'title': title, 'kind': 'url'}
        if pick in eps or '://' in addr:
            S['seq'] += 1
            S['cast']['seq'] = S['seq']
            msg = '<p>已投屏：%s</p>' % escape(S['cast']['title'])
        else: msg = '<p>请填写媒体地址或选择一个文件</p>'
    options = ''.join('<option value="%s">%s · %s</option>' % (e['id'], escape(series[e['sid']]['title']), escape(e['name']))
                      for e in eps.values() if not series[e['sid']]['hidden'] and ep_status(e) == 'ready')
    return page('投屏到电视', msg + '<form method="post"><p>媒体地址<br><input name="address" size="40"></p>'
                '<p>标题<br><input name="title"></p><p>或选择已有文件<br><select name="episode"><option value="">'
                '</option>%s</select></p><button>投屏</button></form>' % options)

@route('(GET|POST)', '/download', auth=False)
def download_page(h, method):
    f, msg = phone_form(h), ''
    if method == 'POST':
        addr = f.get('address', '')
        if '://' not in addr: msg = '<p>请填写下载地址</p>'
        else:
            name = urllib.parse.unquote(urllib.parse.urlsplit(addr).path.rstrip('/').rsplit('/', 1)[-1]) or 'video.mp4'
            name = name if Path(name).suffix.lower() in VIDEO else name + '.mp4'
            folder = re.sub(r'[/\\]', ' ', f.get('title', '')).strip(' .') or Path(name).stem
            s = get_series('lib:' + folder, folder, folder=LIB / folder)
            s['sourceUrl'] = addr
            t = add_task(folder + ' · ' + name, 'ffmpeg', 'http', addr, LIB / folder / name, s, 'lib:%s/%s' % (folder, name))
            msg = '<p>已添加下载：%s</p>' % escape(t['title'])
    rows = ''.join('<li>%s · %s · %s</li>' % (escape(t['title']), t['status'], task_json(t)['progress']) for t in tasks)
    return page('下载到服务器', msg + '<form method="post"><p>视频地址<br><input name="address" size="40"></p>'
                '<p>剧集名<br><input name="title"></p><button>下载</button></form><ul>%s</ul>' % rows)

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.serve()

    def do_POST(self):
        self.serve()

    def serve(self):
        u = urllib.parse.urlsplit(self.path)
        self.q = {k: v[0] for k, v in urllib.parse.parse_qs(u.query).items()}
        n = int(self.headers.get('Content-Length') or 0)
        self.body = self.rfile.read(n) if n else b''
        path = urllib.parse.unquote(u.path)
        auth = self.headers.get('Authorization', '')
        r = 404, {'error': 'not found'}
        try:
            with lock:
                for method, pattern, need_auth, fn in ROUTES:
                    m = pattern.match(path)
                    if not m or not re.fullmatch(method, self.command): continue
                    if need_auth and not (auth.startswith('Bearer ') and auth[7:] in S['tokens']):
                        r = 401, {'error': 'token 无效，请重新配对'}
                    else:
                        args = ((self.command,) if method.startswith('(') else ()) + m.groups()
                        r = fn(self, *args)
                    break
        except (KeyError, IndexError):
            r = 404, {'error': 'not found'}
        except Denied:
            r = page('链接已失效', '<p>请在电视上重新打开二维码</p>', 401)
        except (ValueError, TypeError, AttributeError) as exc:
            r = 400, {'error': str(exc)}
        try:
            if isinstance(r[1], Path): self.send_file(*r[1:])
            elif r[1] is None: self.send(404, b'', 'text/plain')
            elif isinstance(r[1], str): self.send(r[0], r[1].encode(), 'text/html; charset=utf-8')
            else: self.send(r[0], json.dumps(r[1], ensure_ascii=False).encode(), 'application/json; charset=utf-8')
        except ConnectionError:
            pass

    def send(self, code, data, ctype, extra=()):
        self.send_response(code)
        for k, v in (('Content-Type', ctype), ('Content-Length', str(len(data)))) + tuple(extra):
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, p, ctype=None):
        size = p.stat().st_size
        start, end, code = 0, size - 1, 200
        m = re.fullmatch(r'bytes=(\d*)-(\d*)', self.headers.get('Range', '').strip())
        if m and (m[1] or m[2]):
            start, end, code = (int(m[1]), min(int(m[2] or size - 1), size - 1), 206) if m[1] else (max(0, size - int(m[2])), size - 1, 206)
            if start > end: return self.send(416, b'', 'text/plain', (('Content-Range', 'bytes */%d' % size),))
        self.send_response(code)
        self.send_header('Content-Type', ctype or mimetypes.guess_type(p.name)[0] or 'application/octet-stream')
        self.send_header('Content-Length', str(end - start + 1))
        self.send_header('Accept-Ranges', 'bytes')
        if code == 206: self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, size))
        self.end_headers()
        with p.open('rb') as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                data = f.read(min(65536, left))
                if not data: break
                self.wfile.write(data)
                left -= len(data)

def main():
    global LIB, ND
    if len(sys.argv) < 2: sys.exit(__doc__)
    work = Path(tempfile.mkdtemp(prefix='mediaserver-'))
    atexit.register(shutil.rmtree, work, True)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    shutil.copytree(sys.argv[2] if len(sys.argv) > 2 else HERE / 'media', work / 'media')
    shutil.copytree(sys.argv[3] if len(sys.argv) > 3 else HERE / 'netdisk', work / 'netdisk')
    LIB, ND = (work / 'media').resolve(), (work / 'netdisk').resolve()
    scan()
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    server.daemon_threads = True
    threading.Thread(target=worker, daemon=True).start()
    print('PAIR', S['code'])
    print('READY http://127.0.0.1:%d' % server.server_address[1], flush=True)
    try: server.serve_forever()
    except KeyboardInterrupt: pass

if __name__ == '__main__':
    main()
