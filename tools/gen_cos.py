#!/usr/bin/env python3
"""Writes resource 0: cos 0..90 degrees in 16.16 fixed point, 91 little-endian int32."""
import math, struct, os
out = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res', '0')
with open(out, 'wb') as f:
    for deg in range(91):
        f.write(struct.pack('<i', int(round(math.cos(math.radians(deg)) * 65536))))
