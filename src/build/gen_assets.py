#!/usr/bin/env python3
"""Writes the game's assets from the readable descriptions in src/main/data (see README.md there).

usage: gen_assets.py DATA_DIR OUT_DIR   (OUT_DIR is emptied first; Maven passes target/assets)

Output, as the readers in af.anim, app.props, app.script and app.platform parse it (big-endian,
strings as DataOutputStream.writeUTF, booleans as one byte):
  res/ks/<base>.bin            header: encrypted=false, no names, no extra bytes, one file per block
  res/ks/<base>_ad_<id>.bin    one frame block per sprite id
  res/ks/<base>_texts.bin      the labels of the text clips
  res/ks/<base>_prop.bin       property tables
  res/ks/<base>_script.bin     empty script bank
  res/imgs_<base>/<name>.png   solid-colour images of image clips (ResourcePack loose files)
  res/<name>.png               solid-colour images (or digit strips) for Bitmap2.load
  res/sounds/<name>.mp3        short silent MP3s
  res/ks/map_<stage>.bin       battle map: 40-pixel tiles, one base layer, one empty script block
  res/ks/mapImgsDic.bin, res/ks/mapStyle_0.bin   empty image dictionary and style list
  res/battleMap<stage>-<i>.png the map drawn tile by tile, cut 4 x 4 (i = row * 4 + column)
"""
import glob, os, shlex, shutil, struct, sys, zlib

S = lambda v: struct.pack('>H', v & 0xFFFF)           # short (written unsigned, read signed)
I = lambda v: struct.pack('>i', v)
B = lambda v: struct.pack('>B', v & 0xFF)


def utf(s):
    b = s.encode('utf-8')
    assert '\0' not in s and all(ord(c) < 0x10000 for c in s), s
    return S(len(b)) + b


def rgb(tok):
    return int(tok, 16) & 0xFFFFFF                      # alpha 0: the engine draws it opaque


def size(tok):
    w, h = tok.split('x')
    return int(w), int(h)


def names(tok):
    """'a{0..3}b' -> a0b a1b a2b a3b; other names stay as they are."""
    if '{' not in tok:
        return [tok]
    pre, rest = tok.split('{', 1)
    rng, post = rest.split('}', 1)
    lo, hi = rng.split('..')
    return [pre + str(i) + post for i in range(int(lo), int(hi) + 1)]


def wrap(text, n):
    lines = []
    for w in text.split():
        if lines and len(lines[-1]) + 1 + len(w) <= n:
            lines[-1] += ' ' + w
        else:
            lines.append(w)
    return '|'.join(lines)


class Base:
    def __init__(self, name):
        self.name, self.sprites, self.tables, self.texts, self.clips, self.images = name, {}, {}, [], {}, []

    def clip(self, key):
        return self.clips.setdefault(key, len(self.clips))

    def text(self, s):
        if s not in self.texts:
            self.texts.append(s)
        return self.texts.index(s)

    def image(self, w, h, c):
        if (w, h, c) not in self.images:
            self.images.append((w, h, c))
        return self.images.index((w, h, c))


class Sprite:
    def __init__(self):
        self.keys, self.acts = {}, {}                     # name -> [(clip, x, y)], n -> [(key, ticks)]


