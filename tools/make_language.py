#!/usr/bin/env python3
"""Builds src/main/resources/language.en-GB, the string table GameController reads.

Sources (ID|text a line, "\\n" a newline, "\\\\" a backslash, '#' lines are comments):
  tools/strings.txt         interface words, remarks, level/stage names, dialogues, buy texts
  tools/styles_strings.txt  style names 84-107 and style feature tags 108-297 (optional)
Ids 3..499 are written; an id given nowhere becomes "".

Layout, as GameController.loadLocaleResource / readString read it:
  int  length of everything that follows
  int  x 497, one for each id from 3: the distance from the end of that int to its entry
  per id: two bytes (0, 0), then the string in DataOutputStream.writeUTF form
All ints are big-endian.

Run from anywhere: python3 tools/make_language.py
"""
import os
import struct
import sys

FIRST_ID = 3
LAST_ID = 499
STYLE_IDS = range(84, 298)
# STATE_CHALLENGE rowCounts (ids from 342) and STATE_LEVEL_PASSED rowCounts (ids from 475)
INTRO_COUNTS = [7, 5, 4, 4, 5, 4, 4, 4, 3, 3, 5, 4, 5, 4, 4, 4, 5, 3, 6, 4,
                4, 3, 3, 3, 4, 4, 4, 3, 4, 8]
CHAPTER_COUNTS = [4, 2, 2, 3, 2, 4]
RETRY_IDS = range(469, 475)
# soft-key labels (setButtonText ids, the tutorial box's 45, the buy screen's 499)
SOFT_KEY_IDS = [7, 8, 9, 10, 12, 21, 24, 45, 499]

TOOLS = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(TOOLS)
OUT = os.path.join(ROOT, "src", "main", "resources", "language.en-GB")


def unescape(text):
    out = []
    i = 0
    while i < len(text):
        ch = text[i]
        if ch == "\\" and i + 1 < len(text) and text[i + 1] in "n\\":
            out.append("\n" if text[i + 1] == "n" else "\\")
            i += 2
        else:
            out.append(ch)
            i += 1
    return "".join(out)


def read_source(path, table, origin, errors):
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line.strip() or line.startswith("#"):
                continue
            key, sep, text = line.partition("|")
            where = "%s:%d" % (os.path.basename(path), number)
            if not sep or not key.strip().isdigit():
                errors.append("%s: not ID|text: %r" % (where, line))
                continue
            sid = int(key)
            if not FIRST_ID <= sid <= LAST_ID:
                errors.append("%s: id %d outside %d..%d" % (where, sid, FIRST_ID, LAST_ID))
                continue
            if sid in table and origin[sid] != path:
                print("note: %s overrides id %d from %s" % (where, sid, os.path.basename(origin[sid])))
            elif sid in table:
                errors.append("%s: id %d given twice" % (where, sid))
            table[sid] = unescape(text)
            origin[sid] = path


