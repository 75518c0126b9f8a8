#!/usr/bin/env python3
"""Writes the game's data files and placeholder images under src/main/resources, in their
plainest working form. The layouts are those of the readers in Utils (count-prefixed big-endian
tables, strings as a length byte plus UTF-16 units, the packed PNG of loadPngImage) and of
RoleAnimation (seven tables per role). Run from the repository root: python3 tools/make_data.py
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Out:
    def __init__(self):
        self.b = bytearray()

    def s(self, *values):
        for v in values:
            self.b.extend(struct.pack(">h", v))

    def i(self, *values):
        for v in values:
            self.b.extend(struct.pack(">i", v))

    def byte(self, *values):
        for v in values:
            self.b.extend(struct.pack(">b", v))

    def text(self, string):
        units = string.encode("utf-16-be")
        self.byte(len(units) // 2)
        self.b.extend(units)


def write(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(bytes(data))


# ---------------------------------------------------------------- images

def idat(width, height, rgba):
    raw = b"".join(b"\0" + bytes(rgba) * width for _ in range(height))
    return zlib.compress(raw)


def png(width, height, rgba):
    """A real PNG (Image.createImage), one colour."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", idat(width, height, rgba)) + chunk(b"IEND", b""))


def packed(width, height, rgba):
    """The packed PNG of Utils.loadPngImage, colour type 6 (RGBA)."""
    o = Out()
    data = idat(width, height, rgba)
    o.i(width, height)
    o.byte(8, 6)
    o.i(len(data))
    o.b.extend(data)
    return o.b


# ---------------------------------------------------------------- roles

def role(animations, frames, modules, body):
    """RoleAnimation's layout: dimensions, frames, modules, frameBoxes, offsets, anchors, hitBoxes."""
    o = Out()
    o.s(len(animations))
    for steps in animations:
        o.s(len(steps))
        for step in steps:
            o.s(len(step))
            o.s(*step)
    o.s(len(frames), 4)
    for parts in frames:
        o.s(len(parts))
        for part in parts:
            o.s(*part)
    for table in (modules, [body], [[0, 0, 0, 0, 0]], [[0, 0, 0, 0, 0]], [[0, 0, 0, 0, 0]]):
        o.s(len(table), 5)
        for row in table:
            o.s(*row)
    return o.b


ANIMATIONS = 100   # action ids 0..99; the code uses ids up to 74 on a role
FRAMES = 64        # frame ids drawn straight from a role's frame table (menus draw up to ~60)


def plain_role(special=None, panel=False):
    """Every action is one step of one tick showing frame 0; every frame shows module 0. A panel
    role (the menus' role 29) shows a full-screen module in frame 0 and the small one elsewhere."""
    animations = [[[1, 0, 0, 0]] for _ in range(ANIMATIONS)]
    for action, steps in (special or {}).items():
        animations[action] = steps
    frames = [[[0, 0, 0, 0]] for _ in range(FRAMES)]
    modules = [[0, 0, 0, 16, 16]]
    if panel:
        frames[0] = [[1, 0, 0, 0]]
        modules.append([1, 0, 0, 240, 320])
    return role(animations, frames, modules, [0, -10, 0, 20, 50])


SPECIAL = {
    # Title (35): action 0 shows for a while, then its -1 step lets the menu take keys (vars[73]).
    35: {0: [[20, 0, 0, 0], [-1, 0, 0, 0]]},
    # Intro (55): action 0 plays, then its -6 step ends the scene (nextTurn -> main-menu loader).
    55: {0: [[40, 0, 0, 0], [-6, 0, 0, 0]]},
}


def main():
    for r in range(58):
        write("/data/role/role_%d.mid" % r, plain_role(SPECIAL.get(r), r == 29))
    # Every image-id list starts with image 0, a blank 16x16 placeholder; the menus' list (29)
    # also holds image 1, a blank full-screen panel.
    write("/data/role/image_0.mid", packed(16, 16, (128, 128, 128, 255)))
    write("/data/role/image_1.mid", packed(240, 320, (200, 200, 200, 255)))

    for name in ("/s60/logo_mobile.png", "/s60/01.png", "/s60/02.png"):
        write(name, png(120, 60, (255, 255, 255, 255)))
    for name in ("sign_0", "sign_1", "tui_0", "tui_1", "tui_2", "left", "loading", "right",
                 "0", "1", "2", "3", "4", "5"):
        write("/QQTuiJian/%s.png" % name, png(32, 32, (255, 255, 255, 255)))

    # Action chains (MathUtil constructor, readByteArray3): one empty chain.
    o = Out()
    o.s(1, 1, 0)
    write("/data/data/ActionChain.mid", o.b)
    # Loading tips (readStringArray2): one line per tip index, up to 51 tips.
    o = Out()
    o.s(51)
    for _ in range(51):
        o.s(1)
        o.text("\u63d0\u793a")
    write("/data/data/allString_tips.mid", o.b)


if __name__ == "__main__":
    main()
