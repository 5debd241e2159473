#!/usr/bin/env python3
# Writes the game's blank placeholder sprite sheets (*.cng) and pictures (*.bin) into src/main/resources.
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
SIG = b'\x89PNG\r\n\x1a\n'
IEND = b'\0\0\0\0IEND\xae\x42\x60\x82'
ICON = (24, 24)                        # centred (anchor 3) in a 32x48 card
LIGHT = (236, 224, 192)                # light beige for tiled background frames


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def ihdr(w, h, depth):                 # IHDR data for an indexed (colour type 3) image
    return struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0)


def bitmap(w, h, depth, inside, border):
    """Zlib-compressed scanlines: a 1-pixel `border` index around an `inside` index."""
    per, raw = 8 // depth, b''
    for y in range(h):
        row = [border if y in (0, h - 1) or x in (0, w - 1) else inside for x in range(w)]
        row += [0] * (-w % per)
        packed = bytearray()
        for i in range(0, len(row), per):
            b = 0
            for v in row[i:i + per]:
                b = b << depth | v
            packed.append(b)
        raw += b'\0' + bytes(packed)    # filter type 0 (none)
    return zlib.compress(raw, 9)


def palette(colours, alphas):          # PLTE + tRNS chunks
    return chunk(b'PLTE', bytes(c for rgb in colours for c in rgb)) + chunk(b'tRNS', bytes(alphas))


def sheet(columns, rows, default, sizes={}, filled=()):
    """Sheet bytes as SpriteSheet.java reads them (without the 2-byte length prefix)."""
    depth = 2 if filled else 1         # a third palette entry is needed only for filled frames
    pals = []
    for r in range(rows):              # row r: index 0 transparent, 1 a grey-brown shade, 2 light
        cols = [(0, 0, 0), (110 + 18 * r, 92 + 14 * r, 76 + 10 * r)] + ([LIGHT] if filled else [])
        pals.append(palette(cols, [0] + [255] * (len(cols) - 1)))
    fds = len(pals[0])
    base = 4 + 12 * columns + 3 + rows * fds   # bitmap chunks follow the palette rows
    records, idats, cache = b'', b'', {}
    for i in range(columns):
        w, h = sizes.get(i, default)
        assert 0 < w < 256 and 0 < h < 256
        key = (w, h, i in filled)
        if key not in cache:           # frames of the same size and style share one IDAT
            idat = chunk(b'IDAT', bitmap(w, h, depth, *((2, 2) if i in filled else (0, 1))))
            cache[key] = (base + len(idats), len(idat))
            idats += idat
        off, size = cache[key]
        records += struct.pack('>BBHHbbI', w, h, off, size, 0, 0,
                               zlib.crc32(b'IHDR' + ihdr(w, h, depth)))
    return bytes([0, 0, columns, depth]) + records + struct.pack('>HB', fds, rows) + b''.join(pals) + idats


def picture(w, h, inside, border):     # plain 1-bit indexed PNG, index 0 inside, 1 the border
    return (SIG + chunk(b'IHDR', ihdr(w, h, 1)) + palette([inside, border], [255, 255])
            + chunk(b'IDAT', bitmap(w, h, 1, 0, 1)) + IEND)


def build_frame(data, i, j):
    """Python copy of SpriteSheet.buildFrame."""
    fds, rec = struct.unpack_from('>H', data, 4 + 12 * data[2])[0], 4 + 12 * i
    off, size = struct.unpack_from('>HH', data, rec + 2)
    hdr = SIG + struct.pack('>I', 13) + b'IHDR' + ihdr(data[rec], data[rec + 1], data[3])
    pal = 4 + 12 * data[2] + 3 + fds * j
    return hdr + data[rec + 8:rec + 12] + data[pal:pal + fds] + data[off:off + size] + IEND


def check_png(png):
    """Walks the chunks, checks every CRC and the decompressed scanlines; returns (w, h)."""
    assert png[:8] == SIG
    pos, chunks = 8, {}
    while pos < len(png):
        n, kind = struct.unpack_from('>I4s', png, pos)
        body = png[pos + 8:pos + 8 + n]
        assert struct.unpack_from('>I', png, pos + 8 + n)[0] == zlib.crc32(kind + body), kind
        chunks[kind] = body
        pos += 12 + n
    assert list(chunks) == [b'IHDR', b'PLTE', b'tRNS', b'IDAT', b'IEND'] and pos == len(png)
    w, h, depth, ctype = struct.unpack('>IIBB', chunks[b'IHDR'][:10])
    assert ctype == 3 and len(chunks[b'PLTE']) % 3 == 0 and len(chunks[b'tRNS']) <= len(chunks[b'PLTE']) // 3
    raw, stride = zlib.decompress(chunks[b'IDAT']), 1 + (w * depth + 7) // 8
    assert len(raw) == h * stride and all(raw[y * stride] == 0 for y in range(h))
    return w, h


def write(name, data):
    assert len(data) < 65536
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('>H', len(data)) + data)
    with open(os.path.join(OUT, name), 'rb') as f:   # read back as Game.loadResource does
        buf = f.read()
    assert struct.unpack('>H', buf[:2])[0] == len(buf) - 2
    return buf[2:]


SHEETS = [  # file, columns, rows, default frame size, sizes by frame, filled (tiling) frames
    ('small', 64, 2, (16, 16), {7: (17, 56), 9: (16, 5), 22: (20, 20), 23: (25, 22), 28: (15, 12),
                                50: (12, 12), 42: ICON, **{f: ICON for f in range(52, 58)}}, {23}),
    ('map', 8, 3, (12, 12), {}, ()),
    ('place', 20, 2, (159, 89), {}, ()),
    ('equip', 40, 2, ICON, {f: (10, 10) for f in range(5, 14)}, ()),
    ('button', 12, 2, ICON, {}, ()),
    ('banner', 48, 2, ICON, {}, ()),
    ('icon', 32, 2, (24, 32), {}, ()),
    ('badge', 40, 2, ICON, {}, ()),
]
PICTURES = [('mapimg', 176, 208, (168, 216, 144), (72, 128, 56)),
            ('left', 50, 36, (200, 160, 112), (200, 160, 112)),
            ('right', 50, 36, (200, 160, 112), (200, 160, 112))]

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, columns, rows, default, sizes, filled in SHEETS:
        data = write(name + '.cng', sheet(columns, rows, default, sizes, filled))
        for j in range(rows):
            for i in range(columns):
                rec = 4 + 12 * i
                png = build_frame(data, i, j)
                assert check_png(png) == (data[rec], data[rec + 1])
                assert png[29:33] == struct.pack('>I', zlib.crc32(png[12:29]))  # IHDR CRC
        print('%-11s %3d x %d frames, %5d bytes' % (name + '.cng', columns, rows, len(data) + 2))
    for name, w, h, inside, border in PICTURES:
        png = write(name + '.bin', picture(w, h, inside, border))
        assert check_png(png) == (w, h)
        print('%-11s %dx%d picture, %5d bytes' % (name + '.bin', w, h, len(png) + 2))
