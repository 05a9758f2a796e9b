# Stand-in for the AWS EMR service on https://localhost:18443: accepts AddJobFlowSteps for the clusters named on its command line.
"""Start it with `python3 stubs/emr.py CLUSTER_ID...`; it prints "listening on PORT", then one line
"step STEP_ID CLUSTER_ID ARGS..." for each step it accepts. Nothing is run: a step is only given an id.

The AWS SDK reaches it through stubs/emr-regions.xml (JVM property
com.amazonaws.regions.RegionUtils.fileOverride) and accepts its self-signed certificate with
-Dcom.amazonaws.sdk.disableCertChecking=true.
"""
import json
import os
import random
import signal
import ssl
import string
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = 18443
clusters = set(sys.argv[1:])


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        target = self.headers.get("X-Amz-Target", "")
        if target != "ElasticMapReduce.AddJobFlowSteps":
            self.answer(400, {"__type": "UnknownOperationException", "message": "unsupported: " + target})
        elif request.get("JobFlowId") not in clusters:
            self.answer(400, {"__type": "ValidationException",
                              "message": "A job flow that is shutting down, terminated, or finished may not be modified."})
        else:
            step_ids = []
            for step in request.get("Steps", []):
                step_id = "s-" + "".join(random.choices(string.ascii_uppercase + string.digits, k=13))
                step_ids.append(step_id)
                print("step", step_id, request["JobFlowId"], *step["HadoopJarStep"].get("Args", []), flush=True)
            self.answer(200, {"StepIds": step_ids})

    def answer(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/x-amz-json-1.1")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    with tempfile.TemporaryDirectory() as folder:
        cert, key = os.path.join(folder, "cert.pem"), os.path.join(folder, "key.pem")
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1",
                        "-keyout", key, "-out", cert, "-subj", "/CN=localhost"], check=True, capture_output=True)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(cert, key)
        server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
        server.socket = context.wrap_socket(server.socket, server_side=True)
        print("listening on", PORT, flush=True)
        server.serve_forever()


if __name__ == "__main__":
    main()
