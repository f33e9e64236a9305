#!/usr/bin/env python3
"""Writes placeholder data files for the game under src/main/resources/.

Run from the project root:  python3 tools/makedata.py

Written (all little-endian, flat-colour placeholder art):
  /math                 PACK: cosine quarter table (short array), half-angle arctan table (byte array)
  /mesh1 .. /mesh10     PACKs indexed by global object type; a box mesh per non-null type in range
  /meshprop             PACK of 421 point sets (car, pickup and obstacle points; 12 zero bytes otherwise)
  /res/<name>.png|.tex  object textures (8x8; .tex = sprite with 16 one-colour palettes)
  /res/bg_<theme>.tex   backdrops, 256x64 sky and 256x32 skyline (4 modules each)
  /tracktex, /commontex PACKs of PNGs (7 x 16x16, 27 x 128x128 RGBA)
  /tracks               PACK of 7 stadium-shaped tracks (backdrop block, sections, points, objects)
  /cars                 PACK of 14 car physics blobs
  /text, /font, /particles.png, /dataIGP

The tables it needs (GameObject.definitions, Texture.m_textureFiles, RoadTrack.themeNames,
RacerSprite.trackInfo, GameObject.MESH_RANGES) are read from src/main/java. Output is deterministic.
"""
import math
import os
import re
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
SRC = os.path.join(ROOT, 'src', 'main', 'java')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


# ---------------------------------------------------------------- tables from the Java sources
def java_block(fname, start):
    text = open(os.path.join(SRC, fname)).read()
    i = text.index(start)
    return text[text.index('{', i):text.index('};', i)]

DEFS = [None if t == 'null' else [int(v) for v in t[1:-1].split(',')]
        for t in re.findall(r'null|\{[^{}]*\}', java_block('GameObject.java', 'definitions =')[1:])]
TEXNAMES = re.findall(r'"([^"]*)"', java_block('Texture.java', 'm_textureFiles[] ='))
THEMES = re.findall(r'"([^"]*)"', java_block('RoadTrack.java', 'themeNames ='))
TRACKINFO = [[int(v) for v in row.split(',')]
             for row in re.findall(r'\{\s*(-?\d+\s*,\s*-?\d+\s*,\s*-?\d+\s*,\s*-?\d+)\s*\}',
                                   java_block('RacerSprite.java', 'trackInfo =')[1:])]
RANGES = [int(v) for v in re.findall(r'\d+', java_block('GameObject.java', 'MESH_RANGES ='))][:11]
assert len(DEFS) == 421 and len(TEXNAMES) == 164 and len(THEMES) == 28 and len(TRACKINFO) == 16

CAR_BODIES = [r[0] for r in TRACKINFO]
WHEELS = [r[1] for r in TRACKINFO if r[1] > 0] + [182, 183, 185, 187]   # wheels, sidecar, extra, siren
CITY_PREFIX = ['hawaii_', 'frisco_', 'vegas_', 'rome_', 'sankt_', 'mumbay_', 'tokyo_']


def pack_file(i):
    return next(k for k in range(10) if RANGES[k] <= i < RANGES[k + 1])


# ---------------------------------------------------------------- generic helpers
def pack(entries):
    offs, o = [], 0
    for e in entries:
        offs.append(o)
        o += len(e)
    offs.append(o)
    return struct.pack('<H', len(entries)) + struct.pack('<%dI' % len(offs), *offs) + b''.join(entries)


def write(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)
    written.append((path, len(data)))

written = []


def colour(name, lo=48, hi=208):
    h = zlib.crc32(name.encode())
    return tuple(lo + ((h >> s) & 255) * (hi - lo) // 255 for s in (16, 8, 0))


def png(w, h, rgba):
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    px = bytes(rgba)
    raw = b''.join(b'\0' + px * w for _ in range(h))
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 6 if len(px) == 4 else 2, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'IDAT', zlib.compress(raw, 9))
            + chunk(b'IEND', b''))


def sprite(modules, fms, frames, palettes, flags=0x01010101):
    """modules [(w,h)], frame-modules [(module,x,y)], frames [(first fm, count)],
    palettes [[0xAARRGGBB,..]]; pixels are I256, all index 0."""
    b = struct.pack('<HIH', 0x03DF, flags, len(modules))
    b += b''.join(struct.pack('<BB', w, h) for w, h in modules)
    b += struct.pack('<H', len(fms))
    for m, x, y in fms:
        b += struct.pack('<bhhb', m, x, y, 0) if flags & 0x400 else struct.pack('<bbbb', m, x, y, 0)
    b += struct.pack('<H', len(frames))
    b += b''.join(struct.pack('<BBH', n, 0, first) for first, n in frames) + b'\0' * 4 * len(frames)
    b += struct.pack('<HH', 0, 0)                                   # no animation frames / animations
    b += struct.pack('<HBB', 0x8888, len(palettes), len(palettes[0]))
    b += b''.join(struct.pack('<I', c) for p in palettes for c in p)
    b += struct.pack('<H', 0x5602)                                  # I256: one index byte per pixel
    b += b''.join(struct.pack('<H', w * h) + b'\0' * (w * h) for w, h in modules)
    return b


