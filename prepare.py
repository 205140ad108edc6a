#!/usr/bin/env python3
"""Build step that stands in for the Android Gradle plugin: unpacks the AARs that Maven copied,
runs Debian's aapt for R and the resource APK, writes Robolectric's config and the view binding
classes of the app's layouts. Run by Maven in the initialize phase, from the project's root."""
import glob, os, re, subprocess, zipfile
import xml.etree.ElementTree as ET

T = os.path.abspath("target")
AAR = os.path.join(T, "aar")
GEN = os.path.join(T, "generated-sources")
ANDROID = "{http://schemas.android.com/apk/res/android}"
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")
# API 29's framework-res, which aapt v1 links against, has no "microphone" service type: aapt
# reads a copy without it, while Robolectric and Android read the manifest itself.
AAPT_MANIFEST = os.path.join(AAR, "AndroidManifest.xml")


def unpack():
    res_dirs, packages = [], []
    for path in sorted(glob.glob(os.path.join(AAR, "files", "*", "*.aar"))):
        scope = os.path.basename(os.path.dirname(path))
        out = os.path.join(AAR, "x", os.path.basename(path)[:-4])
        with zipfile.ZipFile(path) as z:
            z.extractall(out)
        classes = os.path.join(AAR, "test-classes" if scope == "test" else "classes")
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes)
        res = os.path.join(out, "res")
        if scope != "test" and os.path.isdir(res) and os.listdir(res):
            fix_library_res(res)
            res_dirs.append(res)
            packages.append(ET.parse(os.path.join(out, "AndroidManifest.xml")).getroot().get("package"))
    return res_dirs, packages


def fix_library_res(res):
    # aapt v1 knows no <id> element, and some libraries give framework attrs a format again.
    for f in glob.glob(os.path.join(res, "values*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        fixed = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text)
        fixed = re.sub(r'<attr ((?:format="[^"]*" )?name="android:[^"]+")( format="[^"]*")?',
                       lambda m: '<attr ' + re.sub(r'format="[^"]*" ', "", m.group(1)), fixed)
        if fixed != text:
            open(f, "w", encoding="utf-8").write(fixed)


def declare_ids(res_dirs):
    # Layouts may name an @+id/ before the layout that defines it: declare them all up front.
    names = set()
    for res in res_dirs:
        for f in glob.glob(os.path.join(res, "*", "*.xml")):
            names.update(re.findall(r"@\+id/(\w+)", open(f, encoding="utf-8").read()))
    ids = os.path.join(AAR, "ids")
    os.makedirs(os.path.join(ids, "values"), exist_ok=True)
    with open(os.path.join(ids, "values", "ids.xml"), "w") as out:
        out.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % n for n in sorted(names)) + "</resources>\n")
    return ids


def view_class(tag):
    if "." in tag:
        return tag
    return ("android.view." if tag in ("View", "ViewStub", "SurfaceView", "TextureView") else "android.widget.") + tag


def camel(name, upper=False):
    parts = name.split("_")
    s = parts[0] + "".join(p[:1].upper() + p[1:] for p in parts[1:])
    return s[:1].upper() + s[1:] if upper else s


def write_bindings():
    out_dir = os.path.join(GEN, "binding", "ru", "belvilix", "uzi", "databinding")
    os.makedirs(out_dir, exist_ok=True)
    for layout in sorted(glob.glob("src/main/res/layout/*.xml")):
        name = os.path.basename(layout)[:-4]
        cls = camel(name, True) + "Binding"
        root = ET.parse(layout).getroot()
        root_type = view_class(root.tag)
        views = [(e.get(ANDROID + "id")[5:], view_class(e.tag)) for e in root.iter()
                 if (e.get(ANDROID + "id") or "").startswith("@+id/")]
        fields = "".join("    public final %s %s;\n" % (t, camel(i)) for i, t in views)
        assigns = "".join("        %s = rootView.findViewById(R.id.%s);\n" % (camel(i), i) for i, t in views)
        with open(os.path.join(out_dir, cls + ".java"), "w") as out:
            out.write(f"""package ru.belvilix.uzi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import ru.belvilix.uzi.R;

/** View binding of layout/{name}.xml, made by prepare.py. */
public final class {cls} {{
    private final {root_type} rootView;
{fields}
    private {cls}(View root) {{
        rootView = ({root_type}) root;
{assigns}    }}

    public {root_type} getRoot() {{ return rootView; }}

    public static {cls} inflate(LayoutInflater inflater) {{ return inflate(inflater, null, false); }}

    public static {cls} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{
        View root = inflater.inflate(R.layout.{name}, parent, false);
        if (attachToParent) parent.addView(root);
        return new {cls}(root);
    }}
}}
""")


def main():
    res_dirs, packages = unpack()
    app_res = os.path.abspath("src/main/res")
    ids = declare_ids([app_res] + res_dirs)
    os.makedirs(os.path.join(GEN, "r"), exist_ok=True)
    with open(AAPT_MANIFEST, "w", encoding="utf-8") as out:
        out.write(re.sub(r'\s+android:foregroundServiceType="[^"]*"', "", open(MANIFEST, encoding="utf-8").read()))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", AAPT_MANIFEST,
           "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", app_res, "-S", ids]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["--extra-packages", ":".join(sorted(set(packages))), "-J", os.path.join(GEN, "r"),
            "-F", os.path.join(T, "resources.ap_")]
    subprocess.run(cmd, check=True)
    config = os.path.join(AAR, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.belvilix.uzi\n"
                  % (MANIFEST, os.path.join(T, "resources.ap_")))
    write_bindings()


if __name__ == "__main__":
    main()
