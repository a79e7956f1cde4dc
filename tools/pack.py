#!/usr/bin/env python3
"""Packs the readable sources in data/ into src/main/resources. Python 3 stdlib only.

Run from anywhere: python3 tools/pack.py

Binary formats (the readers are Layer.load, GameCanvas.openCompressedResource and readStringArray):
  container  int32 BE n, then n bytes of LZMA "alone": props, dict size, u64 LE real unpacked size, data
  sized      int32 BE n, then n bytes (a block inside a container, e.g. a sheet record)
  strings    int16 LE count, then count x Java writeUTF (BE u16 length, modified UTF-8)
  sheet      record of Layer, little-endian:
               u16 modules M, u16 palettes P, u16 colours C, P*C x int32 ARGB (alpha 0 = transparent)
               M x (u16 w, u16 h), then M x w*h bytes of colour index, row by row
               u16 frames, each: u16 parts, parts x (u16 module, s16 dx, s16 dy, u8 flip)
               u16 anims, each: u16 length, length x u16 frame
               u16 chars K; if K > 0: u16 line height, s16 spacing, K x u16 char (char i = module i)
             flip bits: 1 = mirror left-right, 2 = top-bottom (about the frame origin)

Sheet description, data/sheets/NAME.json:
  "palettes": [[colour, ...], ...]   colour "RRGGBB", "AARRGGBB" or "0" (transparent)
  "font": "font.txt"                 optional: glyphs become modules 0.. (ink colour 1, outline 2)
  "modules": {name: spec}            in module order; spec = [w, h, c] (filled), [w, h, shape...]
                                     or ["text", ink, outline, "STR"] (sized to the text)
  "frames": {key: [[module, dx, dy(, flip)], ...]}   a numeric key fixes the frame id, a name gets
                                     the next free id; missing ids are empty frames
  "anims": {"id": [frame key or id, ...]}            missing ids are empty animations
Shapes, drawn in order on a canvas of colour 0: ["rect"|"box"|"oval", c, x, y, w, h],
  ["tri", c, x, y, w, h, "u"|"d"|"l"|"r"] (points that way), ["text", c, x, y, "STR"(, outline)].
Images (data/images.json): {file: {"palette": [...], "image": [w, h, shape...]}} -> RGBA PNG.
For later data: a tileset file is container(record(...)) of 22x22 tile modules (Layer.loadModules);
build records with record() or sheet() and wrap them with sized() / container() in main().
"""
import json
import lzma
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, 'data')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
_fonts = {}


def colour(c):
    v = int(c, 16)
    return v if len(c) == 8 else (v | 0xff000000 if len(c) == 6 else 0)


def glyphs(name='font.txt'):
    """(height, {char: rows}) of a glyph file in data/, rows of '#'/'.'."""
    if name not in _fonts:
        lines = open(os.path.join(DATA, name), encoding='utf-8').read().split('\n')
        i = next(k for k, l in enumerate(lines) if l.startswith('height '))
        h, table = int(lines[i].split()[1]), {}
        for g in range(i + 1, len(lines) - h, h + 1):
            rows = [l.split(' ') for l in lines[g + 1:g + 1 + h]]
            for k, ch in enumerate(lines[g][2:]):
                table[ch] = [r[k] for r in rows]
        _fonts[name] = h, table
    return _fonts[name]


def text_size(s):
    h, table = glyphs()
    return sum(len(table[ch][0]) for ch in s) + 1, h + 2


def inside(kind, u, v, w, h, s):
    if kind == 'box':
        return u in (0, w - 1) or v in (0, h - 1)
    if kind == 'oval':
        return ((2 * u + 1 - w) / w) ** 2 + ((2 * v + 1 - h) / h) ** 2 <= 1
    if kind == 'tri':
        d = s[6]
        if d in 'ud':
            return abs(2 * u + 1 - w) * h <= w * ((2 * v + 1) if d == 'u' else (2 * (h - v) - 1))
        return abs(2 * v + 1 - h) * w <= h * ((2 * u + 1) if d == 'l' else (2 * (w - u) - 1))
    return True


def canvas(w, h, shapes, font='font.txt'):
    px = bytearray(w * h)
    for s in shapes:
        if s[0] == 'text':
            # glyph ink in colour c, optional outline colour around it; the text's top-left at x, y
            table = glyphs(font)[1]
            x, y, c = s[2] + 1, s[3] + 1, s[1]
            ink = set()
            for ch in s[4]:
                for v, row in enumerate(table[ch]):
                    ink.update((x + u, y + v) for u, p in enumerate(row) if p == '#')
                x += len(table[ch][0])
            if len(s) > 5:
                for (a, b) in ink:
                    for (p, q) in ((a + i, b + j) for i in (-1, 0, 1) for j in (-1, 0, 1)):
                        if 0 <= p < w and 0 <= q < h and (p, q) not in ink:
                            px[q * w + p] = s[5]
            for (a, b) in ink:
                if 0 <= a < w and 0 <= b < h:
                    px[b * w + a] = c
            continue
        c, x0, y0, sw, sh = s[1:6]
        for y in range(max(0, y0), min(h, y0 + sh)):
            for x in range(max(0, x0), min(w, x0 + sw)):
                if inside(s[0], x - x0, y - y0, sw, sh, s):
                    px[y * w + x] = c
    return px


