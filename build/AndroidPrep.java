/*
 * Unpacks the build's AAR libraries, merges their code into the compile outputs and generates R
 * sources with aapt for a Maven build that has no Android plugin. AARs come from
 * target/aar-files/main and target/aar-files/test, and each one is unpacked under target/aar. Jar
 * classes go into classes or test-classes. Only main-scope AARs add resource directories and
 * manifest packages to the aapt call. Library XML is rewritten before aapt runs, and the generated
 * R.java files are patched after it. Last, test_config.properties is written with the manifest,
 * the resource package and the app package.
 */
import java.io.*; import java.nio.file.*; import java.util.*; import java.util.regex.*; import java.util.stream.*; import java.util.zip.*;

/** Run by exec-maven-plugin: java build/AndroidPrep.java basedir buildDir aapt frameworkRes appPackage */
public class AndroidPrep {
  public static void main(String[] a) throws Exception {
    // Arguments are positional (base dir, build dir, aapt binary, framework-res file, app
    // package); fewer than five throws before any work starts.
    Path base = Paths.get(a[0]).toAbsolutePath(), target = Paths.get(a[1]).toAbsolutePath();
    String aapt = a[2], framework = a[3], appPackage = a[4];
    Path aarRoot = target.resolve("aar"), classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    List<Path> libRes = new ArrayList<>();
    // A TreeSet drops duplicate packages and sorts them, so two libraries sharing a package give
    // one --extra-packages entry in a stable order.
    SortedSet<String> packages = new TreeSet<>();
    for (String scope : List.of("main", "test")) {
      Path dir = target.resolve("aar-files").resolve(scope);
      if (!Files.isDirectory(dir)) continue;
      List<Path> aars;
      // Sorting fixes the order of the -S arguments from one run to the next; a scope directory
      // that does not exist is skipped.
      try (Stream<Path> s = Files.list(dir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
      for (Path aar : aars) {
        // Only a trailing .aar is removed, so "core-1.7.0.aar" unpacks into aar/core-1.7.0.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        // test/ holds every AAR (includeScope=test means all scopes): keep only the test-only ones
        if (scope.equals("test") && Files.exists(target.resolve("aar-files/main").resolve(aar.getFileName()))) continue;
        Path out = aarRoot.resolve(name);
        unzip(aar, out, e -> true);
        Path dest = scope.equals("main") ? classes : testClasses;
        List<Path> jars = new ArrayList<>();
        if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
        if (Files.isDirectory(out.resolve("libs")))
          try (Stream<Path> s = Files.list(out.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        // Jars are copied in list order with overwrite, so a later jar wins on a shared entry;
        // manifests, META-INF/versions entries and classes that have a matching source under
        // stubs/java are left out.
        for (Path jar : jars) unzip(jar, dest, e -> !e.equals("META-INF/MANIFEST.MF") && !e.startsWith("META-INF/versions/") && !standIn(base, e));
        Path res = out.resolve("res");
        // A res tree holding only empty directories adds no -S argument.
        if (scope.equals("main") && Files.isDirectory(res) && hasFiles(res)) {
          // Rewrites the unpacked copy under aar/, never the .aar file itself.
          if (NORMALIZE) normalizeValues(res);
          libRes.add(res);
          // Requires AndroidManifest.xml in the AAR, otherwise readString throws; a manifest
          // without a package attribute adds nothing.
          Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(out.resolve("AndroidManifest.xml")));
          // The app's own package is left out because aapt already writes its R from the -M
          // manifest.
          if (m.find() && !m.group(1).equals(appPackage)) packages.add(m.group(1));
        }
      }
    }
    Path genR = target.resolve("generated-sources/r");
    // Cleared first, so R files of libraries dropped since the last run do not linger.
    deleteTree(genR); Files.createDirectories(genR);
    Path ap = target.resolve("resources.ap_");
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework, "-S", base.resolve("src/main/res").toString()));
    // Library resource dirs follow the app's own res dir in the -S list.
    for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
    if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
    // Joined with colons, for example "a.b:c.d", so aapt writes one R class per library package.
    if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
    cmd.addAll(List.of("-J", genR.toString(), "-F", ap.toString()));
    System.out.println("[AndroidPrep] " + libRes.size() + " library res dirs; R for " + appPackage + " + " + packages);
    // Checked after the command is built and before aapt starts; a missing file ends the build
    // with exit code 1.
    if (!Files.exists(Paths.get(framework))) { System.err.println("[AndroidPrep] " + framework + " missing: apt-get install -y aapt android-framework-res"); System.exit(1); }
    Process p;
    try { p = new ProcessBuilder(cmd).inheritIO().start(); }
    catch (IOException e) { System.err.println("[AndroidPrep] cannot run " + aapt + ": apt-get install -y aapt android-framework-res"); System.exit(1); return; }
    if (p.waitFor() != 0) { System.err.println("[AndroidPrep] aapt failed: " + String.join(" ", cmd)); System.exit(1); }
    // Must run after aapt, because it edits the R.java files that aapt has just written.
    aliasLStar(genR);
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    // The three keys point tests at the app manifest, the resources.ap_ just built and the app
    // package.
    Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
        + "android_resource_apk=" + ap + "\n" + "android_custom_package=" + appPackage + "\n");
  }