def parse_clips(base, sprite, toks):
    """Clips separated by ';': rect/line X Y W H RGB, text X Y RGB LABEL, box X Y W H,
    btn X Y W H RGB LABEL (rect + centred label in black or white), ibtn X Y W H RGB LABEL (the same
    with an image for the rect, so the alpha the code sets shows), use KEY."""
    out, cur = [], []
    for t in toks + [';']:
        if t != ';':
            cur.append(t)
            continue
        if not cur:
            continue
        op, a = cur[0], cur[1:]
        if op == 'use':
            out += sprite.keys[a[0]]
        elif op in ('rect', 'line', 'btn', 'ibtn'):
            x, y, w, h, c = int(a[0]), int(a[1]), int(a[2]), int(a[3]), rgb(a[4])
            if op == 'ibtn':
                out.append((base.clip((base.image(w, h, c), 0, 0, w, h)), x, y))
            else:
                out.append((base.clip((6666 if op != 'line' else 6409, c >> 16, c, w, h)), x, y))
            if op in ('btn', 'ibtn'):
                r, g, b = c >> 16, c >> 8 & 255, c & 255
                ink = 0 if r * 299 + g * 587 + b * 114 > 128000 else 0xFFFFFF
                out.append((base.clip((6667 + base.text(a[5]), ink >> 16, ink, 0, 0)), x, y))
        elif op == 'text':
            c = rgb(a[2])
            out.append((base.clip((6667 + base.text(a[3]), c >> 16, c, 0, 0)), int(a[0]), int(a[1])))
        elif op == 'box':
            out.append((base.clip((6414, 0, 0, int(a[2]), int(a[3]))), int(a[0]), int(a[1])))
        else:
            raise ValueError('unknown clip ' + op)
        cur = []
    return out


def parse(path, bases, images, sounds, maps):
    base = sprite = table = grid = None
    lists, legend, layouts = {}, {}, {}
    text = open(path, encoding='utf-8').read().replace('\\\n', ' ')
    for ln, line in enumerate(text.split('\n'), 1):
        t = shlex.split(line, comments=True)
        if not t:
            continue
        op, a = t[0], t[1:]
        try:
            if op == 'base':
                base = bases.setdefault(a[0], Base(a[0]))
            elif op == 'sprite':
                sprite = base.sprites.setdefault(int(a[0]), Sprite())
            elif op == 'key':
                sprite.keys[a[0]] = parse_clips(base, sprite, a[1:])
            elif op == 'act':
                sprite.acts[int(a[0])] = [(k.split('*')[0], int(k.split('*')[1]) if '*' in k else 1) for k in a[1:]]
                assert all(k in sprite.keys for k, t in sprite.acts[int(a[0])]), 'unknown key'
            elif op == 'list':                          # list NAME LABEL | LABEL | ...
                lists[a[0]] = [s.strip() for s in ' '.join(a[1:]).split('|')]
            elif op == 'each':                          # each N LIST CLIPS with {} = label, {#} = index
                for i, lab in enumerate(lists[a[1]]):
                    k = '%s.%d' % (a[1], int(a[0]) + i)
                    sprite.keys[k] = parse_clips(base, sprite, [x.replace('{}', lab).replace('{#}', str(i)) for x in a[2:]])
                    sprite.acts[int(a[0]) + i] = [(k, 1)]
            elif op == 'table':
                table = base.tables.setdefault(int(a[0]), {'cols': [], 'rows': []})
            elif op == 'cols':                          # name:i (int)  name:s (string)  name:>B (link to table B)
                table['cols'] = [c.split(':')[1] for c in a]
            elif op == 'wrap':                          # wrap COL CHARS: '|' (the engine's line break) between words
                table['wrap'] = (int(a[0]), int(a[1]))
            elif op == 'row':
                assert len(a) == len(table['cols']) + 1, 'row needs a label and %d values' % len(table['cols'])
                if 'wrap' in table:
                    c, n = table['wrap']
                    a[c + 1] = wrap(a[c + 1], n)
                table['rows'].append(a)
            elif op == 'image':                         # image NAME WxH RRGGBB [GLYPHS]
                for n in names(a[0]):
                    images[n] = (size(a[1]), rgb(a[2]), a[3] if len(a) > 3 else None)
            elif op == 'sound':
                sounds.extend(a)
            elif op == 'legend':                        # legend CHAR TILE [RRGGBB [INSET]]
                legend[a[0]] = (int(a[1]), rgb(a[2]) if len(a) > 2 else None, int(a[3]) if len(a) > 3 else 0)
            elif op == 'layout':                        # layout NAME, then one `grid CELLS` per row
                grid = layouts.setdefault(a[0], [])
            elif op == 'grid':
                grid.append([legend[ch] for ch in a[0]])
            elif op == 'map':                           # map STAGE LAYOUT GROUND
                for n in names(a[0]):
                    maps[int(n)] = (layouts[a[1]], rgb(a[2]))
            else:
                raise ValueError('unknown statement ' + op)
        except Exception as e:
            sys.exit('%s:%d: %s (%s)' % (path, ln, line.strip(), e))