def module(spec):
    """(w, h, pixels) of a module spec."""
    if spec[0] == 'text':
        w, h = text_size(spec[3])
        return w, h, canvas(w, h, [['text', spec[1], 0, 0, spec[3], spec[2]]])
    w, h = spec[0], spec[1]
    if len(spec) == 3 and isinstance(spec[2], int):
        return w, h, canvas(w, h, [['rect', spec[2], 0, 0, w, h]])
    return w, h, canvas(w, h, spec[2:])


def record(palettes, modules, frames=(), anims=(), chars='', line_height=0, spacing=0):
    """Layer sheet record from ARGB palettes, (w, h, pixels) modules, frames of (module, dx, dy,
    flip) parts, animations of frame ids and an optional font char map."""
    out = [struct.pack('<3H', len(modules), len(palettes), len(palettes[0]))]
    out += [struct.pack('<%dI' % len(p), *p) for p in palettes]
    out += [struct.pack('<2H', w, h) for w, h, _ in modules]
    out += [bytes(px) for _, _, px in modules]
    out.append(struct.pack('<H', len(frames)))
    for f in frames:
        out.append(struct.pack('<H', len(f)))
        out += [struct.pack('<HhhB', m, dx, dy, fl) for m, dx, dy, fl in f]
    out.append(struct.pack('<H', len(anims)))
    out += [struct.pack('<%dH' % (len(a) + 1), len(a), *a) for a in anims]
    out.append(struct.pack('<H', len(chars)))
    if chars:
        out.append(struct.pack('<Hh%dH' % len(chars), line_height, spacing, *map(ord, chars)))
    return b''.join(out)


def font_modules(name):
    """Glyph modules with a 1 px outline (colour 2) around the ink (colour 1)."""
    h, table = glyphs(name)
    mods = [(len(table[ch][0]) + 1, h + 2, canvas(len(table[ch][0]) + 1, h + 2, [['text', 1, 0, 0, ch, 2]], name))
            for ch in table]
    return mods, ''.join(table), h + 2


def sheet(name):
    d = json.load(open(os.path.join(DATA, 'sheets', name + '.json'), encoding='utf-8'))
    mods, chars, lh = font_modules(d['font']) if 'font' in d else ([], '', 0)
    names = {}
    for k, spec in d.get('modules', {}).items():
        names[k] = len(mods)
        mods.append(module(spec))
    fr = d.get('frames', {})
    ids = {k: int(k) for k in fr if k.isdigit()}
    for k in fr:
        if not k.isdigit():
            ids[k] = max(list(ids.values()) + [-1]) + 1
    frames = [[] for _ in range(max(list(ids.values()) + [-1]) + 1)]
    for k, parts in fr.items():
        frames[ids[k]] = [(names[p[0]], p[1], p[2], p[3] if len(p) > 3 else 0) for p in parts]
    an = d.get('anims', {})
    anims = [[] for _ in range(max([int(k) for k in an] + [-1]) + 1)]
    for k, refs in an.items():
        anims[int(k)] = [r if isinstance(r, int) else ids[r] for r in refs]
    pals = [[colour(c) for c in p] for p in d['palettes']]
    return record(pals, mods, frames, anims, chars, lh, -1)


def strings(name, base):
    """String table of data/NAME ("id text" lines, \\n = new line); index = id - base."""
    t = {}
    for line in open(os.path.join(DATA, name), encoding='utf-8').read().split('\n'):
        if line and not line.startswith('#'):
            k, _, v = line.partition(' ')
            t[int(k)] = v.replace('\\n', '\n')
    items = [t[i] for i in range(base, max(t) + 1)]
    out = [struct.pack('<h', len(items))]
    for s in items:
        b = s.encode('utf-8')  # equals Java's modified UTF-8 for BMP text without NUL
        out.append(struct.pack('>H', len(b)) + b)
    return b''.join(out)


def sized(data):
    return struct.pack('>i', len(data)) + data


def container(data):
    c = lzma.compress(data, format=lzma.FORMAT_ALONE, filters=[
        {'id': lzma.FILTER_LZMA1, 'lc': 3, 'lp': 0, 'pb': 2, 'dict_size': 1 << 20}])
    return sized(c[:5] + struct.pack('<Q', len(data)) + c[13:])


def png(palette, spec):
    w, h, px = module(spec)
    pal = [colour(c) for c in palette]
    rgba = b''.join(struct.pack('>I', ((pal[i] << 8) | (pal[i] >> 24)) & 0xffffffff) for i in px)
    raw = b''.join(b'\0' + rgba[y * w * 4:(y + 1) * w * 4] for y in range(h))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>2I5B', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-12s %7d bytes' % (name, len(data)))


def main():
    os.makedirs(OUT, exist_ok=True)
    # /cm: logo, font, background, banner (no visible use yet: a blank sheet), UI/HUD, menu texts
    write('cm', container(b''.join(sized(sheet(n)) for n in ('logo', 'font', 'blank', 'blank', 'ui'))
                          + strings('menu.txt', 1000)))
    # /sp: title and menu background, then the level loading pictures
    write('sp', container(sized(sheet('title')) + sized(sheet('loading'))))
    for name, d in json.load(open(os.path.join(DATA, 'images.json'), encoding='utf-8')).items():
        write(name, png(d['palette'], d['image']))


if __name__ == '__main__':
    main()
