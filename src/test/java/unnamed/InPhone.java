package unnamed;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside the phone: starts the MIDlet once in a headless MicroEmulator (the way
 * its window starts it, with its MIDlet class loader serving classes and resources as a phone
 * does) and loads the test class through that class loader, so the test reaches the running
 * program's own classes. The emulator's loader reads class files as old as CLDC's: tests use no
 * lambdas, and their @Test marks are read from the host's copy of the class.
 */
public class InPhone extends BlockJUnit4ClassRunner {
	private static ClassLoader loader;
	private static final Map<String, Class<?>> hostCopies = new HashMap<String, Class<?>>();

	public InPhone(Class<?> testClass) throws InitializationError {
		super(reload(testClass));
	}

	private static synchronized Class<?> reload(Class<?> testClass) throws InitializationError {
		try {
			if (loader == null) {
				new File(System.getProperty("fsroot"), "c").mkdirs();
				Gateway.writeHostsFile();
				org.microemu.app.Headless.main(new String[] { "--impl", "standin.FileSystemRoot", "--appclasspath",
						System.getProperty("classes.dir"), "shm.mobile.shMessengerPlatinum.Main" });
				loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
				((MIDletClassLoader) loader).addURL(new File(System.getProperty("test.classes.dir")).toURI().toURL());
			}
			hostCopies.put(testClass.getName(), testClass);
			return loader.loadClass(testClass.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}

	protected List<FrameworkMethod> computeTestMethods() {
		Class<?> inPhone = getTestClass().getJavaClass();
		List<FrameworkMethod> tests = new ArrayList<FrameworkMethod>();
		try {
			for (Method m : hostCopies.get(inPhone.getName()).getMethods()) {
				if (m.getAnnotation(Test.class) != null) {
					tests.add(new FrameworkMethod(inPhone.getMethod(m.getName())));
				}
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
		Collections.sort(tests, new Comparator<FrameworkMethod>() {
			public int compare(FrameworkMethod a, FrameworkMethod b) {
				return a.getName().compareTo(b.getName());
			}
		});
		return tests;
	}
}
