#!/usr/bin/env python3
"""A plain stand-in for the game's online community server.

The real server is not part of this project and is not rebuilt here. This
program only speaks the same small protocol as the client (ServerClient.java,
CalendarGame.java): it keeps what it is sent in memory (players, names,
birthdays, messages, month totals) and answers from that. Nothing is saved;
everything is lost when it stops. It listens on this machine only (127.0.0.1).

Usage: python3 stubs/community_server.py [PORT]      (default port 8765)

Request: GET ?command=...
The URL-decoded command is "<code>\t<key or NEW>\n<appId>\t<carrierId>\t<localeId>[\n<arg>\t<arg>...]",
each field escaped as '_' + n (2, 4, 8) + n hex digits written 'a'..'p' + '-'.
Reply: lines joined by '\n', first line "ACK" on success, "ERR" otherwise.
"""
import re
import secrets
import string
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

lock = threading.Lock()
players = {}    # key -> {"name": str, "birthday": str}
messages = []   # (id, name, date text, text), oldest first
totals = {}     # month 0-11 -> {key: (total, submission number)}
counter = [0]   # message ids and submission numbers


class BadRequest(Exception):
    pass


def unescape(field):
    def one(m):
        return chr(int("".join("%x" % (ord(c) - 97) for c in m.group(1)[1:]), 16))
    return re.sub(r"_(2[a-p]{2}|4[a-p]{4}|8[a-p]{8})-", one, field)


def escape(text):
    # Same scheme as the client's encodeSpecialChars, for its decodeSpecialChars.
    # Works on UTF-16 units, as Java chars are. Note: the client's decoder would
    # wrongly decode a '_' followed by 2, 4 or 8 again; the client cannot type '_'.
    units = text.encode("utf-16-be", "surrogatepass")
    out = []
    for i in range(0, len(units), 2):
        v = units[i] << 8 | units[i + 1]
        c = chr(v)
        if c in "\n\t" or (32 <= v < 127 and c != "_"):
            out.append(c)
        else:
            n = 2 if v <= 127 else 4 if v <= 32767 else 8
            out.append("_%d%s-" % (n, "".join(chr(97 + (v >> 4 * k & 15)) for k in reversed(range(n)))))
    return "".join(out)


def display_name(key):
    return players[key]["name"] or key[:8] or "player"


def ranking(month):
    board = totals.get(month, {})
    return sorted(board, key=lambda k: (-board[k][0], board[k][1]))


def score_row(first_rank, keys, me, month):
    board = totals.get(month, {})
    items = ["%s%s:%d" % ("*" if k == me else "", display_name(k), board[k][0]) for k in keys]
    return "%d#%s" % (first_rank, "#".join(items))


def handle(command):
    lines = command.split("\n")
    head = [unescape(f) for f in lines[0].split("\t")]
    if len(lines) < 2 or len(head) < 2:
        raise BadRequest("missing header")
    code, key = head[0], head[1]
    args = [unescape(f) for f in lines[2].split("\t")] if len(lines) > 2 else []
    if code == "u01":
        key = "".join(secrets.choice(string.ascii_lowercase + string.digits) for _ in range(32))
        players[key] = {"name": "", "birthday": ""}
        return ["ACK", key]
    if code == "m02":
        count = min(int(args[0] if args else ""), 10)
        rows = messages[-count:] if count else []
        return ["ACK"] + ["%d\t%s\t%s\t%s" % row for row in rows]   # oldest first, newest last
    if code not in ("u04", "u02", "m01", "s05", "s10", "s13"):
        raise BadRequest("unknown command")
    if key not in players and code != "s10":
        raise BadRequest("unknown key")
    if code == "u04":
        if not args:
            raise BadRequest("no date")
        players[key]["birthday"] = args[0]
        return ["ACK"]
    if code == "u02":
        if not args:
            raise BadRequest("no name")
        name = args[0].rstrip("\0 ")
        if name:
            players[key]["name"] = name
        return ["ACK"]
    if code == "m01":
        text = args[0].rstrip("\0") if args else ""
        if not text:
            raise BadRequest("no text")
        counter[0] += 1
        messages.append((counter[0], display_name(key), time.strftime("%d/%m/%Y %H:%M", time.gmtime()), text))
        return ["ACK"]
    # Score commands: the month is 0-11, as the client sends it.
    if code == "s05":
        total = int(args[0] if args else "")
        month = int(args[1]) if len(args) > 1 else time.gmtime().tm_mon - 1
        board = totals.setdefault(month, {})
        if key not in board or board[key][0] != total:
            counter[0] += 1
            board[key] = (total, counter[0])
        return ["ACK"]
    if code == "s10":
        if len(args) < 2:
            raise BadRequest("bad args")
        count, month = min(int(args[0]), 5), int(args[1])
        return ["ACK", score_row(1, ranking(month)[:count], key, month)]
    # s13: before, after, month
    if len(args) < 3:
        raise BadRequest("bad args")
    before, after, month = min(int(args[0]), 10), min(int(args[1]), 10), int(args[2])
    order = ranking(month)
    if key not in order:
        return ["ACK"]
    at = order.index(key)
    start = max(0, at - before)
    return ["ACK", score_row(start + 1, order[start:at + after + 1], key, month)]


class Handler(BaseHTTPRequestHandler):
    def answer(self, form):
        try:
            command = parse_qs(form, keep_blank_values=True).get("command")
            if not command:
                raise BadRequest("no command")
            with lock:
                reply = "\n".join(escape(line) for line in handle(command[0]))
        except (BadRequest, ValueError):
            reply = "ERR"
        body = reply.encode("ascii")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=us-ascii")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer(urlsplit(self.path).query)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("community server stand-in listening on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()
