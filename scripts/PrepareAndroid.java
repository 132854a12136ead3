/*
 * Takes two path arguments (the project base and the build target), clears the unpack folder, and
 * unpacks the main AARs before the test AARs, skipping any test AAR whose file name matches a main
 * one. The main AARs' res folders are patched and collected, and their R.txt files are grouped by
 * manifest package. A single aapt run then links everything. Its R.txt becomes a type-and-name
 * lookup of ids, which writeLibraryR uses for each library package other than the app's own.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks
 * each AAR copied by maven-dependency-plugin, puts its classes into target/classes (test AARs into
 * target/test-classes), links the app's res with every AAR's res through Debian's aapt 1 into R and
 * resources.ap_ (which Robolectric loads), and writes a small R class for each library package with
 * the ids of that one link.
 *
 * Usage: java scripts/PrepareAndroid.java BASEDIR TARGETDIR
 */
public class PrepareAndroid {

	/**
	 * Passed to aapt as -I: the platform resource package that the app and AAR res are linked
	 * against.
	 */
	static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

	public static void main(String[] args) throws Exception {
		Path base = Paths.get(args[0]);
		Path target = Paths.get(args[1]);
		Path unpacked = target.resolve("aar-unpacked");
		// Clears the folders of AARs that are no longer copied; target/classes and
		// target/test-classes are not cleared here.
		deleteTree(unpacked);

		List<Path> resDirs = new ArrayList<>();
		// A TreeMap, so the R classes are written in package order; AARs that share a manifest
		// package share one entry, and their R.txt files are merged.
		Map<String, List<Path>> libraryRTxt = new TreeMap<>();
		List<String> mainAars = new ArrayList<>();
		// list returns the files sorted, so unpacking, and which class file wins a path clash, is
		// the same on every run.
		for (Path aar : list(target.resolve("aar-main"))) {
			mainAars.add(aar.getFileName().toString());
			Path dir = unpack(aar, unpacked, target.resolve("classes"));
			Path res = dir.resolve("res");
			if (Files.isDirectory(res)) {
				patchRes(res);
				resDirs.add(res);
			}
			Path rTxt = dir.resolve("R.txt");
			// An empty R.txt gives no symbols, so it is left out.
			if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
				libraryRTxt.computeIfAbsent(manifestPackage(dir.resolve("AndroidManifest.xml")), k -> new ArrayList<>()).add(rTxt);
			}
		}
		for (Path aar : list(target.resolve("aar-test"))) {
			// A test AAR with the same file name was already unpacked into target/classes as a
			// main AAR.
			if (!mainAars.contains(aar.getFileName().toString())) {
				unpack(aar, unpacked, target.resolve("test-classes"));
			}
		}

