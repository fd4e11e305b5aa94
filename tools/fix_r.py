#!/usr/bin/env python3
"""Strips comments from aapt's R.java and puts back ColorStateListItem_android_lStar
(android:lStar is newer than aapt's API-29 framework, but androidx.core reads it).
usage: fix_r.py R.java"""
import re, sys

path = sys.argv[1]
text = open(path, encoding='utf-8').read()
text = re.sub(r'/\*.*?\*/', '', text, flags=re.S)
text = '\n'.join(l for l in text.splitlines() if l.strip())

LSTAR = 0x01010647
m = re.search(r'(public static final int\[\] ColorStateListItem = \{)(.*?)(\};)', text, re.S)
if m and 'ColorStateListItem_android_lStar' not in text:
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
    pos = sum(1 for i in ids if i < LSTAR)
    ids.insert(pos, LSTAR)
    text = text[:m.start()] + m.group(1) + ', '.join('0x%08x' % i for i in ids) + m.group(3) + text[m.end():]

    def shift(mm):
        idx = int(mm.group(2))
        return '%s%d;' % (mm.group(1), idx + 1 if idx >= pos else idx)
    text = re.sub(r'(public static final int ColorStateListItem_\w+ ?= ?)(\d+);', shift, text)
    text = text.replace('public static final int ColorStateListItem_',
                        'public static final int ColorStateListItem_android_lStar=%d;\n        public static final int ColorStateListItem_' % pos, 1)
open(path, 'w', encoding='utf-8').write(text + '\n')
