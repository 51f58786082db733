# Stand-in for the YouTube helper the apk carries as its asset yt_helper.py: a plain helper that
# serves HTTP on YT_HOST:YT_HELPER_PORT for the requests the app relays under /youtube/.
#   GET  /jobs           the jobs, oldest first
#   POST /jobs {"url"}   queues a job: YT_DLP_CMD fetches the URL into YT_TMP, and the result is
#                        copied to YT_SHARE/YouTube
# Every request needs Basic auth kodi:<the key in YT_CONF/password>. The jobs and their states
# (queued, downloading, copying, done, failed) are kept in YT_CONF/yt-jobs.json, and the ones
# left unfinished by the last run are taken up again.
import base64
import json
import os
import shutil
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CONF = os.environ["YT_CONF"]
JOBS_FILE = os.path.join(CONF, "yt-jobs.json")
lock = threading.Condition()
jobs = []


def save():
    tmp = JOBS_FILE + ".tmp"
    with open(tmp, "w") as f:
        json.dump(jobs, f)
    os.replace(tmp, JOBS_FILE)


def load():
    try:
        with open(JOBS_FILE) as f:
            jobs.extend(json.load(f))
    except (OSError, ValueError):
        return
    for job in jobs:
        if job.get("state") in ("downloading", "copying"):
            job["state"] = "queued"


def set_state(job, state, **more):
    with lock:
        job["state"] = state
        job.update(more)
        save()


def fetch(job):
    tmp = os.path.join(os.environ["YT_TMP"], job["id"])
    shutil.rmtree(tmp, ignore_errors=True)
    os.makedirs(tmp)
    cmd = json.loads(os.environ["YT_DLP_CMD"]) + [
        "--no-playlist", "--newline", "-o", os.path.join(tmp, "%(title)s.%(ext)s")]
    if os.environ.get("YT_FFMPEG"):
        cmd += ["--ffmpeg-location", os.environ["YT_FFMPEG"]]
    code = subprocess.call(cmd + ["--", job["url"]], stdout=sys.stdout, stderr=subprocess.STDOUT)
    names = sorted(n for n in os.listdir(tmp) if not n.endswith((".part", ".ytdl")))
    if code != 0 or not names:
        shutil.rmtree(tmp, ignore_errors=True)
        set_state(job, "failed", error="yt-dlp stopped (%d)" % code)
        return
    set_state(job, "copying")
    share = os.path.join(os.environ["YT_SHARE"], "YouTube")
    os.makedirs(share, exist_ok=True)
    for name in names:
        shutil.copyfile(os.path.join(tmp, name), os.path.join(share, name + ".part"))
        os.replace(os.path.join(share, name + ".part"), os.path.join(share, name))
    shutil.rmtree(tmp, ignore_errors=True)
    set_state(job, "done", files=names)
    print("[youtube] done: " + ", ".join(names), flush=True)


def worker():
    while True:
        with lock:
            while not any(j["state"] == "queued" for j in jobs):
                lock.wait()
            job = next(j for j in jobs if j["state"] == "queued")
        set_state(job, "downloading")
        try:
            fetch(job)
        except OSError as e:
            set_state(job, "failed", error=str(e))


class Handler(BaseHTTPRequestHandler):

    def answer(self, code, value):
        body = json.dumps(value).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def allowed(self):
        with open(os.path.join(CONF, "password")) as f:
            want = "Basic " + base64.b64encode(("kodi:" + f.read().strip()).encode()).decode()
        if self.headers.get("Authorization") == want:
            return True
        self.answer(401, {"error": "who are you?"})
        return False

    def do_GET(self):
        if not self.allowed():
            return
        if self.path.split("?")[0] != "/jobs":
            return self.answer(404, {"error": "no such request"})
        with lock:
            self.answer(200, jobs)

    def do_POST(self):
        if not self.allowed():
            return
        if self.path.split("?")[0] != "/jobs":
            return self.answer(404, {"error": "no such request"})
        try:
            url = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0)))).get("url", "")
        except (ValueError, AttributeError):
            url = ""
        if not url.startswith(("http://", "https://")):
            return self.answer(400, {"error": "a URL, please"})
        with lock:
            job = {"id": "yt-%d-%d" % (time.time(), len(jobs)), "url": url, "state": "queued"}
            jobs.append(job)
            save()
            lock.notify_all()
        self.answer(200, job)


if __name__ == "__main__":
    os.makedirs(CONF, exist_ok=True)
    load()
    threading.Thread(target=worker, daemon=True).start()
    server = ThreadingHTTPServer((os.environ["YT_HOST"], int(os.environ["YT_HELPER_PORT"])), Handler)
    print("[youtube] helper serving on %s:%s" % server.server_address, flush=True)
    server.serve_forever()
