#!/usr/bin/env python3
"""Writes the level data, resources 8..33, from the readable source tools/levels.txt.

Each area (GameScreen.chapterAreas: chapter -> triples of link id, header resource, sprite resource)
gets two resources, both big-endian (ByteReader.readShort):

Header resource (GameScreen.runFrame state 11, step 1):
  u8  palette          index into GameScreen.tilesetSheets {44..48}: the tileset sheet
  u8  N                number of tile ids
  N x i16 mapCells     tile id -> frame of the tileset (a negative frame paints a black square)
  u8  cols, u8 rows    map size in 32-pixel tiles
  cols*rows x { u8 tile id (0xFF = nothing), u8 flags (bit 0 flip x, bit 1 flip y, bit 2 turn) }

Sprite resource (state 11, step 2): records until the end, each starting with u8 kind:
  kind 1  blocker:  i16 x, i16 y, u8 fill-1, i16 w, i16 h   (pixels; marks the 8-pixel collision grid)
  kind 50 trigger:  i16 px, i16 py, u8 mode, u8 n, n x i16 arg
                    (starts script function py, or the function objectiveTree gives for node px > 0;
                     mode 0 once per area, 1 every time the area loads)
  other kinds       an actor (Actor.load): i16 id, i16 x, i16 y, u8 dir, u8 n, n x i16 param
                    kind 0 is the player; see Actor for the params of each kind.

Run: python3 tools/gen_levels.py  (checks the source and rewrites src/main/resources/res/8..33)
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
SOURCE = os.path.join(HERE, 'levels.txt')
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', 'res')

# GameScreen.chapterAreas: per chapter, triples (link id, header resource, sprite resource).
TILE_DATA = [[0, 8, 21, 1, 9, 22, 2, 10, 23, 3, 11, 24],
             [0, 14, 27, 1, 13, 26, 2, 12, 25],
             [0, 15, 28, 1, 16, 29],
             [0, 17, 30, 1, 18, 31],
             [0, 19, 32, 1, 20, 33]]

# Map characters: tile id (= tileset frame, which shows shade id mod 16) and whether it blocks.
TILES = {'#': (1, True), '~': (4, True), '.': (11, False), ',': (9, False), ':': (13, False)}
FLOOR_UNDER_ACTOR = 11
EXIT_FLOOR = 15
TILE_COUNT = 16          # mapCells: tile id n -> frame n

DIRS = {'up': 0, 'right': 1, 'down': 2, 'left': 3}
KINDS = {'player': 0, 'object': 2, 'prop': 3, 'exit': 7, 'follower': 9, 'target': 12,
         'marker': 14, 'pickup': 19, 'creature': 31}
# Params of each kind, in order (Actor.load stores them in recordParams). Missing ones are 0.
PARAMS = {
    'player': [],
    'object': ['name', 'inertia', 'unused', 'goal', 'drift', 'row'],
    'prop': [],
    'exit': ['to', 'w', 'h', 'arrive', 'marker'],
    'follower': ['tx', 'ty'],
    'target': ['name'],
    'marker': [],
    'pickup': ['item', 'count'],
    'creature': ['name'],
}
# Records are written in this order, so markers, exits and props come before the actors that
# GameScreen updates (its update loop starts at the first sprite of another kind).
ORDER = ['marker', 'exit', 'prop', 'object', 'pickup', 'target', 'follower', 'creature']


def fail(line_no, msg):
    sys.exit('levels.txt:%d: %s' % (line_no, msg))


def parse(path):
    areas = []
    chapter = None
    area = None
    section = None
    with open(path) as f:
        lines = f.read().split('\n')
    for no, raw in enumerate(lines, 1):
        line = raw.split('#', 1)[0].rstrip() if section != 'map' else raw.rstrip()
        if section == 'map':
            if raw.strip() == 'legend':
                section = 'legend'
                continue
            if raw.strip() == '':
                continue
            area['map'].append((no, raw.strip()))
            continue
        if not line.strip():
            continue
        words = line.split()
        head = words[0]
        if head == 'chapter':
            chapter = int(words[1])
        elif head == 'area':
            if chapter is None:
                fail(no, 'area before chapter')
            area = {'chapter': chapter, 'index': int(words[1]), 'map': [], 'legend': {},
                    'triggers': [], 'line': no}
            areas.append(area)
            section = None
        elif head == 'map':
            section = 'map'
        elif head == 'legend':
            section = 'legend'
        elif head == 'trigger':
            # trigger FUNCTION once|always [args...]   or   trigger node NODE once|always [args...]
            if words[1] == 'node':
                px, py, rest = int(words[2]), 0, words[3:]
            else:
                px, py, rest = 0, int(words[1]), words[2:]
            if rest[0] not in ('once', 'always'):
                fail(no, 'trigger mode must be once or always')
            area['triggers'].append((px, py, 0 if rest[0] == 'once' else 1, [int(a) for a in rest[1:]]))
        elif section == 'legend':
            ch = head
            if len(ch) != 1 or ch in TILES:
                fail(no, 'legend key must be one character that is not a tile')
            kind = words[1]
            if kind not in KINDS:
                fail(no, 'unknown kind ' + kind)
            entry = {'kind': kind, 'id': 0, 'dir': 2, 'params': {}, 'line': no}
            rest = words[2:]
            i = 0
            while i < len(rest):
                w = rest[i]
                if w in DIRS:
                    entry['dir'] = DIRS[w]
                    i += 1
                elif w == 'id':
                    entry['id'] = int(rest[i + 1])
                    i += 2
                elif w in PARAMS[kind]:
                    entry['params'][w] = int(rest[i + 1])
                    i += 2
                else:
                    fail(no, 'unknown word %r for %s' % (w, kind))
            area['legend'][ch] = entry
        else:
            fail(no, 'unexpected line')
    return areas


def blockers(grid):
    """Rectangles (x, y, w, h) in pixels covering the blocked cells: runs per row, merged down."""
    rows = len(grid)
    runs = []
    for r in range(rows):
        c = 0
        row = grid[r]
        while c < len(row):
            if row[c]:
                s = c
                while c < len(row) and row[c]:
                    c += 1
                runs.append([s, c, r, r + 1])
            else:
                c += 1
    merged = []
    for run in runs:
        for m in merged:
            if m[0] == run[0] and m[1] == run[1] and m[3] == run[2]:
                m[3] = run[3]
                break
        else:
            merged.append(run)
    return [(s * 32, r0 * 32, (e - s) * 32, (r1 - r0) * 32) for s, e, r0, r1 in merged]


def build(area):
    ch = area['chapter']
    rows = [text for _, text in area['map']]
    if not rows:
        fail(area['line'], 'area has no map')
    cols = len(rows[0])
    for no, text in area['map']:
        if len(text) != cols:
            fail(no, 'map rows must all be %d wide' % cols)
    if cols < 9 or len(rows) < 11:
        fail(area['line'], 'a map must be at least 9 x 11 tiles (the view plus one tile)')
    cells = []
    blocked = []
    places = {}
    for r, text in enumerate(rows):
        brow = []
        for c, t in enumerate(text):
            if t in TILES:
                tile, block = TILES[t]
            elif t in area['legend']:
                entry = area['legend'][t]
                tile, block = (EXIT_FLOOR if entry['kind'] == 'exit' else FLOOR_UNDER_ACTOR), False
                places.setdefault(t, []).append((c, r))
            else:
                fail(area['map'][r][0], 'unknown map character %r' % t)
            cells.append(tile)
            brow.append(block)
        blocked.append(brow)

    header = struct.pack('>BB', ch - 1, TILE_COUNT)
    header += b''.join(struct.pack('>h', t) for t in range(TILE_COUNT))
    header += struct.pack('>BB', cols, len(rows))
    header += b''.join(struct.pack('>BB', t, 0) for t in cells)

    sprites = b''
    for x, y, w, h in blockers(blocked):
        sprites += struct.pack('>BhhBhh', 1, x, y, 0, w, h)
    actors = []
    player = None
    for key, entry in area['legend'].items():
        spots = places.get(key)
        if not spots:
            fail(entry['line'], 'legend %r is not on the map' % key)
        kind = entry['kind']
        params = dict(entry['params'])
        if kind == 'exit':
            cs = [c for c, _ in spots]
            rs = [r for _, r in spots]
            x, y = min(cs) * 32, min(rs) * 32
            params['w'] = (max(cs) - min(cs) + 1) * 32
            params['h'] = (max(rs) - min(rs) + 1) * 32
            params['marker'] = 2011
            if 'to' not in params or 'arrive' not in params:
                fail(entry['line'], 'an exit needs "to" and "arrive"')
            spots = [(x, y)]
        else:
            if len(spots) != 1:
                fail(entry['line'], 'legend %r must appear once on the map' % key)
            c, r = spots[0]
            spots = [(c * 32 + 16, r * 32 + 24)]
        x, y = spots[0]
        values = [params.get(name, 0) for name in PARAMS[kind]]
        record = struct.pack('>BhhhBB', KINDS[kind], entry['id'], x, y, entry['dir'], len(values))
        record += b''.join(struct.pack('>h', v) for v in values)
        if kind == 'player':
            player = record
        else:
            actors.append((ORDER.index(kind), entry['id'], record))
    if player is None:
        # A game that continues in this area needs a player record: the first marker gives it.
        markers = sorted((e['id'], k) for k, e in area['legend'].items() if e['kind'] == 'marker')
        if not markers:
            fail(area['line'], 'an area needs a player or a marker')
        entry = area['legend'][markers[0][1]]
        c, r = places[markers[0][1]][0]
        player = struct.pack('>BhhhBB', 0, 0, c * 32 + 16, r * 32 + 24, entry['dir'], 0)
    ids = [i for _, i, _ in actors if i]
    if len(ids) != len(set(ids)):
        fail(area['line'], 'actor ids must be unique in an area')
    sprites += player
    for _, _, record in sorted(actors, key=lambda a: (a[0], a[1])):
        sprites += record
    for px, py, mode, args in area['triggers']:
        sprites += struct.pack('>Bhh', 50, px, py) + struct.pack('>BB', mode, len(args))
        sprites += b''.join(struct.pack('>h', a) for a in args)
    return header, sprites


def main():
    areas = parse(SOURCE)
    seen = set()
    for area in areas:
        triples = TILE_DATA[area['chapter'] - 1]
        i = area['index']
        if i * 3 >= len(triples):
            fail(area['line'], 'chapter %d has no area %d' % (area['chapter'], i))
        head_id, sprite_id = triples[i * 3 + 1], triples[i * 3 + 2]
        header, sprites = build(area)
        for rid, data in ((head_id, header), (sprite_id, sprites)):
            with open(os.path.join(OUT, str(rid)), 'wb') as f:
                f.write(data)
            seen.add(rid)
    missing = sorted(set(range(8, 34)) - seen)
    if missing:
        sys.exit('no area writes resources %s' % missing)
    print('wrote resources 8..33 from %d areas' % len(areas))


if __name__ == '__main__':
    main()
