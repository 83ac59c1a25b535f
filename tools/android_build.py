#!/usr/bin/env python3
"""The Android steps of the Maven build, run by exec-maven-plugin in generate-sources.

android_build.py BASEDIR TARGET APP_PACKAGE [EXCLUDES]
 1. Unpacks each AAR that target/aar-classpath.txt lists into target/aars/NAME, and its classes.jar and libs/*.jar
    into target/classes, where javac, kotlinc and the tests find them (Maven leaves AARs off the class path).
 2. Rewrites the AARs' res, and a copy of src/main/res, into the form that Debian's aapt (v1) reads.
 3. Runs aapt against the API 29 framework-res.apk: R.java for the app package and for every library package,
    and target/robolectric/resources.ap_, which test_config.properties hands to Robolectric.
 4. Copies src/main/java into target/app-src, less the files named in EXCLUDES (the pom's app.excludes;
    "none" or nothing switches the list off).
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
FRAMEWORK_API = 29


def unpack(target):
    paths = [p for p in open(os.path.join(target, 'aar-classpath.txt')).read().strip().split(os.pathsep) if p]
    aars = os.path.join(target, 'aars')
    stamp = os.path.join(aars, '.stamp')
    names = [os.path.basename(p)[:-4] for p in paths]
    classes = os.path.join(target, 'classes')
    listing = os.path.join(aars, 'classes.txt')
    if os.path.exists(listing) and os.path.exists(stamp) and open(stamp).read() == '\n'.join(paths):
        drop_app_classes(classes, set(open(listing).read().split('\n')))
        return names
    shutil.rmtree(aars, ignore_errors=True)
    shutil.rmtree(classes, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    extracted = []
    for path, name in zip(paths, names):
        dest = os.path.join(aars, name)
        with zipfile.ZipFile(path) as z:
            z.extractall(dest)
        jars = [os.path.join(dest, 'classes.jar')]
        libs = os.path.join(dest, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.startswith('META-INF/') or entry.endswith('module-info.class'):
                            continue
                        z.extract(entry, classes)
                        extracted.append(entry)
        if os.path.isdir(os.path.join(dest, 'res')):
            normalize(os.path.join(dest, 'res'))
    open(listing, 'w').write('\n'.join(extracted))
    open(stamp, 'w').write('\n'.join(paths))
    return names


def drop_app_classes(classes, library_entries):
    """target/classes holds the libraries' classes and the app's: the app's of an earlier build go, so that a class
    whose source is now excluded can't be found there."""
    for root, _, files in os.walk(classes):
        for f in files:
            path = os.path.join(root, f)
            if os.path.relpath(path, classes).replace(os.sep, '/') not in library_entries:
                os.remove(path)


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+):', out))


_FRAMEWORK_ATTRS = None


def normalize(res):
    """Rewrites aapt2-era resources for aapt v1, in place."""
    global _FRAMEWORK_ATTRS
    if _FRAMEWORK_ATTRS is None:
        _FRAMEWORK_ATTRS = framework_attrs()
    for d in os.listdir(res):
        m = re.search(r'-v(\d+)(-|$)', d)
        if m and int(m.group(1)) > FRAMEWORK_API:
            shutil.rmtree(os.path.join(res, d))
    files = [os.path.join(r, f) for r, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
    macros = {}
    for f in files:
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            text = open(f, encoding='utf-8').read()
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[name] = value.strip()
    for f in files:
        text = open(f, encoding='utf-8').read()
        new = text
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
            new = re.sub(r'<id (name="[^"]+")\s*/>', r'<item type="id" \1/>', new)
            new = re.sub(r'<id (name="[^"]+")>\s*</id>', r'<item type="id" \1/>', new)
            new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', new)
            new = re.sub(r'<attr (name="android:[^"]+") format="[^"]*"', r'<attr \1', new)
            new = re.sub(r'<dimen (name="[^"]+")>([0-9.]+%p?)</dimen>', r'<item type="dimen" format="fraction" \1>\2</item>', new)
            new = re.sub(r'\s*<attr name="android:(\w+)"\s*/>',
                         lambda m: m.group(0) if m.group(1) in _FRAMEWORK_ATTRS else '', new)
        else:
            new = new.replace('"@id/', '"@+id/')
        for _ in range(5):
            if '@macro/' not in new:
                break
            new = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def manifest_package(path):
    m = re.search(r'package="([^"]+)"', open(path, encoding='utf-8').read())
    return m.group(1) if m else None


def aapt(basedir, target, names):
    app_res = os.path.join(target, 'app-res')
    shutil.rmtree(app_res, ignore_errors=True)
    src_res = os.path.join(basedir, 'src', 'main', 'res')
    if os.path.isdir(src_res):
        shutil.copytree(src_res, app_res)
        normalize(app_res)
    res_dirs, packages = [], []
    if os.path.isdir(app_res):
        res_dirs.append(app_res)
    for name in names:
        dest = os.path.join(target, 'aars', name)
        if os.path.isdir(os.path.join(dest, 'res')):
            res_dirs.append(os.path.join(dest, 'res'))
        r_txt = os.path.join(dest, 'R.txt')
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            pkg = manifest_package(os.path.join(dest, 'AndroidManifest.xml'))
            if pkg and pkg not in packages:
                packages.append(pkg)
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(target, 'robolectric'), exist_ok=True)
    apk = os.path.join(target, 'robolectric', 'resources.ap_')
    manifest = os.path.join(basedir, 'src', 'main', 'AndroidManifest.xml')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(basedir, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '-J', gen, '-F', apk]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode:
        sys.stderr.write(result.stderr)
        sys.exit('aapt failed')
    alias_removed_attrs(gen)
    config = os.path.join(target, 'generated-test-resources', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as out:
        out.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                  % (manifest, apk, manifest_package(manifest)))
    print('[android_build] aapt: %d res dirs, %d library R packages' % (len(res_dirs), len(packages)))


def alias_removed_attrs(gen):
    """Library code reads Styleable_android_lStar, an attr that API 29 lacks: point it at the library's own lStar."""
    for root, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(root, f)
            text = open(path).read()
            if 'ColorStateListItem_lStar' in text and 'ColorStateListItem_android_lStar' not in text:
                text = re.sub(r'(\n(\s*)public static final int ColorStateListItem_lStar\s*=\s*(\d+);)',
                              r'\1\n\2public static final int ColorStateListItem_android_lStar=\3;', text)
                open(path, 'w').write(text)


def sources(basedir, target, excludes):
    src = os.path.join(basedir, 'src', 'main', 'java')
    out = os.path.join(target, 'app-src')
    shutil.rmtree(out, ignore_errors=True)
    skip = {e.strip('/') for e in excludes if e and e != 'none'}
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if rel in skip:
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(os.path.join(root, f), dest)


def main():
    basedir, target, _package = sys.argv[1:4]
    excludes = ' '.join(sys.argv[4:]).split()
    names = unpack(target)
    aapt(basedir, target, names)
    sources(basedir, target, excludes)


if __name__ == '__main__':
    main()
