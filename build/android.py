#!/usr/bin/env python3
"""Android steps of the Maven build, run from the project's root.

clean:     clears the outputs that kapt and Kotlin would otherwise read stale.
resources: unpacks each AAR in target/aars (classes into target/classes, res/ into target/aar-res),
           patches the libraries' res/ for Debian's aapt (v1), links them with src/main/res into
           R classes and target/resources.ap_, writes Robolectric's test_config.properties and
           relocates the parcelize compiler plugin to the plain Kotlin compiler's class names.
"""
import glob, io, os, re, shutil, struct, subprocess, sys, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def clean():
    for d in ['classes', 'kotlin-classes', 'kapt-classes', 'generated-sources', 'kaptStubs', 'maven-status',
              'test-classes', 'aar-res']:
        shutil.rmtree(os.path.join(T, d), ignore_errors=True)


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for n in jar.namelist():
            if n.endswith('/') or (n.startswith('META-INF/') and not n.endswith('.kotlin_module')) or n == 'module-info.class':
                continue
            path = os.path.join(dest, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(jar.read(n))


def patch_values(text):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', text)
    return re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)


def unpack_aars():
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(f'{T}/aars/*.aar')):
        name = os.path.basename(aar)[:-4]
        res = f'{T}/aar-res/{name}'
        with zipfile.ZipFile(aar) as z:
            macros = {}
            for n in z.namelist():
                if n.startswith('res/values') and n.endswith('.xml'):
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(n).decode()))
            packages.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1))
            for n in z.namelist():
                if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                    unpack_jar(z.read(n), f'{T}/classes')
                elif n.startswith('res/') and not n.endswith('/'):
                    folder = n.split('/')[1]
                    api = re.search(r'-v(\d+)$', folder)
                    if api and int(api.group(1)) >= 30:
                        continue
                    data = z.read(n)
                    if n.endswith('.xml'):
                        text = data.decode()
                        text = text.replace('"@id/', '"@+id/')
                        text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
                        if folder.startswith('values'):
                            text = patch_values(text)
                        data = text.encode()
                    path = os.path.join(res, n)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, 'wb') as f:
                        f.write(data)
        if os.path.isdir(f'{res}/res'):
            res_dirs.append(f'{res}/res')
    return sorted(set(packages) - {'com.pelreno.lemuroid'}), res_dirs


def link(packages, res_dirs):
    out = f'{T}/generated-sources/r'
    os.makedirs(out, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK, '--min-sdk-version', '21',
           '--target-sdk-version', '34', '-S', 'src/main/res']
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-J', out, '--extra-packages', ':'.join(packages), '-F', f'{T}/resources.ap_']
    subprocess.run(cmd, check=True)
    # android:lStar is newer than the framework file: alias its styleable index to the library's lStar.
    for r in glob.glob(f'{out}/**/R.java', recursive=True):
        text = open(r).read()
        text = re.sub(r'(\n\s*public static (?:final )?int (\w+)_lStar\s*=\s*(\d+);)',
                      r'\1\n        public static final int \2_android_lStar = \3;', text)
        open(r, 'w').write(text)


def robolectric_config():
    root = os.getcwd()
    path = f'{T}/test-classes/com/android/tools/test_config.properties'
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write(f'android_merged_manifest={root}/src/main/AndroidManifest.xml\n'
                f'android_resource_apk={root}/{T}/resources.ap_\n'
                'android_custom_package=com.pelreno.lemuroid\n')


def relocate_class(data):
    """Rewrites the embeddable compiler's relocated IntelliJ names in a class file's constant pool."""
    sizes = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5, 19: 3, 20: 3}
    out, count, i, k = bytearray(data[:10]), struct.unpack('>H', data[8:10])[0], 10, 1
    while k < count:
        tag = data[i]
        if tag == 1:
            length = struct.unpack('>H', data[i + 1:i + 3])[0]
            s = data[i + 3:i + 3 + length].replace(b'org/jetbrains/kotlin/com/intellij', b'com/intellij')
            out += b'\x01' + struct.pack('>H', len(s)) + s
            i += 3 + length
        else:
            out += data[i:i + sizes[tag]]
            i += sizes[tag]
            k += tag in (5, 6)
        k += 1
    return bytes(out + data[i:])


def parcelize_plugin():
    src, dest = f'{T}/plugins/kotlin-parcelize-compiler-embeddable.jar', f'{T}/plugins/kotlin-parcelize-compiler.jar'
    with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dest, "w", zipfile.ZIP_DEFLATED) as zout:
        for n in zin.namelist():
            data = zin.read(n)
            zout.writestr(n, relocate_class(data) if n.endswith('.class') else data)


if sys.argv[1] == 'clean':
    clean()
else:
    link(*unpack_aars())
    robolectric_config()
    parcelize_plugin()
