#!/usr/bin/env python3
"""Writes the game's data files from tools/gamedata.txt (see its header).

    python3 tools/make_data.py              write src/main/resources/*.bin and
                                            tools/styles_strings.txt

All numbers are big-endian as java.io.DataOutputStream writes them; strings are
writeUTF (2-byte length, then the bytes; ASCII only here).
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
SOURCE = os.path.join(HERE, "gamedata.txt")
OUT_DIR = os.path.join(HERE, "..", "src", "main", "resources")
STRINGS = os.path.join(HERE, "styles_strings.txt")

SLOT_OF_KIND = {"TOP": 1, "DRESS": 1, "BOTTOM": 2, "SHOES": 3}
ID_RANGE = {1: (400, 429), 2: (430, 459), 3: (460, 489)}
CLOTHING_FILES = {1: "ClothingItems_Female_Shirts", 2: "ClothingItems_Female_Pants",
                  3: "ClothingItems_Female_Shoes"}
STYLE_STRING_BASE = 84
TAG_STRING_BASE = 108
MAX_STYLES = 24
MAX_TAGS = 190
MAX_CARDS = 15          # StageScene keeps 15 score cards per level
MULTI_BONUS = (0, 250, 500)


class DataError(Exception):
    pass


class Item(object):
    def __init__(self, cid, slot, dress, desc, tags, excl):
        self.id, self.slot, self.dress, self.desc = cid, slot, dress, desc
        self.tags, self.excl = tags, excl


class Data(object):
    def __init__(self):
        self.tags = {}          # id -> name
        self.styles = {}        # id -> (name, [(tag, weight)], [sample ids])
        self.combos = []        # (value, [tags])
        self.items = {}         # id -> Item
        self.stages = []        # [[level dict]]


def parse(path):
    d = Data()
    tag_by_name, style_by_name = {}, {}

    def tag_id(name, ln):
        key = name.strip().lower()
        if key not in tag_by_name:
            raise DataError("line %d: unknown tag %r" % (ln, name))
        return tag_by_name[key]

    def style_id(name, ln):
        key = name.strip().lower()
        if key not in style_by_name:
            raise DataError("line %d: unknown style %r" % (ln, name))
        return style_by_name[key]

    pending = []  # lines that refer to names defined anywhere in the file
    with open(path) as f:
        for ln, raw in enumerate(f, 1):
            line = raw.strip()
            if not line or line.startswith("#"):
                continue
            head, _, rest = line.partition(" ")
            fields = [x.strip() for x in rest.split("|")]
            if head == "TAG":
                tid = int(fields[0])
                if not 0 <= tid < MAX_TAGS or tid in d.tags:
                    raise DataError("line %d: bad or repeated tag id %d" % (ln, tid))
                d.tags[tid] = fields[1]
                tag_by_name[fields[1].lower()] = tid
            elif head == "STYLE":
                sid = int(fields[0])
                if not 0 <= sid < MAX_STYLES or sid in d.styles:
                    raise DataError("line %d: bad or repeated style id %d" % (ln, sid))
                d.styles[sid] = fields[1]
                style_by_name[fields[1].lower()] = sid
                pending.append((ln, head, fields))
            else:
                pending.append((ln, head, fields))
    names = dict(d.styles)
    d.styles = {}
    for ln, head, fields in pending:
        if head == "STYLE":
            feats = []
            for part in fields[2].split(","):
                name, _, w = part.rpartition("=")
                feats.append((tag_id(name, ln), int(w)))
            sample = fields[3].split()
            if sample[0] != "sample":
                raise DataError("line %d: expected 'sample'" % ln)
            ids = [-1 if x == "-" else int(x) for x in sample[1:]]
            d.styles[int(fields[0])] = (names[int(fields[0])], feats, ids)
        elif head == "COMBO":
            d.combos.append((int(fields[0]), [tag_id(t, ln) for t in fields[1].split(",")]))
        elif head in SLOT_OF_KIND:
            cid = int(fields[0])
            slot = SLOT_OF_KIND[head]
            lo, hi = ID_RANGE[slot]
            if not lo <= cid <= hi or cid in d.items:
                raise DataError("line %d: bad or repeated clothing id %d" % (ln, cid))
            tags = [tag_id(t, ln) for t in fields[2].split(",")]
            excl = []
            if len(fields) > 3:
                if not fields[3].startswith("not "):
                    raise DataError("line %d: expected 'not <style>, ...'" % ln)
                excl = [style_id(s, ln) for s in fields[3][4:].split(",")]
            d.items[cid] = Item(cid, slot, 1 if head == "DRESS" else 0, fields[1], tags, excl)
        elif head == "STAGE":
            d.stages.append([])
        elif head == "LEVEL":
            if not d.stages:
                raise DataError("line %d: LEVEL before any STAGE" % ln)
            lvl = {"name": fields[0], "line": ln, "pool": [], "ranks": None}
            for fld in fields[1:]:
                key, _, val = fld.partition(" ")
                if key == "time":
                    lvl["time"] = int(val)
                elif key == "show":
                    lvl["show"] = int(val)
                elif key == "cards":
                    cards = []
                    for c in val.split(","):
                        c = c.strip()
                        flags, t16, t32 = 0, 0, 0
                        while c and c[-1].isdigit() or c.endswith("*"):
                            if c.endswith("*"):
                                flags |= 4
                                c = c[:-1]
                                continue
                            j = len(c)
                            while c[j - 1].isdigit():
                                j -= 1
                            num, mark, c = int(c[j:]), c[j - 1], c[:j - 1]
                            if mark == "+":
                                flags |= 16
                                t16 = num
                            elif mark == "~":
                                flags |= 32
                                t32 = num
                            else:
                                raise DataError("line %d: bad card mark %r" % (ln, mark))
                        cards.append((style_id(c, ln), flags, t16, t32))
                    lvl["cards"] = cards
                elif key == "pool":
                    lvl["pool"] = [int(x) for x in val.split()]
                elif key == "ranks":
                    lvl["ranks"] = [int(x) for x in val.split()]
                else:
                    raise DataError("line %d: unknown level field %r" % (ln, key))
            d.stages[-1].append(lvl)
        else:
            raise DataError("line %d: unknown record %r" % (ln, head))
    return d


def validate(d):
    errs = []
    sids = sorted(d.styles)
    if sids != list(range(len(sids))):
        errs.append("style ids must be 0..n-1 (the loader indexes by id)")
    used_tags = set()
    for sid, (name, feats, sample) in d.styles.items():
        if not feats:
            errs.append("style %s has no features" % name)
        used_tags.update(t for t, _ in feats)
        if len(sample) != 3:
            errs.append("style %s: sample must be top bottom shoes" % name)
            continue
        for pos, cid in enumerate(sample):
            if cid == -1:
                if pos != 1 or d.items.get(sample[0]) is None or not d.items[sample[0]].dress:
                    errs.append("style %s: '-' only as the bottom under a dress" % name)
                continue
            it = d.items.get(cid)
            if it is None or it.slot != pos + 1:
                errs.append("style %s: sample %d is not a slot-%d item" % (name, cid, pos + 1))
            elif pos == 0 and it.dress and sample[1] != -1:
                errs.append("style %s: a dress sample takes no bottom" % name)
    for value, tags in d.combos:
        if not tags:
            errs.append("a combo with no tags always matches")
    for it in d.items.values():
        if it.dress and it.slot != 1:
            errs.append("item %d: only tops can be dresses" % it.id)
    for s, stage in enumerate(d.stages):
        if not stage:
            errs.append("stage %d has no levels" % s)
        for lvl in stage:
            where = "level %s" % lvl["name"]
            for key in ("time", "show", "cards"):
                if key not in lvl:
                    errs.append("%s: missing %s" % (where, key))
            if "cards" not in lvl:
                continue
            if not 1 <= len(lvl["cards"]) <= MAX_CARDS:
                errs.append("%s: 1..%d cards" % (where, MAX_CARDS))
            if not 1 <= lvl["time"] <= 127:
                errs.append("%s: time byte 1..127" % where)
            if not lvl["pool"]:
                errs.append("%s: empty pool" % where)
            for cid in lvl["pool"]:
                if cid not in d.items:
                    errs.append("%s: pool item %d is not a clothing item" % (where, cid))
            if len(set(lvl["pool"])) != len(lvl["pool"]):
                errs.append("%s: pool lists an item twice" % where)
            slots = set(d.items[c].slot for c in lvl["pool"] if c in d.items)
            if slots != set([1, 2, 3]):
                errs.append("%s: the pool needs tops, bottoms and shoes" % where)
            if lvl["show"] < 3 or lvl["show"] > 20:
                errs.append("%s: show 3..20" % where)
            r = lvl["ranks"]
            if r is None or len(r) != 5 or r != sorted(r) or len(set(r)) != 5 or r[0] <= 0:
                errs.append("%s: ranks must be 5 increasing positive numbers" % where)
            for sid, flags, t16, t32 in lvl["cards"]:
                if (flags & 16 and not 0 < t16 <= 127) or (flags & 32 and not 0 < t32 <= 127):
                    errs.append("%s: timer seconds 1..127" % where)
            bonus = [c[0] for c in lvl["cards"] if c[1] & 4]
            if len(set(bonus)) != len(bonus):
                errs.append("%s: a style marked * twice" % where)
    if errs:
        raise DataError("\n".join(errs))


# ------------------------------------------------------------------ writing

class Out(object):
    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack(">b", v)

    def short(self, v):
        self.b += struct.pack(">h", v)

    def utf(self, s):
        data = s.encode("ascii")
        self.b += struct.pack(">H", len(data)) + data


def build_files(d):
    files = {}
    o = Out()                                   # stages.bin: loadLevelData
    o.byte(len(d.stages))
    for stage in d.stages:
        o.byte(len(stage))
        for lvl in stage:
            o.utf(lvl["name"])
    files["stages.bin"] = o.b

    o = Out()                                   # styles.bin: loadStyleTable
    o.short(len(d.styles))
    for sid in sorted(d.styles):
        name, feats, sample = d.styles[sid]
        o.short(sid)
        o.byte(len(feats))
        for tag, weight in feats:
            o.short(tag)
            o.byte(weight)
        o.byte(len(sample))
        for cid in sample:
            o.short(cid)
    files["styles.bin"] = o.b

    o = Out()                                   # combo.bin: loadSlotTable
    o.byte(len(d.combos))
    for value, tags in d.combos:
        o.short(value)
        o.byte(len(tags))
        for t in tags:
            o.short(t)
    files["combo.bin"] = o.b

    for slot, fname in CLOTHING_FILES.items():  # loadClothingItems
        items = [d.items[k] for k in sorted(d.items) if d.items[k].slot == slot]
        o = Out()
        o.short(len(items))
        for it in items:
            o.short(it.id)
            o.byte(it.slot)
            o.byte(it.dress)
            o.byte(len(it.tags))
            for t in it.tags:
                o.short(t)
            o.byte(len(it.excl))
            for s in it.excl:
                o.short(s)
        files[fname + ".bin"] = o.b

    index = 0
    for stage in d.stages:                      # <level>.bin: loadConfig
        for lvl in stage:
            o = Out()
            o.utf(lvl["name"])                  # skipped: level name
            o.byte(index)                       # skipped: level number
            o.byte(lvl["time"])                 # timeLimitMs = (b*1000+500)*3 (+1/5)
            o.byte(lvl["time"])                 # timeLimit2 (kept, unused)
            o.short(0)                          # skipped
            o.byte(0)                           # initialTime (kept, unused)
            o.utf("")                           # skipped
            o.utf("")                           # skipped
            o.short(0)                          # skipped
            o.byte(0)                           # no costs table
            o.byte(1)                           # thresholds
            o.byte(len(lvl["ranks"]))
            for r in lvl["ranks"]:
                o.short(r)
            o.byte(0)                           # no skipped short table
            o.byte(0)                           # no skipped byte table
            o.byte(0)                           # no skipped 4-field table
            o.byte(1)                           # cards
            o.byte(len(lvl["cards"]))
            for sid, flags, t16, t32 in lvl["cards"]:
                o.short(sid)
                o.byte(flags)
                o.byte(0)                       # skipped
                if flags & 16:
                    o.byte(t16)
                if flags & 32:
                    o.byte(t32)
            o.byte(1)                           # pool section
            o.byte(1)                           # pool present
            o.byte(lvl["show"])                 # targetCount
            o.utf("")                           # skipped
            o.byte(len(lvl["pool"]))
            for cid in lvl["pool"]:
                o.short(cid)
                o.byte(1)                       # styleCounts (read, unused)
            o.byte(0)                           # skipped
            o.byte(0)                           # skipped
            files[lvl["name"] + ".bin"] = o.b
            index += 1
    return files


def strings_text(d):
    lines = []
    for sid in sorted(d.styles):
        lines.append("%d|%s" % (STYLE_STRING_BASE + sid, d.styles[sid][0]))
    for tid in sorted(d.tags):
        lines.append("%d|%s" % (TAG_STRING_BASE + tid, d.tags[tid]))
    return "\n".join(lines) + "\n"


# ------------------------------------------------------------------ scoring

def main(argv):
    d = parse(SOURCE)
    validate(d)
    files = build_files(d)
    if not os.path.isdir(OUT_DIR):
        os.makedirs(OUT_DIR)
    for name in sorted(files):
        with open(os.path.join(OUT_DIR, name), "wb") as f:
            f.write(bytes(files[name]))
    with open(STRINGS, "w") as f:
        f.write(strings_text(d))
    print("wrote %d files to %s and %s" % (len(files), os.path.normpath(OUT_DIR),
                                            os.path.normpath(STRINGS)))
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main(sys.argv[1:]))
    except DataError as e:
        sys.stderr.write("gamedata.txt: %s\n" % e)
        sys.exit(1)
