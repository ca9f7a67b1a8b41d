/*
 * Runs a build as a chain of steps over files under the project's binDir, in the order
 * prepareBuildFiles, prepareLibraries, runAapt, compileJava, runD8, mergeDex, buildApk, signApk.
 * Each step reads what the step before wrote. aapt writes R.java into genDir and resources.ap_,
 * javac compiles genDir into classes, D8 dexes each class and then merges them into
 * binDir/classes.dex, buildApk zips that with resources.ap_ into unsigned.apk, and the signer
 * writes the release APK. androidJar is set only by prepareLibraries and is needed by compileJava
 * and both dex steps.
 */
package app.core.util;

import android.content.Context;

import com.android.tools.r8.CompilationFailedException;
import com.android.tools.r8.CompilationMode;
import com.android.tools.r8.D8;
import com.android.tools.r8.D8Command;
import com.android.tools.r8.JdkClassFileProvider;
import com.android.tools.r8.OutputMode;
import com.lanvalio.sketch.exp.SketchBuildException;
import com.lanvalio.sketch.exp.SketchCompileException;
import com.lanvalio.sketch.lib.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import jdk.security.jarsigner.JarSigner;

/**
 * Builds the APK of a ProjectBuildManager's project with real tools: Debian's aapt (on PATH, against
 * the framework-res.apk of the android-framework-res package), the JDK's Java compiler in process
 * against the android-all jar named by the system property sketch.android.jar (java.* from the JDK), D8 from r8 for the
 * dex, and the JDK's JarSigner with the key of an RsaEncryptor.
 */
public class ApkBuilder {
	public static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
	/**
	 * The lowest API level the dex output targets; D8 desugars newer language features down to it.
	 */
	private static final int MIN_API = 21;
	private final ProjectBuildManager project;
	private final File classesDir;
	private final File dexDir;
	private final File resourcesApk;
	private final File unsignedApk;
	/**
	 * Null until prepareLibraries reads it from the system property.
	 */
	private String androidJar;

	public ApkBuilder(Context context, ProjectBuildManager project) {
		this.project = project;
		classesDir = new File(project.binDir, "classes");
		dexDir = new File(project.binDir, "dex");
		resourcesApk = new File(project.binDir, "resources.ap_");
		unsignedApk = new File(project.binDir, "unsigned.apk");
	}

	/** Empties the build's output folders; an earlier APK goes too, so a failed build leaves none. */
	public void prepareBuildFiles() {
		FileUtil fileUtil = new FileUtil();
		for (File file : new File[]{classesDir, dexDir, resourcesApk, unsignedApk, new File(project.releaseApkPath)})
			fileUtil.deleteDir(file);
		// Only the two folders are recreated; the steps that write resources.ap_, unsigned.apk and
		// the release APK create those files themselves.
		classesDir.mkdirs();
		dexDir.mkdirs();
	}

	public void prepareLibraries() throws SketchBuildException {
		androidJar = System.getProperty("sketch.android.jar");
		// Fails on a missing property and on a path that is not a regular file, and puts the
		// property's value in the message.
		if (androidJar == null || !new File(androidJar).isFile())
			throw new SketchBuildException("The Android library to build against is missing (sketch.android.jar: " + androidJar + ").");
		if (!new File(FRAMEWORK_RES).isFile()) throw new SketchBuildException("Missing " + FRAMEWORK_RES + ".");
	}

