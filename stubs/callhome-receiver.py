#!/usr/bin/env python3
"""Stand-in for the call-home statistics target that StatsServiceImpl posts to.

Usage: callhome-receiver.py PORT DIR
Listens on 127.0.0.1:PORT; each POST body must be a JSON object; it is stored as DIR/<n>.json and
answered 200 {"result":"ok"}; anything else gets 400.
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

port, out = int(sys.argv[1]), sys.argv[2]
os.makedirs(out, exist_ok=True)


class Receiver(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        try:
            if not isinstance(json.loads(body), dict):
                raise ValueError('not a JSON object')
        except ValueError as e:
            self.send_error(400, str(e))
            return
        name = os.path.join(out, '%d.json' % len(os.listdir(out)))
        with open(name + '.part', 'wb') as f:
            f.write(body)
        os.rename(name + '.part', name)
        reply = b'{"result":"ok"}'
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


HTTPServer(('127.0.0.1', port), Receiver).serve_forever()
