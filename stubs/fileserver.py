#!/usr/bin/env python3
"""Stand-in for the store's file hosts and its md5.php API, which can't be had here.

Usage: fileserver.py PORT DIR [BYTES_PER_SECOND [CERT KEY]]

Serves the files of DIR for any host name, so that it can be used as the HTTP and HTTPS proxy
(-Dhttp.proxyHost/-Dhttp.proxyPort, -Dhttps.proxyHost/-Dhttps.proxyPort) that the placeholder hosts
are reached through; an https tunnel (CONNECT) is answered with TLS and the PEM files CERT and KEY.
GET with or without Range; a missing file is a 302 to /404.html when DIR holds one, else 404.
/md5.php, over https only (POST form or query, fields id and url), answers the MD5 of DIR + the
url's path. The optional rate (0 for none) throttles each response.
"""
import hashlib
import os
import ssl
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

ROOT = ''
RATE = 0
TLS = None


def local_path(url_path):
    return os.path.join(ROOT, os.path.normpath('/' + url_path).lstrip('/'))


class Handler(BaseHTTPRequestHandler):
    timeout = 30

    def do_GET(self):
        target = urlsplit(self.path)
        if target.path == '/md5.php' and isinstance(self.connection, ssl.SSLSocket):
            return self.md5(parse_qs(target.query))
        path = local_path(target.path)
        if not os.path.isfile(path):
            if os.path.isfile(os.path.join(ROOT, '404.html')):
                self.send_response(302)
                self.send_header('Location', '/404.html')
                return self.body(b'')
            self.send_response(404)
            return self.body(b'not found')
        size = os.path.getsize(path)
        start, end = 0, size - 1
        ranged = self.headers.get('Range', '').startswith('bytes=')
        if ranged:
            first, _, last = self.headers['Range'][6:].partition('-')
            start = int(first)
            end = min(int(last), size - 1) if last else size - 1
            if start >= size:
                self.send_response(416)
                self.send_header('Content-Range', 'bytes */%d' % size)
                return self.body(b'')
            self.send_response(206)
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, size))
        else:
            self.send_response(200)
        self.send_header('Content-Length', str(end - start + 1))
        self.end_headers()
        with open(path, 'rb') as f:
            f.seek(start)
            left = end - start + 1
            chunk = max(RATE // 10, 1) if RATE else 65536
            while left > 0:
                data = f.read(min(chunk, left))
                self.wfile.write(data)
                left -= len(data)
                if RATE:
                    time.sleep(len(data) / RATE)

    def do_POST(self):
        length = int(self.headers.get('Content-Length', 0))
        form = parse_qs(self.rfile.read(length).decode('utf-8'))
        form.update(parse_qs(urlsplit(self.path).query))
        if urlsplit(self.path).path != '/md5.php' or not isinstance(self.connection, ssl.SSLSocket):
            self.send_response(404)
            return self.body(b'not found')
        self.md5(form)

    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.request = TLS.wrap_socket(self.connection, server_side=True)
        self.setup()
        self.close_connection = False

    def md5(self, form):
        path = local_path(urlsplit(form.get('url', [''])[0]).path)
        if os.path.isfile(path):
            with open(path, 'rb') as f:
                answer = '{"status":1,"data":{"md5":"%s"}}' % hashlib.md5(f.read()).hexdigest()
        else:
            answer = '{"status":0}'
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.body(answer.encode())

    def body(self, data):
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == '__main__':
    ROOT = sys.argv[2]
    RATE = int(sys.argv[3]) if len(sys.argv) > 3 else 0
    if len(sys.argv) > 5:
        TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        TLS.load_cert_chain(sys.argv[4], sys.argv[5])
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    server.daemon_threads = True
    server.serve_forever()