  /**
   * Only the exact value "false" turns normalization off; an unset property keeps it on.
   */
  static final boolean NORMALIZE = !"false".equals(System.getProperty("aapt.normalize"));
  static final Pattern ANDROID_ATTR_WITH_FORMAT = Pattern.compile("<attr\\b[^>]*\\bname=\"android:[^\"]*\"[^>]*>");

  /** aapt2-only idioms -> aapt 1, same meaning: <id name=x/> -> <item type="id" .../>; no format on android: attrs
   *  in declare-styleable; forward "@id/x" -> "@+id/x" outside values. */
  static void normalizeValues(Path res) throws IOException {
    List<Path> all;
    try (Stream<Path> s = Files.walk(res)) { all = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
    for (Path f : all) {
      String x = Files.readString(f), y;
      // The parent directory name decides the case, so values-v21 counts as values; other files
      // change "@id/x" to "@+id/x".
      if (!f.getParent().getFileName().toString().startsWith("values")) {
        y = x.replace("\"@id/", "\"@+id/");
      } else {
        // Matches only when name is the first attribute, so <id name="x"/> becomes <item type="id"
        // name="x"/>.
        y = x.replaceAll("<id(\\s+name=)", "<item type=\"id\"$1").replace("</id>", "</item>");
        Matcher m = ANDROID_ATTR_WITH_FORMAT.matcher(y);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        m.appendTail(sb);
        y = sb.toString().replaceAll("\\s*<attr name=\"android:lStar\"/>", "");
      }
      // Files are written only when their text changed.
      if (!y.equals(x)) Files.writeString(f, y);
    }
  }

  /** framework-res 29 has no android:lStar (API 31), dropped above; androidx.core 1.7 still reads
   *  R.styleable.ColorStateListItem_android_lStar, so it points at the library's own lStar attr. */
  static void aliasLStar(Path genR) throws IOException {
    List<Path> rs;
    try (Stream<Path> s = Files.walk(genR)) { rs = s.filter(p -> p.toString().endsWith("R.java")).collect(Collectors.toList()); }
    // Group 1 captures "final " or nothing, and group 2 captures the field's value token.
    Pattern own = Pattern.compile("public static (final )?int ColorStateListItem_lStar\\s*=\\s*(\\w+);");
    for (Path r : rs) {
      String x = Files.readString(r);
      Matcher m = own.matcher(x);
      // Only the first match in each file is used; the alias goes right after it with the same
      // modifiers and value, for example "...ColorStateListItem_lStar = 5; public static final int
      // ColorStateListItem_android_lStar = 5;".
      if (m.find() && !x.contains("ColorStateListItem_android_lStar"))
        Files.writeString(r, x.substring(0, m.end()) + " public static " + (m.group(1) == null ? "" : m.group(1))
            + "int ColorStateListItem_android_lStar = " + m.group(2) + ";" + x.substring(m.end()));
    }
  }

  interface EntryFilter { boolean accept(String name); }

  static void unzip(Path zip, Path dest, EntryFilter f) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        if (e.isDirectory() || !f.accept(e.getName())) continue;
        Path out = dest.resolve(e.getName()).normalize();
        // A name such as "../x" resolves outside dest and throws, which stops the whole unpack.
        if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName() + " in " + zip);
        Files.createDirectories(out.getParent());
        // Copies the current entry's bytes and replaces any existing file.
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** A library class (or one of its nested classes) whose stand-in source stubs/java holds stays out: the compilers see
   *  only the stand-in. */
  static boolean standIn(Path base, String entry) {
    // Entries that are not class files are always kept.
    if (!entry.endsWith(".class")) return false;
    String name = entry.substring(0, entry.length() - ".class".length());
    // Looks for a '$' only in the last path segment, so "a/b/C$D.class" checks
    // stubs/java/a/b/C.java.
    int nested = name.indexOf('$', name.lastIndexOf('/') + 1);
    return Files.exists(base.resolve("stubs/java").resolve((nested < 0 ? name : name.substring(0, nested)) + ".java"));
  }

  static boolean hasFiles(Path dir) throws IOException { try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); } }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    // Reverse order visits children before their parents, so every directory is empty when it is
    // deleted.
    try (Stream<Path> s = Files.walk(dir)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
  }
}
