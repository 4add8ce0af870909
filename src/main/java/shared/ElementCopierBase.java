/*
 * Turns stereotype instance specifications into dynamic applications of the stereotype's Ecore
 * definition. copy creates the application, records the instance-to-application pair and sets
 * attribute slots at once. copyReferences fills reference slots later, since an instance value can
 * only be mapped after the instance it names has been copied, so every instance must be copied
 * first. Problems go to logMessage.
 */
package shared;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dalvavo.uml2.umlx.ElementValue;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.common.util.UML2Util;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.InstanceValue;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.StructuralFeature;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * Copies stereotype instance specifications into applications of their stereotype's definition:
 * data values are set while copying, element and instance values in {@link #copyReferences()}.
 */
public class ElementCopierBase extends EcoreUtil.Copier {

	private static final long serialVersionUID = 1L;

	public ElementCopierBase(boolean resolveProxies) {
		super(resolveProxies);
	}

	@Override
	public EObject copy(EObject eObject) {
		if (!(eObject instanceof InstanceSpecification)) {
			// Objects other than instance specifications take the ordinary copy.
			return super.copy(eObject);
		}
		final InstanceSpecification instance = (InstanceSpecification) eObject;
		final EObject application = copyInstance(instance);
		// An instance whose classifiers have no defined stereotype yields null, is not recorded,
		// and its slots are ignored.
		if (application != null) {
			put(instance, application);
			for (Slot slot : instance.getSlots()) {
				final EStructuralFeature feature = getFeature(application.eClass(), slot.getDefiningFeature());
				if (feature == null) {
					logMessage(2, slot.getValues(), slot.getDefiningFeature());
				} else if (feature instanceof EAttribute) {
					final List<Object> values = new ArrayList<>();
					for (ValueSpecification value : slot.getValues()) {
						try {
							// Each value is read back through its string form and parsed by the
							// attribute's data type; a value that fails is reported and left out,
							// and the others are kept.
							values.add(EcoreUtil.createFromString(((EAttribute) feature).getEAttributeType(), value.stringValue()));
						} catch (RuntimeException e) {
							logMessage(1, value, feature, e);
						}
					}
					setValues(application, feature, values);
				}
			}
		}
		return application;
	}

	/**
	 * @return A new application of the definition of the instance's stereotype, or null when it has none.
	 */
	protected EObject copyInstance(InstanceSpecification instance) {
		// Copier.getTarget answers the class it is given unless a subclass maps it to another.
		final EClass eClass = getTarget(getDefinitionClass(instance.getClassifiers()));
		return eClass != null ? EcoreUtil.create(eClass) : null;
	}

	/**
	 * @return The profile's definition class of the first defined stereotype among the classifiers.
	 */
	protected EClass getDefinitionClass(List<Classifier> classifiers) {
		for (Classifier classifier : classifiers) {
			// Classifier order decides: the first stereotype with a definition wins, and
			// stereotypes of undefined profiles are passed over.
			if (classifier instanceof Stereotype && ((Stereotype) classifier).getDefinition() != null) {
				return ((Stereotype) classifier).getDefinition();
			}
		}
		return null;
	}

	/**
	 * Sets the element and instance values of the copied instances, an instance value as the copy of its
	 * instance.
	 */
	@Override
	public void copyReferences() {
		for (Map.Entry<EObject, EObject> entry : entrySet()) {
			final EObject application = entry.getValue();
			for (Slot slot : ((InstanceSpecification) entry.getKey()).getSlots()) {
				final EStructuralFeature feature = getFeature(application.eClass(), slot.getDefiningFeature());
				// Attribute slots were set during copy, so only references are handled here; a
				// slot with no feature gives null and is skipped.
				if (feature instanceof EReference) {
					final List<Object> values = new ArrayList<>();
					for (ValueSpecification value : slot.getValues()) {
						// An element value keeps the very element, not a copy; an instance value
						// maps to the copy of its instance, which is null when that instance was
						// not copied; other values are dropped.
						final Object target = value instanceof ElementValue ? ((ElementValue) value).getElement()
								: value instanceof InstanceValue ? get(((InstanceValue) value).getInstance()) : null;
						if (target != null) {
							values.add(target);
						}
					}
					setValues(application, feature, values);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void setValues(EObject application, EStructuralFeature feature, List<Object> values) {
		// A many-valued feature gets the values appended to what it holds. A single-valued one
		// takes the first value, so values a, b, c set a and report b and c. An empty list leaves
		// it untouched.
		if (feature.isMany()) {
			((List<Object>) application.eGet(feature)).addAll(values);
		} else if (!values.isEmpty()) {
			application.eSet(feature, values.get(0));
			if (values.size() > 1) {
				logMessage(3, values.subList(1, values.size()), feature);
			}
		}
	}

	/**
	 * @return The feature of the definition class that stands for the stereotype's property, or null.
	 */
	protected static EStructuralFeature getFeature(EClass definition, StructuralFeature property) {
		// The lookup uses the property's name made into a Java identifier; a null property, such
		// as a slot with no defining feature, gives null.
		return property != null ? definition.getEStructuralFeature(UML2Util.getValidJavaIdentifier(property.getName())) : null;
	}

	/**
	 * Reports a value that could not be copied: 1, a data value that cannot be converted (value, feature,
	 * exception); 2, a slot whose property has no feature (values, property); 3, values beyond a single
	 * valued feature (values, feature). Nothing is reported by default.
	 */
	protected void logMessage(int logID, Object... params) {
		// NOP
	}

}