def modified_utf8(text):
    """The bytes DataOutputStream.writeUTF writes after its 2-byte length."""
    data = bytearray()
    utf16 = text.encode("utf-16-be", "surrogatepass")
    for unit in struct.unpack(">%dH" % (len(utf16) // 2), utf16):
        if 0 < unit < 0x80:
            data.append(unit)
        elif unit < 0x800:
            data += bytes([0xC0 | unit >> 6, 0x80 | unit & 0x3F])
        else:
            data += bytes([0xE0 | unit >> 12, 0x80 | unit >> 6 & 0x3F, 0x80 | unit & 0x3F])
    return bytes(data)


def build(strings):
    count = LAST_ID - FIRST_ID + 1
    table = bytearray()
    body = bytearray()
    for index in range(count):
        utf = modified_utf8(strings[FIRST_ID + index])
        if len(utf) > 0xFFFF:
            raise ValueError("id %d is too long for writeUTF" % (FIRST_ID + index))
        entry_offset = count * 4 + len(body)
        table += struct.pack(">i", entry_offset - (index * 4 + 4))
        body += b"\0\0" + struct.pack(">H", len(utf)) + utf
    payload = bytes(table + body)
    return struct.pack(">i", len(payload)) + payload


def decode_modified_utf8(data):
    units = []
    i = 0
    while i < len(data):
        b = data[i]
        if b < 0x80:
            units.append(b)
            i += 1
        elif b >> 5 == 6:
            units.append((b & 0x1F) << 6 | data[i + 1] & 0x3F)
            i += 2
        else:
            units.append((b & 0x0F) << 12 | (data[i + 1] & 0x3F) << 6 | data[i + 2] & 0x3F)
            i += 3
    return struct.pack(">%dH" % len(units), *units).decode("utf-16-be", "surrogatepass")


def read_string(resource, sid):
    """GameController.readString: reset, skip (id-3)*4, readInt L, skip L, skip 2, readUTF."""
    pos = (sid - 3) << 2
    (distance,) = struct.unpack_from(">i", resource, pos)
    pos += 4 + distance + 2
    (length,) = struct.unpack_from(">H", resource, pos)
    return decode_modified_utf8(resource[pos + 2:pos + 2 + length])


def check(strings, errors, warnings):
    for sid, text in strings.items():
        if any(ord(ch) > 126 or (ord(ch) < 32 and ch != "\n") for ch in text):
            warnings.append("id %d is not plain ASCII: %r" % (sid, text))
    for sid in SOFT_KEY_IDS:
        if not 0 < len(strings[sid]) <= 8:
            warnings.append("soft key %d should be 1-8 characters: %r" % (sid, strings[sid]))
    for label in (496, 497):
        if len(strings[label]) > 16:
            warnings.append("link label %d is cut at 16 characters: %r" % (label, strings[label]))

    def dialogue_row(sid, count):
        row = strings[sid]
        if len(row) <= 12:
            errors.append("dialogue row %d is shorter than its 12-character head: %r" % (sid, row))
            return
        if row[0] not in "LKT" or row[5] not in "LKT0" or row[10] not in "<>":
            errors.append("dialogue row %d has a bad head %r" % (sid, row[:12]))
        if count is not None and row[11] != str(count):
            errors.append("dialogue row %d: row count %r, the group has %d" % (sid, row[11], count))

    def groups(first, counts):
        sid = first
        for count in counts:
            for k in range(count):
                dialogue_row(sid + k, count if k == 0 else None)
            sid += count
        return sid

    if groups(342, INTRO_COUNTS) != 469 or groups(475, CHAPTER_COUNTS) != 492:
        errors.append("dialogue group counts do not fill 342-468 and 475-491")
    for sid in RETRY_IDS:
        dialogue_row(sid, None)
    for sid, marks in ((15, ["{moregames}"]), (17, ["{ver}"]), (492, ["{more}"]), (493, ["{more}"]),
                       (36, ["{left}", "{right}", "{up}", "{down}", "{ok}", "{rsk}"])):
        for mark in marks:
            if mark not in strings[sid]:
                errors.append("id %d lacks %s" % (sid, mark))


def main():
    errors, warnings = [], []
    table, origin = {}, {}
    read_source(os.path.join(TOOLS, "strings.txt"), table, origin, errors)
    styles = os.path.join(TOOLS, "styles_strings.txt")
    if os.path.exists(styles):
        read_source(styles, table, origin, errors)
    else:
        print("note: %s not found, style ids 84-297 left empty" % os.path.relpath(styles, ROOT))
    strings = dict((sid, table.get(sid, "")) for sid in range(FIRST_ID, LAST_ID + 1))
    missing = [sid for sid in range(FIRST_ID, LAST_ID + 1) if sid not in table]
    check(strings, errors, warnings)
    for w in warnings:
        print("warning: " + w)
    if errors:
        for e in errors:
            print("error: " + e, file=sys.stderr)
        return 1

    data = build(strings)
    (length,) = struct.unpack_from(">i", data, 0)
    resource = data[4:]
    assert length == len(resource)
    for sid in range(FIRST_ID, LAST_ID + 1):
        assert read_string(resource, sid) == strings[sid], sid
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, "wb") as f:
        f.write(data)

    print("wrote %s: %d bytes, ids %d-%d (%d given, %d empty by default)"
          % (os.path.relpath(OUT, ROOT), len(data), FIRST_ID, LAST_ID,
             len(strings) - len(missing), len(missing)))
    with open(OUT, "rb") as f:
        written = f.read()[4:]
    for sid in (3, 18, 36, 84, 342, 469, 475, 499):
        print("  %3d: %r" % (sid, read_string(written, sid)[:60]))
    return 0


if __name__ == "__main__":
    sys.exit(main())
