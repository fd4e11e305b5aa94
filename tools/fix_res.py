#!/usr/bin/env python3
"""Rewrites a copy of an AAR's res/ so that Debian's aapt (API 29) accepts it.

usage: fix_res.py SRC_RES DST_RES KNOWN_ATTRS_FILE
"""
import os, re, shutil, sys

src, dst, known_file = sys.argv[1:4]
known = set(open(known_file).read().split())
macros = {}

def android_attr_ok(name):
    return name in known

def qualifier_too_new(d):
    m = re.search(r'-v(\d+)', d)
    return m is not None and int(m.group(1)) >= 30

# collect macros first
for d in os.listdir(src):
    if d.startswith('values') and os.path.isdir(os.path.join(src, d)):
        for f in os.listdir(os.path.join(src, d)):
            text = open(os.path.join(src, d, f), encoding='utf-8').read()
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2).strip()

def inline_macros(text):
    for _ in range(5):
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    return text

def fix_values(text):
    text = re.sub(r'<!--.*?-->', '', text, flags=re.S)
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', '', text)
    text = inline_macros(text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    # android attrs inside styleables: no format, known ones only, no duplicates
    def fix_styleable(m):
        body = m.group(2)
        seen = set()
        out = []
        for am in re.finditer(r'<attr\b[^>]*?(?:/>|>.*?</attr>)', body, re.S):
            a = am.group(0)
            nm = re.search(r'name="([^"]+)"', a).group(1)
            if nm.startswith('android:'):
                if not android_attr_ok(nm[8:]) or nm in seen:
                    continue
                a = '<attr name="%s"/>' % nm
            if nm in seen:
                continue
            seen.add(nm)
            out.append(a)
        return m.group(1) + '\n'.join(out) + m.group(3)
    text = re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', fix_styleable, text, flags=re.S)
    # style items naming unknown android attrs
    def fix_item(m):
        nm = m.group(1)
        return '' if not android_attr_ok(nm) else m.group(0)
    text = re.sub(r'<item name="android:([A-Za-z0-9_]+)"[^>]*>.*?</item>', fix_item, text, flags=re.S)
    text = re.sub(r'<item name="android:([A-Za-z0-9_]+)"[^>]*/>', fix_item, text)
    return text

def fix_xml(text):
    text = inline_macros(text)
    text = text.replace('"@id/', '"@+id/')
    def fix_attr(m):
        return m.group(0) if android_attr_ok(m.group(1)) else ''
    text = re.sub(r'\s+android:([A-Za-z0-9_]+)="[^"]*"', fix_attr, text)
    return text

for d in sorted(os.listdir(src)):
    sd = os.path.join(src, d)
    if not os.path.isdir(sd) or qualifier_too_new(d):
        continue
    dd = os.path.join(dst, d)
    os.makedirs(dd, exist_ok=True)
    for f in os.listdir(sd):
        sp, dp = os.path.join(sd, f), os.path.join(dd, f)
        if f.endswith('.xml'):
            text = open(sp, encoding='utf-8').read()
            text = fix_values(text) if d.startswith('values') else fix_xml(text)
            open(dp, 'w', encoding='utf-8').write(text)
        else:
            shutil.copyfile(sp, dp)
