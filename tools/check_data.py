#!/usr/bin/env python3
"""Reads src/main/resources/*.bin back the way the Java loaders do (the same
reads in the same order) and checks that each file ends exactly where the
loader stops, plus the cross references the game relies on.

    python3 tools/check_data.py
"""
import os
import struct
import sys

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class In(object):
    """java.io.DataInputStream over a file."""

    def __init__(self, name):
        self.name = name
        with open(os.path.join(RES, name), "rb") as f:
            self.b = f.read()
        self.p = 0

    def take(self, n):
        if self.p + n > len(self.b):
            raise EOFError("%s: read past the end at byte %d" % (self.name, self.p))
        v = self.b[self.p:self.p + n]
        self.p += n
        return v

    def readByte(self):
        return struct.unpack(">b", self.take(1))[0]

    def readShort(self):
        return struct.unpack(">h", self.take(2))[0]

    def readUTF(self):
        n = struct.unpack(">H", self.take(2))[0]
        return self.take(n).decode("utf-8")

    def close(self):
        if self.p != len(self.b):
            raise ValueError("%s: loader stops at byte %d of %d" % (self.name, self.p, len(self.b)))


def load_level_data():                          # GameController.loadLevelData
    i = In("stages.bin")
    stages = i.readByte()
    names = []
    for s in range(stages):
        levels = i.readByte()
        names.append([i.readUTF() for _ in range(levels)])
    i.close()
    return names


def load_style_table():                         # StageScene.loadStyleTable
    i = In("styles.bin")
    count = i.readShort()
    feats, weights, bonus = [None] * count, [None] * count, [None] * count
    for _ in range(count):
        sid = i.readShort()
        n = i.readByte()
        feats[sid], weights[sid] = [], []
        for _ in range(n):
            feats[sid].append(i.readShort())
            weights[sid].append(i.readByte())
        bn = i.readByte()
        bonus[sid] = [i.readShort() for _ in range(bn)]
    i.close()
    return feats, weights, bonus


def load_slot_table():                          # StageScene.loadSlotTable
    i = In("combo.bin")
    count = i.readByte()
    values, rules = [], []
    if count > 0:
        for _ in range(count):
            values.append(i.readShort())
            n = i.readByte()
            rules.append([i.readShort() for _ in range(n)])
    i.close()
    return values, rules


def load_clothing_items(name):                  # StageScene.loadClothingItems
    i = In(name + ".bin")
    count = i.readShort()
    items = []
    for _ in range(count):
        it = {"id": i.readShort(), "slot": i.readByte(), "dress": i.readByte()}
        tn = i.readByte()
        it["tags"] = [i.readShort() for _ in range(tn)]
        it["excl"] = []
        en = i.readByte()
        if en > 0:
            it["excl"] = [i.readShort() for _ in range(en)]
        items.append(it)
    i.close()
    return items


def load_config(name):                          # StageScene.loadConfig
    i = In(name + ".bin")
    c = {}
    i.readUTF()
    i.readByte()
    t = (i.readByte() * 1000 + 500) * 3
    t2 = i.readByte() * 1000 + 500
    c["timeLimitMs"] = t + t // 5
    c["timeLimit2"] = t2 + t2 // 5
    i.readShort()
    it = i.readByte() * 1000
    c["initialTime"] = it + it // 5
    i.readUTF()
    i.readUTF()
    i.readShort()
    n = i.readByte()
    if n == 1:
        n = i.readByte()
        c["costs"] = [i.readShort() * 10 for _ in range(n)]
    n = i.readByte()
    if n == 1:
        n = i.readByte()
        c["thresholds"] = [i.readShort() for _ in range(n)]
    n = i.readByte()
    if n == 1:
        n = i.readByte()
        for _ in range(n):
            i.readShort()
    n = i.readByte()
    if n == 1:
        n = i.readByte()
        for _ in range(n):
            i.readByte()
    n = i.readByte()
    if n == 1:
        n = i.readByte()
        for _ in range(n):
            for _ in range(4):
                if i.readByte() == 1:
                    i.readShort()
    n = i.readByte()
    if n == 1:
        n = i.readByte()
        c["cards"] = []
        for _ in range(n):
            sid = i.readShort()
            flags = i.readByte()
            i.readByte()
            t16 = i.readByte() if flags & 16 else 0
            t32 = i.readByte() if flags & 32 else 0
            c["cards"].append((sid, flags, t16, t32))
    n = i.readByte()
    if n == 1:
        if i.readByte() == 1:
            c["targetCount"] = i.readByte()
            i.readUTF()
            sc = i.readByte()
            c["pool"] = []
            for _ in range(sc):
                cid = i.readShort()
                i.readByte()
                c["pool"].append(cid)
        i.readByte()
        i.readByte()
    i.close()
    return c


