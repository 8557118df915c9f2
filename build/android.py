#!/usr/bin/env python3
"""Build step run by Maven (antrun, generate-sources): Maven cannot use AARs, so this unpacks
them, puts their classes on the class path, compiles the app's and the libraries' resources
with Debian's aapt into R classes and a resource APK, and writes the test_config.properties
that Robolectric reads. Usage: android.py TARGET_DIR"""
import glob, os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
framework = "/usr/share/android-framework-res/framework-res.apk"
aars, res_out, classes = f"{target}/aars", f"{target}/aar-res", f"{target}/classes"
for d in (aars, res_out):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(classes, exist_ok=True)

packages, res_dirs = [], []
for aar in sorted(glob.glob(f"{target}/aar-files/*.aar")):
    name = os.path.basename(aar)[:-4]
    out = f"{aars}/{name}"
    zipfile.ZipFile(aar).extractall(out)
    for jar in [f"{out}/classes.jar"] + glob.glob(f"{out}/libs/*.jar"):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
    rtxt = f"{out}/R.txt"
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    manifest = open(f"{out}/AndroidManifest.xml", encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    if os.path.isdir(f"{out}/res"):
        res_dirs.append(f"{res_out}/{name}")

def rewrite(src, dst):
    """Copies one library's res/ into a form that the API-29 aapt accepts."""
    macros = {}
    for f in glob.glob(f"{src}/values*/*.xml"):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2).strip()
    for folder in os.listdir(src):
        v = re.search(r"-v(\d+)", folder)
        if v and int(v.group(1)) >= 30:
            continue
        os.makedirs(f"{dst}/{folder}")
        for f in os.listdir(f"{src}/{folder}"):
            path = f"{src}/{folder}/{f}"
            if not f.endswith(".xml"):
                shutil.copy(path, f"{dst}/{folder}/{f}")
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
            text = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r"<attr \1", text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(f"{dst}/{folder}/{f}", "w", encoding="utf-8").write(text)

for d in res_dirs:
    rewrite(f"{aars}/{os.path.basename(d)}/res", d)

gen = f"{target}/generated-sources/r"
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", f"{base}/src/main/AndroidManifest.xml", "-I", framework, "-S", f"{base}/src/main/res"]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-J", gen, "--extra-packages", ":".join(packages), "-F", f"{target}/resources.ap_"]
subprocess.run(cmd, check=True)

# aapt of API 29 has no android:lStar, which core's ColorStateListItem asks for at run time:
# put the framework's id back into that styleable, in its sorted place, with its index field.
LSTAR = 0x01010647
for rjava in glob.glob(f"{gen}/**/R.java", recursive=True):
    text = open(rjava, encoding="utf-8").read()
    m = re.search(r"public static final int\[\] ColorStateListItem\s*=\s*\{([^}]*)\};", text)
    if not m:
        continue
    ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(1))]
    pos = sum(1 for i in ids if i < LSTAR)
    ids.insert(pos, LSTAR)
    text = text.replace(m.group(0), "public static final int[] ColorStateListItem = { "
                        + ", ".join("0x%08x" % i for i in ids) + " };")
    text = re.sub(r"(public static final int ColorStateListItem_\w+\s*=\s*)(\d+);",
                  lambda f: f"{f.group(1)}{int(f.group(2)) + (int(f.group(2)) >= pos)};", text)
    text = text.replace("public static final int ColorStateListItem_alpha",
                        f"public static final int ColorStateListItem_android_lStar = {pos};\n        "
                        "public static final int ColorStateListItem_alpha", 1)
    open(rjava, "w", encoding="utf-8").write(text)

config = f"{target}/test-classes/com/android/tools"
os.makedirs(config, exist_ok=True)
with open(f"{config}/test_config.properties", "w") as f:
    f.write(f"android_merged_manifest={base}/src/main/AndroidManifest.xml\n"
            f"android_resource_apk={target}/resources.ap_\n"
            "android_custom_package=com.elvavik.employee\n")
