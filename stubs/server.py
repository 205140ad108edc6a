#!/usr/bin/env python3
"""Stand-in for the processing server that the app talks to, for runs and tries on this machine.

It implements just what ApiClient calls (ping, records, their audio and metadata, the latest APK),
checks the Bearer token it was started with and keeps records and their segment files while it
runs. Speech recognition and document rendering can't be had here: when processing reaches "done",
the transcript, conclusion_draft and the share, page, docx and pdf links are made from what was
received (segment names and sizes, the note), and the links serve that same text.

    python3 stubs/server.py --port 8765 --token secret [--apk-code 5 --apk-name 1.5 --apk-url URL]
"""
import argparse, json, os, re, tempfile, uuid, wave
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STAGES = ["queued", "extracting", "merging", "transcribing", "rendering", "done"]
META = ("patient_age", "workplace", "device")
records = {}


def parse_multipart(content_type, body):
    """Gives the form fields and the (file name, bytes) of each `segments` part."""
    msg = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    fields, files = {}, []
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition")
        data = part.get_payload(decode=True) or b""
        if part.get_filename() is not None:
            files.append((os.path.basename(part.get_filename()), data))
        else:
            fields[name] = data.decode("utf-8")
    return fields, files


def duration(path):
    try:
        with wave.open(path) as w:
            return w.getnframes() / float(w.getframerate())
    except Exception:
        return 0.0  # only WAV can be measured without a decoder


def store_audio(rec, fields, files):
    for key in META:
        if fields.get(key):
            rec[key] = int(fields[key]) if key == "patient_age" else fields[key]
    folder = os.path.join(ARGS.data, rec["id"], "v%d" % rec["audio_version"])
    os.makedirs(folder, exist_ok=True)
    rec["segments"] = []
    for name, data in files:
        path = os.path.join(folder, name)
        with open(path, "wb") as f:
            f.write(data)
        rec["segments"].append({"name": name, "size": len(data), "path": path})
    rec["duration_sec"] = sum(duration(s["path"]) for s in rec["segments"])
    rec.update(status="queued", error_text=None, transcript=None, conclusion_draft=[],
               share_url=None, page_url=None, docx_url=None, pdf_url=None)


def report(rec):
    lines = ["Заметка: " + (rec["note"] or "—")]
    lines += ["Сегмент %s: %d байт" % (s["name"], s["size"]) for s in rec["segments"]]
    return "\n".join(lines)


def advance(rec, base):
    """One processing stage per read, until done or error."""
    if rec["status"] in ("done", "error"):
        return
    empty = [s["name"] for s in rec["segments"] if s["size"] == 0]
    if not rec["segments"] or empty:
        rec.update(status="error", error_text="Пустой сегмент: " + ", ".join(empty) if empty else "Нет сегментов")
        return
    rec["status"] = STAGES[STAGES.index(rec["status"]) + 1]
    if rec["status"] == "done":
        link = "%s/files/%s/" % (base, rec["id"])
        rec.update(transcript=report(rec), conclusion_draft=["Заметка врача: " + (rec["note"] or "—"),
                                                             "Сегментов: %d" % len(rec["segments"])],
                   share_url=link + "share", page_url=link + "page", docx_url=link + "report.docx",
                   pdf_url=link + "report.pdf")


def public(rec):
    return {k: v for k, v in rec.items() if k != "segments"}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, obj, ctype="application/json; charset=utf-8"):
        body = obj.encode() if isinstance(obj, str) else json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def route(self, method):
        path = self.path.split("?")[0].rstrip("/")
        m = re.fullmatch(r"/files/(\w+)/[\w.]+", path)
        if method == "GET" and m and m.group(1) in records:
            return self.answer(200, report(records[m.group(1)]), "text/plain; charset=utf-8")
        if self.headers.get("Authorization") != "Bearer " + ARGS.token:
            return self.answer(401, {"detail": "invalid token"})
        base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % ARGS.port)
        if method == "GET" and path == "/api/v1/ping":
            return self.answer(200, {"ok": True})
        if method == "GET" and path == "/api/v1/apk/latest":
            if ARGS.apk_code is None:
                return self.answer(404, {"detail": "no release"})
            return self.answer(200, {"version_code": ARGS.apk_code, "version_name": ARGS.apk_name,
                                     "url": ARGS.apk_url, "short_url": None})
        if method == "POST" and path == "/api/v1/records":
            fields, files = parse_multipart(self.headers["Content-Type"], self.body())
            rec = {"id": uuid.uuid4().hex, "note": fields.get("note", ""), "client_uid": fields.get("client_uid"),
                   "protocol_code": fields.get("protocol_code"), "audio_version": 1,
                   "patient_age": None, "workplace": None, "device": None}
            store_audio(rec, fields, files)
            records[rec["id"]] = rec
            return self.answer(201, public(rec))
        m = re.fullmatch(r"/api/v1/records/(\w+)(/audio)?", path)
        rec = records.get(m.group(1)) if m else None
        if rec is None:
            return self.answer(404, {"detail": "not found"})
        if method == "GET" and not m.group(2):
            advance(rec, base)
        elif method == "PATCH" and not m.group(2):
            data = json.loads(self.body() or b"{}")
            rec.update({k: data[k] or None for k in ("note",) + META if k in data})
            rec["note"] = rec["note"] or ""
        elif method == "POST" and m.group(2):
            fields, files = parse_multipart(self.headers["Content-Type"], self.body())
            rec["audio_version"] += 1
            store_audio(rec, fields, files)
        else:
            return self.answer(405, {"detail": "method not allowed"})
        return self.answer(200, public(rec))

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PATCH(self):
        self.route("PATCH")


if __name__ == "__main__":
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--token", required=True)
    p.add_argument("--data", default=tempfile.mkdtemp(prefix="uzi-stub-"), help="where segment files are kept")
    p.add_argument("--apk-code", type=int, help="version code of the latest release; none: 404")
    p.add_argument("--apk-name", default="")
    p.add_argument("--apk-url", default="")
    ARGS = p.parse_args()
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()
