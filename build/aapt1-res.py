"""Rewrites an unpacked AAR's res folder in place into the syntax that aapt 1 reads."""
import os, re, sys

root = sys.argv[1]
for folder, _, files in os.walk(root):
    values = os.path.basename(folder).startswith("values")
    for name in files:
        if not name.endswith(".xml"):
            continue
        path = os.path.join(folder, name)
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = text
        if values:
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', new)

            def strip_format(m):
                return re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                              lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), m.group(0))
            new = re.sub(r'<declare-styleable.*?</declare-styleable>', strip_format, new, flags=re.S)
            new = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+)%</dimen>',
                         lambda m: '<item name="%s" type="dimen" format="fraction">%s%%</item>' % (m.group(1), m.group(2)), new)
        else:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)
