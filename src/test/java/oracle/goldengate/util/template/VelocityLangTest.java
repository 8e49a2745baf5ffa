/*
 * Tests a Velocity-backed TemplateLanguage end to end. Each test writes a template to a temporary
 * folder through engine, then fills the context, renders and checks the output. Further tests
 * cover byte metrics, context iteration, strict versus lenient handling of undefined references,
 * and rejection of FreeMarker.
 */
package oracle.goldengate.util.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.goldengate.util.DsMetric;

public class VelocityLangTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the template as t.vm in the test's own temporary folder and points
	 * file.resource.loader.path there, so the engine resolves "t.vm" relative to it; init runs
	 * before the caller touches the context.
	 */
	private TemplateLanguage engine(String template, Properties props) throws Exception {
		Files.write(new File(tmp.getRoot(), "t.vm").toPath(), template.getBytes(StandardCharsets.UTF_8));
		props.setProperty("file.resource.loader.path", tmp.getRoot().getPath());
		// The engine is picked from the file name: ".vm" yields a VelocityLang, while ".ftl" later
		// fails on init.
		TemplateLanguage t = TemplateLanguageType.getEngine("t.vm");
		t.init(props);
		return t;
	}

	@Test
	public void appliesTheContextToATemplate() throws Exception {
		// The #if branch renders " No opt." only while opt is null, so the second apply, after opt
		// becomes "x", drops it.
		TemplateLanguage t = engine("Hello $name!#if($null.isNull($opt)) No opt.#end", new Properties());
		assertTrue(t instanceof VelocityLang);
		t.put("name", "World");
		t.put("opt", null);
		assertEquals("World", t.get("name"));
		t.apply();
		assertEquals("Hello World! No opt.", t.getString());
		t.put("opt", "x");
		StringWriter out = new StringWriter();
		t.apply(new PrintWriter(out));
		assertEquals("Hello World!", out.toString());
		assertEquals("x", t.remove("opt"));
		t.clear();
		assertFalse(t.iterator().hasNext());
	}

	@Test
	public void countsBytesThroughTheNgWriterAndStartsCleanAfterClearing() throws Exception {
		TemplateLanguage t = engine("Hi $name", new Properties());
		t.put("name", "Ann");
		DsMetric metric = new DsMetric();
		t.setMetrics(metric);
		t.apply(t.getNgWriter());
		// The buffered writer is flushed before reading, so all six bytes of "Hi Ann" reach the
		// metric.
		t.getNgWriter().flush();
		t.getWriter();
		assertEquals("Hi Ann", t.getString());
		assertEquals(6, metric.getDataSize());
		// After clearing, a second apply yields "Hi Ann" once, not appended to the earlier output.
		t.clearNgWriter();
		t.apply();
		assertEquals("Hi Ann", t.getString());
	}

	@Test
	public void iteratorRemovesTheEntryItReturned() throws Exception {
		TemplateLanguage t = engine("-", new Properties());
		t.put("a", 1);
		t.put("b", null);
		Iterator<TemplateLanguage.ContextEntry> it = t.iterator();
		String first = it.next().getKey();
		// Removes only the entry that next just returned; the loop then checks that key is gone.
		it.remove();
		int left = 0;
		for (TemplateLanguage.ContextEntry e : t) {
			assertFalse(first.equals(e.getKey()));
			left++;
		}
		assertEquals(2, left);
		// ContextEntry is an inner class, so it needs an enclosing instance.
		assertEquals("key:b, value:null", t.new ContextEntry("b", null).toString());
		t.clear();
		assertNull(t.get("a"));
		assertFalse(t.iterator().hasNext());
	}

	@Test
	public void anUndefinedReferenceFailsUnlessThePropertiesAllowIt() throws Exception {
		TemplateLanguage strict = engine("Hi $nobody", new Properties());
		try {
			// With default properties an undefined reference throws MethodInvocationException.
			strict.apply();
			fail("undefined reference rendered");
		} catch (MethodInvocationException expected) {
		}
		Properties props = new Properties();
		// Points the engine at a classpath resource whose settings leave "$nobody" in the output
		// as written.
		props.setProperty(VelocityLang.VELOCITY_PROPERTIES_KEY, "/lenient-velocity.properties");
		TemplateLanguage lenient = engine("Hi $nobody", props);
		lenient.apply();
		assertEquals("Hi $nobody", lenient.getString());
		try {
			TemplateLanguageType.getEngine("t.ftl").init(new Properties());
			fail("freemarker supported");
		} catch (UnsupportedOperationException expected) {
		}
	}
}
