#!/usr/bin/env python3
"""Writes the placeholder sprite sheets and splash images.

Outputs (under src/main/resources): res/4, res/5 (boot sheets of sheets 0 and 1), res/6 (the title
background, sheet 36), the even ids 44..138 (the sheets of GameScreen.sheetLoadOrder), logo.png, wb.png.

Sheet resource, big-endian (read by MapLayer.load(ByteReader)):
  u16 F                          frame count
  F x { u16 x, y, w, h           source rectangle in the image
        s16 dx, dy               top-left corner relative to the draw point (hot spot)
        s16 ax, ay }             anchor point relative to the draw point (MapLayer.anchor)
  u16 A                          animation count
  A x { u8 n, n x u8 frame }     each animation is a list of frame ids
  PNG bytes to the end of the resource.

All art is plain: each frame is one filled rectangle with a darker 1-pixel border (none on
rectangles 2 pixels thick or less).  Run: python3 tools/gen_sheets.py
"""
import colorsys
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# GameScreen.sheetLoadOrder: pairs (resource id, sheet index).
ITEM_TABLE = [44, 0, 50, 1, 46, 2, 48, 3, 52, 4, 54, 5, 56, 6, 58, 7, 60, 8, 62, 9, 66, 10,
              68, 11, 70, 12, 72, 13, 74, 14, 76, 15, 78, 16, 80, 17, 82, 18, 86, 19, 88, 20,
              90, 21, 92, 22, 96, 23, 64, 24, 100, 25, 102, 26, 104, 27, 106, 28, 110, 29,
              114, 30, 116, 31, 98, 32, 112, 33, 118, 34, 108, 35, 6, 36, 120, 37, 122, 38,
              84, 39, 94, 40, 124, 41, 126, 42, 128, 43, 130, 44, 132, 45, 134, 46, 136, 47,
              138, 48]

MIN_ANIMS = 48          # every sheet has at least this many animations (actors pick them by number)
GENERIC_FRAMES = 4      # frames of a generic (actor) sheet; its animations run through all of them


def hue(i, n=49, s=0.55, v=0.85):
    r, g, b = colorsys.hsv_to_rgb((i % n) / float(n), s, v)
    return (int(r * 255), int(g * 255), int(b * 255))


def shade(c, f):
    return tuple(max(0, min(255, int(v * f))) for v in c)


