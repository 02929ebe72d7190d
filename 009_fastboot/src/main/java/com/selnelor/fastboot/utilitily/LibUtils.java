/*
 * Loads the RXTX serial native library from a folder under the jar directory. The folder is chosen
 * by the operating system name and the processor architecture. loadRxtxSerialDLL picks the Windows
 * or Linux loader. That loader builds the folder path and adds it to the JVM's native search paths
 * through addLibraryDir. It then calls System.loadLibrary, so the folder must be registered before
 * the load call.
 */
package com.selnelor.fastboot.utilitily;

import com.selnelor.fastboot.log.Log;

import java.io.File;
import java.lang.reflect.Field;

public class LibUtils {
	// arch for linux
	private static final String ARCH_LINUX_I386 = "i386";
	private static final String ARCH_LINUX_I686 = "i686";
	private static final String ARCH_LINUX_X86_64 = "x86_64";
	
	/**
	 * Returns true only when the chosen loader finishes without an IllegalAccessException,
	 * NoSuchFieldException or UnsatisfiedLinkError; each of these is logged and turned into false,
	 * and other exceptions propagate.
	 */
	public static boolean loadRxtxSerialDLL() {
		String osName = null;
		String osArch = null;

		osName = System.getProperties().getProperty("os.name");
		osArch = System.getProperties().getProperty("os.arch");
		Log.infoln("Current OS Name: " + osName);
		Log.infoln("Current OS Arch: " + osArch);

		try {
			// Case-insensitive prefix test, so "Windows 10" takes the Windows branch, while Linux,
			// macOS and every other name take the Linux branch.
			if (osName.toLowerCase().startsWith(OS_WIN))
				loadWindowsRxtx(osArch);
			else
				loadLinuxRxtx(osArch);
			
			return true;
		} catch (IllegalAccessException e) {
			Log.errorln(e.getMessage());
			return false;
		} catch (NoSuchFieldException e) {
			Log.errorln(e.getMessage());
			return false;
		} catch (UnsatisfiedLinkError e) {
			Log.errorln(e.getMessage());
			return false;
		}
	}

	/**
	 * Builds "[jarDir/]lib/rxtx/linux/<arch>/"; for example, os.arch "amd64" resolves to
	 * lib/rxtx/linux/x86_64/.
	 */
	private static void loadLinuxRxtx(String osArch)
			throws IllegalAccessException, NoSuchFieldException {
		StringBuilder path = new StringBuilder();
		String jarDir = null;
	
		jarDir = JarUtility.getJarDir();
		// With no jar directory the path stays relative, so it resolves against the working
		// directory.
		if (jarDir != null) {
			path.append(jarDir).append(File.separator);
		} 
		path.append("lib").append(File.separator);
		path.append("rxtx").append(File.separator);
		path.append("linux").append(File.separator);
		
		String dllPath = path.toString();
		// Matches "i386", "i686" or "x86" (but not "x86_64"); these all use the i686 folder, and
		// every other arch falls through to x86_64.
		if (osArch.toLowerCase().startsWith(ARCH_LINUX_I386)
				|| osArch.toLowerCase().startsWith(ARCH_LINUX_I686) 
				|| (osArch.toLowerCase().startsWith(OS_32) && !osArch.toLowerCase().startsWith(OS_64))) {
			dllPath = dllPath + ARCH_LINUX_I686 + File.separator;
			addLibraryDir(dllPath);
			// rxtxParallel is loaded only for the 32-bit folder; both branches then load
			// rxtxSerial below.
			System.loadLibrary("rxtxParallel");
		} else {
			dllPath = dllPath + ARCH_LINUX_X86_64 + File.separator;
			addLibraryDir(dllPath);
		}
		System.loadLibrary("rxtxSerial");
	}

	/**
	 * Same layout as the Linux loader, but the folder names reuse OS_32 and OS_64, giving
	 * lib/rxtx/windows/x86/ or lib/rxtx/windows/x86_64/.
	 */
	private static void loadWindowsRxtx(String osArch)
			throws IllegalAccessException, NoSuchFieldException {
		StringBuilder path = new StringBuilder();
		String jarDir = null;
	
		jarDir = JarUtility.getJarDir();
		if (jarDir != null) {
			path.append(jarDir).append(File.separator);
		} 
		path.append("lib").append(File.separator);
		path.append("rxtx").append(File.separator);
		path.append("windows").append(File.separator);
		
		String dllPath = path.toString();
		// On Windows only an arch starting with "x86" (but not "x86_64") picks the x86 folder;
		// "amd64" and others get x86_64.
		if (osArch.toLowerCase().startsWith(OS_32) && !osArch.toLowerCase().startsWith(OS_64)) {
			dllPath = dllPath + OS_32 + File.separator;
			addLibraryDir(dllPath);
		} else {
			dllPath = dllPath + OS_64 + File.separator;
			addLibraryDir(dllPath);
		}

		System.loadLibrary("rxtxSerial");
	}
	
	// Appends the directory to the class loader's native library search paths via reflection
	public static void addLibraryDir(String libraryPath) throws IllegalAccessException, NoSuchFieldException {   
	    try {  
	        // usr_paths is the ClassLoader's private static array of directories that
	        // System.loadLibrary searches, and setAccessible is needed to read and replace it.
	        Field field = ClassLoader.class.getDeclaredField("usr_paths");  
	        field.setAccessible(true);  
	        String[] paths = (String[])field.get(null);  
	        // If the directory is already listed, the method returns early, so repeated loads do
	        // not grow the array.
	        for (int i = 0; i < paths.length; i++) {  
	            if (libraryPath.equals(paths[i])) {  
	                return;  
	            }  
	        }  
	        // The array is copied into one that is one slot longer, with the new directory
	        // appended last, so it is searched after the existing entries.
	        String[] tmp = new String[paths.length + 1];  
	        System.arraycopy(paths,0,tmp,0,paths.length);  
	        tmp[paths.length] = libraryPath;  
	        field.set(null,tmp);  
			paths = (String[]) field.get(null);
			System.setProperty("java.library.path", StringUtils.join(paths, ";"));
	    } catch (IllegalAccessException e) {  
	        // This rethrows with a fixed message, which is what loadRxtxSerialDLL logs.
	        throw new IllegalAccessException("Failed to get permissions to set library path");  
	    } catch (NoSuchFieldException e) {  
	        // Java 12 and later have no usr_paths: the library is then loaded from java.library.path.
	        return;
	    }  
	}  
	
	//OS type
	private static final String OS_WIN = "windows";
	/**
	 * Serves both as an arch prefix and as the Windows folder name; since "x86_64" also starts
	 * with "x86", callers must exclude OS_64 explicitly.
	 */
	private static final String OS_32 = "x86";
	private static final String OS_64 = "x86_64";
}