def main():
    problems = []

    def check(cond, msg):
        if not cond:
            problems.append(msg)

    names = load_level_data()
    feats, weights, bonus = load_style_table()
    values, rules = load_slot_table()
    slot_of = {}
    items = {}
    for slot, fname in ((1, "ClothingItems_Female_Shirts"), (2, "ClothingItems_Female_Pants"),
                        (3, "ClothingItems_Female_Shoes")):
        for it in load_clothing_items(fname):
            check(it["slot"] == slot, "%s: item %d has slot %d" % (fname, it["id"], it["slot"]))
            check(it["id"] not in slot_of, "item %d defined twice" % it["id"])
            check(it["dress"] in (0, 1) and (it["dress"] == 0 or slot == 1),
                  "item %d: bad dress flag" % it["id"])
            lo = {1: 400, 2: 430, 3: 460}[slot]
            check(lo <= it["id"] < lo + 30, "item %d outside its id range" % it["id"])
            for s in it["excl"]:
                check(0 <= s < len(feats), "item %d excludes unknown style %d" % (it["id"], s))
            slot_of[it["id"]] = slot
            items[it["id"]] = it

    check(len(names) == 6 and all(len(s) == 5 for s in names), "stages.bin is not 6 x 5")
    check(None not in feats, "styles.bin leaves a style id undefined")
    for sid, outfit in enumerate(bonus):
        for pos, cid in enumerate(outfit):
            if cid != -1:
                check(slot_of.get(cid) == pos + 1, "style %d sample %d not a slot-%d item"
                      % (sid, cid, pos + 1))
    all_tags = set()
    for it in items.values():
        all_tags.update(it["tags"])
    check(rules and not all(t in all_tags for t in rules[0]),
          "combo rule 0 could match (scoreCard ignores index 0 and stops there)")
    for k, r in enumerate(rules):
        check(len(r) > 0, "combo rule %d has no tags" % k)

    seen = set()
    for s, stage in enumerate(names):
        for l, name in enumerate(stage):
            c = load_config(name)
            seen.add(name)
            th = c.get("thresholds")
            check(th is not None and len(th) == 5 and th == sorted(th), "%s: thresholds" % name)
            cards = c.get("cards")
            check(cards and len(cards) <= 15, "%s: 1..15 cards" % name)
            for sid, flags, t16, t32 in cards:
                check(0 <= sid < len(feats), "%s: card style %d undefined" % (name, sid))
            check(c.get("targetCount", 0) > 0, "%s: no pool" % name)
            pool = c.get("pool", [])
            for cid in pool:
                check(cid in slot_of, "%s: pool item %d not in a clothing file" % (name, cid))
            check(set(slot_of.get(x) for x in pool) == set([1, 2, 3]),
                  "%s: pool lacks a slot" % name)
            for sid in set(x[0] for x in cards):
                for slot in (1, 2, 3):
                    best = 0
                    for cid in pool:
                        it = items.get(cid)
                        if it and it["slot"] == slot and sid not in it["excl"]:
                            best = max(best, sum(50 * w for f, w in zip(feats[sid], weights[sid])
                                                 if f in it["tags"]))
                    check(best > 0, "%s: nothing in the pool scores for style %d in slot %d"
                          % (name, sid, slot))
            if s == 0 and l == 0:
                check(any(f & 4 for _, f, _, _ in cards), "level 1 has no bonus style")
            print("%-8s %5.1f s  cards %d  show %d  pool %2d  thresholds %s" % (
                name, c["timeLimitMs"] / 1000.0, len(cards), c["targetCount"], len(pool),
                " ".join(str(x) for x in th)))
    for fname in os.listdir(RES):
        if fname.startswith("level") and fname.endswith(".bin"):
            check(fname[:-4] in seen, "%s is not listed in stages.bin" % fname)
    if problems:
        print("\n".join("PROBLEM: " + p for p in problems))
        return 1
    print("all files read to their exact end; cross references ok")
    return 0


if __name__ == "__main__":
    sys.exit(main())
