# Writes values/public.xml and values/ids.xml into a res folder: each resource that the folder defines gets the id of the given R.java.
import os, re, sys
from xml.etree import ElementTree as ET

rjava, res = sys.argv[1], sys.argv[2]
ids, kind = {}, None
for line in open(rjava):
    m = re.search(r'class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.search(r'int (\w+) = (0x7f\w+);', line)
    if m:
        ids[(kind, m.group(1))] = m.group(2)

defined, used_ids = set(), set()
tags = {'string-array': 'array', 'integer-array': 'array', 'array': 'array', 'declare-styleable': None}
for folder in os.listdir(res):
    kind = folder.split('-')[0]
    for name in os.listdir(os.path.join(res, folder)):
        path = os.path.join(res, folder, name)
        text = open(path, errors='ignore').read() if name.endswith('.xml') else ''
        used_ids.update(re.findall(r'@\+?id/(\w+)', text))
        if kind != 'values':
            defined.add((kind, name.split('.')[0]))
            continue
        for el in ET.parse(path).getroot():
            t = tags.get(el.tag, el.get('type', el.tag))
            if t == 'item' or t == 'plurals':
                t = el.get('type', t)
            if el.tag == 'declare-styleable':
                defined.update(('attr', a.get('name')) for a in el if a.tag == 'attr')
            elif t:
                defined.add((t, el.get('name')))

used_ids = {i for i in used_ids if ('id', i) in ids}
with open(os.path.join(res, 'values', 'ids.xml'), 'w') as f:
    f.write('<resources>\n%s</resources>\n' % ''.join('  <item type="id" name="%s"/>\n' % i for i in sorted(used_ids)))
defined |= {('id', i) for i in used_ids}
with open(os.path.join(res, 'values', 'public.xml'), 'w') as f:
    f.write('<resources>\n')
    for kind, name in sorted(defined):
        key = (kind, name.replace('.', '_'))
        if key in ids:
            f.write('  <public type="%s" name="%s" id="%s"/>\n' % (kind, name, ids[key]))
    f.write('</resources>\n')
