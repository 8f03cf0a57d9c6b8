#!/usr/bin/env python3
"""Stand-in for the novel backend (the outside server that writes novels with a language model).

It computes its replies from what it is sent, with no model:
  POST /api/outline  {prompt}                                  -> {title, summary, chapters:[{index,title,brief}]}
  POST /api/chapter  {title, summary, chapters, targetIndex, prevSummaries} -> {content}
  GET  /api/version                                            -> {versionCode, versionName, url, notes}
More generation requests in a minute than --limit allows get 503, a body that is not a JSON object 400,
any other path 404. Standard library only; listens on 127.0.0.1.
"""
import argparse
import json
import re
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STAGES = [("缘起", "平静的日子被{k}打破，主角第一次察觉异样"),
          ("初遇", "主角循着{k}的线索，遇见了改变命运的人"),
          ("暗流", "围绕{k}的秘密浮出水面，各方势力开始角力"),
          ("抉择", "{k}逼迫主角在信念与代价之间做出选择"),
          ("风暴", "一切矛盾因{k}骤然爆发，主角陷入绝境"),
          ("破局", "主角看清{k}的真相，孤注一掷扭转局面"),
          ("余响", "尘埃落定，{k}留下的印记改变了每一个人")]


def keywords(prompt):
    """The prompt's phrases, split on punctuation and spaces; long phrases are cut to 10 characters."""
    parts = [p for p in re.split(r"[\s,，。.!！?？;；:：、\"“”'‘’()（）]+", prompt) if p]
    return [p[:10] for p in parts] or [prompt[:10]]


def outline(prompt):
    keys = keywords(prompt)
    seed = zlib.crc32(prompt.encode())
    count = 3 + seed % 4
    start = seed % (len(STAGES) - count + 1)
    chapters = []
    for i in range(count):
        stage, brief = STAGES[start + i]
        k = keys[(seed + i) % len(keys)]
        chapters.append({"index": i + 1, "title": f"{k}·{stage}", "brief": brief.format(k=k)})
    title = keys[0][:8] + ("传" if seed % 2 else "记")
    summary = f"一部关于「{prompt[:40]}」的小说：{'、'.join(keys[:3])}交织，主角在{count}章里走完自己的路。"
    return {"title": title, "summary": summary, "chapters": chapters}


def chapter(req):
    target = req.get("targetIndex")
    ch = next((c for c in req.get("chapters") or [] if isinstance(c, dict) and c.get("index") == target), None)
    if ch is None:
        return None
    book, brief = req.get("title", ""), ch.get("brief", "")
    prev = [str(p) for p in req.get("prevSummaries") or []]
    if prev:
        opening = "".join(f"（前情：{p[:30]}）" for p in prev[:-1]) + f"上回说到：{prev[-1][-80:]}……\n\n"
    else:
        opening = f"《{book}》的故事从这里开始。{req.get('summary', '')}\n\n"
    body = (f"第{target}章「{ch.get('title', '')}」。{brief}。\n\n"
            f"那一夜，风从远处吹来。主角站在窗前，想起{brief[:12]}的那一刻，心里明白再也回不去了。"
            f"身边的人低声说：“{ch.get('title', '')}，这只是开始。”\n\n"
            f"天亮时，{book}里的每个人都各自上路。主角把昨日的疑问压在心底，朝着未知走去——"
            f"{brief}，而这一切，终将在后面的章节里得到回答。")
    return {"content": opening + body}


class Handler(BaseHTTPRequestHandler):
    server_version = "NovelStub/1"

    def reply(self, code, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path != "/api/version":
            return self.reply(404, {"error": "not found"})
        a = self.server.args
        self.reply(200, {"versionCode": a.version_code, "versionName": a.version_name,
                         "url": a.url or f"http://127.0.0.1:{a.port}/novel-{a.version_name}.apk", "notes": a.notes})

    def do_POST(self):
        if self.path not in ("/api/outline", "/api/chapter"):
            return self.reply(404, {"error": "not found"})
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
        except ValueError:
            req = None
        if not isinstance(req, dict):
            return self.reply(400, {"error": "body must be a JSON object"})
        if not self.server.take():
            return self.reply(503, {"error": "too many requests"})
        if self.path == "/api/outline":
            return self.reply(200, outline(str(req.get("prompt", ""))))
        result = chapter(req)
        self.reply(200, result) if result else self.reply(400, {"error": "targetIndex not in chapters"})


class Server(ThreadingHTTPServer):
    def __init__(self, args):
        super().__init__(("127.0.0.1", args.port), Handler)
        self.args, self.times, self.lock = args, [], threading.Lock()

    def take(self):
        """Counts a generation request; False when --limit were already made in the last minute."""
        with self.lock:
            now = time.monotonic()
            self.times = [t for t in self.times if now - t < 60]
            if len(self.times) >= self.args.limit:
                return False
            self.times.append(now)
            return True


if __name__ == "__main__":
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=8787)
    p.add_argument("--limit", type=int, default=10, help="generation requests allowed per minute")
    p.add_argument("--version-code", type=int, default=1)
    p.add_argument("--version-name", default="0.1.0")
    p.add_argument("--url", default="", help="download link of the newest version")
    p.add_argument("--notes", default="")
    args = p.parse_args()
    print(f"novel backend stand-in on http://127.0.0.1:{args.port}", flush=True)
    Server(args).serve_forever()
