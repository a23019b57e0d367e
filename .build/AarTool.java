import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Build step for the Maven build (run by exec-maven-plugin in generate-resources):
 *   java .build/AarTool.java <project dir> <framework-res.apk>
 * Reads target/aars-main.txt and target/aars-all.txt (written by dependency:build-classpath), then
 *  1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (main AARs) or
 *     target/test-classes (test-only AARs), and each main AAR's res/ into target/aar-res/<aar>/res,
 *     patching the two forms Debian's aapt v1 can't read;
 *  2. runs aapt over src/main/res + the AAR res folders -> target/resources.ap_ and R.java files;
 *  3. compiles the library R classes (not the app's own R) into target/classes;
 *  4. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
 */
public class AarTool {
    static final String APP_PACKAGE = "pl.dornedex.dss.music";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path aarRes = target.resolve("aar-res");

        List<Path> mainAars = readList(target.resolve("aars-main.txt"));
        List<Path> testAars = new ArrayList<>(readList(target.resolve("aars-all.txt")));
        testAars.removeAll(mainAars);

        // 1. unpack (skipped when the same AARs were already unpacked)
        Map<Path, String> packages = new LinkedHashMap<>(); // main AAR -> package, for AARs with R.txt
        Map<Path, Path> resDirs = new LinkedHashMap<>();
        boolean fresh = !upToDate(classes, mainAars) || !Files.isDirectory(aarRes);
        for (Path aar : mainAars) {
            Path res = aarRes.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            String pkg = unpack(aar, fresh ? classes : null, fresh ? res : null);
            if (pkg != null) packages.put(aar, pkg);
            if (Files.isDirectory(res.resolve("res"))) resDirs.put(aar, res.resolve("res"));
        }
        if (fresh) writeStamp(classes, mainAars);
        if (!upToDate(testClasses, testAars)) {
            for (Path aar : testAars) unpack(aar, testClasses, null);
            writeStamp(testClasses, testAars);
        }

        // 2. aapt
        Path gen = target.resolve("generated-sources/aapt-r");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes,
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs.values()) { cmd.add("-S"); cmd.add(r.toString()); }
        Set<String> extra = new TreeSet<>(packages.values());
        extra.remove(APP_PACKAGE);
        cmd.addAll(List.of("--extra-packages", String.join(":", extra),
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        // 3. library R classes (the app's R stays the one in src/main/java)
        deleteTree(gen.resolve(APP_PACKAGE.replace('.', '/')));
        List<File> rFiles;
        try (Stream<Path> s = Files.walk(gen)) {
            rFiles = s.filter(f -> f.toString().endsWith(".java")).map(Path::toFile).collect(Collectors.toList());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            boolean ok = javac.getTask(null, fm, null,
                    List.of("-d", classes.toString(), "--release", "17", "-proc:none", "-nowarn"),
                    null, fm.getJavaFileObjectsFromFiles(rFiles)).call();
            if (!ok) throw new IllegalStateException("compiling library R classes failed");
        }

        // 4. Robolectric's config
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static List<Path> readList(Path f) throws IOException {
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static boolean upToDate(Path dir, List<Path> aars) throws IOException {
        Path stamp = dir.resolve(".aars-unpacked");
        return Files.exists(stamp) && Files.readString(stamp).equals(aars.toString());
    }

    static void writeStamp(Path dir, List<Path> aars) throws IOException {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(".aars-unpacked"), aars.toString());
    }

    /** Unpacks classes into classesDir (if not null) and res into resDir (if not null); returns the package if R.txt is non-empty. */
    static String unpack(Path aar, Path classesDir, Path resDir) throws IOException {
        String pkg = null;
        boolean hasR = false;
        if (resDir != null) deleteTree(resDir);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (name.equals("R.txt")) {
                    hasR = e.getSize() != 0;
                } else if (classesDir != null && (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar"))) {
                    unpackJar(zip.getInputStream(e), classesDir, aar.getFileName().toString());
                } else if (resDir != null && name.startsWith("res/")) {
                    byte[] b = zip.getInputStream(e).readAllBytes();
                    if (name.matches("res/values[^/]*/[^/]+\\.xml")) b = patchValues(b);
                    Path out = resDir.resolve(name);
                    Files.createDirectories(out.getParent());
                    Files.write(out, b);
                }
            }
        }
        return hasR ? pkg : null;
    }

    static void unpackJar(InputStream in, Path dir, String from) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class")
                    || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
            Path out = dir.resolve(name);
            Files.createDirectories(out.getParent());
            byte[] b = jar.readAllBytes();
            if (Files.exists(out) && name.startsWith("META-INF/services/")) {
                Files.write(out, ("\n" + new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            } else if (Files.exists(out) && name.endsWith(".kotlin_module")) {
                // two AARs with the same Kotlin module name: keep both (kotlinc reads every *.kotlin_module)
                Files.write(dir.resolve(name.replace(".kotlin_module", "_" + from.replaceAll("\\W", "_") + ".kotlin_module")), b);
            } else {
                Files.write(out, b);
            }
        }
    }

    /** aapt v1 can't read the {@code <id name="x"/>} shorthand nor android:lStar (API 31). */
    static byte[] patchValues(byte[] b) {
        String s = new String(b, StandardCharsets.UTF_8);
        String t = s.replaceAll("<id(\\s+name=\"[^\"]+\")\\s*/>", "<item type=\"id\"$1/>")
                .replaceAll("<attr\\s+name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        return t.equals(s) ? b : t.getBytes(StandardCharsets.UTF_8);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
