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
  "tints": [colour, ...]             optional: more palettes, palette 0 moved 1/4 toward each colour
  "bg": c                            optional: colour index that shape canvases start with (0)
  "font": "font.txt"                 optional: glyphs become modules 0.. (ink colour 1, outline 2)
  "modules": {name: spec}            in module order; spec = [w, h, c] (filled), [w, h, shape...]
                                     or ["text", ink, outline, "STR"] (sized to the text)
  "frames": {key: [[module, dx, dy(, flip)], ...]}   a numeric key fixes the frame id, a name gets
                                     the next free id; missing ids are empty frames
  "anims": {"id": [frame key or id, ...]}            missing ids are empty animations
Shapes, drawn in order on a canvas of colour bg: ["rect"|"box"|"oval", c, x, y, w, h],
  ["tri", c, x, y, w, h, "u"|"d"|"l"|"r"] (points that way), ["text", c, x, y, "STR"(, outline)].
Images (data/images.json): {file: {"palette": [...], "image": [w, h, shape...]}} -> RGBA PNG.
Game data (see main()): tilesets /t0../t2 = tiles.json's modules in each set's palettes; /phy;
levels /lv0../lv9 from data/levels (level()); the object sprite pack /spr from objects.json
(objects()); /minigame from puzzle.json (pipe frames made by pipes()) and minigame.txt; /sound
from sound.txt (MIDI tunes and WAV beeps built by midi() and wav()).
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


def canvas(w, h, shapes, font='font.txt', bg=0):
    px = bytearray([bg]) * (w * h)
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


def module(spec, bg=0):
    """(w, h, pixels) of a module spec."""
    if spec[0] == 'text':
        w, h = text_size(spec[3])
        return w, h, canvas(w, h, [['text', spec[1], 0, 0, spec[3], spec[2]]])
    w, h = spec[0], spec[1]
    if len(spec) == 3 and isinstance(spec[2], int):
        return w, h, canvas(w, h, [['rect', spec[2], 0, 0, w, h]])
    return w, h, canvas(w, h, spec[2:], bg=bg)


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


def load(path):
    return json.load(open(os.path.join(DATA, path), encoding='utf-8'))