class Sheet:
    """Frames are (box, dx, dy, ax, ay); a box is (w, h, colour) and identical boxes share pixels."""

    def __init__(self):
        self.frames = []
        self.anims = []

    def frame(self, w, h, colour, dx=0, dy=0, ax=0, ay=0):
        self.frames.append(((w, h, colour), dx, dy, ax, ay))
        return len(self.frames) - 1

    def centred(self, w, h, colour):
        return self.frame(w, h, colour, -(w // 2), -(h // 2))

    def pad_frames(self, n, colour=(90, 90, 90)):
        """Fills unused ids up to n - 1 with small centred squares."""
        while len(self.frames) < n:
            self.centred(4, 4, colour)

    def anim(self, *ids):
        self.anims.append(list(ids))

    def pad_anims(self, ids=(0,)):
        while len(self.anims) < MIN_ANIMS:
            self.anims.append(list(ids))


def png(width, height, pixels):
    """pixels: list of rows of (r, g, b)."""
    raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in pixels)

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def paint(pixels, x, y, w, h, colour):
    edge = shade(colour, 0.45) if w > 2 and h > 2 else colour
    for yy in range(h):
        row = pixels[y + yy]
        for xx in range(w):
            row[x + xx] = edge if xx in (0, w - 1) or yy in (0, h - 1) else colour


def encode(sheet):
    """Packs the boxes in rows (shelves) and returns the resource bytes."""
    boxes = []
    for f in sheet.frames:
        if f[0] not in boxes:
            boxes.append(f[0])
    width = max([256] + [b[0] for b in boxes])
    place, x, y, row_h = {}, 0, 0, 0
    for b in boxes:
        if x + b[0] > width:
            x, y, row_h = 0, y + row_h, 0
        place[b] = (x, y)
        x += b[0]
        row_h = max(row_h, b[1])
    height = y + row_h
    width = max(place[b][0] + b[0] for b in boxes)
    pixels = [[(0, 0, 0)] * width for _ in range(height)]
    for b in boxes:
        paint(pixels, place[b][0], place[b][1], b[0], b[1], b[2])
    out = struct.pack('>H', len(sheet.frames))
    for box, dx, dy, ax, ay in sheet.frames:
        out += struct.pack('>HHHHhhhh', place[box][0], place[box][1], box[0], box[1], dx, dy, ax, ay)
    out += struct.pack('>H', len(sheet.anims))
    for a in sheet.anims:
        out += struct.pack('>B', len(a)) + bytes(a)
    return out + png(width, height, pixels)


def generic(index):
    """An actor sheet: 24x40 figures standing on the draw point, anchor point 29 px up (the hand)."""
    s = Sheet()
    c = hue(index)
    for i in range(GENERIC_FRAMES):
        s.frame(24, 40, c, -12, -40, 0, -29)
    s.pad_anims(range(GENERIC_FRAMES))
    return s


def ui_atlas():
    """Sheet 2: arrows, divider, menu arrows, page arrows and dots, pointers, hold marker, checkbox."""
    s = Sheet()
    arrow, dim, gold = (250, 230, 120), (120, 110, 70), (200, 160, 64)
    s.centred(9, 5, arrow)               # 0 up (scroll arrow, direction marker)
    s.centred(5, 9, arrow)               # 1 right
    s.centred(9, 5, arrow)               # 2 down
    s.centred(5, 9, arrow)               # 3 left
    s.frame(240, 2, gold, -120, 0)       # 4 divider, centred on x, top at y
    for i in range(3):                   # 5-7 menu up arrow (anim 0), its top at y
        s.frame(9, 6, arrow, -4, 0)
    for i in range(3):                   # 8-10 menu down arrow (anim 1)
        s.frame(9, 6, arrow, -4, 0)
    s.centred(5, 9, arrow)               # 11 page arrow right, more pages
    s.centred(5, 9, arrow)               # 12 page arrow left, more pages
    s.centred(6, 6, arrow)               # 13 page dot, current (anim 2)
    s.centred(6, 6, dim)                 # 14 page dot (anim 3)
    s.pad_frames(17)                     # 15, 16 unused
    s.centred(5, 9, dim)                 # 17 page arrow right, last page
    s.centred(5, 9, dim)                 # 18 page arrow left, first page
    s.pad_frames(23)                     # 19-22 unused
    s.frame(12, 12, dim, -6, -14)        # 23 hold marker over the player
    s.frame(12, 12, arrow, -6, -14)      # 24 hold marker, key held
    for i in range(6):                   # 25-30 tutorial pointer (anim 4)
        s.frame(10, 12, arrow, -5, -12 + (i % 3))
    for i in range(6):                   # 31-36 soft-key pointer (anim 7)
        s.frame(10, 12, arrow, -5, -12 + (i % 3))
    s.pad_frames(43)                     # 37-42 unused
    s.centred(10, 10, dim)               # 43 checkbox off
    s.centred(10, 10, arrow)             # 44 checkbox on
    s.anim(5, 6, 7)
    s.anim(8, 9, 10)
    s.anim(13)
    s.anim(14)
    s.anim(25, 26, 27, 28, 29, 30)
    s.anim(15)
    s.anim(16)
    s.anim(31, 32, 33, 34, 35, 36)
    s.pad_anims()
    return s


def quick_icons():
    """Sheet 10: five quick-action icons sliding in from x -36, two frames each (shown, firing)."""
    s = Sheet()
    for i in range(5):
        c = hue(i, 5)
        s.frame(36, 22, c)
        s.frame(36, 22, shade(c, 1.25))
    s.pad_anims()
    return s


def journal():
    """Sheet 12: tabs, tab strip, list arrows, brewing panel (anim 0), icons, 'new' marker (anim 1)."""
    s = Sheet()
    tab, strip, arrow = (190, 150, 90), (110, 80, 50), (250, 230, 120)
    for i in range(4):                   # 0-3 active tab, drawn at (4, top + 21)
        s.frame(32, 21, tab, 32 * i, -21)
    s.pad_frames(5)                      # 4 unused
    s.frame(232, 21, strip, 0, -21)      # 5 tab strip
    s.pad_frames(13)                     # 6-12 unused
    s.centred(7, 4, arrow)               # 13 list arrow up
    s.centred(7, 4, arrow)               # 14 list arrow down
    for i in range(4):                   # 15-18 brewing panel, bottom centre at the draw point
        s.frame(32, 24, shade(tab, 0.8 + 0.1 * i), -16, -24)
    s.pad_frames(24)                     # 19-23 unused
    for i in range(8):                   # 24-31 icons, 12x12 from the draw point
        s.frame(12, 12, hue(i, 8))
    for i in range(6):                   # 32-37 'new' marker / pointer
        s.frame(8, 8, arrow, -4, -8 - (i % 3))
    s.anim(15, 16, 17, 18)
    s.anim(32, 33, 34, 35, 36, 37)
    s.pad_anims()
    return s


def soft_keys():
    """Sheet 14: soft-key icons, 12x12 from the draw point (bottom corners)."""
    s = Sheet()
    for i in range(12):
        s.frame(12, 12, hue(i, 12, 0.4, 0.95))
    s.pad_anims()
    return s


def target_ring():
    """Sheet 34: the target marker, centred."""
    s = Sheet()
    for i in range(GENERIC_FRAMES):
        s.centred(24, 24, (220, 60, 60))
    s.pad_anims(range(GENERIC_FRAMES))
    return s


def title_background():
    """Sheet 36: the full-screen title background, top-left at the draw point."""
    s = Sheet()
    s.frame(240, 320, (24, 32, 72))
    s.pad_anims()
    return s


LANGUAGES = 8


def title_logo():
    """Sheet 43: the title logo, animation n = language n, top centre at the draw point."""
    s = Sheet()
    for i in range(LANGUAGES):
        s.frame(180, 56, hue(i, LANGUAGES, 0.5, 0.8), -90, 0)
        s.anim(i)
    s.pad_anims()
    return s


TILES = 16


def tileset(index):
    """Sheets 44-48: 32x32 tiles, top-left at the draw point; frame n shows tile n mod 16."""
    s = Sheet()
    base = hue(index * 7)
    for i in range(256):
        t = i % TILES
        s.frame(32, 32, shade(base, 0.45 + 0.6 * t / TILES))
    s.pad_anims()
    return s


SPECIAL = {2: ui_atlas, 10: quick_icons, 12: journal, 14: soft_keys, 34: target_ring,
           36: title_background, 43: title_logo}


def sheet_for(index):
    if index in SPECIAL:
        return SPECIAL[index]()
    if 44 <= index <= 48:
        return tileset(index)
    return generic(index)


def splash(width, height, back, shape):
    pixels = [[back] * width for _ in range(height)]
    cx, cy, r = width // 2, height // 2, min(width, height) // 3
    for y in range(height):
        for x in range(width):
            if (x - cx) ** 2 + (y - cy) ** 2 <= r * r:
                pixels[y][x] = shape
    return png(width, height, pixels)


def write(path, data):
    full = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def main():
    for k in range(0, len(ITEM_TABLE), 2):
        write('res/%d' % ITEM_TABLE[k], encode(sheet_for(ITEM_TABLE[k + 1])))
    # Boot: GameScreen state 0 loads sheets 0 and 1 from resources 4 and 5.
    write('res/4', encode(generic(0)))
    write('res/5', encode(generic(1)))
    write('logo.png', splash(200, 120, (40, 40, 40), (200, 60, 40)))
    write('wb.png', splash(200, 120, (40, 40, 40), (60, 120, 200)))


if __name__ == '__main__':
    main()
