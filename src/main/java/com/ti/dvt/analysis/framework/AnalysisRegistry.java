package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.ui.Logger;
import com.ti.dvt.util.install.Install;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Registry of the Analysis Libraries.
 * <p>
 * This resolves the factory and user library locations of the Analysis
 * Features and Data Providers (Analysis Macros).
 * </p>
 *
 */
public class AnalysisRegistry {

	/**
	 * The platform path-list separator, ";" on Windows and ":" elsewhere. In the joined string
	 * every directory is followed by it, including the last.
	 */
	public static final String DELIMITER = File.pathSeparator;

	private static final String ANALYSIS_FEATURES_DIR = "AnalysisFeatures";
	private static final String DATA_PROVIDERS_DIR = "DataProviders";

	private static final String ANALYSIS_SOLUTIONS_TEMP_PATH = "AnalysisSolutionsTemp";

	/**
	 * Appended with no separator, so the folder name is joined directly to the string the DVT
	 * directory lookup returns.
	 */
	private static String factoryLibraryLocation = Install.getDVTDirectory() + "AnalysisLibrary";
	private static ArrayList<String> userLibraryLocations = new ArrayList<String>();

	/**
	 * Result of the latest findDuplicates scan. It is reset at the start of each scan.
	 */
	private static boolean foundDuplicates = false;

	// Analysis libraries abbreviation.
	enum AnalysisLibrary {
		ANALYSIS_FEATURE("AF"), DATA_PROVIDER("DP");

		private final String abbrev;

		AnalysisLibrary(
				String abbreviation) {
			this.abbrev = abbreviation;
		}

		String getAbbrev() {
			return abbrev;
		}
	}

	static String getInstallPath() {
		return Install.getInstallDirectory();
	}

	public synchronized static void addUserLibraryLocation(
			String libraryLocation) {
		userLibraryLocations.add(withoutTrailingSeparator(libraryLocation));

		findDuplicates(); // User Library has just been modified.
	}

	public synchronized static void removeUserLibraryLocation(
			String libraryLocation) {
		// Matched with equals against the stored strings, after the same trailing separator strip
		// as addUserLibraryLocation. Only the first equal entry is removed, so a location added
		// twice needs two removals.
		userLibraryLocations.remove(withoutTrailingSeparator(libraryLocation));
	}

	private static String withoutTrailingSeparator(String libraryLocation) {
		String temp = libraryLocation;
		// Strips one trailing separator, so "C:\lib\" is stored as "C:\lib". Only one is removed,
		// and the path is otherwise kept as given.
		if (temp.endsWith(File.separator)) {
			temp = temp.substring(0, temp.length() - File.separator.length());
		}
		return temp;
	}

	public synchronized static void clearAllUserLibraryLocations() {
		// Does not rescan. foundDuplicates keeps the last scan's result until the next lookup.
		userLibraryLocations.clear();
	}

	public synchronized static String getAnalysisFeatureLibraryDirs() {
		findDuplicates(); // Analysis libraries are being used for use or usable
							// check.
		return getAllLibraryDirsAsStringFor(AnalysisLibrary.ANALYSIS_FEATURE);
	}

	public synchronized static String getDataProviderLibraryDirs() {
		findDuplicates(); // Analysis libraries are being used for use or usable check.
		return getAllLibraryDirsAsStringFor(AnalysisLibrary.DATA_PROVIDER);
	}

	/**
	 * Resolve absolute path for Analysis Feature or Data Provider.
	 * 
	 * @param analysisFeatureName
	 *            Analysis Feature or Data Provider to resolve absolute path for.
	 * @param analysisLibrary
	 *            Indicates whether Analysis Feature or Data Provider.
	 * 
	 * @return The absolute path of the Analysis Feature or Data Provider.
	 */
	synchronized static String resolveAbsolutePathFor(String analysisFeatureName, AnalysisLibrary analysisLibrary) {

		String absolutePath = null;

		findDuplicates(); // Analysis libraries are being used for use or usable check.

		// The factory directory comes first, then user locations in the order added. The first
		// existing match wins, so a factory macro shadows a user macro of the same name.
		ArrayList<String> libraryDirs = getAllLibraryDirsFor(analysisLibrary);
		Iterator<String> iterator = libraryDirs.iterator();

		while (iterator.hasNext() == true) {
			String libraryDir = iterator.next();

			String testAbsolutePath = libraryDir + File.separator + analysisFeatureName;
			File testFile = new File(testAbsolutePath);
			if (testFile.exists()) {
				absolutePath = testAbsolutePath;
				break;
			}
		}

		// Didn't find it. Print error ...
		if (absolutePath == null) {
			// The enum name is joined to the macro name with no space, as in "ANALYSIS_FEATUREMyAF
			// not found in [...]". Null is returned.
			Logger.error(analysisLibrary.toString() + analysisFeatureName + " not found in " + libraryDirs.toString());
		}

		return absolutePath;
	}

	/**
	 * Get all library directories as a string for an analysis library.
	 * 
	 * @param analysisLibrary
	 *            Indicates Analysis Feature or Data Provider.
	 * 
	 * @return string containing library directories, each followed by
	 *         DELIMITER
	 */
	private static String getAllLibraryDirsAsStringFor(AnalysisLibrary analysisLibrary) {

		StringBuilder libraryDirsAsStringBuilder = new StringBuilder();

		ArrayList<String> libraryDirs = getAllLibraryDirsFor(analysisLibrary);

		// Concatenate the directories that exist.
		Iterator<String> iterator = libraryDirs.iterator();
		while (iterator.hasNext() == true) {
			String libraryDir = iterator.next();

			File libraryDirFile = new File(libraryDir);
			// Missing directories are left out of the string. Example: with only the factory
			// directory present, the result is that one path followed by DELIMITER.
			if (libraryDirFile.exists()) {
				libraryDirsAsStringBuilder.append(libraryDir).append(DELIMITER);
			}
		}

		return libraryDirsAsStringBuilder.toString();
	}

