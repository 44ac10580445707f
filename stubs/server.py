# Pengganti (stand-in) server toko.
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

port, token = int(sys.argv[1]), sys.argv[2]
received = []


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.reply(f"pong untuk {self.headers['X-Device']}, {len(received)} notifikasi diterima")

    def do_POST(self):
        n = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        if self.reply(f"#{len(received) + 1} dari {self.headers['X-Device']}: Rp {n['candidates']}"):
            received.append(n)
            print("NOTIFIKASI", json.dumps(n), flush=True)

    def reply(self, message):
        ok = self.headers["Authorization"] == "Bearer " + token
        self.send_response(200 if ok else 401)
        self.end_headers()
        self.wfile.write((message if ok else "token salah").encode())
        return ok


print(f"stub siap di port {port}", flush=True)
HTTPServer(("", port), Handler).serve_forever()
