package com.fenvavio.redstate.codegen;

import com.fenvavio.redstate.RedStateLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Shared output helpers for generators. Every file passed to writeStringBuf is recorded in
 * files_created.
 */
public abstract class CodeGen {

	/**
	 * The appendLine parameter named indent hides this field, which is why the field is referenced
	 * as CodeGen.indent.
	 */
	static final String indent = "    ";	
	private StringBuffer files_created = new StringBuffer();

	/**
	 * use the line separator of a given platform to append line to string
	 * also indent by amount
	 */
	protected void appendLine(int indent, StringBuffer sb, String line) {
		// An indent of 2 prefixes 8 spaces. Zero or a negative value prefixes nothing.
		for (int i = 0; i < indent; i++) {
			sb.append(CodeGen.indent);
		}
		sb.append(line);
		// Uses the host platform's separator, so generated line endings depend on the operating
		// system running the tool.
		sb.append(System.getProperty("line.separator"));
	}	
	
	protected void appendLine(StringBuffer sb, String line) {
		appendLine(0,sb,line);
	}
	
	/**
	 * Write a stringbuffer to a specified file.
	 * Used to write to workspace scoped file
	 * @param f
	 * @param buf
	 */
	protected void writeStringBuf(IFile f,StringBuffer buf) {
		// A null file or buffer writes nothing and is not recorded.
		if (f == null || buf == null)
			return;
		InputStream s = null;
		try {
			String contents = buf.toString();
			// ensure the data has the UTF-8 encoding
			byte[] buffer = contents.getBytes("UTF-8");
			s = new ByteArrayInputStream(buffer);		
			if (f.exists()) {
				// force = true overwrites even when the workspace is out of sync with the disk;
				// keepHistory = false skips local history.
				f.setContents(s, true, false, null);
			} else {
				f.create(s, false, null);
			}
		}  catch (UnsupportedEncodingException e) {
			MessageDialog.openError(null,"I/O error ","Unsupported Encoding Exception");
			RedStateLog.logError("Writing generated code file", e);
		}	catch (CoreException e) {
				String log = "Problem writing file: ";
				log += f;
				RedStateLog.logError(log, e);
				MessageDialog.openError(null,"I/O error ",log);
		} finally {
			// finally runs after errors too, so the list also contains files whose write failed.
			files_created.append(f.getLocation().toOSString());
			files_created.append('\n');
		}
	}
	/**
	 * Write a stringbuffer to a specified file location passed in as file store
	 * @param f
	 * @param buf
	 */
	protected  void writeStringBuf(IFileStore f,StringBuffer buf) {
		OutputStream os = null;
		try {
			// EFS.NONE truncates and overwrites the file; it does not append.
			os = f.openOutputStream(EFS.NONE, null);			
			os.write(buf.toString().getBytes("UTF-8"));				
		} catch (CoreException e) {
			String log = "Problem writing file: ";
			log += f;			
			RedStateLog.logError(log, e);
			MessageDialog.openError(null,"I/O error ",log);		
		} catch (UnsupportedEncodingException e) {
			String log = "Problem writing file: ";
			log += f;			
			RedStateLog.logError(log, e);
			MessageDialog.openError(null,"I/O error ",log);
		} catch (IOException e) {
			String log = "Problem writing file: ";
			log += f;			
			RedStateLog.logError(log, e);
			MessageDialog.openError(null,"I/O error ",log);
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
					String log = "Problem closing file: ";
					log += f;			
					RedStateLog.logError(log, e);
					MessageDialog.openError(null,"I/O error ",log);					
				}
				// These appends sit after the try/catch, not under the if, so the file is recorded
				// whether or not a stream was opened.
				files_created.append(f.toString());
				files_created.append('\n');			
		}
	}
		public String getFilesCreated() {
			return files_created.toString();
		}
		
		/**
		 * utility function to pad a string with spaces to a given width
		 * @param s
		 * @param n
		 * @return
		 */
	    public static String padRight(String s, int n) {
	        // For example, padRight("ab", 5) gives "ab   ". Strings longer than n are returned
	        // unchanged, not truncated.
	        return String.format("%1$-" + n + "s", s);  
	    }		
	
}