def argb(rgb, a=255):
    return a << 24 | rgb[0] << 16 | rgb[1] << 8 | rgb[2]


# ---------------------------------------------------------------- /math
def make_math():
    cos = [round(4096 * math.cos(2 * math.pi * i / 4096)) for i in range(1025)]
    atn = [min(255, round(math.atan(i / 512) * 2048 / math.pi / 2)) for i in range(513)]
    write('/math', pack([struct.pack('<i%dh' % len(cos), len(cos), *cos),
                         struct.pack('<i', len(atn)) + bytes(atn)]))


# ---------------------------------------------------------------- meshes and points
BOX_STRIPS = [7, 6, 4, 5, 0, 1, 3, 2, 3, 2, 7, 6, 1, 0, 5, 4, 2, 1, 6, 5, 0, 3, 4, 7]


def box_verts(hx, hy, hz):
    """x -hx..hx, y 0..hy, z -hz..hz; bottom 4 vertices then top 4."""
    return [(sx * hx, y, sz * hz) for y in (0, hy) for sx, sz in ((-1, -1), (1, -1), (1, 1), (-1, 1))]


def box_mesh(hx, hy, hz):
    uv = [(0, 255), (255, 255), (0, 255), (255, 255), (0, 0), (255, 0), (0, 0), (255, 0)]
    b = struct.pack('<HB', 8, 1 | 2 | 4)                             # 16-bit X,Y,Z; 8-bit U,V
    for (x, y, z), (u, v) in zip(box_verts(hx, hy, hz), uv):
        b += struct.pack('<hhhBB', x, y, z, u, v)
    b += struct.pack('<H6B', 6, *[4] * 6) + struct.pack('<H24B', 24, *BOX_STRIPS)
    return b


def mesh_size(t):
    if t in CAR_BODIES:
        return 45, 60, 100          # 90 wide, 60 high, 200 long along file Z (+Z = front)
    if t in WHEELS:
        return 15, 30, 15
    return 40, 400 if DEFS[t][3] >= 4000 else 80, 40


def points(groups):
    return b''.join(struct.pack('<H', len(g)) + b''.join(struct.pack('<7h', *p, 0, 0, 0, 0) for p in g)
                    for g in groups)


def make_meshes():
    for k in range(10):
        top = RANGES[k + 1] - 1
        write('/mesh%d' % (k + 1), pack([box_mesh(*mesh_size(t)) if t >= RANGES[k] and DEFS[t] else b''
                                        for t in range(top + 1)]))
    # Point frame (RacerSprite.appendTrail): forward = -Y, left = +X, up = +Z.
    fl, fr, rl, rr = (40, -65, 0), (-40, -65, 0), (40, 65, 0), (-40, 65, 0)
    # Dust (group 0) only on the cars of RacerSprite's player and rival, which have a dust model;
    # roof lights (group 2) only on the police car, the one racer with light sprites.
    def car(dust, lights):
        return points([[rl, rr] if dust else [], [(45, 0, 20), (-45, 0, 20)], [(20, 0, 60), (-20, 0, 60)] if lights
                       else [], [fl, fr, rl, rr], [(20, 100, 15), (-20, 100, 15)], []])
    # hit box corners in the same order as RacerSprite's car corners (FL, FR, RL, RR), because
    # FixedMath.pointInQuad splits the quad into triangles (a,b,c) and (b,d,c)
    item = points([[]] * 5 + [[(60, -60, 0), (-60, -60, 0), (60, 60, 0), (-60, 60, 0)]])
    props = []
    for t in range(421):
        if t in CAR_BODIES:
            props.append(car(t in [r[0] for r in TRACKINFO[:12]], t == TRACKINFO[12][0]))
        elif DEFS[t] and 1 <= DEFS[t][2] <= 6:
            props.append(item)
        else:
            props.append(b'\0' * 12)
    write('/meshprop', pack(props))


