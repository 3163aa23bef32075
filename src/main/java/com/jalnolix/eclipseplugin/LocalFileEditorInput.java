/*
 * Wraps a java.io.File as an Eclipse editor input whose identity is its absolute path, compared
 * without case and without a trailing "|zip" tag. Equality also accepts other kinds of input. Path
 * inputs, ICEditorInput, location providers and file-store inputs are each reduced to a path and
 * compared with this file. Saving the input is handed to an ICEditorInput built from the absolute
 * path. Read-only status comes from whether the file on disk can be written, except for paths that
 * point into a zip archive or contain "wsdl#".
 */
package com.jalnolix.eclipseplugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.ILocationProvider;

// a LocalFileEditorInput is a local file name on disk. It is either a single
// file, or can be a file in a zip archive.
public class LocalFileEditorInput implements IEditorInput, IPathEditorInput {

	private File fFile;

	/**
	 * Set only by the three-argument constructor and false otherwise; this class only hands it out
	 * through getAsNewFile.
	 */
	private boolean m_bAsNewFile = false;

	public boolean getAsNewFile() {
		return this.m_bAsNewFile;
	}

	public LocalFileEditorInput(String IN_strFilename) {
		fFile = new File(IN_strFilename);
	}

	public LocalFileEditorInput(File file) {
		fFile = file;
	}

	public LocalFileEditorInput(File file, boolean bAsNewFile) {
		m_bAsNewFile = bAsNewFile;
		fFile = file;
	}

	public boolean exists() {
		return fFile.exists();
	}

	// its ok to return null
	public ImageDescriptor getImageDescriptor() {
		return PlatformUI.getWorkbench().getEditorRegistry()
				.getImageDescriptor(this.getName());
	}

	public String getName() {
		return fFile.getName();
	}

	public IPersistableElement getPersistable() {
		try {
			// Any exception while building the ICEditorInput gives null, so the editor is then not
			// restored across sessions.
			return new ICEditorInput(fFile.getAbsolutePath());
		} catch (Exception e) {
			return null;
		}
	}

	public String getToolTipText() {
		// Passes this input to getPath(Object), so the tooltip follows that method's URL-probe
		// rule rather than always showing the absolute path.
		return getPath(this).toString();
	}

	public Object getAdapter(Class adapter) {
		// IPathEditorInput is answered with this instance; every other adapter request goes to the
		// platform adapter manager.
		if (IPathEditorInput.class.equals(adapter)) {
			return this;
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public IPath getPath(Object element) {
		IPath path = null;
		if (element instanceof LocalFileEditorInput) {
			LocalFileEditorInput finput = (LocalFileEditorInput) element;
			// Any element that is not a LocalFileEditorInput leaves path null.
			try {
				// first let's try url
				new URL(finput.fFile.getPath());
				// Reached only when the raw path parses as a URL, meaning it starts with a
				// protocol such as "http:"; the path is then kept as given instead of being made
				// absolute.
				path = new Path(finput.fFile.getPath());
			} catch (MalformedURLException e) {
				// then the path
				path = new Path(finput.fFile.getAbsolutePath());
			}
		}
		return path;
	}

	public IPath getPath() {
		return new Path(fFile.getAbsolutePath());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		// compare absolute paths, ignoring a trailing zip tag
		if (obj instanceof LocalFileEditorInput) {
			LocalFileEditorInput otherInput = (LocalFileEditorInput) obj;

			String strCurPath = fFile.getAbsolutePath();
			String strCmpPath = otherInput.fFile.getAbsolutePath();

			String strAppFix = "|zip";

			// For example "C:\a\b.zip|zip" becomes "C:\a\b.zip", which then equals "c:\A\B.ZIP"
			// because the check below ignores case.
			if (strCurPath.endsWith(strAppFix)) {
				strCurPath = strCurPath.substring(0, strCurPath.length()
						- strAppFix.length());
			}

			if (strCmpPath.endsWith(strAppFix)) {
				strCmpPath = strCmpPath.substring(0, strCmpPath.length()
						- strAppFix.length());
			}
			return strCurPath.equalsIgnoreCase(strCmpPath);
		}

		else if (obj instanceof IPathEditorInput) {
			IPathEditorInput pathInput = (IPathEditorInput) obj;
			// This comparison uses IPath equality on the absolute path, without the zip-tag and
			// case rules of the branch above.
			return pathInput.getPath().equals(getPath());
		}

		else if (obj instanceof ICEditorInput) {
			ICEditorInput icInput = (ICEditorInput) obj;
			IPath cmpPath = null;
			// Non-local paths are first turned into a local file name by ICPlugin, then compared
			// with this file's absolute path.
			if (icInput.isLocal()) {
				cmpPath = icInput.getPath();
			} else {
				cmpPath = new Path(
						ICPlugin.convertToLocalFileName(icInput
								.getPath()));
			}
			return cmpPath.equals(new Path(fFile.getAbsolutePath()));
		}

		else if (obj instanceof ILocationProvider) {
			ILocationProvider locationProvider = (ILocationProvider) obj;
			IPath path = locationProvider.getPath(obj);
			String strFilePath = path.toOSString();
			// The path is re-wrapped so that the comparison reuses the zip-tag and
			// case-insensitive rules above.
			LocalFileEditorInput wrapper = new LocalFileEditorInput(
					strFilePath);
			return this.equals(wrapper);
		}
		// file store inputs are compared through their path
		else if (ICFileStoreEditorInput.InstanceOfFileStoreEditorInput(obj)) {
			String strPath = ICFileStoreEditorInput.getPath(obj);
			LocalFileEditorInput wrapper = new LocalFileEditorInput(strPath);
			return this.equals(wrapper);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// as equals: without a trailing "|zip", ignoring case
		String strPath = fFile.getAbsolutePath();
		if (strPath.endsWith("|zip"))
			strPath = strPath.substring(0, strPath.length() - 4);
		return strPath.toLowerCase().hashCode();
	}

	private boolean isFromZipArchive() {
		// "|zip\" marks an entry inside an archive, unlike the trailing "|zip" that equals strips
		// off.
		return fFile.getAbsolutePath().contains("|zip\\");
	}

	private boolean isSchemaFromWsdl() {
		return fFile.getAbsolutePath().contains("wsdl#");
	}

	public boolean isReadOnly() {
		// Archive entries and "wsdl#" schema paths always report writable; other files are
		// read-only when canWrite is false, which also holds for a file that does not exist.
		if (isFromZipArchive() || isSchemaFromWsdl())
			return false;

		return !fFile.canWrite();
	}
}
