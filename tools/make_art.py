#!/usr/bin/env python3
"""Placeholder art and sound for the game (standard library only).

Writes, relative to the project root:
  src/main/resources/img/<id>.png   one plain one-colour rectangle per image id
  src/main/resources/bbox.bin       the image table read by Assets.loadBoxes
  src/main/resources/*.mid          six silent Standard MIDI Files (SOUND_FILES)

bbox.bin is big-endian: short count, then per image
  short id, short x, short y, short width, short height
where (x, y) is the offset the game adds to an image's position after anchoring
it (trimmed layers sit on a bigger frame, like a paper doll) and width/height
are the PNG's size.

Run from anywhere:  python3 tools/make_art.py
"""

import colorsys
import os
import struct
import zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
RES = os.path.join(ROOT, "src", "main", "resources")
IMG = os.path.join(RES, "img")


def rgb(hex_colour):
    """'#RRGGBB' -> (r, g, b)."""
    h = hex_colour.lstrip("#")
    return (int(h[0:2], 16), int(h[2:4], 16), int(h[4:6], 16))


def hsv(hue_deg, sat, val):
    r, g, b = colorsys.hsv_to_rgb((hue_deg % 360) / 360.0, sat, val)
    return (int(round(r * 255)), int(round(g * 255)), int(round(b * 255)))


# ---------------------------------------------------------------------------
# The image table: (id, width, height, colour, offset x, offset y, what it is)
# ---------------------------------------------------------------------------
IMAGES = []


def image(img_id, w, h, colour, x=0, y=0, what=""):
    if isinstance(colour, str):
        colour = rgb(colour)
    IMAGES.append((img_id, w, h, colour, x, y, what))


# Scroll / pager arrows
image(13, 9, 6, "#A0206E", what="down arrow")
image(16, 9, 6, "#A0206E", what="up arrow")
image(14, 6, 9, "#A0206E", what="left arrow (level-select pager)")
image(15, 6, 9, "#A0206E", what="right arrow (level-select pager)")

# Screens
image(17, 176, 220, "#FFD8E6", what="full background (light pink)")

# Dialogue bubble: top, middle cell (repeated), bottom, and the two tails
image(31, 172, 8, "#E4E4E4", what="bubble top")
image(28, 172, 10, "#E4E4E4", what="bubble middle cell")
image(26, 172, 8, "#E4E4E4", what="bubble bottom")
image(29, 12, 10, "#B8B8B8", what="bubble tail, left speaker")
image(30, 12, 10, "#B8B8B8", what="bubble tail, right speaker")

image(36, 150, 22, "#9060C0", what="bonus-style title bar")

# A stage's model: the mannequin panel, the floor line over it, empty places
image(40, 50, 118, "#F2E2C8", what="stage model panel (mannequin frame)")
image(131, 50, 3, "#604030", 0, 115, "panel floor line drawn over the model")
image(221, 26, 40, "#C8C8C8", 12, 55, "empty bottom place (silhouette)")
image(222, 30, 35, "#D4D4D4", 10, 20, "empty top place (silhouette)")
image(113, 50, 24, "#C8B4F0", what="stage name card")

# Menu entries (three button states + locked); 55 is also the soft-key back
image(54, 120, 20, "#80A8E0", what="menu entry normal (light blue)")
image(56, 120, 20, "#FFB040", what="menu entry focused (orange)")
image(55, 120, 20, "#E06088", what="menu entry pressed / soft-key back (rose)")
image(53, 120, 20, "#9C9C9C", what="menu entry locked (grey)")

# Stage card buttons under the stage name cards
image(57, 16, 16, "#40B040", what="stage card button active (green)")
image(58, 16, 16, "#8C8C8C", what="stage card button inactive (grey)")

# Level-select pager: one picture per stage (six stages)
STAGE_PICTURE_COLOURS = ["#E05050", "#E0A030", "#B0C830", "#30A8A0", "#4060D0", "#A040C0"]
for i, c in enumerate(STAGE_PICTURE_COLOURS):
    image(71 + i, 60, 40, c, what="stage %d picture" % (i + 1))

# Interface pieces
image(211, 16, 16, "#505064", what="lock icon")
image(212, 120, 60, "#2090A0", what="company logo")
image(213, 160, 40, "#FFF6E0", what="message panel tile")
image(214, 160, 30, "#D070A0", what="message panel header")
image(247, 12, 12, "#E02020", what="camera cursor")
image(318, 60, 27, "#8050B0", what="HUD left piece (timer)")
image(262, 60, 27, "#8050B0", what="HUD right piece (count)")
image(314, 16, 16, "#30B0A0", what="hint icon")
image(268, 151, 26, "#FFC800", what="big stars full (gold)")
image(269, 151, 26, "#B4B4B4", what="big stars empty (grey)")
image(271, 76, 14, "#FFC800", what="small stars full (gold)")
image(270, 76, 14, "#B4B4B4", what="small stars empty (grey)")
for i, c in enumerate(["#C03080", "#B03898", "#C84070"]):
    image(315 + i, 160, 70, c, what="game title logo, language %d" % i)

