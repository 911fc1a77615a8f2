#!/usr/bin/env python3
"""Writes the font and the language list the text engine (ObjectLoader) reads.

  res/2  the font image: a palette PNG, all glyphs side by side in one row. Chunk order is
         signature, IHDR, PLTE, tRNS, IDAT, IEND, so the PLTE data starts at byte 41.
  res/1  the glyph metrics: line height, first char code, glyph count, then one advance width
         (byte) per glyph; glyph n starts at the sum of the widths before it.
  res/3  the highlight patch: the PLTE data with the ink colour changed, followed by the CRC of
         that chunk. The game copies it over res/2 at byte 41.
  hdr    the language list: one language code per line; text/<code>.txt holds its texts.

It also checks every text file: lines are "id<TAB>text", ids unique, only chars the font has.
Run it from anywhere: python3 tools/gen_text.py
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
LANGUAGES = ['en']

LINE_HEIGHT = 12   # image height and line spacing
TOP = 2            # rows above the cap line
FIRST, LAST = 32, 126
TRANSPARENT = (0, 0, 0)
SHADOW = (0, 0, 0)
INK = (255, 255, 255)        # the normal font
HIGHLIGHT = (255, 204, 0)    # the highlight font (res/3)

# Glyph pictures: '#' ink, '.' empty. Rows start at the cap line; rows 0-6 are the body
# (baseline under row 6), rows 7-8 the descender. Every ink pixel also gets a shadow pixel
# one down and one right, and each glyph is one column wider than its picture.
GLYPHS = {
    ' ': ['..'],
    '!': ['#', '#', '#', '#', '#', '.', '#'],
    '"': ['#.#', '#.#'],
    '#': ['.#.#.', '.#.#.', '#####', '.#.#.', '#####', '.#.#.', '.#.#.'],
    '$': ['..#..', '.####', '#.#..', '.###.', '..#.#', '####.', '..#..'],
    '%': ['##...', '##..#', '...#.', '..#..', '.#...', '#..##', '...##'],
    '&': ['.##..', '#..#.', '#.#..', '.#...', '#.#.#', '#..#.', '.##.#'],
    "'": ['#', '#'],
    '(': ['.#', '#.', '#.', '#.', '#.', '#.', '.#'],
    ')': ['#.', '.#', '.#', '.#', '.#', '.#', '#.'],
    '*': ['.....', '..#..', '#.#.#', '.###.', '#.#.#', '..#..'],
    '+': ['.....', '..#..', '..#..', '#####', '..#..', '..#..'],
    ',': ['..', '..', '..', '..', '..', '.#', '.#', '#.'],
    '-': ['....', '....', '....', '####'],
    '.': ['.', '.', '.', '.', '.', '.', '#'],
    '/': ['....#', '...#.', '...#.', '..#..', '.#...', '.#...', '#....'],
    '0': ['.###.', '#...#', '#..##', '#.#.#', '##..#', '#...#', '.###.'],
    '1': ['..#..', '.##..', '..#..', '..#..', '..#..', '..#..', '.###.'],
    '2': ['.###.', '#...#', '....#', '...#.', '..#..', '.#...', '#####'],
    '3': ['#####', '...#.', '..#..', '...#.', '....#', '#...#', '.###.'],
    '4': ['...#.', '..##.', '.#.#.', '#..#.', '#####', '...#.', '...#.'],
    '5': ['#####', '#....', '####.', '....#', '....#', '#...#', '.###.'],
    '6': ['..##.', '.#...', '#....', '####.', '#...#', '#...#', '.###.'],
    '7': ['#####', '....#', '...#.', '..#..', '.#...', '.#...', '.#...'],
    '8': ['.###.', '#...#', '#...#', '.###.', '#...#', '#...#', '.###.'],
    '9': ['.###.', '#...#', '#...#', '.####', '....#', '...#.', '.##..'],
    ':': ['.', '.', '#', '.', '.', '#'],
    ';': ['..', '..', '.#', '..', '..', '.#', '.#', '#.'],
    '<': ['...#', '..#.', '.#..', '#...', '.#..', '..#.', '...#'],
    '=': ['....', '....', '####', '....', '####'],
    '>': ['#...', '.#..', '..#.', '...#', '..#.', '.#..', '#...'],
    '?': ['.###.', '#...#', '....#', '...#.', '..#..', '.....', '..#..'],
    '@': ['.###.', '#...#', '#.###', '#.#.#', '#.###', '#....', '.####'],
    'A': ['.###.', '#...#', '#...#', '#####', '#...#', '#...#', '#...#'],
    'B': ['####.', '#...#', '#...#', '####.', '#...#', '#...#', '####.'],
    'C': ['.###.', '#...#', '#....', '#....', '#....', '#...#', '.###.'],
    'D': ['####.', '#...#', '#...#', '#...#', '#...#', '#...#', '####.'],
    'E': ['#####', '#....', '#....', '####.', '#....', '#....', '#####'],
    'F': ['#####', '#....', '#....', '####.', '#....', '#....', '#....'],
    'G': ['.###.', '#...#', '#....', '#.###', '#...#', '#...#', '.####'],
    'H': ['#...#', '#...#', '#...#', '#####', '#...#', '#...#', '#...#'],
    'I': ['###', '.#.', '.#.', '.#.', '.#.', '.#.', '###'],
    'J': ['..###', '...#.', '...#.', '...#.', '...#.', '#..#.', '.##..'],
    'K': ['#...#', '#..#.', '#.#..', '##...', '#.#..', '#..#.', '#...#'],
    'L': ['#....', '#....', '#....', '#....', '#....', '#....', '#####'],
    'M': ['#...#', '##.##', '#.#.#', '#.#.#', '#...#', '#...#', '#...#'],
    'N': ['#...#', '#...#', '##..#', '#.#.#', '#..##', '#...#', '#...#'],
    'O': ['.###.', '#...#', '#...#', '#...#', '#...#', '#...#', '.###.'],
    'P': ['####.', '#...#', '#...#', '####.', '#....', '#....', '#....'],
    'Q': ['.###.', '#...#', '#...#', '#...#', '#.#.#', '#..#.', '.##.#'],
    'R': ['####.', '#...#', '#...#', '####.', '#.#..', '#..#.', '#...#'],
    'S': ['.####', '#....', '#....', '.###.', '....#', '....#', '####.'],
    'T': ['#####', '..#..', '..#..', '..#..', '..#..', '..#..', '..#..'],
    'U': ['#...#', '#...#', '#...#', '#...#', '#...#', '#...#', '.###.'],
    'V': ['#...#', '#...#', '#...#', '#...#', '#...#', '.#.#.', '..#..'],
    'W': ['#...#', '#...#', '#...#', '#.#.#', '#.#.#', '#.#.#', '.#.#.'],
    'X': ['#...#', '#...#', '.#.#.', '..#..', '.#.#.', '#...#', '#...#'],
    'Y': ['#...#', '#...#', '.#.#.', '..#..', '..#..', '..#..', '..#..'],
    'Z': ['#####', '....#', '...#.', '..#..', '.#...', '#....', '#####'],
    '[': ['##', '#.', '#.', '#.', '#.', '#.', '##'],
    '\\': ['#....', '.#...', '.#...', '..#..', '...#.', '...#.', '....#'],
    ']': ['##', '.#', '.#', '.#', '.#', '.#', '##'],
    '^': ['..#..', '.#.#.', '#...#'],
    '_': ['....', '....', '....', '....', '....', '....', '....', '####'],
    '`': ['#.', '.#'],
    'a': ['....', '....', '.##.', '...#', '.###', '#..#', '.###'],
    'b': ['#...', '#...', '###.', '#..#', '#..#', '#..#', '###.'],
    'c': ['....', '....', '.###', '#...', '#...', '#...', '.###'],
    'd': ['...#', '...#', '.###', '#..#', '#..#', '#..#', '.###'],
    'e': ['....', '....', '.##.', '#..#', '####', '#...', '.###'],
    'f': ['.##', '#..', '###', '#..', '#..', '#..', '#..'],
    'g': ['....', '....', '.###', '#..#', '#..#', '#..#', '.###', '...#', '.##.'],
    'h': ['#...', '#...', '###.', '#..#', '#..#', '#..#', '#..#'],
    'i': ['#', '.', '#', '#', '#', '#', '#'],
    'j': ['..#', '...', '.##', '..#', '..#', '..#', '..#', '..#', '##.'],
    'k': ['#...', '#...', '#..#', '#.#.', '##..', '#.#.', '#..#'],
    'l': ['#.', '#.', '#.', '#.', '#.', '#.', '.#'],
    'm': ['.....', '.....', '##.#.', '#.#.#', '#.#.#', '#.#.#', '#.#.#'],
    'n': ['....', '....', '###.', '#..#', '#..#', '#..#', '#..#'],
    'o': ['....', '....', '.##.', '#..#', '#..#', '#..#', '.##.'],
    'p': ['....', '....', '###.', '#..#', '#..#', '#..#', '###.', '#...', '#...'],
    'q': ['....', '....', '.###', '#..#', '#..#', '#..#', '.###', '...#', '...#'],
    'r': ['...', '...', '#.#', '##.', '#..', '#..', '#..'],
    's': ['....', '....', '.###', '#...', '.##.', '...#', '###.'],
    't': ['.#.', '.#.', '###', '.#.', '.#.', '.#.', '..#'],
    'u': ['....', '....', '#..#', '#..#', '#..#', '#..#', '.###'],
    'v': ['.....', '.....', '#...#', '#...#', '#...#', '.#.#.', '..#..'],
    'w': ['.....', '.....', '#...#', '#...#', '#.#.#', '#.#.#', '.#.#.'],
    'x': ['....', '....', '#..#', '#..#', '.##.', '#..#', '#..#'],
    'y': ['....', '....', '#..#', '#..#', '#..#', '#..#', '.###', '...#', '.##.'],
    'z': ['....', '....', '####', '...#', '.##.', '#...', '####'],
    '{': ['..#', '.#.', '.#.', '#..', '.#.', '.#.', '..#'],
    '|': ['#', '#', '#', '#', '#', '#', '#', '#'],
    '}': ['#..', '.#.', '.#.', '..#', '.#.', '.#.', '#..'],
    '~': ['.....', '.....', '.#...', '#.#.#', '...#.'],
}


def chunk(kind, data):
    body = kind + data
    return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xffffffff)


def palette(ink):
    return bytes(TRANSPARENT + SHADOW + ink)


def build_font():
    """Returns (pixel rows of palette indices, advance widths)."""
    widths = []
    for code in range(FIRST, LAST + 1):
        rows = GLYPHS[chr(code)]
        width = len(rows[0])
        assert all(len(r) == width for r in rows), chr(code)
        assert len(rows) <= 9 and TOP + len(rows) + 1 <= LINE_HEIGHT, chr(code)
        widths.append(width + 1)
    pixels = [[0] * sum(widths) for _ in range(LINE_HEIGHT)]
    left = 0
    for code, advance in zip(range(FIRST, LAST + 1), widths):
        rows = GLYPHS[chr(code)]
        ink = [(TOP + y, left + x) for y, row in enumerate(rows) for x, c in enumerate(row) if c == '#']
        for y, x in ink:
            pixels[y + 1][x + 1] = 1
        for y, x in ink:
            pixels[y][x] = 2
        left += advance
    return pixels, widths


def png(pixels, plte):
    height, width = len(pixels), len(pixels[0])
    raw = b''.join(b'\0' + bytes(row) for row in pixels)
    out = b'\x89PNG\r\n\x1a\n'
    out += chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', plte)
    out += chunk(b'tRNS', bytes([0]))   # index 0 transparent, the others opaque
    out += chunk(b'IDAT', zlib.compress(raw, 9))
    out += chunk(b'IEND', b'')
    return out


def check_texts():
    for code in LANGUAGES:
        path = os.path.join(ROOT, 'text', code + '.txt')
        seen = set()
        with open(path, encoding='utf-8') as f:
            for number, line in enumerate(f, 1):
                line = line.rstrip('\r\n')
                if not line or line.startswith('#'):
                    continue
                key, tab, text = line.partition('\t')
                where = '%s:%d' % (path, number)
                assert tab and key.strip().isdigit(), where + ': expected id<TAB>text'
                assert int(key) not in seen, where + ': id used twice'
                seen.add(int(key))
                bad = [c for c in text if not FIRST <= ord(c) <= LAST]
                assert not bad, where + ': the font has no %r' % bad


def main():
    pixels, widths = build_font()
    plte = palette(INK)
    image = png(pixels, plte)
    assert image[33:41] == struct.pack('>I', len(plte)) + b'PLTE'   # PLTE data at byte 41
    res = os.path.join(ROOT, 'res')
    with open(os.path.join(res, '2'), 'wb') as f:
        f.write(image)
    with open(os.path.join(res, '1'), 'wb') as f:
        f.write(bytes([LINE_HEIGHT, FIRST, len(widths)] + widths))
    patch = chunk(b'PLTE', palette(HIGHLIGHT))[8:]   # data and CRC, without length and type
    with open(os.path.join(res, '3'), 'wb') as f:
        f.write(patch)
    with open(os.path.join(ROOT, 'hdr'), 'w') as f:
        f.write('\n'.join(LANGUAGES) + '\n')
    check_texts()


if __name__ == '__main__':
    main()
