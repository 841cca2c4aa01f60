#!/usr/bin/env python3
"""Build step: writes values/public.xml for the app's res, pinning every resource that src/main/res
defines at the id that the sources' R.java files give it, so the first commit's numeric ids hold."""
import glob, os, re, sys

res, out = sys.argv[1], sys.argv[2]
ids = {}
for r in glob.glob('src/main/java/**/R.java', recursive=True):
    kind = None
    for line in open(r, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|-?\d+);', line)
        if m and kind and kind != 'styleable':
            ids.setdefault((kind, m.group(1)), int(m.group(2), 0) & 0xffffffff)
defined = set()
for d in os.listdir(res):
    base = d.split('-')[0]
    for f in os.listdir(os.path.join(res, d)):
        path = os.path.join(res, d, f)
        if base != 'values':
            defined.add((base, f.split('.')[0]))
            if base == 'layout':
                defined.update(('id', n) for n in re.findall(r'@\+id/(\w+)', open(path, encoding='utf-8').read()))
            continue
        text = open(path, encoding='utf-8').read()
        for tag, typ, name in re.findall(r'<(\w[\w-]*)(?:\s+type="(\w+)")?\s+name="([^"]+)"', text):
            kind = typ or {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None,
                           'item': None}.get(tag, tag)
            if kind and tag != 'public':
                defined.add((kind, name.replace('.', '_')))
names = {}
for d in os.listdir(res):
    if d.startswith('values'):
        for f in os.listdir(os.path.join(res, d)):
            for name in re.findall(r'name="([^"]+)"', open(os.path.join(res, d, f), encoding='utf-8').read()):
                names[name.replace('.', '_')] = name
os.makedirs(os.path.dirname(out), exist_ok=True)
with open(out, 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (kind, name) in sorted(defined):
        if (kind, name) in ids:
            f.write(f'    <public type="{kind}" name="{names.get(name, name)}" id="0x{ids[(kind, name)]:08x}"/>\n')
    f.write('</resources>\n')
