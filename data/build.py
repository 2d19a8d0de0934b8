#!/usr/bin/env python3
"""Writes the game's data into src/main/resources from the sources in data/.

Packs (/ma.pak, /co.pak, /l1.pak): int count, then per entry the name in writeUTF form,
an int length and the bytes (all big-endian). Text entries are UTF-8 behind a BOM; scripts
get CRLF line ends. Images are flat-colour PNGs, MIDI files are written by hand.
"""
import os, struct, zlib

DATA = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(DATA, '..', 'src', 'main', 'resources')
BOM = b'\xef\xbb\xbf'


def lines(path):
    with open(os.path.join(DATA, path), encoding='utf-8') as f:
        return [l.rstrip('\r\n') for l in f if l.strip() and not l.startswith('# ')]


def png(w, h, colours):
    cols = [bytes.fromhex(c) for c in colours.split(',')]
    row = b''.join(cols[x * len(cols) // w] for x in range(w))
    raw = b''.join(b'\0' + row for _ in range(h))
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def midi(notes):
    track = b'\0\xff\x51\x03\x07\xa1\x20' + b'\0\xc0\x00'  # tempo 120 bpm, piano
    for n in map(int, notes):
        if n:
            track += b'\0' + bytes([0x90, n, 100]) + b'\x60' + bytes([0x80, n, 64])
        else:
            track += b'\x60\xff\x01\x00'  # a rest: empty text event 96 ticks later
    track += b'\0\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def text(s):
    return BOM + s.encode('utf-8')


def script(path):
    with open(os.path.join(DATA, path), encoding='utf-8-sig', newline='') as f:
        s = f.read().replace('\r\n', '\n').replace('\r', '\n')
    return text(s.strip('\n').replace('\n', '\r\n') + '\r\n')


def table(path, width):
    """'text1 | text2 | values' lines -> (byte table, text table)."""
    shorts, texts = [], ''
    for l in lines(path):
        a, b, values = [f.strip() for f in l.split('|')]
        values = [int(v) for v in values.split()]
        assert len(values) == width, (path, l)
        shorts += values
        texts += a + '|' + b + '|'
    count = len(shorts) // width
    return struct.pack('>h%dh' % len(shorts), count, *shorts), text(texts), count


def game_map(path):
    grid, events = [], []
    for l in lines(path):
        (events if ' ' in l else grid).append(l)
    rows, cols = len(grid), len(grid[0])
    names = dict(l.split() for l in events)
    cells, evs = b'', b''
    for y, row in enumerate(grid):
        assert len(row) == cols, row
        for x, c in enumerate(row):
            layers = {'.': (1, 0), '#': (1, -2), 'h': (4, 0), 'o': (5, 0)}.get(c, (1, 3))
            cells += struct.pack('bb', *layers)
            if c.isupper():
                name = names[c].encode('ascii')
                evs += struct.pack('>HB', y * cols + x, len(name)) + name
    return struct.pack('bbbb', cols, rows, 16, 16) + cells + struct.pack('b', len(names)) + evs


packs = {'ma': {}, 'co': {}, 'l1': {}}
for l in lines('images.txt'):
    pack, name, w, h, colours = l.split('#')[0].split()
    packs[pack][name] = png(int(w), int(h), colours)
for name, src, width, least in (('spr', 'chars', 18, 3), ('arm', 'items', 10, 31), ('ski', 'spells', 6, 13)):
    data, texts, count = table('ma/%s.txt' % src, width)
    assert count >= least, (src, count)
    packs['ma']['/g.' + name] = data
    packs['ma']['/g.' + name[:2] + 's'] = texts
for pack in ('co', 'l1'):
    for f in sorted(os.listdir(os.path.join(DATA, pack))):
        if f.endswith('.s'):
            packs[pack]['/' + f] = script(os.path.join(pack, f))
packs['l1']['/m1.m'] = game_map('l1/m1.m.txt')

os.makedirs(OUT, exist_ok=True)
for pack, entries in packs.items():
    out = struct.pack('>i', len(entries))
    for name, body in entries.items():
        out += struct.pack('>H', len(name)) + name.encode('ascii') + struct.pack('>i', len(body)) + body
    with open(os.path.join(OUT, pack + '.pak'), 'wb') as f:
        f.write(out)
for l in lines('music.txt'):
    name, *notes = l.split()
    with open(os.path.join(OUT, name.lstrip('/')), 'wb') as f:
        f.write(midi(notes))
