#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from the committed R.java.

Every resource that the Java code names (R.<type>.<name>) and that src/main/res defines is pinned
to its id in R.java, so aapt builds the resources apk under the ids the code was compiled with.
Every R.id that the code names is declared in ids.xml (aapt pins only ids declared in values).
R.anim is left out: aapt v1 needs type 0x01 to be attr, and R.java gives it to anim.
Run it from the project folder after adding or removing a resource.
"""
import glob, os, re

src = "src/main/java/com/brivafen/sitetracker"
res = "src/main/res"
r_java = open(os.path.join(src, "R.java")).read()

ids = {}
for block in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", r_java, re.S):
    for name, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", block.group(2)):
        ids[(block.group(1), name)] = value

used = set()
for path in glob.glob(os.path.join(src, "**", "*.java"), recursive=True):
    if not path.endswith("/R.java"):
        code = re.sub(r"android\.R\.\w+\.\w+", "", open(path).read())
        used.update(re.findall(r"\bR\.(\w+)\.(\w+)", code))

defined = set()
for path in glob.glob(os.path.join(res, "*", "*")):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    name = os.path.basename(path).split(".")[0]
    if folder != "values":
        defined.add((folder, name))
    elif not path.endswith(("/public.xml", "/ids.xml")):
        text = open(path).read()
        for tag, name in re.findall(r'<(\w+)[^>]*?\bname="([\w.]+)"', text):
            kind = {"item": None, "declare-styleable": "styleable", "string-array": "array",
                    "integer-array": "array"}.get(tag, tag)
            if kind:
                defined.add((kind, name.replace(".", "_")))
        for kind, name in re.findall(r'<item[^>]*?type="(\w+)"[^>]*?name="(\w+)"', text):
            defined.add((kind, name))
        for name, kind in re.findall(r'<item[^>]*?name="(\w+)"[^>]*?type="(\w+)"', text):
            defined.add((kind, name))

code_ids = sorted(n for t, n in used if t == "id" and ("id", n) in ids)
pins = sorted(k for k in used if k in ids and k[0] not in ("styleable", "anim") and (k in defined or k[0] == "id"))

with open(os.path.join(res, "values", "ids.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    f.writelines('    <item type="id" name="%s"/>\n' % n for n in code_ids)
    f.write("</resources>\n")
with open(os.path.join(res, "values", "public.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    f.writelines('    <public type="%s" name="%s" id="%s"/>\n' % (t, n, ids[(t, n)]) for t, n in pins)
    f.write("</resources>\n")
missing = sorted(k for k in used if k not in pins and k[0] not in ("styleable", "anim"))
if missing:
    print("named by the code but not defined in res:", " ".join("%s/%s" % k for k in missing))
