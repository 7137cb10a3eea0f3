#!/usr/bin/env python3
"""Stand-ins for the three servers the app talks to, on one localhost port (8642 unless given):

- a WordPress site's XML-RPC API at /xmlrpc.php: wp.getUsersBlogs, wp.getProfile, wp.getPosts,
  wp.newPost, wp.editPost and wp.deletePost, with a fault 403 for a wrong username or password;
- a tweet timeline at /1.1/statuses/user_timeline.json?screen_name=NAME&count=N;
- Vimeo's channel videos at /api/v2/channel/CHANNEL/videos.json.

Users, posts, tweets and videos come from data.json beside this file. Posts that the app stores
last while the server runs. Usage: python3 stubs/server.py [port]
"""
import datetime
import json
import os
import re
import socketserver
import sys
import threading
from urllib.parse import parse_qs, urlsplit
from xmlrpc.client import Fault
from xmlrpc.server import SimpleXMLRPCRequestHandler, SimpleXMLRPCServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as f:
    DATA = json.load(f)

lock = threading.Lock()
posts = []
for stored in DATA["posts"]:
    post = dict(stored, post_date_gmt=datetime.datetime.fromisoformat(stored["post_date_gmt"]))
    posts.append(post)
next_id = [1 + max([int(p["post_id"]) for p in posts] +
                   [int(f["id"]) for p in posts for f in p["custom_fields"]] + [0])]


def new_id():
    next_id[0] += 1
    return str(next_id[0] - 1)


def user(username, password):
    for u in DATA["users"]:
        if u["username"] == username and u["password"] == password:
            return u
    raise Fault(403, "Incorrect username or password.")


def find_post(post_id):
    for post in posts:
        if post["post_id"] == str(post_id):
            return post
    raise Fault(404, "Invalid post ID.")


def get_users_blogs(username, password):
    user(username, password)
    return [{"blogid": "1", "blogName": DATA["blog_name"], "url": DATA["blog_url"],
             "xmlrpc": DATA["blog_url"] + "xmlrpc.php", "isAdmin": False}]


def get_profile(blog_id, username, password, fields=None):
    u = user(username, password)
    return {k: v for k, v in u.items() if k != "password"}


def get_posts(blog_id, username, password, filter=None):
    user(username, password)
    filter = filter or {}
    post_type = filter.get("post_type", "post")
    status = filter.get("post_status")
    offset = int(filter.get("offset", 0))
    number = int(filter.get("number", 10))
    with lock:
        found = [p for p in posts if p["post_type"] == post_type and status in (None, p["post_status"])]
        found.sort(key=lambda p: (p["post_date_gmt"], int(p["post_id"])), reverse=True)
        return [dict(p, custom_fields=[dict(f) for f in p["custom_fields"]])
                for p in found[offset:offset + number]]


def new_post(blog_id, username, password, content):
    u = user(username, password)
    with lock:
        post = {"post_id": new_id(), "post_author": u["user_id"],
                "post_title": content.get("post_title", ""),
                "post_type": content.get("post_type", "post"),
                "post_status": content.get("post_status", "draft"),
                "post_date_gmt": datetime.datetime.utcnow().replace(microsecond=0),
                "custom_fields": [{"id": new_id(), "key": f["key"], "value": f["value"]}
                                  for f in content.get("custom_fields", [])]}
        posts.append(post)
        return post["post_id"]


def edit_post(blog_id, username, password, post_id, content):
    user(username, password)
    with lock:
        post = find_post(post_id)
        for key in ("post_title", "post_status"):
            if key in content:
                post[key] = content[key]
        for field in content.get("custom_fields", []):
            if "id" in field:
                for stored in post["custom_fields"]:
                    if stored["id"] == str(field["id"]):
                        stored.update(key=field["key"], value=field["value"])
            else:
                post["custom_fields"].append({"id": new_id(), "key": field["key"], "value": field["value"]})
        return True


def delete_post(blog_id, username, password, post_id):
    user(username, password)
    with lock:
        posts.remove(find_post(post_id))
        return True


def twitter_date(seconds_ago):
    moment = datetime.datetime.utcnow() - datetime.timedelta(seconds=seconds_ago)
    return moment.strftime("%a %b %d %H:%M:%S +0000 %Y")


class Handler(SimpleXMLRPCRequestHandler):
    rpc_paths = ("/xmlrpc.php",)

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        channel = re.fullmatch(r"/api/v2/channel/([^/]+)/videos\.json", url.path)
        if url.path == "/1.1/statuses/user_timeline.json" and query.get("screen_name", [""])[0] in DATA["tweets"]:
            tweets = sorted(DATA["tweets"][query["screen_name"][0]], key=lambda t: t["seconds_ago"])
            count = int(query.get("count", ["20"])[0])
            body = [{"id_str": t["id_str"], "text": t["text"], "created_at": twitter_date(t["seconds_ago"])}
                    for t in tweets[:count]]
        elif channel and channel.group(1) in DATA["channels"]:
            body = DATA["channels"][channel.group(1)]
        else:
            self.send_error(404)
            return
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


class Server(socketserver.ThreadingMixIn, SimpleXMLRPCServer):
    daemon_threads = True


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    server = Server(("localhost", port), requestHandler=Handler, logRequests=False)
    server.register_function(get_users_blogs, "wp.getUsersBlogs")
    server.register_function(get_profile, "wp.getProfile")
    server.register_function(get_posts, "wp.getPosts")
    server.register_function(new_post, "wp.newPost")
    server.register_function(edit_post, "wp.editPost")
    server.register_function(delete_post, "wp.deletePost")
    print("stand-ins listening on http://localhost:%d/" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
