#!/usr/bin/env python3
"""Writes into OUT_DIR copies of android-all classes without the methods listed below, for
compiling only. The app was written against the public SDK of its day, which has neither the
hidden Context.getUserId() nor Context.getDeviceId() (API 34); android-all has both, and they clash
with ApplicationLevel's String getters. pom.xml removes these copies again before tests run.
usage: compile_sdk.py ANDROID_ALL_JAR OUT_DIR"""
import struct, sys, zipfile, os

DROP = {
    'android/content/Context': {('getUserId', '()I'), ('getDeviceId', '()I')},
    'android/content/ContextWrapper': {('getUserId', '()I'), ('getDeviceId', '()I')},
}

def strip(data, drop):
    pos = 10
    count = struct.unpack('>H', data[8:10])[0]
    utf8 = {}
    i = 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            ln = struct.unpack('>H', data[pos + 1:pos + 3])[0]
            utf8[i] = data[pos + 3:pos + 3 + ln].decode('utf-8', 'replace')
            pos += 3 + ln
        elif tag in (3, 4, 9, 10, 11, 12, 17, 18):
            pos += 5
        elif tag in (5, 6):
            pos += 9; i += 1
        elif tag in (7, 8, 16, 19, 20):
            pos += 3
        elif tag == 15:
            pos += 4
        else:
            raise ValueError('tag %d' % tag)
        i += 1
    pos += 6
    ifaces = struct.unpack('>H', data[pos:pos + 2])[0]
    pos += 2 + 2 * ifaces

    def member_end(p):
        attrs = struct.unpack('>H', data[p + 6:p + 8])[0]
        p += 8
        for _ in range(attrs):
            p += 6 + struct.unpack('>I', data[p + 2:p + 6])[0]
        return p
    fields = struct.unpack('>H', data[pos:pos + 2])[0]
    pos += 2
    for _ in range(fields):
        pos = member_end(pos)
    mcount_pos = pos
    methods = struct.unpack('>H', data[pos:pos + 2])[0]
    pos += 2
    kept, out = 0, bytearray()
    for _ in range(methods):
        end = member_end(pos)
        name, desc = struct.unpack('>HH', data[pos + 2:pos + 6])
        if (utf8[name], utf8[desc]) not in drop:
            out += data[pos:end]; kept += 1
        pos = end
    return data[:mcount_pos] + struct.pack('>H', kept) + bytes(out) + data[pos:]

jar, out_dir = sys.argv[1:3]
with zipfile.ZipFile(jar) as z:
    for cls, drop in DROP.items():
        path = os.path.join(out_dir, cls + '.class')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(strip(z.read(cls + '.class'), drop))