# ---------------------------------------------------------------- textures and backdrops
def make_textures():
    files = sorted(set((TEXNAMES[d[0]], d[1] & 1) for d in DEFS if d and 0 <= d[0] < 1000))
    for name, is_sprite in files:                        # flag bit 1: palette sprite, else PNG
        if is_sprite:
            pals = [[argb(colour(name + str(i)))] for i in range(16)]
            write('/res/%s.tex' % name, sprite([(8, 8)], [(0, 0, 0)], [(0, 1)], pals))
        else:
            write('/res/%s.png' % name, png(8, 8, colour(name)))
    write('/tracktex', pack([png(16, 16, GROUND[c]) for c in range(7)]))
    write('/commontex', pack([png(128, 128, colour('common%d' % i, 128, 255) + (128,)) for i in range(27)]))
    for k, name in enumerate(THEMES):
        if name:
            # a light sky layer, and a lower darker skyline drawn over its foot
            sky = k % 4 == 0
            rgb = tuple((v + 255) // 2 for v in SKY[k // 4]) if sky else tuple(v // 2 for v in colour(name))
            # frame 0 = records 0..3; records 4..7 are spare so accumulateX(0, 0, 6) stays in bounds
            fms = [(0, 64 * i, 0) for i in range(8)]
            write('/res/bg_%s.tex' % name, sprite([(64, 64 if sky else 32)], fms, [(0, 4)], [[argb(rgb)]], 0x01010501))


SKY = [(96, 160, 224), (112, 144, 192), (128, 160, 224), (96, 128, 208), (128, 144, 176), (144, 160, 208),
       (96, 112, 176)]
GROUND = [(64, 128, 64), (80, 112, 80), (160, 128, 80), (112, 128, 64), (96, 112, 96), (144, 112, 64),
          (80, 96, 96)]


# ---------------------------------------------------------------- tracks
def stadium(S, R):
    """Centre point and left normal at arc length s of a loop travelled counter-clockwise."""
    P = 2 * S + 2 * math.pi * R

    def at(s):
        s %= P
        if s < S:                                            # bottom straight, heading +X
            return (-S / 2 + s, -R), (0, 1)
        s -= S
        if s < math.pi * R:                                  # right half circle
            a = -math.pi / 2 + s / R
            return (S / 2 + R * math.cos(a), R * math.sin(a)), (-math.cos(a), -math.sin(a))
        s -= math.pi * R
        if s < S:                                            # top straight, heading -X
            return (S / 2 - s, R), (0, -1)
        a = math.pi / 2 + (s - S) / R                        # left half circle
        return (-S / 2 + R * math.cos(a), R * math.sin(a)), (-math.cos(a), -math.sin(a))
    return P, at


def s16(v):
    return int(round(v))


def make_track(c):
    """[backdrop block][2 sections][L points: left (inner) then right vertex][objects]"""
    S, R, W = 16000 + 1300 * c, 5000 + 330 * c, 800            # straight, radius, road width
    P, at = stadium(S, R)
    n = int(P / 300)
    n -= (n - 3) % 4                                         # L = n + 1 is a multiple of 4
    L, step = n + 1, P / n
    edges = []
    for p in range(L):
        (x, y), (nx, ny) = at((p % n) * step)
        edges.append(((s16(x + nx * W / 2), s16(y + ny * W / 2)), (s16(x - nx * W / 2), s16(y - ny * W / 2))))
    assert 48 <= L <= 596 and L % 4 == 0
    sky, ground = SKY[c], GROUND[c]
    b = b'\0' * 6 + struct.pack('<HIII', 400, argb(sky, 0), 0, 0)
    # sections: the straights, and the half circles as auto-steer (drift) zones turning left
    b += struct.pack('<H', 4)
    for k, start in enumerate((0, S, S + math.pi * R, 2 * S + math.pi * R)):
        fog = ground if k % 2 == 0 else tuple(v * 3 // 4 for v in ground)
        ca, cb = ((255, 255, 255), (192, 32, 32)) if k % 2 == 0 else ((240, 240, 64), (32, 32, 192))
        b += struct.pack('<10hBbhhBIIIBB', round(start / step), W, 100, 0, 0, 0, 0, 0, 0, 0, k % 2, k % 2,
                         512 * (k % 2), 0, 0, argb(fog, 0), argb(ca, 0), argb(cb, 0), 0, 0)
    b += struct.pack('<H', L)
    for p in range(L):
        for side in range(2):
            x, y = edges[p][side]
            d = 0 if p == 0 else round(math.hypot(x - edges[p - 1][side][0], y - edges[p - 1][side][1]))
            b += struct.pack('<4h', d, x, y, 0)
    # props (type, x, y, nearest point) 300..900 units beside the road, alternately in and out
    objs = []
    props = [t for t in range(421) if DEFS[t] and DEFS[t][2] == 0 and 0 <= DEFS[t][0] < 164
             and TEXNAMES[DEFS[t][0]].startswith(CITY_PREFIX[c])]
    for i in range(8):
        t = props[i * len(props) // 8]
        p = (i * n // 8 + n // 16) % n
        (x, y), (nx, ny) = at(p * step)
        off = (W / 2 + 300 + (i * 223) % 600) * (1 if i % 2 else -1)     # odd: inside, even: outside
        objs.append((t, s16(x + nx * off), s16(y + ny * off), p))
    # on the road centre line along the first straight: one pickup per subtype 2..6 every 1500
    # units from 3000 after point 2 (the start), then an obstacle (subtype 1) 2500 further on
    items = [next(t for t in range(421) if DEFS[t] and DEFS[t][2] == k) for k in (2, 3, 4, 5, 6, 1)]
    for i, t in enumerate(items):
        p = 2 + round((3000 + 1500 * i + (1000 if i == 5 else 0)) / step)
        (x, y), _ = at(p * step)
        objs.append((t, s16(x), s16(y), p))
    objs.sort(key=lambda o: (pack_file(o[0]), o[3]))     # grouped by mesh pack: fewer reopens
    b += struct.pack('<H', len(objs))
    for t, x, y, p in objs:
        b += struct.pack('<BBHhhhhhH', 0, 0, t + 1, x, y, 0, 1, 0, p)
    return b


# ---------------------------------------------------------------- cars
def car_blob(k):
    """Entry k = RacerSprite.trackInfo column 2; 12 (police, loaded as type 4) has no screen block."""
    i = lambda *v: struct.pack('<%di' % len(v), *v)
    arr = lambda v: i(len(v), *v)
    b = i(90, 200)
    if k != 12:
        b += i(2000, 0, 7000, 0, 7000, 0, 0)
    b += i(5, 5, 5, 5, 0)
    # maxSpeed (traffic 150, above the last band start of 120), brake, reverse, decel
    b += i(200 + 4 * k if k < 12 else 230 if k == 12 else 150, 150, 30, 60)
    b += struct.pack('<3f', 3.0, 3.0, 5.0) + i(3)
    b += arr([2000, 3000, 5000]) + arr([0, 60, 120]) + arr([90, 80, 70])
    b += i(2) + arr([20, 20, 20]) + arr([40, 40, 40]) + arr([1000] * 3)
    b += i(2) + arr([110, 100, 90]) + arr([130, 120, 110]) + arr([256] * 3) + arr([30] * 3)
    b += i(60, 5, 5, 1024, 1024)
    b += arr([20, 30]) + arr([2, 2]) + arr([1, 1]) + arr([300000, 300000]) + i(0)
    return b


# ---------------------------------------------------------------- text, font, misc
def make_text():
    ids = [322, 323] + list(range(327, 349)) + list(range(488, 509))
    strings = [(('TEXT %d' % k).encode() if k in ids else b'') + b'\0' for k in range(509)]
    ends, o = [], 0
    for s in strings:
        o += len(s)
        ends.append(o)
    write('/text', struct.pack('<H%dH' % len(ends), len(ends), *ends) + b''.join(strings))


def make_misc():
    # font: glyph g = frame-module record g (module 0, 6x8); record 0's x = 1 is the letter spacing
    fms = [(0, 1 if g == 0 else 0, 0) for g in range(95)]
    write('/font', sprite([(6, 8)], fms, [(0, 95)], [[0xFFF0F0E0]]))
    write('/particles.png', png(64, 64, (160, 160, 160, 128)))
    # /dataIGP: every sprite has 2 palettes and frames 0 and 1 (own record each, so scaling
    # does not move a shared record twice); entries hold 3,1,1,1,4,3,1,1 [u16 size][sprite] blocks
    igp = sprite([(16, 16)], [(0, 0, 0), (0, 0, 0)], [(0, 1), (1, 1)], [[0xFFE08020], [0xFF2080E0]])
    block = struct.pack('<H', len(igp)) + igp
    write('/dataIGP', pack([block * n for n in (3, 1, 1, 1, 4, 3, 1, 1)]))


def main():
    make_math()
    make_meshes()
    make_textures()
    write('/tracks', pack([make_track(c) for c in range(7)]))
    write('/cars', pack([car_blob(k) for k in range(14)]))
    make_text()
    make_misc()
    for path, size in written:
        print('%7d  %s' % (size, path))
    print('%d files, %d bytes' % (len(written), sum(size for _, size in written)))


if __name__ == '__main__':
    main()
