#!/usr/bin/env python3
"""Stand-in for the app's sync server, for development and tests only (not the real service).

Python 3 standard library only. It keeps every section the app downloads in memory (seeded from
seed.json beside this file), answers the calls of utils/Synchronization.java and stores what the
app uploads. With --data DIR the state is kept in DIR/state.json across runs; without it every run
starts again from the seed. It binds to a loopback address only.

    python3 stubs/server.py [--host 127.0.0.1] [--port 0] [--version N] [--seed FILE] [--data DIR] [-v]

Prints one line "listening on http://HOST:PORT" on stdout once it accepts requests (port 0 = any
free port) and stops cleanly on SIGTERM / SIGINT. The app reaches it with -Debsr.server=http://HOST:PORT.
"""
import argparse
import base64
import binascii
import ipaddress
import json
import os
import re
import signal
import socket
import sys
import threading
import time
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SYNC = '/api/synchronize/app/classic'
TYPE_PATH = re.compile(SYNC + r'/type/([^/]+)(?:/date/(-?\d+))?$')
LOCALES = ('fr', 'en', 'ja')
# Upload field names that differ from the download's, per section.
RENAMES = {'comments': {'updated_at': 'updated', 'deleted_at': 'deleted'},
           'users': {'fname': 'firstname', 'lname': 'lastname'}}


def public(row):
    """A stored row without the server's own keys (those starting with '_')."""
    return {k: v for k, v in row.items() if not k.startswith('_')}


class Store:
    """Every section as {uid: row}; each row carries '_changed', the server time of its last change."""

    def __init__(self, seed_path, data_dir):
        self.lock = threading.RLock()
        self.last = 0
        self.file = os.path.join(data_dir, 'state.json') if data_dir else None
        if self.file and os.path.exists(self.file):
            with open(self.file, encoding='utf-8') as f:
                self.s = json.load(f)
            self.last = max([r['_changed'] for t in self.s['sections'].values() for r in t.values()] + [0])
        else:
            self.s = self.from_seed(seed_path)
            self.save()

    def from_seed(self, path):
        with open(path, encoding='utf-8') as f:
            seed = json.load(f)
        folder, now = os.path.dirname(os.path.abspath(path)), self.clock()
        b64 = lambda name: base64.b64encode(open(os.path.join(folder, name), 'rb').read()).decode('ascii')
        s = {'sections': {}, 'images': {}, 'signatures': {}, 'devices': {}, 'crashes': [], 'faulty': [],
             'medias': {mid: b64(name) for mid, name in seed.pop('medias', {}).items()},
             'logo': b64(seed.pop('logo')) if 'logo' in seed else ''}
        for name, rows in seed.items():
            if name.startswith('_'):
                continue
            for row in rows.values():
                if isinstance(row.get('locales_name'), str):
                    row['locales_name'] = {loc: row['locales_name'] for loc in LOCALES}
                if 'password' in row:
                    row['_password'] = row.pop('password')
                row['_changed'] = now
            s['sections'][name] = rows
        return s

    def clock(self):
        """Server time in ms, strictly increasing, so a change is always later than the last X-Requested-Since."""
        with self.lock:
            self.last = max(int(time.time() * 1000), self.last + 1)
            return self.last

    def save(self):
        if self.file:
            with open(self.file + '.tmp', 'w', encoding='utf-8') as f:
                json.dump(self.s, f)
            os.replace(self.file + '.tmp', self.file)

    def user(self, login):
        for uid, row in self.s['sections'].get('users', {}).items():
            if login and row.get('login') == login and '_password' in row and not row.get('deleted'):
                return uid, row
        return None, None

    def device(self, address):
        """The tablet number of a device address: first seen = 1, next = 2, ..."""
        devices = self.s['devices']
        if address not in devices:
            devices[address] = len(devices) + 1
            self.save()
        return devices[address]

    def download(self, since):
        """(server time, {section: {uid: row}}): every live row, or every row changed after `since`."""
        now = self.clock()
        out = {}
        for name, rows in self.s['sections'].items():
            sel = {uid: public(r) for uid, r in rows.items()
                   if (r['_changed'] > since if since is not None else not r.get('deleted'))}
            if sel:
                out[name] = sel
        return now, out

    def upload(self, body):
        """Upserts each section's rows by uid (last writer wins on 'updated'), in the download's field names."""
        now = self.clock()
        for name, rows in body.items():
            table = self.s['sections'].setdefault(name, {})
            for key, row in rows.items():
                uid = str(int(float(key)))
                row = {RENAMES.get(name, {}).get(k, k): v for k, v in row.items()}
                old = table.get(uid, {})
                if (row.get('updated') or 0) < (old.get('updated') or 0):
                    continue
                # The download reads these as strings: picture uids of a stock, price of a warning.
                if name == 'hesitations':
                    row['images'] = [str(i) for i in row.get('images', [])]
                if name == 'warnings' and 'price' in row:
                    row['price'] = str(row['price'])
                table[uid] = dict(old, **row, _changed=now)
        self.save()


