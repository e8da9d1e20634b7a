/*
 * Checks the tool end to end: each test writes input files under a fresh temporary folder, runs
 * MainClass.main on that folder's path, then reads back the rewritten file. The cases cover
 * duplicate OPF spine entries, -moz- copies of -webkit- lines in CSS, SMIL clip alignment, and
 * case-sensitive matching of file extensions.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool on a folder that each test makes, then reads the files it rewrote.
 */
public class MainClassTest {

	/**
	 * A new folder per test keeps one test's files out of the next test's run of main.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	File write(String name, String text) throws Exception{
		File f = new File(dir.getRoot(), name);
		// Creates subfolders such as OEBPS so that nested paths can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	String run(File f) throws Exception{
		// main processes the whole folder, so every input must be written before this call.
		MainClass.main(new String[]{dir.getRoot().getPath()});
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void opfKeepsFirstSpineEntryOfEachIdref() throws Exception{
		File f = write("OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package><spine>"
				+ "<itemref idref=\"ch1\"/><itemref idref=\"ch2\"/><itemref idref=\"ch1\"/><itemref idref=\"ch1\"/></spine></package>");
		// All whitespace is removed, so only elements and attributes are compared, not layout; of
		// ch1, ch2, ch1, ch1 only ch1 and ch2 remain.
		String out = run(f).replaceAll("\\s", "");
		assertEquals("<?xmlversion=\"1.0\"encoding=\"UTF-8\"?><package><spine><itemrefidref=\"ch1\"/><itemrefidref=\"ch2\"/></spine></package>", out);
	}

	@Test
	public void cssGainsMozCopyOnlyWhereMissing() throws Exception{
		String nl = System.lineSeparator();
		// Block b already has the -moz- form of its -webkit- line, so it must come out unchanged.
		String kept = "b {" + nl + "  -webkit-box-sizing: x;" + nl + "  -moz-box-sizing: x;" + nl + "}";
		File f = write("style.css", "a {" + nl + "  -webkit-transform: rotate(1deg);" + nl + "}" + nl + kept);
		assertEquals("a {" + nl + "  -webkit-transform: rotate(1deg);" + nl + "  -moz-transform: rotate(1deg);" + nl + "}" + nl + kept, run(f));
	}

	@Test
	public void cssSkipsLinesWithoutColonAndKeepsLfEndingsUnderAnyPlatformSeparator() throws Exception{
		// Saved so the finally block can restore it for later tests.
		String sep = System.getProperty("line.separator");
		System.setProperty("line.separator", "\r\n");				// as on Windows
		try{
			File f = write("a.css", "a {\n  background: -webkit-gradient(linear,\n    -webkit-x);\n  -webkit-transform: r;\n}\n");
			// Neither the background line nor the colonless "-webkit-x);" line gains a copy, and
			// the output keeps \n endings rather than \r\n.
			assertEquals("a {\n  background: -webkit-gradient(linear,\n    -webkit-x);\n  -webkit-transform: r;\n  -moz-transform: r;\n}\n", run(f));
		}finally{
			System.setProperty("line.separator", sep);
		}
	}

	@Test
	public void smilAlignsClipsOfOneSrcAndDropsExtraAttributes() throws Exception{
		File f = write("a.smil", "<smil><body>"
				+ "<audio id=\"a1\" src=\"a.mp3\" clipBegin=\"0s\" clipEnd=\"5.2s\" data-x=\"1\" foo=\"2\"/>"
				+ "<audio src=\"a.mp3\" clipBegin=\"5.0s\" clipEnd=\"9s\"/>"
				+ "<audio src=\"b.mp3\" clipBegin=\"1s\" clipEnd=\"2s\"/></body></smil>");
		String out = run(f);
		assertTrue(out, out.contains("<audio src=\"a.mp3\" clipBegin=\"0s\" clipEnd=\"5.2s\" />"));
		// The second a.mp3 clip now starts at 5.2s, the first clip's end, instead of 5.0s; id,
		// data-x and foo are gone.
		assertTrue(out, out.contains("<audio src=\"a.mp3\" clipBegin=\"5.2s\" clipEnd=\"9s\" />"));
		// b.mp3 is a different src, so its times stay as written.
		assertTrue(out, out.contains("<audio src=\"b.mp3\" clipBegin=\"1s\" clipEnd=\"2s\" />"));
		assertTrue(out, out.contains("<body>"));
	}

	@Test
	public void namesAreMatchedCaseSensitively() throws Exception{
		String opf = "<package><spine><itemref idref=\"c\"/><itemref idref=\"c\"/></spine></package>";
		String css = "a {\n-webkit-transform: x;\n}";
		File o = write("CONTENT.OPF", opf);
		File c = write("x.CSS", css);
		// Files ending in upper-case .OPF and .CSS are left exactly as written.
		assertEquals(opf, run(o));
		assertEquals(css, new String(Files.readAllBytes(c.toPath()), StandardCharsets.UTF_8));
	}
}
