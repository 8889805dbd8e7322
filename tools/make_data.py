#!/usr/bin/env python3
"""Writes the game's data files from tools/gamedata.txt (see its header).

    python3 tools/make_data.py              write src/main/resources/*.bin and
                                            tools/styles_strings.txt
    python3 tools/make_data.py --suggest    print a suggested pool for each level
    python3 tools/make_data.py --balance    simulate each level and print scores
                                            and suggested ranks

All numbers are big-endian as java.io.DataOutputStream writes them; strings are
writeUTF (2-byte length, then the bytes; ASCII only here).
"""
import os
import random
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


def validate(d, need_ranks=True):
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
    if not d.combos or any(t in used_item_tags(d) for t in d.combos[0][1]):
        errs.append("combo rule 0 must be a dummy whose tags no item carries")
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
            if need_ranks:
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


def used_item_tags(d):
    s = set()
    for it in d.items.values():
        s.update(it.tags)
    return s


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

def item_score(d, it, sid):
    if it is None:
        return -1
    if sid in it.excl:
        return -2
    tags = set(it.tags)
    return sum(50 * w for t, w in d.styles[sid][1] if t in tags)


def combo_value(d, items):
    tags = set()
    for it in items:
        if it is not None:
            tags.update(it.tags)
    for i, (value, rule) in enumerate(d.combos):
        if all(t in tags for t in rule):
            return value if i > 0 else 0
    return 0


def model_score(d, top, bottom, shoes, sid):
    """What the runway adds for one model (without multi-model bonus)."""
    s1 = item_score(d, top, sid)
    s2 = s1 if top is not None and top.dress else item_score(d, bottom, sid)
    s3 = item_score(d, shoes, sid)
    if -1 in (s1, s2, s3):
        return 0
    return max(s1, 0) + max(s2, 0) + max(s3, 0) + combo_value(d, [top, bottom, shoes])


def suggest_pool(d, lvl, per_style=2, minimum=100):
    styles = []
    for c in lvl["cards"]:
        if c[0] not in styles:
            styles.append(c[0])
    pool = []
    for sid in styles:
        for slot in (1, 2, 3):
            cands = [it for it in d.items.values() if it.slot == slot]
            cands.sort(key=lambda it: (-item_score(d, it, sid) * (2 if it.dress else 1), it.id))
            for it in cands[:per_style]:
                if item_score(d, it, sid) >= minimum and it.id not in pool:
                    pool.append(it.id)
    return sorted(pool)


# ------------------------------------------------------------------ balance

class Sim(object):
    """The pool as StageScene runs it: a deck per slot, refilled when empty;
    targetCount items shown, the least represented slot topped up first; a
    model sent down the runway is replaced by new draws of its slots."""

    def __init__(self, d, lvl, rng):
        self.d, self.rng = d, rng
        self.deck = {1: [], 2: [], 3: []}
        self.all = {1: [], 2: [], 3: []}
        for cid in lvl["pool"]:
            self.all[d.items[cid].slot].append(cid)
        self.shown = []
        kinds = [s for s in (1, 2, 3) if self.all[s]]
        while len(self.shown) < lvl["show"]:
            best = kinds[rng.randrange(len(kinds))]
            cnt = self.count(best)
            for s in kinds:
                if self.count(s) < cnt:
                    best, cnt = s, self.count(s)
            self.draw(best)

    def count(self, slot):
        return sum(1 for c in self.shown if self.d.items[c].slot == slot)

    def draw(self, slot):
        if not self.deck[slot]:
            self.deck[slot] = list(self.all[slot])
        self.shown.append(self.deck[slot].pop(self.rng.randrange(len(self.deck[slot]))))

    def outfits(self):
        items = [self.d.items[c] for c in self.shown]
        tops = [i for i in items if i.slot == 1]
        bottoms = [i for i in items if i.slot == 2]
        shoes = [i for i in items if i.slot == 3]
        for t in tops:
            for s in shoes:
                if t.dress:
                    yield (t, None, s)
                else:
                    for b in bottoms:
                        yield (t, b, s)

    def send(self, outfit):
        for it in outfit:
            if it is not None:
                self.shown.remove(it.id)
        for it in outfit:
            if it is not None:
                self.draw(it.slot)


