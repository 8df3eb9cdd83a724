#!/usr/bin/env python3
"""Stand-in for two outside services a run talks to, which can't be had here:
- the test-automation portal, which in real life runs the test pack's tests on a Roku through its
  remote control: here a job only checks that each test function is in the test pack at the
  revision and writes its results (stdout.log, test.txt, a blank screenshot, a placeholder video);
- the activation page with its MVPD sign-in (portal_url and activation_url in data.properties).
Usage: python3 stubs/portal.py --port 8000 --testpack <bare git repo> [--remotes roku] [--job-seconds 6]
"""
import argparse
import html
import json
import re
import secrets
import struct
import subprocess
import threading
import time
import zlib
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

jobs, results, codes, lock = {}, {}, set(), threading.Lock()


def git(*args):
    done = subprocess.run(["git", "--git-dir", opts.testpack, *args], capture_output=True, text=True)
    return done.stdout if done.returncode == 0 else ""


def test_functions(revision):
    found = []
    for name in git("ls-tree", "--name-only", revision, "tests/").split():
        if name.endswith(".py"):
            found += [name + "::" + f for f in re.findall(r"^def (test\w*)", git("show", revision + ":" + name), re.M)]
    return found


def png(width=160, height=90):
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + b"\x80" * width * 3) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def log_line(text):
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S.%f").ljust(34) + text + "\n"


def run_tests(request):
    revision, remote = request["test_pack_revision"], request["remote_control"]
    present = test_functions(revision)
    with lock:
        uid = "/node1/%d" % (len(jobs) + 1)
        jobs[uid] = {"ends": time.time() + opts.job_seconds, "results": []}
        for k, case in enumerate(request["test_cases"]):
            result_id, shot = "%s/%d" % (uid, k), "screenshot_%d_%d.png" % (len(jobs), k)
            code = secrets.token_hex(3).upper()
            codes.add(code)
            outcome = "Pass/ %s done" % case if case in present else "Fail/ %s not found at %s" % (case, revision)
            log = log_line("Info/ running %s with remote %s at %s" % (case, remote, revision))
            results[result_id] = {"stdout.log": (log + log_line(outcome + " screenshot :" + shot)).encode(),
                                  "test.txt": code.encode(), shot: png(), "video.webm": b"\x1a\x45\xdf\xa3"}
            jobs[uid]["results"].append({"result_id": result_id, "test_case": case})
    return {"job_uid": uid}


def page(title, body):
    return ("<!DOCTYPE html><html><head><title>%s</title></head><body>%s</body></html>" % (title, body)).encode()


def options(values, labels=None):
    return "".join('<option value="%s" label="%s">%s</option>' % (html.escape(v), html.escape(l), html.escape(l))
                   for v, l in zip(values, labels or values))


def app_page():
    branches = [line.split() for line in git("for-each-ref", "--format=%(refname:short) %(objectname)", "refs/heads").splitlines()]
    cases = sorted({case for name, _ in branches for case in test_functions(name)})
    return page("Automated", (
        '<select id="branch-selector">%s</select><select name="tests" multiple>%s</select>'
        '<input name="category"><select name="remote-controls">%s</select>'
        '<button id="stop" style="display:none">Stop</button><script>setInterval(function () {'
        'fetch("/api/v1/running").then(function (r) { return r.json(); }).then(function (running) {'
        'document.getElementById("stop").style.display = running ? "" : "none"; }); }, 1000);</script>') % (
        options([n for n, _ in branches], ["%s (%s)" % (n, sha) for n, sha in branches]), options(cases), options(opts.remotes)))


def activate_page():
    return page("Activate", (
        '<form action="/activate/signin"><select id="device" name="device">%s</select>'
        '<select id="mvpd-list" name="mvpd">%s</select><input id="activation-code" name="code">'
        '<button id="activation-continue" type="submit">Continue</button></form>') % (
        options(["Roku", "AppleTV", "FireTV"]), options(["Cablevision", "Comcast", "DirecTV"])))


def signin_page(query):
    return page("Sign in", (
        '<form method="post" action="/activate/done"><input type="hidden" name="code" value="%s">'
        '<input id="IDToken1" name="user"><input id="IDToken2" name="password" type="password">'
        '<button id="signin_button" type="submit">Sign in</button></form>') % html.escape(query.get("code", [""])[0]))


def done_page(form):
    ok = form.get("code", [""])[0] in codes and form.get("user") and form.get("password")
    return page("Activation", "Congratulations, your device is activated." if ok else "The activation failed.")


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, kind="text/html"):
        if isinstance(body, (dict, list, bool)):
            body, kind = json.dumps(body).encode(), "application/json"
        self.send_response(200 if body is not None else 404)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body or b"")))
        self.end_headers()
        self.wfile.write(body or b"")

    def do_GET(self):
        url = urlparse(self.path)
        job = re.fullmatch(r"/api/v1/jobs(/.+)/results", url.path)
        artifact = re.fullmatch(r"/api/v1/result(/.+)/artifacts/(.*)", url.path)
        if url.path == "/app/":
            self.answer(app_page())
        elif url.path == "/api/v1/running":
            self.answer(any(time.time() < j["ends"] for j in jobs.values()))
        elif job:
            found = jobs.get(job.group(1))
            self.answer(None if not found else found["results"] if time.time() >= found["ends"] else [])
        elif artifact and artifact.group(1) in results:
            files = results[artifact.group(1)]
            name = artifact.group(2)
            self.answer({n: len(b) for n, b in files.items()} if not name else files.get(name), "application/octet-stream")
        elif url.path == "/activate":
            self.answer(activate_page())
        elif url.path == "/activate/signin":
            self.answer(signin_page(parse_qs(url.query)))
        else:
            self.answer(None)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        if self.path == "/api/v1/run_tests":
            self.answer(run_tests(json.loads(body)))
        elif self.path == "/activate/done":
            self.answer(done_page(parse_qs(body)))
        else:
            self.answer(None)


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--testpack", required=True)
    parser.add_argument("--remotes", nargs="+", default=["roku"])
    parser.add_argument("--job-seconds", type=float, default=6)
    opts = parser.parse_args()
    ThreadingHTTPServer(("127.0.0.1", opts.port), Handler).serve_forever()
