// Build helper run by exec-maven-plugin in generate-sources (JDK only, source launcher).
// Maven puts no AAR on a class path, so this unpacks each AAR's classes into target/classes
// (test-only AARs into target/test-classes), makes R and the resource apk with Debian's aapt,
// compiles the R sources and writes the Robolectric test config.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Turns a project's AAR dependencies into plain class-path content and Robolectric resources. main
 * reads the main and test AAR lists and unpacks each AAR through unpack, which hands embedded jars
 * to unzip. It then patches the copied resources with fixResources and runs aapt over app and
 * library resources to get the resource apk and R sources. Next it repairs androidx core's R with
 * restoreLStar, compiles every R source with the system javac, and finally writes the test config.
 * Each step reads files that the step before it writes, so the order matters.
 */
public class AarTool {
    /**
     * Given both to aapt's --custom-package and to the test config, so the app's R class and
     * Robolectric name the same package.
     */
    static final String APP_PACKAGE = "com.belvetec.ang";
    static final String L_STAR_ID = "0x01010647"; // android:lStar in android-all's android.R$attr

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory and args[1] the framework resource file passed to
        // aapt's -I.
        Path base = Paths.get(args[0]), target = base.resolve("target");
        String frameworkRes = args[1];
        Set<String> mainAars = readList(target.resolve("aar-main.txt"));
        Set<String> testAars = readList(target.resolve("aar-test.txt"));
        // An AAR listed in both sets is unpacked only into classes, so test-classes receives only
        // test-only AARs.
        testAars.removeAll(mainAars);
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res"), gen = target.resolve("generated-r");
        // Clears resources and R sources from an earlier run so stale files can't reach aapt or
        // javac.
        deleteTree(resRoot);
        deleteTree(gen);
        List<String> aaptRes = new ArrayList<>(), packages = new ArrayList<>();
        int n = 0;
        for (String aar : mainAars) {
            // Each main AAR gets its own numbered folder (0, 1, 2…), so same-named res files of
            // two libraries don't overwrite each other.
            Path res = resRoot.resolve(String.valueOf(n++));
            String pkg = unpack(aar, classes, res);
            if (pkg != null) packages.add(pkg);
            if (Files.isDirectory(res.resolve("res"))) aaptRes.add(res.resolve("res").toString());
        }
        // A null resDir copies no resources and makes unpack return null, so test AARs add nothing
        // to aapt.
        for (String aar : testAars) unpack(aar, testClasses, null);
        // Runs before aapt, which rejects the shorthand and the unknown attribute.
        for (String dir : aaptRes) fixResources(Paths.get(dir));

        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "--custom-package", APP_PACKAGE,
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
            "-S", base.resolve("src/main/res").toString()));
        for (String dir : aaptRes) { cmd.add("-S"); cmd.add(dir); }
        // Makes aapt write an R.java for each library package as well, e.g. androidx/core/R.java,
        // joined with ':' as in "androidx.core:androidx.appcompat".
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(),
            "-F", target.resolve("resources.ap_").toString(), "-J", gen.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output is shown through inheritIO, and a nonzero exit stops the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        List<File> rFiles = new ArrayList<>();
        try (var walk = Files.walk(gen)) { walk.filter(f -> f.toString().endsWith(".java")).forEach(f -> rFiles.add(f.toFile())); }
        Path coreR = gen.resolve("androidx/core/R.java");
        // Skipped when androidx core is not among the main AARs.
        if (Files.exists(coreR)) Files.writeString(coreR, restoreLStar(Files.readString(coreR)));
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn", "--release", "17"),
                null, fm.getJavaFileObjectsFromFiles(rFiles)).call();
            if (!ok) throw new IllegalStateException("R compile failed");
        }

        // Robolectric reads this file from the test class path at com/android/tools.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n" +
            "android_resource_apk=" + target.resolve("resources.ap_") + "\n" +
            "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static Set<String> readList(Path file) throws IOException {
        Set<String> out = new LinkedHashSet<>();
        if (!Files.exists(file)) return out;
        // Entries are split on File.pathSeparator, e.g. "a.aar:b.aar:" on Unix gives two; a
        // missing file gives an empty set, and LinkedHashSet keeps list order while dropping
        // duplicates.
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(s);
        return out;
    }

    /** Unpacks classes.jar and libs/*.jar into [classesDir], res/ into [resDir]; returns the package when R.txt is not empty. */
    static String unpack(String aar, Path classesDir, Path resDir) throws IOException {
        String pkg = null;
        boolean hasR = false;
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    unzip(zip.getInputStream(e), classesDir);
                } else if (resDir != null && name.startsWith("res/") && !e.isDirectory()) {
                    Path out = resDir.resolve(name);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                } else if (name.equals("AndroidManifest.xml")) {
                    // Reads the manifest as text and takes the first package attribute; without
                    // one, pkg stays null.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes()));
                    if (m.find()) pkg = m.group(1);
                } else if (name.equals("R.txt")) {
                    // An empty R.txt means the library declares no resources.
                    hasR = zip.getInputStream(e).readAllBytes().length > 0;
                }
            }
        }
        return hasR && resDir != null ? pkg : null;
    }

    static void unzip(InputStream jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Skips directories and META-INF files but keeps .kotlin_module files, which the
                // Kotlin compiler reads to find a library's top-level declarations.
                if (e.isDirectory() || (e.getName().startsWith("META-INF/") && !e.getName().endsWith(".kotlin_module"))) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // Copies only the current entry, since ZipInputStream ends each read at the
                // entry's end.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites the id shorthand that Debian's aapt can't read, and drops android:lStar, which its framework-res lacks. */
    static void fixResources(Path res) throws IOException {
        try (var walk = Files.walk(res)) {
            for (Path f : (Iterable<Path>) walk.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                // For example, <id name="foo"/> becomes <item type="id" name="foo"/>, and both the
                // lStar declaration and every android:lStar="…" attribute are removed.
                String s = Files.readString(f), t = s
                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                    .replaceAll("android:lStar=\"[^\"]*\"", "");
                if (!s.equals(t)) Files.writeString(f, t);
            }
        }
    }

    /** Puts android:lStar back into core's ColorStateListItem styleable, sorted by id, and shifts the indexes after it. */
    static String restoreLStar(String r) {
        // Group 2 is the array body, e.g. "0x010101a5, 0x0101031f, 0x7f030000"; without such an
        // array, r is returned unchanged.
        Matcher m = Pattern.compile("(int\\[\\] ColorStateListItem\\s*=\\s*\\{)([^}]*)(\\};)").matcher(r);
        if (!m.find()) return r;
        List<String> ids = new ArrayList<>();
        for (String s : m.group(2).split(",")) if (!s.isBlank()) ids.add(s.trim());
        int at = 0;
        while (at < ids.size() && Long.decode(ids.get(at)) < Long.decode(L_STAR_ID)) at++;
        ids.add(at, L_STAR_ID);
        String out = r.substring(0, m.start()) + m.group(1) + "\n        " + String.join(", ", ids) + "\n    " + m.group(3)
            + "\n    public static final int ColorStateListItem_android_lStar=" + at + ";" + r.substring(m.end());
        final int pos = at;
        // The lookahead leaves out the new constant; others at or past pos move up by one, e.g.
        // with pos 2, an index of 2 becomes 3 while 1 stays.
        Matcher idx = Pattern.compile("(public static (?:final )?int ColorStateListItem_(?!android_lStar)\\w+\\s*=\\s*)(\\d+);").matcher(out);
        StringBuilder sb = new StringBuilder();
        while (idx.find()) {
            int v = Integer.parseInt(idx.group(2));
            idx.appendReplacement(sb, idx.group(1) + (v >= pos ? v + 1 : v) + ";");
        }
        idx.appendTail(sb);
        return sb.toString();
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order deletes children before their folders, so each folder is empty when
            // its turn comes.
            walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