	/**
	 * Get library directory for an analysis library.
	 * 
	 * <pre>
	 * Libraries are searched in the following order:
	 * 1. Factory Specified
	 * 2. User Specified
	 * </pre>
	 * 
	 * @param analysisLibrary
	 *            Indicates Analysis Feature or Data Provider.
	 * 
	 * @return ArrayList of library directories used
	 */
	private synchronized static ArrayList<String> getAllLibraryDirsFor(AnalysisLibrary analysisLibrary) {
		// Existence is not checked here. With two user locations this returns three paths, factory
		// first.
		ArrayList<String> libraryDirs = new ArrayList<String>();

		ArrayList<String> libraryLocations = new ArrayList<String>();
		// 1. Factory Library Location (implicitly specified)
		libraryLocations.add(factoryLibraryLocation);

		// 2. User Library Location (explicitly specified)
		libraryLocations.addAll(userLibraryLocations);

		Iterator<String> iterator = libraryLocations.iterator();

		while (iterator.hasNext() == true) {
			String libraryLocation = iterator.next();
			String libraryDir = null;

			// Get Libraries Directories associated with each analysis library.
			switch (analysisLibrary) {
			case ANALYSIS_FEATURE:
				// AnalysisFeatures
				libraryDir = libraryLocation + File.separator + ANALYSIS_FEATURES_DIR;
				break;

			case DATA_PROVIDER:
				// DataProviders
				libraryDir = libraryLocation + File.separator + DATA_PROVIDERS_DIR;
				break;
			}

			// Append to list of libraries being used.
			libraryDirs.add(libraryDir);
		}

		return libraryDirs;
	}

	/**
	 * Find duplicate Analysis Macros in Analysis Libraries.
	 * <p>
	 * Analysis Libraries can be used, but should be flagged in UI to warn user
	 * first if duplicates exist.
	 * </p>
	 * <p>
	 * This method will be called by methods that require Analysis Macro or UI that can
	 * display a warning message.
	 * </p>
	 */
	static synchronized void findDuplicates() {

		// 1. Put all Analysis Macro Names for both libraries into an array list.

		// First collect all library directories
		ArrayList<String> libraryDirs = new ArrayList<String>();
		// Feature and provider names are pooled, so an Analysis Feature and a Data Provider with
		// the same name also count as duplicates.
		libraryDirs.addAll(getAllLibraryDirsFor(AnalysisLibrary.ANALYSIS_FEATURE));
		libraryDirs.addAll(getAllLibraryDirsFor(AnalysisLibrary.DATA_PROVIDER));

		// Then collect all Analysis Macro names from all the library directories.
		ArrayList<String> analysisMacroNames = new ArrayList<String>();
		Iterator<String> iterator = libraryDirs.iterator();

		while (iterator.hasNext() == true) {
			String libraryDir = iterator.next();

			File dirFile = new File(libraryDir);
			String[] currentFiles = dirFile.list();

			// Check for no files (or not a directory?).
			if (currentFiles == null) {
				// File.list returns null for a path that is missing or is not a directory, and
				// such entries add no names.
				continue;
			}

			// Name of all Analysis Macros.
			analysisMacroNames.addAll(Arrays.asList(currentFiles));
		}

		// 2. Compare entire list for duplicates.

		foundDuplicates = false;

		// For each pair of equal names, warn and flag that duplicates exist.
		for (int i = 0; i < analysisMacroNames.size(); i++) {
			// Every equal pair is reported, so a name found in three places logs three warnings.
			for (int j = i + 1; j < analysisMacroNames.size(); j++) {
				if (analysisMacroNames.get(i).equals(analysisMacroNames.get(j)) == true) {
					Logger.warn("Analysis Libraries contain duplicates of Analysis Macro '" + analysisMacroNames.get(i)
							+ "'! The duplicate Analysis Macro may not be usable.");
					foundDuplicates = true;
				}
			}
		}

	}

	/**
	 * Test for whether duplicates previously found.
	 * <p>
	 * Analysis Libraries can be used, but should be flagged in UI to warn user
	 * first if duplicates exist.
	 * </p>
	 * 
	 * @return true if duplicate Analysis Macros found, otherwise false if no duplicates.
	 */
	public synchronized static boolean foundDuplicates() {
		return foundDuplicates;
	}

	static String getAnalysisSolutionsTempPath() {
		String analysisSolutionsTempPath;

		analysisSolutionsTempPath = Install.getWorkspaceDVTDirectory() + ANALYSIS_SOLUTIONS_TEMP_PATH;

		File analysisSolutionsTempDir = new File(analysisSolutionsTempPath);

		// If path doesn't exist then create it.
		if (false == analysisSolutionsTempDir.exists()) {

			boolean mkdirsReturnedSuccess = false;

			try {
				// mkdirs also creates missing parents. A false result or a SecurityException makes
				// this method return null.
				mkdirsReturnedSuccess = analysisSolutionsTempDir.mkdirs();
			} catch (SecurityException securityException) {
				Logger.error("Could not create " + ANALYSIS_SOLUTIONS_TEMP_PATH + " directory: " + analysisSolutionsTempPath,
						securityException);
				return null;
			}

			if (false == mkdirsReturnedSuccess) {
				Logger.error("Could not create " + ANALYSIS_SOLUTIONS_TEMP_PATH + " directory: " + analysisSolutionsTempPath);
				return null;
			}
		}

		return analysisSolutionsTempPath;
	}
}