def play(d, lvl, rng, policy, memo):
    """One game; returns the score. policy: random, decent, good, perfect."""
    def value(o, sid):
        key = (o[0].id, o[1].id if o[1] else -1, o[2].id, sid)
        if key not in memo:
            memo[key] = model_score(d, o[0], o[1], o[2], sid)
        return memo[key]

    sim = Sim(d, lvl, rng)
    stages = list(lvl["cards"][:3])
    rest = list(lvl["cards"][3:])
    score = 0
    double = sum(1 for c in stages if c[1] & 16)
    while stages:
        outs = list(sim.outfits())
        if policy == "random" or (policy == "decent" and rng.random() < 0.3):
            picks = [(rng.randrange(len(stages)), outs[rng.randrange(len(outs))])]
        else:
            ranked = []
            for ci, c in enumerate(stages):
                r = sorted(outs, key=lambda o: -value(o, c[0]))[:6]
                ranked.append(r)
            best = max(((value(r[0], stages[ci][0]), [(ci, r[0])])
                        for ci, r in enumerate(ranked)), key=lambda x: x[0])
            if policy == "perfect":
                # two models at once (no shared items) when it pays per model
                for i in range(len(stages)):
                    for j in range(i + 1, len(stages)):
                        for o1 in ranked[i]:
                            used = set(x.id for x in o1 if x is not None)
                            for o2 in ranked[j]:
                                if used & set(x.id for x in o2 if x is not None):
                                    continue
                                v = (value(o1, stages[i][0]) + value(o2, stages[j][0])
                                     + MULTI_BONUS[1]) / 2.0
                                if v > best[0]:
                                    best = (v, [(i, o1), (j, o2)])
            picks = best[1]
        for ci, o in picks:
            v = value(o, stages[ci][0])
            if double and (policy == "perfect" or rng.random() < 0.5):
                v *= 2
            score += v
        if double:
            double -= 1
        score += MULTI_BONUS[len(picks) - 1]
        for ci, o in picks:
            sim.send(o)
        for ci in sorted([p[0] for p in picks], reverse=True):
            del stages[ci]
        while len(stages) < 3 and rest:
            c = rest.pop(0)
            if c[1] & 16:
                double += 1
            stages.append(c)
    return score


def pct(values, p):
    v = sorted(values)
    return v[min(len(v) - 1, int(p * len(v)))]


def balance(d, runs=400):
    n = sum(len(s) for s in d.stages)
    k = 0
    print("level    cards  time   s/card | random med/p90 | decent p15/med | good med | perfect med"
          " | suggested ranks          | now: rand-win decent-win perfect-5")
    for stage in d.stages:
        for lvl in stage:
            rng = random.Random(1000 + k)
            res, memo = {}, {}
            for pol in ("random", "decent", "good", "perfect"):
                res[pol] = [play(d, lvl, rng, pol, memo) for _ in range(runs)]
            t = (lvl["time"] * 1000 + 500) * 3
            t += t // 5
            frac = float(k) / max(1, n - 1)
            r3 = pct(res["decent"], 0.10 + 0.30 * frac)
            r5 = pct(res["perfect"], 0.35)
            r3 = max(r3, pct(res["random"], 0.80 + 0.15 * frac) + 50)
            r1, r2 = r3 * 0.4, r3 * 0.7
            r4 = (r3 + r5) / 2.0
            sugg = [int(x // 50 * 5) for x in (r1, r2, r3, r4, r5)]
            now = ""
            if lvl["ranks"]:
                th3 = lvl["ranks"][2] * 10
                th5 = lvl["ranks"][4] * 10
                now = "%5.0f%% %9.0f%% %9.0f%%" % (
                    100.0 * sum(1 for x in res["random"] if x >= th3) / runs,
                    100.0 * sum(1 for x in res["decent"] if x >= th3) / runs,
                    100.0 * sum(1 for x in res["perfect"] if x >= th5) / runs)
            print("%-8s %5d %5.1f %7.1f | %6d/%-6d | %6d/%-6d | %8d | %11d | %-24s | %s" % (
                lvl["name"], len(lvl["cards"]), t / 1000.0, t / 1000.0 / len(lvl["cards"]),
                pct(res["random"], 0.5), pct(res["random"], 0.9),
                pct(res["decent"], 0.15), pct(res["decent"], 0.5),
                pct(res["good"], 0.5), pct(res["perfect"], 0.5),
                " ".join(str(x) for x in sugg), now))
            k += 1


def main(argv):
    d = parse(SOURCE)
    if "--suggest" in argv:
        for stage in d.stages:
            for lvl in stage:
                print("%s | pool %s" % (lvl["name"], " ".join(str(x) for x in suggest_pool(d, lvl))))
        return 0
    if "--balance" in argv:
        validate(d, need_ranks=False)
        balance(d)
        return 0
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
