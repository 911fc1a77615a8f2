#!/usr/bin/env python3
"""Writes the silent placeholder sounds, resources 231-234.

Each is a plain RIFF/WAVE file: PCM, 8000 Hz, mono, 8-bit unsigned, every sample 0x80 (silence).
SoundPlayer2 plays them through javax.microedition.media.Manager.createPlayer(stream, "audio/x-wav").
"""
import os
import struct

RATE = 8000

# resource id: (seconds, what plays it)
SOUNDS = {
    231: (1.0, 'sound 3: the menu music, looped forever'),
    232: (0.25, 'sound 4: an effect the scripts play'),
    233: (0.25, 'sound 9: the confirmation when sound is switched on in the options'),
    234: (0.1, 'playEffect fallback when no Display can vibrate'),
}


def wav(samples):
    data = b'\x80' * samples
    fmt = struct.pack('<HHIIHH', 1, 1, RATE, RATE, 1, 8)  # PCM, mono, rate, bytes/s, align, bits
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data
    return b'RIFF' + struct.pack('<I', len(body)) + body


def main():
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
    os.makedirs(out, exist_ok=True)
    for rid, (seconds, _) in sorted(SOUNDS.items()):
        with open(os.path.join(out, str(rid)), 'wb') as f:
            f.write(wav(int(RATE * seconds)))


if __name__ == '__main__':
    main()