# ---------------------------------------------------------------------------
# Story characters (GameController.applyLeftFrames / applyRightFrames).
# A body is drawn anchored at its bottom; its parts are drawn at the same
# anchor and moved by their offset: head strip 70x30 at (0,-110), middle 70x40
# at (0,-70), lower 70x30 at (0,-20). Ids come in left/right pairs (n, n+1)
# with the same picture; frame k of a group is ids first + 2k, first + 2k + 1.
# ---------------------------------------------------------------------------
HEAD_COLOURS = ["#FFE4C0", "#F4C890", "#E8A070", "#FFB0B0"]  # one per expression

CHARACTERS = [
    # name, body ids, body colour hue, (head first, n), (middle first, n), (lower first, n)
    ("K", (167, 168), 215, (169, 4), (151, 4), (159, 4)),
    ("L", (201, 202), 140, (203, 4), (185, 4), (193, 4)),
    ("T", (349, 350), 25, (351, 4), (335, 3), (341, 4)),
]

for name, bodies, hue, head, middle, lower in CHARACTERS:
    for b in bodies:
        image(b, 70, 150, hsv(hue, 0.70, 0.70), what="character %s body" % name)
    first, count = head
    for k in range(count):
        for side in (0, 1):
            image(first + 2 * k + side, 70, 30, HEAD_COLOURS[k], 0, -110,
                  "character %s head frame %d" % (name, k))
    first, count = middle
    for k in range(count):
        for side in (0, 1):
            image(first + 2 * k + side, 70, 40, hsv(hue + 20 * k, 0.55, 0.95 - 0.12 * k), 0, -70,
                  "character %s middle frame %d" % (name, k))
    first, count = lower
    for k in range(count):
        for side in (0, 1):
            image(first + 2 * k + side, 70, 30, hsv(hue - 20 * k, 0.85, 0.50 - 0.06 * k), 0, -20,
                  "character %s lower frame %d" % (name, k))

# ---------------------------------------------------------------------------
# Clothing: the item id is its image id. Every id of each range, used or not.
# Hues step by 7/30 of the circle so neighbouring ids differ; tops are pastel,
# bottoms deep, shoes dark, so the three places also differ on a model.
# ---------------------------------------------------------------------------
CLOTHING = [
    # kind, first id, count, w, h, offset x, offset y, saturation, value
    ("top", 400, 30, 30, 35, 10, 20, 0.50, 0.98),
    ("bottom", 430, 30, 26, 40, 12, 55, 0.80, 0.72),
    ("shoes", 460, 30, 26, 12, 12, 100, 0.70, 0.45),
]

for kind, first, count, w, h, ox, oy, sat, val in CLOTHING:
    for n in range(count):
        image(first + n, w, h, hsv((n * 7 % 30) * 12, sat, val), ox, oy, "%s %d" % (kind, n))


# ---------------------------------------------------------------------------
# Sounds: (file, seconds, General MIDI program). All silent.
# ---------------------------------------------------------------------------
SOUNDS = [
    ("theme.mid", 30, 0),
    ("ingame.mid", 30, 0),
    ("win_fx.mid", 2, 0),
    ("lose_fx.mid", 4, 0),
    ("menu_sfx.mid", 1, 0),
    ("place_item_sfx.mid", 1, 0),
]


# ---------------------------------------------------------------------------
# Writers
# ---------------------------------------------------------------------------
def png_chunk(kind, data):
    return (struct.pack(">I", len(data)) + kind + data
            + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))


def png_solid(w, h, colour):
    """An 8-bit palette PNG of one opaque colour (PLTE + tRNS, one entry)."""
    ihdr = struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0)
    raw = (b"\x00" + b"\x00" * w) * h  # filter 0, palette index 0
    return (b"\x89PNG\r\n\x1a\n"
            + png_chunk(b"IHDR", ihdr)
            + png_chunk(b"PLTE", bytes(colour))
            + png_chunk(b"tRNS", b"\xff")
            + png_chunk(b"IDAT", zlib.compress(raw, 9))
            + png_chunk(b"IEND", b""))


def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(out)


def midi_silent(seconds, program):
    """Format 0, one track: tempo, program change, a velocity-0 note held for
    the whole length, end of track."""
    division = 96           # ticks per quarter note
    tempo = 500000          # microseconds per quarter note (120 bpm)
    ticks = seconds * 1000000 // tempo * division
    track = (vlq(0) + b"\xff\x51\x03" + struct.pack(">I", tempo)[1:]
             + vlq(0) + bytes([0xC0, program])
             + vlq(0) + bytes([0x90, 60, 0])
             + vlq(ticks) + bytes([0x80, 60, 0])
             + vlq(0) + b"\xff\x2f\x00")
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, division)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def write(path, data):
    with open(path, "wb") as f:
        f.write(data)


def main():
    ids = [e[0] for e in IMAGES]
    dup = sorted(set(i for i in ids if ids.count(i) > 1))
    if dup:
        raise SystemExit("duplicate image ids: %s" % dup)
    os.makedirs(IMG, exist_ok=True)
    table = sorted(IMAGES)
    box = [struct.pack(">h", len(table))]
    for img_id, w, h, colour, x, y, _what in table:
        write(os.path.join(IMG, "%d.png" % img_id), png_solid(w, h, colour))
        box.append(struct.pack(">hhhhh", img_id, x, y, w, h))
    write(os.path.join(RES, "bbox.bin"), b"".join(box))
    for name, seconds, program in SOUNDS:
        write(os.path.join(RES, name), midi_silent(seconds, program))
    print("%d images, bbox.bin, %d sounds written under %s" % (len(table), len(SOUNDS), RES))


if __name__ == "__main__":
    main()
