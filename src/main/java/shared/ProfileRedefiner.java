/*
 * Collects the profiles and profile-applying packages of a resource set once; redefine then brings
 * out-of-date profile definitions up to date. Each such profile is defined again and reapplied in
 * every package that applies it, and after that the resource's root IDs are registered again. The
 * lists are fixed at creation, so profiles added later are not seen.
 */
package shared;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.ProfileApplication;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Defines again the profiles of a resource set that a merge left out of date, and moves their stereotype
 * applications to the new definition.
 */
public class ProfileRedefiner {

	private final List<Profile> profiles;

	private final List<Package> applyingPackages;

	protected ProfileRedefiner(List<Profile> profiles, List<Package> applyingPackages) {
		this.profiles = profiles;
		this.applyingPackages = applyingPackages;
	}

	/**
	 * @return A redefiner of the profiles in the resource set, or null when it holds none.
	 */
	public static ProfileRedefiner fromResourceSet(ResourceSet resourceSet) {
		final List<Profile> profiles = new ArrayList<>();
		final List<Package> applyingPackages = new ArrayList<>();
		for (TreeIterator<Notifier> it = resourceSet.getAllContents(); it.hasNext();) {
			final Notifier next = it.next();
			// A profile is also a package, so it can be collected both as a profile and as an
			// applying package.
			if (next instanceof Profile) {
				profiles.add((Profile) next);
			}
			if (next instanceof Package) {
				if (!((Package) next).getProfileApplications().isEmpty()) {
					applyingPackages.add((Package) next);
				}
			} else if (next instanceof EObject) {
				// Only packages hold profiles and profile applications.
				it.prune();
			}
		}
		// A set with profile applications but no profile still gives null.
		return profiles.isEmpty() ? null : new ProfileRedefiner(profiles, applyingPackages);
	}

	/**
	 * Defines again each defined profile that is not up to date, and applies it again where it is applied,
	 * which moves its stereotype applications to the new definition.
	 */
	public void redefine() {
		for (Profile profile : profiles) {
			// Undefined profiles are left alone; define must come before reapplying so that the
			// application picks up the new definition.
			if (profile.isDefined() && !isUpToDate(profile)) {
				profile.define();
				for (Package applyingPackage : applyingPackages) {
					if (applyingPackage.getProfileApplication(profile) != null) {
						applyingPackage.applyProfile(profile);
						// IDs are registered after each reapplication, because each one can drop
						// IDs from that package's resource.
						registerIDs(applyingPackage.eResource());
					}
				}
			}
		}
	}

	/**
	 * UML2 gives a moved application the ID of the one it replaces, then drops that ID from the resource's
	 * index when it destroys the old one: the roots' IDs are registered again, so that the applications are
	 * still found by their URI.
	 */
	private static void registerIDs(Resource resource) {
		if (resource instanceof XMLResource) {
			for (EObject root : resource.getContents()) {
				((XMLResource) resource).setID(root, ((XMLResource) resource).getID(root));
			}
		}
	}

	/**
	 * @return True if the profile's definition is the one applied wherever the profile is applied and holds
	 *         all its stereotypes and their properties.
	 */
	protected boolean isUpToDate(Profile profile) {
		for (Package applyingPackage : applyingPackages) {
			final ProfileApplication profileApplication = applyingPackage.getProfileApplication(profile);
			// An application that still points at an older definition makes the profile out of
			// date.
			if (profileApplication != null && profileApplication.getAppliedDefinition() != profile.getDefinition()) {
				return false;
			}
		}
		for (Stereotype stereotype : profile.getOwnedStereotypes()) {
			// A stereotype or owned attribute added since the last define has no definition yet,
			// for example a new property on a defined stereotype.
			if (profile.getDefinition(stereotype) == null) {
				return false;
			}
			for (Property property : stereotype.getOwnedAttributes()) {
				if (profile.getDefinition(property) == null) {
					return false;
				}
			}
		}
		return true;
	}

}
