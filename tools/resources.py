#!/usr/bin/env python3
"""Maven's generate-sources step: AAR classes, aapt2 resources and R classes, view bindings."""
import glob, os, re, subprocess, zipfile

PKG = 'com.sylanix.apps.tamil.bd'
FW = '/usr/share/android-framework-res/framework-res.apk'
T = os.path.abspath('target')
GEN = T + '/generated-sources/aapt'


def patch(text, macros):
    """Fits library resources to the API-29 aapt2: macros expanded, android:lStar (API 31) dropped."""
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    return re.sub(r'@android:color/system_\w+', '#FF808080', text)


def link():
    aars, res_dirs, packages, macros = sorted(glob.glob(T + '/aar/*.aar')), [], [], {}
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name.startswith('res/values'):
                    macros.update(re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', z.read(name).decode()))
    for aar in aars:
        base = T + '/res/' + os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == 'classes.jar' or re.match(r'libs/.*\.jar$', name):
                    jar = base + '/' + name
                    z.extract(name, base)
                    with zipfile.ZipFile(jar) as j:
                        j.extractall(T + '/classes', [n for n in j.namelist() if re.search(r'\.(class|kotlin_module)$', n)
                                                       and 'module-info' not in n])
                elif name.startswith('res/') and not name.endswith('/'):
                    z.extract(name, base)
                    if name.endswith('.xml'):
                        with open(base + '/' + name, 'r+', encoding='utf-8') as f:
                            text = patch(f.read(), macros)
                            f.seek(0), f.truncate(), f.write(text)
            if z.read('R.txt').strip() if 'R.txt' in z.namelist() else False:
                packages.append(re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1))
        if os.path.isdir(base + '/res'):
            res_dirs.append(base + '/res')
    cmd = ['aapt2', 'link', '--auto-add-overlay', '--manifest', 'src/main/AndroidManifest.xml', '-I', FW, '--java', GEN,
           '-o', T + '/resources.ap_', '-A', 'src/main/assets', '--extra-packages', ':'.join(sorted(set(packages)))]
    os.makedirs(T + '/flat', exist_ok=True)
    for i, d in enumerate(res_dirs + ['src/main/res']):
        subprocess.run(['aapt2', 'compile', '--dir', d, '-o', '%s/flat/%03d.zip' % (T, i)], check=True)
        cmd += ['-R', '%s/flat/%03d.zip' % (T, i)]
    subprocess.run(cmd, check=True)
    os.makedirs(T + '/test-classes/com/android/tools', exist_ok=True)
    with open(T + '/test-classes/com/android/tools/test_config.properties', 'w') as f:
        f.write('android_resource_apk=%s/resources.ap_\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n'
                'android_custom_package=%s\n' % (T, os.path.abspath('src/main/AndroidManifest.xml'),
                                                 os.path.abspath('src/main/assets'), PKG))


camel = lambda name: re.sub(r'_(\w)', lambda m: m.group(1).upper(), name)
view_class = lambda tag: tag if '.' in tag else 'android.widget.' + tag


def bindings():
    out = GEN + '/' + PKG.replace('.', '/') + '/databinding'
    os.makedirs(out, exist_ok=True)
    for layout in glob.glob('src/main/res/layout/*.xml'):
        name = os.path.basename(layout)[:-4]
        text = open(layout, encoding='utf-8').read()
        root = view_class(re.search(r'<([\w.]+)', text).group(1))
        views = re.findall(r'<([\w.]+)[^>]*?android:id="@\+id/(\w+)"', text)
        cls = camel('_' + name) + 'Binding'
        with open('%s/%s.java' % (out, cls), 'w') as f:
            f.write('package %s.databinding;\nimport android.view.*;\nimport %s.R;\n' % (PKG, PKG)
                    + 'public final class %s {\n    private final %s rootView;\n' % (cls, root)
                    + ''.join('    public final %s %s;\n' % (view_class(t), camel(i)) for t, i in views)
                    + '    private %s(%s root) {\n        rootView = root;\n' % (cls, root)
                    + ''.join('        %s = root.findViewById(R.id.%s);\n' % (camel(i), i) for t, i in views)
                    + '    }\n    public %s getRoot() { return rootView; }\n' % root
                    + '    public static %s inflate(LayoutInflater i) { return inflate(i, null, false); }\n' % cls
                    + '    public static %s inflate(LayoutInflater i, ViewGroup parent, boolean attach) {\n' % cls
                    + '        View view = i.inflate(R.layout.%s, parent, false);\n' % name
                    + '        if (attach) parent.addView(view);\n        return bind(view);\n    }\n'
                    + '    public static %s bind(View view) { return new %s((%s) view); }\n}\n' % (cls, cls, root))


link()
bindings()
