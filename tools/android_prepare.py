#!/usr/bin/env python3
"""Build step (generate-sources): puts the AARs' classes on the class path and makes the R classes.

Usage: android_prepare.py <target dir>
- target/aars/main/*.aar: classes.jar and libs/*.jar unzipped into target/classes;
  target/aars/test/*.aar that are test-only: into target/test-classes.
- One aapt run over src/main/res and every AAR's res makes R.java for the app's packages and each
  library's package, and target/resources.ap_ for Robolectric (test_config.properties).
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
root = os.path.dirname(target)
manifest = os.path.join(root, 'src/main/AndroidManifest.xml')
app_res = os.path.join(root, 'src/main/res')
# Packages of the project's own code that read R besides the manifest's package.
APP_PACKAGES = ['com.example.phonepresentation', 'com.example.tvpresentation']
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
QUALIFIED_V = re.compile(r'-v(\d+)(-|$)')


def unzip_classes(aar, dest, stamp_dir):
    stamp = os.path.join(stamp_dir, os.path.basename(aar) + '.done')
    if os.path.exists(stamp):
        return
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    jar.extractall(dest)
    open(stamp, 'w').close()


def extract_res(aar, dest):
    """Copies an AAR's res (rewritten for Debian's aapt) and returns its package, or None without res."""
    out = os.path.join(dest, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        package = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            return None, None
        if not os.path.isdir(out):
            for name in names:
                folder = name.split('/')[1]
                m = QUALIFIED_V.search(folder)
                if m and int(m.group(1)) >= 30:
                    continue
                data = z.read(name)
                if name.endswith('.xml'):
                    text = data.decode('utf-8')
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    text = '\n'.join(l for l in text.split('\n') if 'android:lStar' not in l)
                    data = text.encode('utf-8')
                path = os.path.join(out, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                open(path, 'wb').write(data)
    return package, os.path.join(out, 'res')


def main():
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    stamps = os.path.join(target, 'aar-stamps')
    res_dir = os.path.join(target, 'aar-res')
    for d in (classes, test_classes, stamps, res_dir):
        os.makedirs(d, exist_ok=True)
    main_aars = sorted(glob.glob(os.path.join(target, 'aars/main/*.aar')))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(target, 'aars/test/*.aar')))
                 if os.path.basename(a) not in main_names]
    packages, res_dirs = [], []
    for aar in main_aars:
        unzip_classes(aar, classes, stamps)
    for aar in test_aars:
        unzip_classes(aar, test_classes, stamps)
    for aar in main_aars + test_aars:
        package, res = extract_res(aar, res_dir)
        if package:
            packages.append(package)
            res_dirs.append(res)
    r_out = os.path.join(target, 'generated-sources/r')
    shutil.rmtree(r_out, ignore_errors=True)
    os.makedirs(r_out)
    extra = sorted(set(packages + APP_PACKAGES))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-S', app_res]
    for r in res_dirs:
        cmd += ['-S', r]
    cmd += ['-I', FRAMEWORK, '-J', r_out, '--extra-packages', ':'.join(extra),
            '-F', os.path.join(target, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    config_dir = os.path.join(test_classes, 'com/android/tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write(f"android_resource_apk={os.path.join(target, 'resources.ap_')}\n")
        f.write(f"android_merged_manifest={manifest}\n")
        f.write(f"android_merged_resources={app_res}\n")
        f.write(f"android_merged_assets={os.path.join(root, 'src/main/assets')}\n")
        f.write("android_custom_package=com.example.hdspintv\n")


main()
