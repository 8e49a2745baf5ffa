package oracle.goldengate.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigClassPath {

	private static final Logger logger = LoggerFactory.getLogger(ConfigClassPath.class);

	private static final String BOOTSTRAP_JAR = "ggjava.jar";

	private static final String CLASSPATH_KEY = "Class-Path";

	// Parameters to invoke add URL methods
	private static final Class<?>[] parameters;

	private static final URLClassLoader sysClassLoader;
	private static URLClassLoader currClassLoader;
	static {
		// Where the system loader is not a URLClassLoader (Java 9 and later), URLs are added to a
		// loader of our own over it, which becomes the context loader of the threads that add.
		ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
		sysClassLoader = systemLoader instanceof URLClassLoader ? (URLClassLoader) systemLoader
				: new AddableClassLoader(systemLoader);
		currClassLoader = sysClassLoader;	
		// Set the system property contextClassLoader=true to add URLs to, and list URLs from, the
		// thread context loader at class load time instead.
		if(Boolean.parseBoolean(System.getProperty("contextClassLoader", "false"))) {
			switchToContextClassLoader();
		}
		
		// Parameters to invoke add URL methods
		parameters = new Class[] { URL.class };			
	}		
	
	private ConfigClassPath() {
	}

	/**
	 * A URLClassLoader whose addURL is public, as the protected one cannot be reached by
	 * reflection on Java 17.
	 */
	private static final class AddableClassLoader extends URLClassLoader {
		AddableClassLoader(ClassLoader parent) {
			super(new URL[0], parent);
		}

		@Override
		public void addURL(URL url) {
			super.addURL(url);
		}
	}

	private static void switchToContextClassLoader() {
		// Reads the context loader of whichever thread first initialises this class; it is used
		// only where it is a URLClassLoader.
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		if (contextLoader instanceof URLClassLoader) {
			currClassLoader = (URLClassLoader) contextLoader;
		}
	}

	/**
	 * Add the file name to the list of Class Path URLs.
	 * 
	 * @param classpathUrls
	 * @param file
	 */
	static void addFileToList(List<URL> classpathUrls, String file) {
		try {
			classpathUrls.add(new File(file).toURI().toURL());
			logger.trace("Adding file to list: " + file);
		} catch (Exception e) {
			logger.error("Exception adding the file to the classpath: " + file, e);
		}
	}

	/**
	 * Add all jar-file entries in the listed folders to the list of Class Path
	 * URLs.
	 * 
	 * @param classpathUrls
	 * @param pathlist
	 */
	static void addJarsInFoldersToList(List<URL> classpathUrls, String pathlist) {
		logger.trace("Adding paths to existing list of URLs: " + pathlist);
		// Folders that do not exist or cannot be listed are skipped without any message, unlike in
		// addJarsInFoldersToClassPath.
		List<String> tmpPaths = Convert.stringToArray(pathlist);
		for (String path : tmpPaths) {
			File folder = new File(path);
			logger.trace("Adding path (to be added to classpath): " + path);
			File[] files = folder.listFiles(); // retrieving the path files.
			if (files == null) {
				continue;
			}
			for (int i = 0; i < files.length; i++) {
				// Searching for .jar files and adding them to the List.
				if (files[i].getName().endsWith(".jar"))
					addFileToList(classpathUrls, files[i].getAbsolutePath());
			}

		}
	}

	/**
	 * Add each path of the path list to the list of Class Path URLs.
	 * 
	 * @param classpathUrls
	 * @param pathlist
	 */
	static void addPathToList(List<URL> classpathUrls, String pathlist) {
		logger.debug("Adding pathlist to classpath: " + pathlist);
		List<String> paths = Convert.stringToArray(pathlist);
		for (String path : paths) {
			addFileToList(classpathUrls, path);
		}
	}

	/**
	 * Adds the content pointed by the URL to the classpath.
	 * 
	 * @param u
	 *            The URL pointing to the content to be added
	 * @throws IOException
	 */
	public static void addURL(URL u) throws IOException {

		URLClassLoader loader = currClassLoader;
		Class<?> sysclass = URLClassLoader.class;

		if (loader instanceof AddableClassLoader) {
			logger.debug(" ...adding to classpath: url=\"" + u + "\"");
			((AddableClassLoader) loader).addURL(u);
			Thread.currentThread().setContextClassLoader(loader);
			return;
		}
		try {
			// Uses reflection because addURL is protected on URLClassLoader. Any failure,
			// including access being refused or the loader not being a URLClassLoader, becomes an
			// IOException.
			Method method = sysclass.getDeclaredMethod("addURL", parameters);
			method.setAccessible(true);

			logger.debug(" ...adding to classpath: url=\"" + u + "\"");

			method.invoke(loader, new Object[] { u });
		} catch (final Throwable t) {
			throw new IOException("Could not add URL to classloader: " + t.getLocalizedMessage(), t);
		}
	}

	/**
	 * Adds the content of a file to the classpath.
	 * 
	 * @param strfile
	 *            the path to the file to add to the classpath
	 * @throws IOException
	 */
	public static void addFileToClassPath(String strfile) throws IOException {

		// Errors are logged and not thrown, despite the throws clause, so callers never see an
		// IOException from a bad single entry.
		try {
			logger.trace("Attempt create a file to the classpath, from the string: '" + strfile + "'");
			File f = new File(strfile);
			logger.trace("Attempt to add the file to the classpath: '" + f.getAbsolutePath() + "'");
			URL u = f.toURI().toURL();
			ConfigClassPath.addURL(u);
			logger.trace("Added file/dir to classpath: " + strfile + " (as URL=" + u + ")");
		} catch (Exception e) {

			logger.error("Exception while adding file to classpath: " + strfile, e);
		}
	}

	/**
	 * Iterate through the content of a folder, looking for jars to add to the
	 * classpath.
	 * 
	 * @param pathlist
	 * @throws IOException
	 */
	public static void addJarsInFoldersToClassPath(String pathlist) throws IOException {
		logger.trace("Adding files in pathlist folders to classpath: " + pathlist);
		List<String> tmpPaths = Convert.stringToArray(pathlist);
		for (String path : tmpPaths) {
			File folder = new File(path);
			// A missing folder stops the whole list at that point; folders after it are not
			// processed.
			if (!folder.exists()) {
				String msg = "Classpath directory does not exist: '" + path + "'";
				logger.warn(msg);
				throw new IOException(msg);
			}
			logger.debug("Adding path to classpath: " + path);
			File[] files = folder.listFiles();
			if (files == null) {
				continue;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().endsWith(".jar")) {
					logger.trace("Attempt to get absolute path of file: (" + (i + 1) + " of " + files.length + ") '"
							+ files[i] + "'");
					try {
						ConfigClassPath.addFileToClassPath(files[i].getAbsolutePath());
					} catch (IOException ioe) {
						logger.warn("Unable to get absolute path for file: " + files[i] + ". " + ioe.getLocalizedMessage());
						throw (ioe);
					}
				}
			}
		}
	}

	/**
	 * Add each file or folder of the path list to the classpath.
	 * 
	 * @param pathlist
	 * @throws IOException 
	 */
	public static void addFilesAndFoldersToClassPath(String pathlist) throws IOException {
		logger.debug("Adding pathlist to classpath: " + pathlist);
		List<String> tmpPaths = Convert.stringToArray(pathlist);
		for (String path : tmpPaths) {
			ConfigClassPath.addFileToClassPath(path);
		}
	}

	/**
	 * A classpath item can be a file, or a folder. If a folder path ends with an
	 * asterisk, then the jar files in that folder are added to the classpath.
	 * 
	 * @param pathlist
	 *            A list of items to add to the classpath, separated by the
	 *            path separator or by commas.
	 * @throws IOException 
	 */
	public static void addToClassPath(String pathlist) throws IOException {
		logger.debug("=== Add to classpath: \"" + pathlist + "\"");
		String delim = "[" + System.getProperty("path.separator") + ",]";
		List<String> tmpPaths = Convert.stringToArray(pathlist,delim);

		for (String path : tmpPaths) {
			// Check to see if we are adding one or a group of jars
			if (path.endsWith("*")) {
				// Adding a set of jars in a single folder.
				String dir = path.substring(0, path.length() - 1); // resolves the path to the folder.
				logger.trace("Begin adding all jars in folder to classpath: " + dir);
				addJarsInFoldersToClassPath(dir);
				logger.trace("Added to classpath: " + dir);
			} else {
				// Adding a single jar (or folder)
				logger.trace("Begin adding to classpath: " + path);
				addFileToClassPath(path);
				logger.trace("Added to classpath: " + path);
			}
		}
	}

	/**
	 * Prints the path, and files in the classpath, and reports duplicate classes.
	 */
	public static void logClasspath() {
		
		URLClassLoader loader = currClassLoader;

		logger.debug("Classpath in effect:");

		URL[] urls = loader.getURLs();
	    List<File> pathFiles = new ArrayList<File>();
	    
		for (URL url : urls) {
			// The URI form decodes escapes such as "%20" for a space in a folder name.
			File pathFile = new File(normalizePathName(URI.create(url.toString()).getPath()));
			pathFiles.add(pathFile);
			// Handle bootstrap jar manifest class path entry if present		
			if(pathFile.getAbsolutePath().endsWith(BOOTSTRAP_JAR)) {
				pathFiles.addAll(getBootstrapPaths(pathFile));				
			}
		}
		
		// Log all class paths
		for (File pathFile : pathFiles) {
			logger.debug("..."+pathFile.getAbsolutePath());
		}
		
		logger.debug("Scanning "+urls.length+" Classpath Entries for Duplicate Classes");
		int jars = 0;
		int dirs = 0;
		
		Map<String,String> classMap = new LinkedHashMap<String,String>();
		List<String> dupClasses  = new ArrayList<String>();
		for(File pathFile : pathFiles) {
			if(!pathFile.exists()) {
				logger.debug("...Ignoring Class Path Entry "+pathFile.getAbsolutePath()+" it does not exist");
				continue;	
			}
			// Process it as a jar file or directory
			String jarFileName = pathFile.getAbsolutePath();
			if(jarFileName.endsWith(".jar")) {
				jars++;
				// Its a jar file
				JarFile jarFile = null;
				try {
					jarFile = new JarFile(pathFile);
				} catch(FileNotFoundException fnf) {
					logger.debug("...Missing Jar File, Skipping");
					continue;
				} catch (IOException e) {
					logger.error("...IO Error reading Jarfile "+jarFileName+", Skipping",e);
					e.printStackTrace();
					continue;
				}
				// Print Manifest info
				if(logger.isTraceEnabled()) {
					Manifest manifest = null;
					try {
						manifest = jarFile.getManifest();
					} catch (IOException e) {
						logger.trace("...IOError reading Manifest "+jarFileName+", Skipping");
						// A manifest read error skips the class scan for this jar, which is closed.
						try {
							jarFile.close();
						} catch (IOException ce) {
							logger.error("IO Error closing jar file "+jarFileName,ce);
						}
						continue;
					}
					if(manifest != null) {
						logger.trace("...Manifest for jar file "+jarFileName+" Contents:");
						Attributes mainAttribs = manifest.getMainAttributes();
						Set<Object> keys = mainAttribs.keySet();
						for(Iterator<Object> iter = keys.iterator(); iter.hasNext(); ) {
							Object key = iter.next();
							Object val = mainAttribs.get(key);
							logger.trace("......"+key+" = "+val);
						}
					} else {
						logger.trace("...Jar file "+jarFileName+" does not contain a Manifest.");
					}
				}
				
				// Process all classes
				Enumeration<JarEntry> entries = jarFile.entries();
				// Counts are kept per jar being scanned, keyed by the earlier location that first
				// supplied each class, so the summary below names each earlier source once.
				Map<String,Integer> collisionMap = new LinkedHashMap<String,Integer>(); 
				while(entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					String className = entry.getName();
					if(className.endsWith(".class")) {
						if(!classMap.containsKey(className)) {
							classMap.put(className, jarFileName); // its Unique, note where it came from
						} else {
							String pathName = classMap.get(className);
							// Every clash with another source is recorded and counted, the first one
							// included.
							if(!jarFileName.equals(pathName)) {
								dupClasses.add("Class "+className+" in jar file "+jarFileName+" Already Exists in the classpath from "+pathName);
								Integer times = collisionMap.containsKey(pathName) ? collisionMap.get(pathName) : 0;
								times++;
								collisionMap.put(pathName,times);
							}							
						}						
					}										
				}
				Set<String> keySet = collisionMap.keySet();
				for(Iterator<String> iter = keySet.iterator(); iter.hasNext(); ) {
					String key = iter.next();
					Integer times = collisionMap.get(key);
					if(times > 0) {
						logger.debug("...Jar File "+jarFileName+" has "+times+" class collsions with "+key);												
					}					
				}
				
				try {
					jarFile.close();
				} catch (IOException e) {
					logger.error("IO Error closing jar file "+jarFileName,e);
				} 
				
			} else if(pathFile.isDirectory()) {
				dirs++;
				String baseName = pathFile.getAbsolutePath() + File.separatorChar;
				// Process all classes
				recursePath(pathFile,baseName,classMap,dupClasses);
			} else {
				logger.debug("...Ignoring Class Path Entry "+pathFile.getAbsolutePath());
			}			
		} // classpath loop
		// Duplicate details are written only at trace level, while the total is written at debug
		// level.
		if(!dupClasses.isEmpty()) {
			// Print out duplicates
			logger.trace("The following Duplicate classes Found:");
			for(Iterator<String> iter = dupClasses.iterator(); iter.hasNext(); ) {
				String clash = iter.next();
				logger.trace("..."+clash);
			}
		} else {
			logger.debug("No Duplicate classes Found.");
		}
		logger.debug(classMap.size()+" classes were scanned from "+jars+" jar files and "+dirs+" directories with "+dupClasses.size()+" duplicates");
	}
	
	/**
	 * Processes a class dir
	 * @param file
	 * @param baseName
	 * @param classMap
	 * @param dups
	 */
	private static void recursePath(File file,String baseName, Map<String,String> classMap,List<String> dups) {
		
		String pathName = normalizePathName(file.getAbsolutePath());
		File[] files = file.listFiles(); 
		if(files == null) {
			return;
		}
		for(File f : files) {
			if(f.isDirectory()){
				recursePath(f,baseName,classMap,dups);		
			} else {
				String className = f.getAbsolutePath();
				if(className.endsWith(".class")) {
					// The class name in the dir needs to be changed to look the same as a name in a jar
					String normalizedName = className.substring(baseName.length());					
					// Jar entry names always use '/' as separator, unlike File.separatorChar on Windows
					if(!Util.isUnix()){
						// Makes directory class names match jar entry names, for example
						// "com\\x\\A.class" becomes "com/x/A.class", so the same key in classMap
						// catches clashes between a jar and a folder.
						normalizedName = normalizedName.replace(File.separatorChar, '/');
					}										
					if(!classMap.containsKey(normalizedName)) {
						classMap.put(normalizedName, f.getAbsolutePath()); // its Unique, note where it came from
					} else {
						dups.add("Class "+normalizedName+" in directory "+pathName +" Already Exists in the classpath from  "+classMap.get(normalizedName));
					}						
				}								
			}
		}
	}

	/**
	 * Get bootstrapped paths
	 * @param bootstrapJar 
	 * @return List of paths to add
	 */
	private static List<File>getBootstrapPaths(File bootstrapJar) {
		List<File> ret = new ArrayList<File>();
		JarFile jarFile = null;
		Manifest manifest = null;
		try {
			jarFile = new JarFile(bootstrapJar);
		} catch (IOException e) {
			return ret;
		} 
		try {
			manifest = jarFile.getManifest();
		} catch (IOException e) {
			logger.error("IO Error reading manifest for jar file "+bootstrapJar.getAbsolutePath(),e);
		} 
		try {
			jarFile.close();
		} catch (IOException e) {
			logger.error("IO Error closing jar file "+bootstrapJar.getAbsolutePath(),e);
		} 
		if(manifest == null) {
			return ret;
		}
		Attributes mainAttribs = manifest.getMainAttributes();
		String pathString = mainAttribs.getValue(CLASSPATH_KEY);
		if(pathString == null) {
			return ret;
		}
		String basePath = normalizePathName(bootstrapJar.getAbsolutePath());
		// Trims the jar's own file name, so "/opt/gg/ggjava.jar" gives the folder "/opt/gg/".
		basePath = basePath.substring(0,basePath.length()-BOOTSTRAP_JAR.length());
		// Manifest Class-Path entries are separated by spaces; each token is appended to the base
		// as it stands, so absolute entries also get the base prefix.
		StringTokenizer st = new StringTokenizer(pathString," ");
		while(st.hasMoreTokens()) {
			String name = basePath + st.nextToken();
			File f = new File(name);
			ret.add(f);
		}		
		return ret;
	}
	
	/**
	 * Normalize a path name.
	 * @param name
	 * @return the normalized path name, or the given name if it cannot be normalized
	 */
	private static String normalizePathName(String name){
		File file = new File(name);
		String normalizedName = name;
		try{
			// Makes the path absolute and removes "." and ".." parts. If anything fails, the raw
			// name is returned unchanged.
			Path path = FileSystems.getDefault().getPath(file.getAbsolutePath());
			normalizedName = path.normalize().toString();
		} catch(Exception e){
			logger.error("Error normalizing path name",e);			
		}		
		return normalizedName;
	}
	
}