def block(base, sp):
    names = list(sp.keys)
    keys = [sp.keys[n] for n in names]
    acts = [sp.acts[n] for n in range(max(sp.acts) + 1)]    # actions are numbered without gaps
    out = S(len(keys)) + B(0) + b''.join(S(len(k)) for k in keys)
    out += b''.join(S(c) + S(x) + S(y) + B(0) for k in keys for c, x, y in k)
    out += S(len(acts)) + b''.join(S(len(a)) for a in acts)
    out += b''.join(S(names.index(k)) + S(t & 0x7F) for a in acts for k, t in a)
    types = {i: c[0] for c, i in base.clips.items()}
    imgs = sorted({types[c] for k in keys for c, x, y in k if types[c] < 6409})
    return out + S(len(imgs)) + b''.join(S(i) for i in imgs)   # images to load with the sprite


def prop(tables):
    n = max(tables) + 1 if tables else 0
    ts = [tables.get(i, {'cols': [], 'rows': []}) for i in range(n)]
    kind = lambda c: 0 if c == 'i' else 1 if c == 's' else int(c[1:]) + 6
    out = S(n)
    for t in ts:
        out += S(len(t['cols'])) + b''.join(B(kind(c)) for c in t['cols']) + S(len(t['rows']))
    for t in ts:
        for r in t['rows']:
            out += utf(r[0]) + b''.join(utf(v) if c == 's' else I(int(v)) for c, v in zip(t['cols'], r[1:]))
    return out


# 3x5 digit glyphs, one octal digit per row (4 = left pixel), for the number strips the code reads
# a digit at a time (GameScene.drawNumber): a solid strip would show no number.
FONT = dict(zip('0123456789/%+-xGLADIN', '75557 26227 71747 71717 55711 74717 74757 71111 75757 75717 '
                '11244 51245 02720 00700 05250 74557 44447 25755 65556 72227 75555'.split()))


TILE = 40                                               # GameScene.tileWidth/tileHeight


def mapfile(grid):
    """Flags 1 | 32: the base layer (column-major) and one variant block holding the scene's
    script layer (no scripts, no tiles) that load step 40 takes as actors[0]; no image remaps."""
    cols, rows = len(grid[0]), len(grid)
    return (I(0) + S(0) + S(TILE) + S(TILE) + S(cols) + S(rows) + B(33)
            + b''.join(S(grid[r][c][0]) for c in range(cols) for r in range(rows)) + S(1) + B(0) + S(0) + S(0))


