# Stand-in for the Docker Engine API on /var/run/docker.sock: runs a container's Cmd as a local process (the image is not pulled or used).
"""Answers the calls DockerRunTask makes: ping, create, start, a followed log stream, wait and remove.

Start it as root with `python3 stubs/docker_engine.py`; SIGTERM stops it and removes the socket.
"""
import json
import os
import re
import signal
import socketserver
import subprocess
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler

SOCKET = "/var/run/docker.sock"
containers = {}


class Container:
    def __init__(self, image, cmd):
        self.image = image
        self.cmd = cmd
        self.output = b""
        self.exited = False
        self.status = None
        self.changed = threading.Condition()

    def start(self):
        process = subprocess.Popen(self.cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT)
        threading.Thread(target=self._collect, args=(process,), daemon=True).start()

    def _collect(self, process):
        for data in iter(lambda: process.stdout.read1(4096), b""):
            with self.changed:
                self.output += data
                self.changed.notify_all()
        status = process.wait()
        with self.changed:
            self.exited = True
            self.status = status
            self.changed.notify_all()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def address_string(self):
        # A Unix socket peer has no address.
        return SOCKET

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def do_DELETE(self):
        self.route()

    def route(self):
        body = self.read_body()
        path = re.sub(r"^/v[0-9.]+/", "/", self.path.split("?")[0])
        match = re.fullmatch(r"/containers/([^/]+)/?(start|logs|wait|)", path)
        if path == "/_ping":
            self.answer(200, "OK")
        elif path == "/containers/create" and self.command == "POST":
            self.create(json.loads(body or b"{}"))
        elif match and match.group(1) not in containers:
            self.answer(404, {"message": "No such container: " + match.group(1)})
        elif match and match.group(2) == "start" and self.command == "POST":
            self.start(containers[match.group(1)])
        elif match and match.group(2) == "logs" and self.command == "GET":
            self.logs(containers[match.group(1)])
        elif match and match.group(2) == "wait" and self.command == "POST":
            self.wait(containers[match.group(1)])
        elif match and match.group(2) == "" and self.command == "DELETE":
            del containers[match.group(1)]
            self.answer(204, None)
        else:
            self.answer(404, {"message": "page not found"})

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                body += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    return body
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def create(self, config):
        if not config.get("Image") or not config.get("Cmd"):
            self.answer(400, {"message": "Image and Cmd are required"})
            return
        container_id = uuid.uuid4().hex
        containers[container_id] = Container(config["Image"], config["Cmd"])
        self.answer(201, {"Id": container_id, "Warnings": []})

    def start(self, container):
        try:
            container.start()
        except OSError as e:
            self.answer(400, {"message": "failed to start container: " + str(e)})
            return
        self.answer(204, None)

    def logs(self, container):
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.docker.raw-stream")
        self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()
        self.wfile.flush()
        sent = 0
        while True:
            with container.changed:
                container.changed.wait_for(lambda: len(container.output) > sent or container.exited)
                data, exited = container.output[sent:], container.exited
            if data:
                self.wfile.write(b"%x\r\n%s\r\n" % (len(data), data))
                self.wfile.flush()
                sent += len(data)
            elif exited:
                break
        self.wfile.write(b"0\r\n\r\n")
        self.wfile.flush()

    def wait(self, container):
        with container.changed:
            container.changed.wait_for(lambda: container.exited)
        self.answer(200, {"StatusCode": container.status})

    def answer(self, status, payload):
        self.send_response(status)
        if status == 204:
            self.end_headers()
            return
        data = payload.encode() if isinstance(payload, str) else json.dumps(payload).encode()
        self.send_header("Content-Type", "text/plain" if isinstance(payload, str) else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


class Server(socketserver.ThreadingMixIn, socketserver.UnixStreamServer):
    daemon_threads = True


def main():
    if os.path.exists(SOCKET):
        os.unlink(SOCKET)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    server = Server(SOCKET, Handler)
    try:
        server.serve_forever()
    finally:
        os.unlink(SOCKET)


if __name__ == "__main__":
    main()
