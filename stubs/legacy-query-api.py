#!/usr/bin/env python3
"""Stand-in for the hub's legacy query API (.../lwl/api) that the reporting proxy (LegacyApiQueryCacheLoader) calls.

Usage: legacy-query-api.py PORT DATAFILE
Listens on 127.0.0.1:PORT. The query is the JSON in the `json` parameter (GET query string or POST form,
as the cache loaders send it) or the POST body itself: {"api": {...}} or the bare map. Its `inspector`
names a table of DATAFILE (a JSON object of tables, each a list of rows); `fields` (list) selects columns,
`limit` cuts the rows. Answers {"table": [rows]}; with "output": "showsql" it answers the SQL that
selects those rows instead (plain text, a `:::` header line first). An unknown inspector gets
{"result": "error", ...}; a request with no JSON query gets 400.
"""
import json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

port, tables = int(sys.argv[1]), json.load(open(sys.argv[2]))


def literal(v):
    return "'" + str(v).replace("'", "''") + "'"


class LegacyApi(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(parse_qs(urlsplit(self.path).query).get('json', [None])[0])

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode()
        if 'x-www-form-urlencoded' in self.headers.get('Content-Type', ''):
            body = parse_qs(body).get('json', [None])[0]
        self.answer(body)

    def answer(self, text):
        try:
            query = json.loads(text)
            query = query.get('api', query)
            inspector = query['inspector']
        except (TypeError, ValueError, KeyError, AttributeError):
            self.send_error(400, 'no JSON query with an inspector')
            return
        if inspector not in tables:
            return self.reply('application/json', {'result': 'error', 'error': 'unknown inspector: %s' % inspector})
        rows = tables[inspector][:int(query['limit'])] if 'limit' in query else tables[inspector]
        fields = query.get('fields') or (list(rows[0]) if rows else [])
        rows = [{f: r.get(f) for f in fields} for r in rows]
        if query.get('output') != 'showsql':
            return self.reply('application/json', {'table': rows})
        names = ', '.join('"%s"' % f.replace('"', '') for f in fields)
        values = ', '.join('(%s)' % ', '.join(literal(r[f]) for f in fields) for r in rows)
        sql = 'select %s from (values %s) as %s(%s)' % (names, values, inspector, names) if rows \
            else 'select %s where false' % ', '.join('null as "%s"' % f for f in fields)
        self.reply('text/plain', '::: sql for %s\n%s\n' % (inspector, sql))

    def reply(self, content_type, data):
        out = (data if isinstance(data, str) else json.dumps(data)).encode()
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(out)))
        self.end_headers()
        self.wfile.write(out)


ThreadingHTTPServer(('127.0.0.1', port), LegacyApi).serve_forever()