		Path rDir = target.resolve("generated-sources/r");
		Path aaptOut = target.resolve("aapt");
		Files.createDirectories(rDir);
		Files.createDirectories(aaptOut);
		// -f overwrites existing output, -m makes package folders under -J, and --auto-add-overlay
		// lets later -S folders add resources the earlier ones lack; the app's res comes first,
		// then the AAR res in sorted order.
		List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
				"-M", base.resolve("src/main/AndroidManifest.xml").toString(),
				"-I", FRAMEWORK_RES,
				"-S", base.resolve("src/main/res").toString()));
		for (Path res : resDirs) {
			cmd.add("-S");
			cmd.add(res.toString());
		}
		cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(),
				"-J", rDir.toString(),
				"--output-text-symbols", aaptOut.toString(),
				"-F", aaptOut.resolve("resources.ap_").toString()));
		// inheritIO shows aapt's messages in the build output.
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		// A nonzero exit stops the step before any library R is written.
		if (p.waitFor() != 0) {
			throw new IllegalStateException("aapt failed");
		}

		Map<String, String> appIds = new LinkedHashMap<>();
		for (String line : Files.readAllLines(aaptOut.resolve("R.txt"))) {
			// A line such as "int id title 0x7f0a0001" gives type, class, name and value; the
			// limit of 4 keeps an int[] value like "{ 0x1, 0x2 }" whole.
			String[] f = line.split(" ", 4);
			appIds.put(f[1] + " " + f[2], f[3]);
		}
		String appPackage = manifestPackage(base.resolve("src/main/AndroidManifest.xml"));
		for (Map.Entry<String, List<Path>> lib : libraryRTxt.entrySet()) {
			// Skipped because aapt has already written the app's own R under rDir, and writing a
			// library R here would replace it.
			if (!lib.getKey().equals(appPackage)) {
				writeLibraryR(rDir, lib.getKey(), lib.getValue(), appIds);
			}
		}
	}

	/**
	 * Writes a non-final R for a library package; every value comes from the app's link.
	 */
	static void writeLibraryR(Path rDir, String pkg, List<Path> rTxts, Map<String, String> appIds) throws IOException {
		// Sorted by inner class, then by field name; a name found in several R.txt files is
		// written once.
		Map<String, Map<String, String>> classes = new TreeMap<>();
		for (Path rTxt : rTxts) {
			for (String line : Files.readAllLines(rTxt)) {
				String[] f = line.split(" ", 4);
				if (f.length < 4) {
					continue;
				}
				// Only symbols that the app link also produced are kept; the others are dropped.
				String value = appIds.get(f[1] + " " + f[2]);
				if (value != null) {
					// Example: the library line "int string app_name 0x7f010000" with app value
					// 0x7f120034 gives "int app_name = 0x7f120034" in class string.
					classes.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], f[0] + " " + f[2] + " = " + value);
				}
			}
		}
		StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
		for (Map.Entry<String, Map<String, String>> c : classes.entrySet()) {
			sb.append("  public static final class ").append(c.getKey()).append(" {\n");
			for (String field : c.getValue().values()) {
				sb.append("    public static ").append(field).append(";\n");
			}
			sb.append("  }\n");
		}
		sb.append("}\n");
		// Package com.example.lib gives rDir/com/example/lib/R.java.
		Path file = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
		Files.createDirectories(file.getParent());
		Files.writeString(file, sb.toString());
	}

	/**
	 * Rewrites the three forms of the AARs' res that aapt 1 rejects.
	 */
	static void patchRes(Path res) throws IOException {
		try (Stream<Path> files = Files.walk(res)) {
			for (Path xml : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
				String s = Files.readString(xml, StandardCharsets.UTF_8);
				String t;
				// Folders such as values or values-v21 hold resource definitions; every other
				// folder holds files that refer to them.
				if (xml.getParent().getFileName().toString().startsWith("values")) {
					// Example: <attr name="android:textColor" format="color"/> becomes <attr
					// name="android:textColor"/>, whichever of name and format comes first.
					t = s.replace("<id name=", "<item type=\"id\" name=")
							.replaceAll("(<attr name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1")
							.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
				} else {
					// "@id/x" becomes "@+id/x", which declares the id when the file uses it.
					t = s.replace("\"@id/", "\"@+id/");
				}
				// Only changed files are rewritten, so untouched files keep their timestamps.
				if (!t.equals(s)) {
					Files.writeString(xml, t, StandardCharsets.UTF_8);
				}
			}
		}
	}

	/**
	 * Unpacks an AAR into its own folder and its classes.jar and libs/*.jar into classesDir.
	 */
	static Path unpack(Path aar, Path unpacked, Path classesDir) throws IOException {
		// "foo.aar" gives folder "foo".
		String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
		Path dir = unpacked.resolve(name);
		unzip(Files.newInputStream(aar), dir);
		// The jars under libs are unpacked before classes.jar, so classes.jar wins a clash of the
		// same path.
		for (Path jar : list(dir.resolve("libs"))) {
			unzip(Files.newInputStream(jar), classesDir);
		}
		Path classes = dir.resolve("classes.jar");
		if (Files.exists(classes)) {
			unzip(Files.newInputStream(classes), classesDir);
		}
		return dir;
	}

	static void unzip(InputStream in, Path dest) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				// Entries whose normalized path leaves dest, such as ../x, are skipped by the
				// check below.
				Path out = dest.resolve(e.getName()).normalize();
				// META-INF entries (jar manifests and signatures) are not copied into the classes
				// folder.
				if (e.isDirectory() || e.getName().startsWith("META-INF/") || !out.startsWith(dest)) {
					continue;
				}
				// Directory entries are skipped, so parent folders are created here.
				Files.createDirectories(out.getParent());
				Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static String manifestPackage(Path manifest) throws IOException {
		// Takes the first package="..." anywhere in the file and returns "" when there is none.
		Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
		return m.find() ? m.group(1) : "";
	}

	/**
	 * Not recursive: only plain files, sorted by path; a missing folder gives an empty list.
	 */
	static List<Path> list(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			return List.of();
		}
		try (Stream<Path> s = Files.list(dir)) {
			return s.filter(f -> !Files.isDirectory(f)).sorted().toList();
		}
	}

	static void deleteTree(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> s = Files.walk(dir)) {
				// Reverse order deletes each folder's contents before the folder itself.
				for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(f);
				}
			}
		}
	}
}