def mapimages(grid, ground):
    """The map in tile colours (cells without one, or their inset border, in the ground colour),
    cut 4 x 4 into the battleMap tiles the battle draws."""
    col = lambda c: bytes((c >> 16, c >> 8 & 255, c & 255))
    cell = lambda t, y: (col(ground) * TILE if t[1] is None or not t[2] <= y < TILE - t[2]
                         else col(ground) * t[2] + col(t[1]) * (TILE - 2 * t[2]) + col(ground) * t[2])
    rows = [b''.join(cell(t, y) for t in line) for line in grid for y in range(TILE)]
    w, h = len(grid[0]) * TILE // 4, len(grid) * TILE // 4
    return [encode(w, h, 2, b''.join(b'\0' + r[i % 4 * w * 3:(i % 4 + 1) * w * 3] for r in rows[i // 4 * h:(i // 4 + 1) * h]))
            for i in range(16)]


def encode(w, h, kind, raw):
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, kind, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def png(w, h, c, glyphs=None):
    """One colour, or a strip of w x h cells with glyphs in colour c on transparency."""
    if glyphs is None:
        raw, kind = (b'\0' + bytes((c >> 16, c >> 8 & 255, c & 255)) * w) * h, 2
    else:
        ink, s = bytes((c >> 16, c >> 8 & 255, c & 255, 255)), min((w - 2) // 3, (h - 2) // 5)
        x0, y0 = (w - 3 * s) // 2, (h - 5 * s) // 2
        on = lambda g, x, y: 0 <= x - x0 < 3 * s and 0 <= y - y0 < 5 * s and \
            int(FONT.get(g, '00000')[(y - y0) // s]) >> (2 - (x - x0) // s) & 1
        raw = b''.join(b'\0' + b''.join(ink if on(g, x, y) else bytes(4) for g in glyphs for x in range(w))
                       for y in range(h))
        w, kind = w * len(glyphs), 6
    return encode(w, h, kind, raw)


# MPEG-1 Layer III frame, 32 kbit/s, 44.1 kHz, mono, no CRC: 104 bytes, all-zero side info and main
# data decode to 1152 samples of silence. 20 frames last about half a second.
MP3 = (b'\xff\xfb\x10\xc0' + bytes(100)) * 20


def main(data, out):
    bases, images, sounds, maps = {}, {}, [], {}
    for f in sorted(glob.glob(os.path.join(data, '*.txt'))):
        parse(f, bases, images, sounds, maps)
    shutil.rmtree(out, ignore_errors=True)
    files = {}
    for b in bases.values():
        ks = 'res/ks/' + b.name
        for i, sp in b.sprites.items():
            files['%s_ad_%d.bin' % (ks, i)] = block(b, sp)
        files[ks + '_prop.bin'] = prop(b.tables)
        files[ks + '_texts.bin'] = S(len(b.texts)) + b''.join(utf(s) for s in b.texts)
        files[ks + '_script.bin'] = S(0) * 4                # no offsets, symbols, bytes or script files
        clips = sorted(b.clips, key=b.clips.get)
        imgs = ['%dx%d_%06X.png' % i for i in b.images]     # loose files of the pack res/imgs_<base>/
        for n, i in zip(imgs, b.images):
            files['res/imgs_%s/%s' % (b.name, n)] = png(*i)
        files[ks + '.bin'] = (bytes([0, 0, 0, 0, 1])        # encrypted, hasNames, flag, hasExtra: false; compact
                              + S(len(imgs)) + b''.join(utf(n) + utf('') + utf('') + B(0) for n in imgs)
                              + S(len(clips)) + b''.join(S(v) for c in clips for v in c)
                              + S(max(b.sprites) + 1 if b.sprites else 0) + S(0))   # frame blocks; no index maps
    for n, ((w, h), c, glyphs) in images.items():
        files['res/%s.png' % n] = png(w, h, c, glyphs)
    for n in sounds:
        files['res/sounds/%s.mp3' % n] = MP3
    for n, (grid, ground) in maps.items():
        files['res/ks/map_%d.bin' % n] = mapfile(grid)
        for i, d in enumerate(mapimages(grid, ground)):
            files['res/battleMap%d-%d.png' % (n, i)] = d
    if maps:
        files['res/ks/mapImgsDic.bin'] = S(0)               # no map images: the battle draws battleMap PNGs
        files['res/ks/mapStyle_0.bin'] = S(0) + S(0)        # every map has id 0
    for p, d in files.items():
        os.makedirs(os.path.dirname(os.path.join(out, p)), exist_ok=True)
        with open(os.path.join(out, p), 'wb') as fh:
            fh.write(d)
    print('gen_assets: %d files, %d bytes -> %s' % (len(files), sum(map(len, files.values())), out))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
