/*
 * Builds a performance-test sequence ("carnet") for a directory of capture acquisition files. The
 * directory comes from the CAPTURE_ACQ_FILES_DIR system property, or from a Swing directory
 * chooser when that property is unset or empty. createCarnet walks the directory for .capture_app
 * and .gekko_app files. It rewrites "Performance testing.seq" with a GETINFO line. Then, for each
 * file found, it fills two classpath log templates and appends a PMEXEC line that names the two
 * logs. addGetInfoCmd must run before any addToSeqFile call, since it truncates the file that
 * those calls append to.
 */
package fr.m2m.commandtest.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class GeneratePmCarnetApp {

	public static void main(String[] args) throws IOException {
		launchCarnetCreation();
	}

	private static void launchCarnetCreation() throws IOException {
		File directory;
		
		// A non-empty property value skips the dialog, so the tool can run without a display; the
		// path is used as given, without checking that it exists.
		String acquisitionDir = System.getProperty("CAPTURE_ACQ_FILES_DIR");
		if (acquisitionDir != null && !acquisitionDir.isEmpty()) {
			directory = new File(acquisitionDir);
		}
		else {
			String title = "Select a directory with one or more Capture acquisition files";
			directory = selectOneCaptureAcquisitionDirectory(title);
			if(directory==null) {
				System.err.println("Error: Need fullpath on a directory!");
				return;
			}
		}
				
		createCarnet(directory);
    }

	
    /** FileChooser that filters only keeping directory */
    public static final JFileChooser fc = new JFileChooser();
    static {
    	// The shared chooser opens in the JVM working directory the first time it is shown.
    	fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
    }
    private static File selectOneCaptureAcquisitionDirectory(String title) {
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.resetChoosableFileFilters();
        fc.addChoosableFileFilter(new FileFilter() {
            @Override public boolean accept(File f) { return f.isDirectory(); }
            @Override public String getDescription() { return "Capture acquisition directory"; }
        });
        // The same directory-only filter is also made the active one, so the dialog opens on it
        // rather than on another choosable filter.
        fc.setFileFilter(new FileFilter() {
            @Override public boolean accept(File f) { return f.isDirectory(); }
            @Override public String getDescription() { return "Capture acquisition directory"; }
        });
        fc.setDialogTitle(title);

        int returnVal = fc.showOpenDialog(null); // null -> parent of dialog
        // The selection is read before the return code is checked, but it is discarded on cancel.
        File selectedFile = fc.getSelectedFile();

        /* if the user cancels the selection then return null */
        if(returnVal != JFileChooser.APPROVE_OPTION) return null;
        return selectedFile;
    }

    
    
    private static List<Path> searchCaptureFiles(Path srcFolder) {
    	List<Path> captureFiles = null;
    	// The glob is matched against each file name alone, so matching files are found at any
    	// depth under srcFolder, not only at its top level.
    	PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher("glob:*.{capture_app,gekko_app}");
        try(Stream<Path> walk = Files.walk(srcFolder)) {
        	captureFiles = walk.
				        	filter(x -> pathMatcher.matches(x.getFileName())).
					        collect(Collectors.toList());           
        } catch (IOException e) {
            // On a walk failure the list stays null, which createCarnet treats the same as finding
            // no files.
            e.printStackTrace();
        }
       
        return captureFiles;
    }


    private static void createCarnet(File directory) {
        		
		List<Path> captureAcquisitions = searchCaptureFiles(directory.toPath());
		if(captureAcquisitions==null || captureAcquisitions.size()==0) {
			System.out.println("No Capture acquisition files found !");
			return;
		}
		
		// The sequence and every generated log are written in the selected directory, even for
		// capture files found in subdirectories.
		Path carnetFilePath = directory.toPath().resolve("Performance testing.seq");
		addGetInfoCmd(carnetFilePath);
    			    			
		for (Path captureFile : captureAcquisitions) {
			System.out.println("Process : " + captureFile.toString());
			
			// Strips only the last extension, so "run1.capture_app" gives "run1"; the glob
			// guarantees a dot is present.
			String captureFileNameWithoutExt = captureFile.getFileName().toString().substring(0, captureFile.getFileName().toString().lastIndexOf('.'));
			String folderName = directory.getName();
			
			Path part1LogPath = directory.toPath().resolve(captureFileNameWithoutExt + "_Part1.log");
			Path part2LogPath = directory.toPath().resolve(captureFileNameWithoutExt + "_Part2.log");
			
						
			ClassLoader classLoader = ClassLoader.getSystemClassLoader();
			Path part1ResourcePath;
			Path part2ResourcePath;
			try {
				// The templates are looked up on the system classpath and converted to file-system
				// paths on every iteration.
				part1ResourcePath = Paths.get(classLoader.getResource("TEMPLATE_Part1.log").toURI());
				part2ResourcePath = Paths.get(classLoader.getResource("TEMPLATE_Part2.log").toURI());
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
			
			createCarnetPart(captureFileNameWithoutExt, folderName, part1LogPath, part1ResourcePath);
			createCarnetPart(captureFileNameWithoutExt, folderName, part2LogPath, part2ResourcePath);
			
			// One PMEXEC line per capture file is appended after the single GETINFO line, which
			// starts the .seq afresh, so running the tool again leaves the same carnet.
			addToSeqFile(captureFileNameWithoutExt + "_Part1.log", captureFileNameWithoutExt + "_Part2.log", carnetFilePath, 50);
		}
	}

	private static void addGetInfoCmd(Path carnetFilePath) {
		// TRUNCATE_EXISTING empties any earlier sequence, so the file always starts with this
		// single GETINFO line.
		try (BufferedWriter writer = Files.newBufferedWriter(carnetFilePath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING );) {
			String text = "GETINFO	\"Get current version & platform\"";
			writer.write(text);
			writer.newLine();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}


	private static void addToSeqFile(String part1FileName, String part2FileName, Path carnetFilePath, int delay) {
		try (BufferedWriter writer = Files.newBufferedWriter(carnetFilePath, StandardOpenOption.CREATE, StandardOpenOption.APPEND );) {
			// Fields are tab-separated; for capture "run1" and delay 50 the line reads
			// "PMEXEC<TAB>run1_Part1.log<TAB>run1_Part2.log<TAB>50".
			String text = "PMEXEC	" + part1FileName + "	" + part2FileName + "	" + delay;
			writer.write(text);
			writer.newLine();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}

	private static void createCarnetPart(String captureFileNameWithoutExt, String folderName, Path partLog, Path partResource) {
		// The template is read with the platform default charset, while Files.newBufferedWriter
		// writes UTF-8.
		try(BufferedReader br = Files.newBufferedReader(partResource, Charset.defaultCharset()); 
				BufferedWriter writer = Files.newBufferedWriter(partLog, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING );) {
		    String line;
		    while ((line = br.readLine()) != null) {	    					    	
	    	    // With folder "acq" and capture "run1", "FOLDERNAME/FILENAME" becomes "acq/run1".
	    	    // FOLDERNAME is replaced first, so a folder name containing "FILENAME" would be
	    	    // substituted again.
	    	    String modifiedLine = line.replace("FOLDERNAME", folderName).replace("FILENAME", captureFileNameWithoutExt);
	            writer.write(modifiedLine);
	            writer.newLine();
		    }
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
}