	/** Packages the manifest, res and assets into resources.ap_ and writes R.java into gen. */
	public void runAapt() throws IOException, InterruptedException, SketchCompileException {
		// -f overwrites existing output, -m with -J writes R.java into package folders under gen,
		// and -I links against the framework's resources so android: references resolve.
		List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
				"-M", project.workspace.wsHome + File.separator + "AndroidManifest.xml", "-S", project.resDir,
				"-I", FRAMEWORK_RES, "-J", project.genDir, "-F", resourcesApk.getPath(),
				"--version-code", project.versionCode, "--version-name", project.versionName));
		// The assets folder is passed only when it exists.
		if (new File(project.assetsDir).isDirectory()) command.addAll(Arrays.asList("-A", project.assetsDir));
		// Stderr is merged into stdout so one read collects every message and the process cannot
		// block on an unread error pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output;
		try (InputStream in = process.getInputStream()) {
			// Reads to the end before waitFor, so aapt never stalls on a full pipe while this
			// thread waits.
			output = new String(FileUtil.readAll(in), StandardCharsets.UTF_8);
		}
		// A nonzero exit fails the step, with aapt's whole output as the message.
		if (process.waitFor() != 0) throw new SketchCompileException("aapt: " + output.trim());
	}

	public void compileJava() throws IOException, SketchBuildException, SketchCompileException {
		// Needs a JDK at runtime; on a runtime without a compiler this returns null.
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
		try (StandardJavaFileManager files = javac.getStandardFileManager(diagnostics, null, StandardCharsets.UTF_8)) {
			// --release 8 emits Java 8 class files against the JDK's Java 8 API, androidJar adds
			// the Android classes, and -nowarn cuts warnings.
			List<String> options = Arrays.asList("--release", "8", "-classpath", androidJar, "-d", classesDir.getPath(), "-nowarn");
			// Compiles every .java under genDir, found in package subfolders, including aapt's
			// R.java.
			Iterable<? extends JavaFileObject> sources = files.getJavaFileObjectsFromFiles(list(new File(project.genDir), ".java"));
			// A false result throws, with every collected diagnostic in the message.
			if (!javac.getTask(null, files, diagnostics, options, null, sources).call())
				throw new SketchCompileException("javac: " + diagnostics.getDiagnostics().toString());
		}
	}

	/** Each class into its own dex file. */
	public void runD8() throws SketchBuildException {
		// Intermediate output keeps one unmerged dex per class for mergeDex. DEBUG mode skips
		// optimizing.
		dex(list(classesDir, ".class"), dexDir, OutputMode.DexFilePerClassFile, true);
	}

	/** The dex files into one classes.dex. */
	public void mergeDex() throws SketchBuildException {
		// Non-intermediate DexIndexed output writes classes.dex into binDir, where buildApk reads
		// it.
		dex(list(dexDir, ".dex"), new File(project.binDir), OutputMode.DexIndexed, false);
	}

	/** The resources package, classes.dex and the assets (which aapt put into the package). */
	public void buildApk() throws IOException {
		try (ZipFile resources = new ZipFile(resourcesApk);
			 ZipOutputStream out = new ZipOutputStream(new FileOutputStream(unsignedApk))) {
			for (Enumeration<? extends ZipEntry> entries = resources.entries(); entries.hasMoreElements(); ) {
				// Copying the entry keeps its name, method, time and CRC. The compressed size is
				// cleared because recompressing changes it, and ZipOutputStream rejects a mismatch
				// on deflated entries.
				ZipEntry entry = new ZipEntry(entries.nextElement());
				entry.setCompressedSize(-1);
				out.putNextEntry(entry);
				try (InputStream in = resources.getInputStream(entry)) {
					out.write(FileUtil.readAll(in));
				}
			}
			// classes.dex is added at the root as a new entry with the stream's default deflate
			// method.
			out.putNextEntry(new ZipEntry("classes.dex"));
			out.write(Files.readAllBytes(new File(project.binDir, "classes.dex").toPath()));
		}
	}

	/** Signs the APK (JAR signing) with the encryptor's key into the project's releaseApkPath. */
	public void signApk(RsaEncryptor encryptor, String password) throws Exception {
		// The password unlocks the private key, and the certificate chain becomes the X.509
		// CertPath that JarSigner.Builder needs. The signer name CERT gives META-INF/CERT.SF and
		// CERT.RSA.
		JarSigner signer = new JarSigner.Builder(encryptor.getPrivateKey(password),
				CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(encryptor.getCertificateChain())))
				.digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("CERT").build();
		// Writes to a .part file and renames it afterwards, so a signing that fails part way
		// leaves no partial file at the release path.
		File signed = new File(project.releaseApkPath + ".part");
		try (ZipFile in = new ZipFile(unsignedApk); OutputStream out = new FileOutputStream(signed)) {
			signer.sign(in, out);
		}
		// renameTo reports failure by returning false rather than throwing; that result is turned
		// into a build error here.
		if (!signed.renameTo(new File(project.releaseApkPath))) throw new SketchBuildException("Cannot write " + project.releaseApkPath);
	}

	private void dex(List<File> inputs, File output, OutputMode mode, boolean intermediate) throws SketchBuildException {
		try {
			// The android jar and the JDK's classes are given as library files, so D8 resolves
			// references to them without dexing them.
			D8.run(D8Command.builder().addProgramFiles(inputs.stream().map(File::toPath).collect(Collectors.toList()))
					.addLibraryFiles(new File(androidJar).toPath()).addLibraryResourceProvider(JdkClassFileProvider.fromSystemJdk()).setMinApiLevel(MIN_API).setMode(CompilationMode.DEBUG)
					.setIntermediate(intermediate).setOutput(output.toPath(), mode).build());
		} catch (CompilationFailedException | IOException e) {
			// D8 failures and I/O errors both become one build error carrying the message.
			throw new SketchBuildException("d8: " + e.getMessage());
		}
	}

	private static List<File> list(File dir, String suffix) throws SketchBuildException {
		// Walks the whole tree, so files in package subfolders are found; try-with-resources
		// closes the stream.
		try (Stream<Path> paths = Files.walk(dir.toPath())) {
			return paths.map(Path::toFile).filter(f -> f.getName().endsWith(suffix)).collect(Collectors.toList());
		} catch (IOException e) {
			throw new SketchBuildException(e.getMessage());
		}
	}
}