def tint(c, t):
    """Colour c moved a quarter of the way to colour t (transparent stays transparent)."""
    a, b = colour(c), colour(t)
    if not a >> 24:
        return a
    return a & 0xff000000 | sum((3 * (a >> s & 255) + (b >> s & 255)) // 4 << s for s in (0, 8, 16))


def sheet(name):
    return build(load('sheets/%s.json' % name))


def build(d):
    """Sheet record of a sheet description (dict)."""
    mods, chars, lh = font_modules(d['font']) if 'font' in d else ([], '', 0)
    names = {}
    for k, spec in d.get('modules', {}).items():
        names[k] = len(mods)
        mods.append(module(spec, d.get('bg', 0)))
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
    pals += [[tint(c, t) for c in d['palettes'][0]] for t in d.get('tints', [])]
    return record(pals, mods, frames, anims, chars, lh, -1)


def strings(name, base):
    """String table of data/NAME ("id text" lines, \\n = new line); index = id - base."""
    t = {}
    for line in open(os.path.join(DATA, name), encoding='utf-8').read().split('\n'):
        if line and not line.startswith('#'):
            k, _, v = line.partition(' ')
            t[int(k)] = v
    return table(t, base)


def table(t, base):
    """String table of {id: text}."""
    t = {k: v.replace('\\n', '\n') for k, v in t.items()}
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


def pipes(d):
    """Adds the pipe puzzle's generated frames and anims to sheet description d: for the k-th mask
    of d["pipes"]["masks"], anim 4k is the pipe, 4k+26 the pipe full of water and 4k+2 / 4k+3
    water flowing in from the side of the lower / higher direction bit (3 frames)."""
    p = d.pop('pipes')
    fr, an = d['frames'], d['anims']
    for k, m in enumerate(p['masks']):
        a, b = [s for s in (1, 2, 4, 8) if m & s]
        dry = p['base'] + [p[str(a)][0], p[str(b)][0]]
        fr['p%d' % m] = dry
        fr['w%d' % m] = dry + [p[str(a)][1], p[str(b)][1]] + p['water']
        an[str(4 * k)], an[str(4 * k + 26)] = ['p%d' % m], ['w%d' % m]
        for n, s in ((2, a), (3, b)):
            fr['f%d_%d' % (m, n)] = dry + [p[str(s)][1]]
            fr['g%d_%d' % (m, n)] = dry + [p[str(s)][1]] + p['water']
            an[str(4 * k + n)] = ['f%d_%d' % (m, n), 'g%d_%d' % (m, n), 'w%d' % m]
    return d


def objects():
    """The /spr pack: s8 id, sized sheet record, ..., s8 -1. objects.json holds the palettes, tints
    and bg shared by all sheets and, under "sheets", one description per key of space-separated
    ids; missing frames = one frame per module, missing anims = anim 0 playing those frames."""
    o = load('sheets/objects.json')
    recs = {}
    for ids, d in o['sheets'].items():
        mods = d.setdefault('modules', {})
        d.setdefault('frames', {k: [[k, 0, 0]] for k in mods})
        d.setdefault('anims', {'0': list(mods)})
        d.update(palettes=o['palettes'], tints=o['tints'], bg=o['bg'])
        rec = build(d)
        recs.update((int(i), rec) for i in ids.split())
    return b''.join(struct.pack('>b', i) + sized(recs[i]) for i in sorted(recs)) + b'\xff'


def utf(s):
    return struct.pack('>H', len(s.encode())) + s.encode()


def layer(w, h, cells, tileset):
    """A tile layer: size, map, all-zero flip attributes (2 bits a cell), tileset name."""
    return struct.pack('<2h', w, h) + sized(bytes(cells)) + sized(bytes(-(-w * h // 4))) + utf(tileset)


def level(n):
    """The /lvN file from data/levels/lvN.txt: "tiles /tX" (tileset), "text ID words" lines, then
    "map" and the map rows (interior only: a wall border is added; a trailing " *N" repeats a row;
    characters as in legend.txt), then "task N W H: op; op ..." lines (the zone of task N is the
    digit N in the map, W x H tiles; more ops may follow on lines of their own). Ops: wait T,
    move X Y STEPS, event ID ARG, or the event names below with an optional ARG."""
    names = dict(keys=0, camera=2, next=20, puzzle=30, bonus=32, sound=35, top=21, middle=23, left=24, right=25)
    tiles, objs = {}, {}
    for line in open(os.path.join(DATA, 'levels', 'legend.txt'), encoding='utf-8'):
        w = line.split()
        if w and w[0] == 'tile':
            tiles[w[1]] = int(w[2]), int(w[3])
        elif w and not w[0].startswith('#'):
            objs[w[0]] = [int(v) for v in w[1:]]
    texts, rows, tasks, part = {}, [], {}, 'head'
    for line in open(os.path.join(DATA, 'levels', 'lv%d.txt' % n), encoding='utf-8').read().split('\n'):
        w = line.split()
        if w and w[0] in ('map', 'task'):
            part = w[0]
        if not w or w[0] == 'map' or part != 'map' and w[0].startswith('#'):
            continue
        if w[0] == 'tiles':
            tileset = w[1]
        elif w[0] == 'text':
            texts[int(w[1])] = line.split(' ', 2)[2]
        elif part == 'map':
            rows += [w[0]] * (int(w[1][1:]) if len(w) > 1 else 1)
        else:
            if w[0] == 'task':
                head, _, line = line.partition(':')
                task = tasks[int(w[1])] = [[int(v) for v in head.split()[2:]], b'']
            for op in filter(None, (o.split() for o in line.split(';'))):
                a = [int(v) for v in op[1:]]
                if op[0] == 'wait':
                    task[1] += struct.pack('<2B', 42, *a)
                elif op[0] == 'move':
                    task[1] += struct.pack('<B2HB', 11, *a)
                else:
                    task[1] += struct.pack('<3B', 43, *(a if op[0] == 'event' else [names[op[0]]] + (a or [0])))
    w = len(rows[0]) + 2
    assert all(len(r) == w - 2 for r in rows), 'lv%d: rows differ in width' % n
    grid = ['#' * w] + ['#' + r + '#' for r in rows] + ['#' * w]
    h = len(grid)
    cells = [tiles.get(ch, (0, 0)) for r in grid for ch in r]
    rec = b''
    for y, r in enumerate(grid):
        for x, ch in enumerate(r):
            if ch.isdigit():
                words = [9, 0, x, y, 0, int(ch)] + tasks[int(ch)][0]
            elif ch in objs:
                words = objs[ch][:2] + [x, y] + objs[ch][2:]
            else:
                continue
            rec += struct.pack('<B%dh' % len(words), len(words), *words)
    assert sorted(tasks) == list(range(len(tasks)))
    script = b'\0' + b''.join(struct.pack('<H', len(t[1])) + t[1] for _, t in sorted(tasks.items()))
    return container(table(texts, 0) + b'\0' + layer(w, h, [c[0] for c in cells], tileset)
                     + layer(12, 20, [4 + (x + y) % 2 for y in range(20) for x in range(12)], tileset)
                     + struct.pack('<2h', w, h) + sized(bytes(c[1] for c in cells)) + sized(rec) + sized(script))


def midi(program, notes):
    """Format 0 MIDI file: 150 bpm, each note a 1/16 (24 ticks at 96 per quarter), "-" = rest."""
    ev, rest = [b'\0\xff\x51\x03\x06\x1a\x80', bytes([0, 0xc0, program])], 0
    for t in notes:
        if t == '-':
            rest += 24
            continue
        ev.append(vlq(rest) + bytes([0x90, int(t), 100]) + b'\x18' + bytes([0x80, int(t), 0]))
        rest = 0
    trk = b''.join(ev) + vlq(rest) + b'\xff\x2f\0'
    return b'MThd' + struct.pack('>I3H', 6, 0, 1, 96) + b'MTrk' + sized(trk)


def vlq(n):
    out = bytes([n & 127])
    while n > 127:
        n >>= 7
        out = bytes([n & 127 | 128]) + out
    return out


def wav(hz, ms):
    """8 kHz 8-bit mono PCM square-wave beep that fades out."""
    n = 8 * ms
    pcm = bytes(128 + (40 * (n - i) // n) * (1 if (2 * i * hz // 8000) % 2 else -1) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + pcm)


def sounds():
    out = []
    for line in open(os.path.join(DATA, 'sound.txt'), encoding='utf-8'):
        w = line.split()
        if w and not w[0].startswith('#'):
            out.append(midi(int(w[2]), w[3:]) if w[1] == 'midi' else wav(int(w[2]), int(w[3])))
    return bytes([len(out)]) + b''.join(sized(s) for s in out)


def main():
    os.makedirs(OUT, exist_ok=True)
    # /cm: logo, font, background, banner (not shown: a blank sheet), UI/HUD, menu texts
    write('cm', container(b''.join(sized(sheet(n)) for n in ('logo', 'font', 'blank', 'blank', 'ui'))
                          + strings('menu.txt', 1000)))
    # /sp: title and menu background, then the level loading pictures
    write('sp', container(sized(sheet('title')) + sized(sheet('loading'))))
    for name, d in json.load(open(os.path.join(DATA, 'images.json'), encoding='utf-8')).items():
        write(name, png(d['palette'], d['image']))
    # tilesets: the shared tile modules of tiles.json in each set's palettes
    t = load('sheets/tiles.json')
    for name, pal in t['sets'].items():
        write(name, container(build(dict(t, palettes=[pal]))))
    write('phy', container(sized(bytes([0, 1]))))
    for n in range(10):
        write('lv%d' % n, level(n))
    write('spr', container(objects()))
    # /minigame: two unused blocks, the puzzle sheet, its texts (ids 2000+)
    write('minigame', container(sized(b'') + sized(b'') + sized(build(pipes(load('sheets/puzzle.json'))))
                                + strings('minigame.txt', 2000)))
    write('sound', container(sounds()))


if __name__ == '__main__':
    main()
