#!/usr/bin/env python3
"""Starts the Eclipse IDE with com.miremex.core (the stand-in) and com.miremex.debug.

    python3 eclipse.py [--data WORKSPACE]   start the IDE (after `mvn -B package`)
    python3 eclipse.py test                 run the tests inside the IDE; exit code 1 on a failure

The Eclipse bundles come from target/platform (copied there by the Maven build). Jars that are no
OSGi bundles, or that are under another name than the one their users require, are wrapped into
bundles in target/run/bundles. Without a DISPLAY the IDE runs under Xvfb.
"""
import argparse, os, re, shutil, subprocess, sys, tempfile, zipfile

ROOT = os.path.dirname(os.path.abspath(__file__))
PLATFORM = os.path.join(ROOT, "target", "platform")
RUN = os.path.join(ROOT, "target", "run")
OWN = ["stubs/target/com.miremex.core-1.0.0.jar", "src/main/target/com.miremex.debug-1.0.0.jar"]
TESTS = ["src/test/target/com.miremex.debug.tests-1.0.0.jar", "src/test/target/com.miremex.debug.tests-1.0.0-runner.jar"]
# name: (version, embedded jars, exported package versions by prefix)
WRAPPED = {
	"org.apache.batik.css": ("1.17.0", ["batik-css", "batik-util", "batik-i18n", "batik-constants", "batik-shared-resources",
		"xmlgraphics-commons", "xml-apis-ext", "commons-logging"], {"org.w3c.": "1.3.0"}),
	"org.jdom2": ("2.0.6", ["jdom2"], {}),
	"one.profiler.converter": ("4.5.0", ["jfr-converter"], {}),
}
TEST_WRAPPED = {"org.junit": ("4.13.2", ["junit", "hamcrest-core"], {})}
LEFT_OUT = re.compile(r"^(animal-sniffer|org\.eclipse\.osgi-|org\.eclipse\.equinox\.launcher-|org\.eclipse\.jdt\.launching\.macosx|commons-jxpath)")


def jar_of(prefix, folder):
	for name in os.listdir(folder):
		if re.match(re.escape(prefix) + r"-\d", name):
			return os.path.join(folder, name)
	sys.exit(f"eclipse.py: no {prefix} jar in {folder}; build first: mvn -B package")


def packages(jar):
	with zipfile.ZipFile(jar) as z:
		return sorted({os.path.dirname(n).replace("/", ".") for n in z.namelist() if n.endswith(".class") and "/" in n})


def write_bundle(path, headers, files):
	manifest = "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n" + "".join(f"{k}: {v}\n" for k, v in headers.items())
	with zipfile.ZipFile(path, "w") as z:
		z.writestr("META-INF/MANIFEST.MF", manifest)
		for name in files:
			z.write(name, os.path.basename(name))


def wrap(name, version, jars, versions, folder, out):
	paths = [jar_of(j, folder) for j in jars]
	exports = []
	for p in sorted({p for path in paths for p in packages(path)}):
		v = next((v for prefix, v in versions.items() if p.startswith(prefix)), version)
		exports.append(f'{p};version="{v}"')
	write_bundle(os.path.join(out, name + ".jar"), {"Bundle-SymbolicName": name, "Bundle-Version": version,
		"Bundle-ClassPath": ",".join(os.path.basename(p) for p in paths), "Export-Package": ",".join(exports),
		"DynamicImport-Package": "*"}, paths)


def jxpath(out):
	"""commons-jxpath 1.3 imports javax.servlet, org.jdom and others as mandatory; make them optional."""
	source = jar_of("commons-jxpath", PLATFORM)
	target = os.path.join(out, os.path.basename(source))
	with zipfile.ZipFile(source) as z, zipfile.ZipFile(target, "w") as w:
		for item in z.infolist():
			data = z.read(item)
			if item.filename == "META-INF/MANIFEST.MF":
				text = re.sub(r"\r?\n ", "", data.decode())
				def optional(match):
					parts = re.split(r',(?=(?:[^"]*"[^"]*")*[^"]*$)', match.group(1))
					return "Import-Package: " + ",".join(p if p.startswith("org.apache.commons.jxpath") else p + ";resolution:=optional" for p in parts)
				data = re.sub(r"^Import-Package: (.*)$", optional, text, flags=re.M).encode()
			w.writestr(item, data)
	return target


def assemble(test):
	bundles = os.path.join(RUN, "bundles")
	shutil.rmtree(RUN, ignore_errors=True)
	os.makedirs(bundles)
	for name, (version, jars, versions) in WRAPPED.items():
		wrap(name, version, jars, versions, PLATFORM, bundles)
	if test:
		for name, (version, jars, versions) in TEST_WRAPPED.items():
			wrap(name, version, jars, versions, os.path.join(ROOT, "target", "test-libs"), bundles)
	embedded = {os.path.basename(jar_of(j, PLATFORM)) for _, jars, _ in WRAPPED.values() for j in jars}
	platform = [os.path.join(PLATFORM, n) for n in sorted(os.listdir(PLATFORM)) if n not in embedded and not LEFT_OUT.match(n)]
	wrapped = [os.path.join(bundles, n) for n in sorted(os.listdir(bundles))] + [jxpath(bundles)]
	own = [os.path.join(ROOT, p) for p in OWN + (TESTS if test else [])]
	for path in own:
		if not os.path.isfile(path):
			sys.exit(f"eclipse.py: {path} is missing; build first: mvn -B package")
	start = {"org.apache.felix.scr": "@2:start", "org.eclipse.equinox.common": "@2:start",
		"org.eclipse.equinox.event": "@2:start", "org.eclipse.core.runtime": "@start", "com.miremex.debug": "@start"}
	entries = []
	for path in platform + wrapped + own:
		level = next((v for k, v in start.items() if re.match(re.escape(k) + r"-\d", os.path.basename(path))), "")
		entries.append(f"reference:file:{path}{level}")
	configuration = os.path.join(RUN, "configuration")
	os.makedirs(configuration)
	with open(os.path.join(configuration, "config.ini"), "w") as f:
		f.write("osgi.bundles=" + ",\\\n ".join(entries) + "\n")
		f.write("osgi.bundles.defaultStartLevel=4\n")
		f.write("eclipse.application=" + ("com.miremex.testrunner.app" if test else "org.eclipse.ui.ide.workbench") + "\n")
	return configuration


def main():
	parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
	parser.add_argument("mode", nargs="?", choices=["ide", "test"], default="ide")
	parser.add_argument("--data", help="the workspace folder (the tests use a new one)")
	args = parser.parse_args()
	test = args.mode == "test"
	configuration = assemble(test)
	data = args.data or (tempfile.mkdtemp(prefix="miremex-tests-") if test else os.path.expanduser("~/miremex-workspace"))
	command = ["java", "-Dosgi.framework=file:" + jar_of("org.eclipse.osgi", PLATFORM), "-jar", jar_of("org.eclipse.equinox.launcher", PLATFORM), "-configuration", configuration, "-data", data, "-consoleLog"]
	if not os.environ.get("DISPLAY"):
		command = ["xvfb-run", "-a", "-s", "-screen 0 1600x1000x24"] + command
	sys.exit(subprocess.call(command))


if __name__ == "__main__":
	main()
