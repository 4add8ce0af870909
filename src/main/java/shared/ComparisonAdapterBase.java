/*
 * Gives adapters attached to an EMF Compare comparison a callback after a merge. Whoever merges
 * calls redefineLeft or redefineRight with the merged differences, and a subclass can then reach
 * the changed side's resource set through getResourceSet and pass the monitor on as an
 * IProgressMonitor.
 */
package shared;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.compare.Comparison;
import org.eclipse.emf.compare.Diff;
import org.eclipse.emf.compare.MatchResource;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

/**
 * An adapter on a comparison, told by whoever merged the comparison which side the merge changed.
 */
public abstract class ComparisonAdapterBase extends AdapterImpl {

	/**
	 * Called after the given differences were merged into the left side.
	 */
	public abstract void redefineLeft(Comparison comparison, Collection<? extends Diff> diffs, Monitor monitor);

	/**
	 * Called after the given differences were merged into the right side.
	 */
	public abstract void redefineRight(Comparison comparison, Collection<? extends Diff> diffs, Monitor monitor);

	protected static IProgressMonitor toProgressMonitor(Monitor monitor) {
		// A null monitor stays null rather than being wrapped.
		return monitor != null ? BasicMonitor.toIProgressMonitor(monitor) : null;
	}

	/**
	 * @return The resource set of the given side of the target comparison, found from its matched resources;
	 *         null if none has one.
	 */
	protected ResourceSet getResourceSet(boolean left) {
		// The adapter must be attached to a Comparison, since its target is cast to one.
		for (MatchResource matchResource : ((Comparison) getTarget()).getMatchedResources()) {
			final Resource resource = left ? matchResource.getLeft() : matchResource.getRight();
			// A side missing from a match, such as the left of a resource found only on the right,
			// is skipped.
			if (resource != null && resource.getResourceSet() != null) {
				return resource.getResourceSet();
			}
		}
		return null;
	}

}