class Handler(BaseHTTPRequestHandler):
    server_version = 'SyncStub/1'

    def log_message(self, fmt, *args):
        if self.server.verbose:
            sys.stderr.write('%s %s\n' % (self.log_date_time_string(), fmt % args))

    def reply(self, code, body=b'', ctype='application/json', headers=()):
        # One line and no trailing newline: the app reads only the first line, and reading it up to
        # the end of the body is what hands its single HTTP connection back for the next call.
        if not isinstance(body, bytes):
            body = (body if isinstance(body, str) else json.dumps(body, separators=(',', ':'))).encode('utf-8')
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header('Content-Type', ctype + '; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.send_header('Connection', 'close')
        self.end_headers()
        self.wfile.write(body)

    def auth(self):
        """(uid, user row) of the Basic credentials, or None after answering 401."""
        login = password = ''
        try:
            kind, _, value = self.headers.get('Authorization', '').partition(' ')
            if kind.lower() == 'basic':
                login, _, password = base64.b64decode(value).decode('utf-8').partition(':')
        except (binascii.Error, UnicodeDecodeError):
            pass
        uid, row = self.server.store.user(login)
        if row is None:
            self.reply(401, {'error': 'login_not_found'})
        elif row['_password'] != password:
            self.reply(401, {'error': 'wrong_password'})
        else:
            return uid, row
        return None

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')

    def do_GET(self):
        self.handle_safely(self.get)

    def do_POST(self):
        self.handle_safely(self.post)

    def handle_safely(self, method):
        url = urlsplit(self.path)
        try:
            with self.server.store.lock:
                method(url.path.rstrip('/'), parse_qs(url.query))
        except ValueError:  # bad JSON or a bad uid / timestamp
            self.reply(400, {'error': 'bad_request'})
        except Exception:
            traceback.print_exc()
            self.reply(500, {'error': 'server_error'})

    def get(self, path, query):
        store = self.server.store
        if path == '/api/version':
            return self.reply(200, str(self.server.version), 'text/plain')
        who = self.auth()
        if who is None:
            return
        uid, user = who
        device = self.headers.get('X-Device', '')
        if path == '/api/login':
            self.server.sessions[user['login']] = (device, store.clock())
            self.reply(200, {'status': 'ok'})
        elif path == '/api/logout':
            self.server.sessions.pop(user['login'], None)
            self.reply(200, {'status': 'ok'})
        elif path == '/api/logo':
            self.reply(200, store.s['logo'], 'text/plain') if store.s['logo'] else self.reply(404, {'error': 'not_found'})
        elif TYPE_PATH.match(path):
            since = TYPE_PATH.match(path).group(2)
            now, data = store.download(int(since) if since is not None else None)
            self.reply(200, data, headers=[
                ('X-User-id', uid), ('X-User-fname', user['firstname']), ('X-User-lname', user['lastname']),
                ('X-User-email', user['email']), ('X-Requested-Since', str(now)),
                ('X-Device', str(store.device(device)))])
        elif path == SYNC + '/images':
            key = query.get('uid', [''])[0]
            image = store.s['images'].get(key)
            self.reply(200, {'images': {key: image}}) if image else self.reply(404, {'error': 'not_found'})
        elif path == SYNC + '/medias':
            key = query.get('uid', [''])[0]
            data = store.s['medias'].get(key)
            self.reply(200, {key: {'data': data}}) if data else self.reply(404, {'error': 'not_found'})
        else:
            self.reply(404, {'error': 'not_found'})

    def post(self, path, query):
        store = self.server.store
        if self.auth() is None:
            return
        text = self.body()
        stamp = store.clock()
        if path == SYNC + '/type/faulty':
            store.s['faulty'].append({'received': stamp, 'dump': text})
        elif TYPE_PATH.match(path):
            store.upload(json.loads(text))
        elif path == SYNC + '/images':
            sent = json.loads(text)
            for key, image in sent.get('images', {}).items():
                store.s['images'][str(int(float(key)))] = {
                    'data': re.sub(r'\s', '', image.get('data', '')), 'updated': image.get('updated', stamp),
                    'type': 1, 'deleted': image.get('deleted', 0)}
            for key, signature in sent.get('signatures', {}).items():
                signature['data'] = re.sub(r'\s', '', signature.get('data', ''))
                store.s['signatures'][key] = signature
        elif path == '/api/crashes':
            store.s['crashes'].append({'received': stamp, 'report': text})
        else:
            return self.reply(404, {'error': 'not_found'})
        store.save()
        self.reply(201, {'status': 'created'})


class Server(ThreadingHTTPServer):
    daemon_threads = True


def manifest_version():
    with open(os.path.join(HERE, '..', 'src', 'main', 'AndroidManifest.xml'), encoding='utf-8') as f:
        return int(re.search(r'android:versionCode="(\d+)"', f.read()).group(1))


def main():
    p = argparse.ArgumentParser(description='Stand-in for the app sync server (development and tests).')
    p.add_argument('--host', default='127.0.0.1', help='loopback address to bind (default 127.0.0.1)')
    p.add_argument('--port', type=int, default=0, help='port (default 0 = any free port)')
    p.add_argument('--version', type=int, help='version code answered on /api/version (default: the manifest\'s)')
    p.add_argument('--seed', default=os.path.join(HERE, 'seed.json'), help='seed file (default stubs/seed.json)')
    p.add_argument('--data', help='folder keeping the state across runs (default: in memory only)')
    p.add_argument('-v', '--verbose', action='store_true', help='log every request on stderr')
    a = p.parse_args()
    try:
        loopback = ipaddress.ip_address(a.host).is_loopback
    except ValueError:
        loopback = a.host == 'localhost'
    if not loopback:
        p.error('--host must be a loopback address')
    if a.data:
        os.makedirs(a.data, exist_ok=True)
    if ':' in a.host:
        Server.address_family = socket.AF_INET6
    httpd = Server((a.host, a.port), Handler)
    httpd.store = Store(a.seed, a.data)
    httpd.version = a.version if a.version is not None else manifest_version()
    httpd.verbose = a.verbose
    httpd.sessions = {}
    for sig in (signal.SIGTERM, signal.SIGINT):  # SIGINT too: a background start may have it ignored
        signal.signal(sig, lambda *_: sys.exit(0))
    host = '[%s]' % a.host if ':' in a.host else a.host
    print('listening on http://%s:%d' % (host, httpd.server_address[1]), flush=True)
    try:
        httpd.serve_forever()
    except SystemExit:
        pass
    finally:
        httpd.server_close()
        with httpd.store.lock:
            httpd.store.save()


if __name__ == '__main__':
    main()
