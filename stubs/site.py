#!/usr/bin/env python3
"""Stand-in for the photo-community web site, a server: answers as an HTTP proxy, on localhost,
the site's addresses that Ambience asks for, from a folder of JPEGs. Page .../display/N shows
the folder's photo N (modulo their count, in name order), or none when the folder has none,
and links page N+1; a photo address gives that JPEG. Point the program at it with
-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
Use: python3 stubs/site.py FOLDER [PORT]"""
import os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

folder = sys.argv[1]
PAGE = "http://www.fotocommunity.de/pc/pc/channel/2/extra/new/display/"
PHOTO = "http://img.fotocommunity.com/photos/"


class Site(BaseHTTPRequestHandler):
    def do_GET(self):
        photos = sorted(name for name in os.listdir(folder) if name.endswith(".jpg"))
        page = re.match(re.escape(PAGE) + r"(\d+)$", self.path)
        if page:
            number = int(page.group(1))
            photo = '<img src="%s%s">\n' % (PHOTO, photos[number % len(photos)]) if photos else ''
            body = ('<html><body>\n<p><a>weiter</a> <a href="%s%d">&gt;</a>\n%s</body></html>\n'
                    % (PAGE, number + 1, photo)).encode()
            kind = "text/html"
        elif self.path.startswith(PHOTO) and self.path[len(PHOTO):] in photos:
            body = open(os.path.join(folder, self.path[len(PHOTO):]), "rb").read()
            kind = "image/jpeg"
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = ThreadingHTTPServer(("localhost", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Site)
print("site on port %d" % server.server_address[1], flush=True)
server.serve_forever()
