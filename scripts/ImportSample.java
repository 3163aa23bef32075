// Adds the project "sample" (folder <workspace>/sample with its .project) to an Eclipse workspace:
// starts the Equinox framework without running the workbench, creates and opens the project through
// org.eclipse.core.resources, saves the workspace and shuts down.
// usage: java -cp <org.eclipse.osgi jar> scripts/ImportSample.java <configuration dir> <workspace>
import java.util.Arrays;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;

public class ImportSample {
	public static void main(String[] args) throws Exception {
		Bundle b = Arrays.stream(EclipseStarter.startup(new String[] {"-clean", "-configuration", args[0], "-data", args[1]}, null).getBundles())
			.filter(x -> "org.eclipse.core.resources".equals(x.getSymbolicName())).findFirst().get();
		Class<?> monitor = b.loadClass("org.eclipse.core.runtime.IProgressMonitor");
		Object ws = b.loadClass("org.eclipse.core.resources.ResourcesPlugin").getMethod("getWorkspace").invoke(null);
		Object root = ws.getClass().getMethod("getRoot").invoke(ws);
		Object project = root.getClass().getMethod("getProject", String.class).invoke(root, "sample");
		project.getClass().getMethod("create", monitor).invoke(project, (Object) null);
		project.getClass().getMethod("open", monitor).invoke(project, (Object) null);
		ws.getClass().getMethod("save", boolean.class, monitor).invoke(ws, true, null);
		EclipseStarter.shutdown();
	}
}
