// Runs in generate-sources (gmavenplus, after Maven resolved the test class path).
// 1. Unpacks every resolved AAR; the AAR artifact's file becomes its classes.jar and its handler is
//    switched to "added to class path", so kotlin-maven-plugin, javac and surefire all see it, with its own scope.
// 2. Runs Debian's aapt once over app res + every AAR's res: R.java for the app + --extra-packages for
//    each library package, and a resources apk for Robolectric.
// 3. Writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
// 4. Compiles src/main/java less the files listed in build-support/not-yet-built.txt (one path a line,
//    relative to the project, # comments allowed; a test file listed there is left out of the tests): target/build-src holds links to the others; stubs/sdk
//    (stand-ins for outside libraries) is a source root too.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
def frameworkRes = '/usr/share/android-framework-res/framework-res.apk'
def appPackage = project.properties['android.package']
def cp = new DefaultArtifactHandler('aar')
cp.extension = 'aar'; cp.language = 'java'; cp.addedToClasspath = true

def resDirs = []
def libPackages = new LinkedHashSet()
def extraArtifacts = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}")
    if (!dir.isDirectory()) {
        def tmp = new File(aarRoot, dir.name + '.tmp'); tmp.deleteDir(); tmp.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().findAll { !it.directory }.each { e ->
                def out = new File(tmp, e.name); out.parentFile.mkdirs()
                out.withOutputStream { os -> os << z.getInputStream(e) }
            }
        }
        tmp.renameTo(dir)
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.isFile()) { a.file = classes; a.artifactHandler = cp }
    def libs = new File(dir, 'libs')
    if (libs.isDirectory()) libs.eachFileMatch(~/.*\.jar/) { j ->
        def x = new org.apache.maven.artifact.DefaultArtifact(a.groupId, a.artifactId + '-libs-' + j.name.replace('.jar', ''),
                a.version, a.scope, 'aar', null, cp)
        x.file = j; x.resolved = true; extraArtifacts << x
    }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def mf = new File(dir, 'AndroidManifest.xml')
    if (mf.isFile()) {
        def pkg = (mf.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
        if (pkg && pkg != appPackage) libPackages << pkg
    }
}

if (extraArtifacts) { def all = new LinkedHashSet(project.artifacts); all.addAll(extraArtifacts); project.artifacts = all }

// Merge app res + all library res into one directory (first wins for files; values files get unique names),
// because aapt1's overlay handling fails on play-services-base ("nothing matches overlay file ..., for flavor watch-v20").
def merged = new File(target, 'android/merged-res'); merged.deleteDir(); merged.mkdirs()
// values: keep the first definition of each (type, name) per config folder; aapt1 rejects duplicates, and
// AARs re-declare e.g. androidx.core's ids. Also: aapt2's <id name="x"/> shorthand -> <item type="id">, and
// android:lStar (API 31) dropped, since Debian's framework-res.apk is API 29.
def seen = [:].withDefault { new HashSet() }
def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance()
def tf = javax.xml.transform.TransformerFactory.newInstance()
def copyRes = { File res, String tag ->
    res.eachDir { d ->
        def outDir = new File(merged, d.name); outDir.mkdirs()
        d.eachFile { f ->
            if (d.name.startsWith('values') && f.name.endsWith('.xml')) {
                def doc = dbf.newDocumentBuilder().parse(f)
                def root = doc.documentElement
                def kids = []; def nl = root.childNodes
                for (int i = 0; i < nl.length; i++) if (nl.item(i) instanceof org.w3c.dom.Element) kids << nl.item(i)
                kids.each { org.w3c.dom.Element e ->
                    if (e.tagName == 'id') { doc.renameNode(e, null, 'item'); e.setAttribute('type', 'id') }
                    def type = e.tagName == 'item' ? e.getAttribute('type') : e.tagName
                    if (type in ['string-array', 'integer-array']) type = 'array'
                    if (!seen[d.name].add(type + '/' + e.getAttribute('name'))) { root.removeChild(e); return }
                    if (e.tagName == 'declare-styleable') {
                        def attrs = e.getElementsByTagName('attr')
                        for (int i = attrs.length - 1; i >= 0; i--) {
                            def at = attrs.item(i)
                            if (at.getAttribute('name') == 'android:lStar') at.parentNode.removeChild(at)
                        }
                    }
                }
                tf.newTransformer().transform(new javax.xml.transform.dom.DOMSource(doc),
                        new javax.xml.transform.stream.StreamResult(new File(outDir, "${tag}_${f.name}")))
            } else {
                def out = new File(outDir, f.name)
                if (!out.exists()) out.bytes = f.bytes
            }
        }
    }
}
copyRes(new File(base, 'src/main/res'), 'app')
resDirs.eachWithIndex { r, i -> copyRes(r, 'lib' + i) }

def rDir = new File(target, 'generated-sources/r'); rDir.mkdirs()
def apk = new File(target, 'android/resources.ap_'); apk.parentFile.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-S', merged.path]
cmd += ['-I', frameworkRes, '-J', rDir.path, '-F', apk.path]
if (libPackages) cmd += ['--extra-packages', libPackages.join(':')]
def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def outText = p.inputStream.text
if (p.waitFor() != 0) { throw new RuntimeException("aapt failed:\n" + outText) }
if (outText.trim()) log.info(outText.trim())
project.addCompileSourceRoot(rDir.path)
log.info("aapt: ${resDirs.size()} library res dirs, ${libPackages.size()} library R packages -> ${apk}")

def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${apk.path}
android_custom_package=${appPackage}
"""

def excluded = new File(base, 'build-support/not-yet-built.txt').readLines()*.trim().findAll { it && !it.startsWith('#') } as Set
def javaRoot = new File(base, 'src/main/java')
def buildSrc = new File(target, 'build-src'); buildSrc.deleteDir(); buildSrc.mkdirs()
javaRoot.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = base.toPath().relativize(f.toPath()).toString()
    if (rel in excluded) return
    def link = new File(buildSrc, javaRoot.toPath().relativize(f.toPath()).toString()).toPath()
    java.nio.file.Files.createDirectories(link.parent)
    java.nio.file.Files.createSymbolicLink(link, f.toPath())
}
project.compileSourceRoots.remove(javaRoot.path)
project.addCompileSourceRoot(buildSrc.path)
// Tests of jobs whose files are not built yet are listed too (src/test/java/...), and left out likewise.
def testRoot = new File(base, 'src/test/java')
def buildTest = new File(target, 'build-test-src'); buildTest.deleteDir(); buildTest.mkdirs()
if (testRoot.isDirectory()) testRoot.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (base.toPath().relativize(f.toPath()).toString() in excluded) return
    def link = new File(buildTest, testRoot.toPath().relativize(f.toPath()).toString()).toPath()
    java.nio.file.Files.createDirectories(link.parent)
    java.nio.file.Files.createSymbolicLink(link, f.toPath())
}
project.testCompileSourceRoots.remove(testRoot.path)
project.addTestCompileSourceRoot(buildTest.path)
project.addCompileSourceRoot(new File(base, 'stubs/sdk').path)
log.info("sources: ${excluded.size()} files not yet built (build-support/not-yet-built.txt)")
