"""Writes R.java for each unpacked AAR's package from its R.txt, with the final ids of the app's R.txt.

Usage: library-r.py APP_R_TXT AAR_DIR OUT_DIR
"""
import os
import re
import sys

app_txt, aar_dir, out_dir = sys.argv[1:4]
ids = {}
for line in open(app_txt):
    kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
    ids[(rtype, name)] = (kind, value)

packages = {}
for lib in sorted(os.listdir(aar_dir)):
    r_txt = os.path.join(aar_dir, lib, 'R.txt')
    manifest = os.path.join(aar_dir, lib, 'AndroidManifest.xml')
    if not (os.path.isfile(r_txt) and os.path.isfile(manifest)):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    entries = packages.setdefault(package, {})
    for line in open(r_txt):
        parts = line.split(' ', 3)
        if len(parts) == 4 and (parts[1], parts[2]) in ids:
            entries.setdefault(parts[1], set()).add(parts[2])

for package, entries in packages.items():
    if package == 'com.aparajitha.obsanex' or not entries:
        continue
    lines = ['package %s;' % package, '', 'public final class R {']
    for rtype in sorted(entries):
        lines.append('  public static final class %s {' % rtype)
        for name in sorted(entries[rtype]):
            kind, value = ids[(rtype, name)]
            lines.append('    public static %s %s = %s;' % (kind, name, value))
        lines.append('  }')
    lines.append('}')
    path = os.path.join(out_dir, *package.split('.'))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, 'R.java'), 'w') as f:
        f.write('\n'.join(lines) + '\n')
