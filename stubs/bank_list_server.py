#!/usr/bin/env python3
"""Stand-in for the remote SBP bank list server (qr.nspk.ru), which can't be reached here.

Serves a bank list file (by default the bundled one) over HTTPS at /proxyapp/c2bmembers.json,
the path of the URL in soft/eac/fastpay/Packages.kt, reading the file anew for each request.
Its self-signed certificate for qr.nspk.ru and a truststore holding it are made in --dir on
first use. A JVM finds it with -Djdk.net.hosts.file=stubs/hosts (qr.nspk.ru -> 127.0.0.1) and
-Djavax.net.ssl.trustStore=<dir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.

    python3 stubs/bank_list_server.py [--list FILE] [--port 443] [--dir target/bank-list] [--cert-only]
"""
import argparse, os, ssl, subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PATH = "/proxyapp/c2bmembers.json"


def make_cert(folder):
    cert, key, store = (os.path.join(folder, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(store):
        os.makedirs(folder, exist_ok=True)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=qr.nspk.ru", "-addext", "subjectAltName=DNS:qr.nspk.ru",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "bank-list", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    return cert, key


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--list", default="src/main/res/raw/c2bmembers.json")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--dir", default="target/bank-list")
    parser.add_argument("--cert-only", action="store_true")
    args = parser.parse_args()
    cert, key = make_cert(args.dir)
    if args.cert_only:
        return

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path.split("?")[0] != PATH:
                self.send_error(404)
                return
            with open(args.list, "rb") as f:
                data = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"Bank list stand-in on https://qr.nspk.ru:{args.port}{PATH} serving {args.list}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
