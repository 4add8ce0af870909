/*
 * Turns dynamic stereotype applications back into instance specifications, the inverse of
 * ElementCopierBase. copy builds the instance and one slot per set property, with createValue
 * making each value. Values that point at other non-element objects are only recorded, and
 * copyReferences fills them, so every application must be copied before that call.
 */
package shared;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.dalvavo.uml2.umlx.ElementValue;
import net.dalvavo.uml2.umlx.UMLExtensionFactory;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.InstanceSpecification;
import org.eclipse.uml2.uml.InstanceValue;
import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.LiteralInteger;
import org.eclipse.uml2.uml.LiteralReal;
import org.eclipse.uml2.uml.LiteralString;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Slot;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.ValueSpecification;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Copies dynamic stereotype applications into instance specifications classified by their stereotype,
 * with one slot per property the application sets.
 */
public class ElementCopier extends ElementCopierBase {

	private static final long serialVersionUID = 1L;

	/** Instance values waiting for the copy of the stereotype application they refer to. */
	private final Map<InstanceValue, EObject> instanceValues = new LinkedHashMap<>();

	public ElementCopier(boolean resolveProxies) {
		super(resolveProxies);
	}

	@Override
	public EObject copy(EObject application) {
		// Anything that is not a stereotype application answers null and is not recorded in the
		// map.
		final Stereotype stereotype = UMLUtil.getStereotype(application);
		if (stereotype == null) {
			return null;
		}
		final InstanceSpecification instance = UMLFactory.eINSTANCE.createInstanceSpecification();
		instance.getClassifiers().add(stereotype);
		// The pair is recorded so that copyReferences can find this instance for values that refer
		// to its application.
		put(application, instance);
		// All attributes, inherited ones included, so properties of a parent stereotype get slots
		// too.
		for (Property property : stereotype.getAllAttributes()) {
			final EStructuralFeature feature = getFeature(application.eClass(), property);
			// Unset features get no slot, so a property left at its default is absent from the
			// instance.
			if (feature != null && application.eIsSet(feature)) {
				final Slot slot = instance.createSlot();
				slot.setDefiningFeature(property);
				final Object value = application.eGet(feature);
				// A single value is wrapped in a list so one loop serves both; a list holding 3
				// and 5 gives one slot with two literal integers.
				for (Object next : feature.isMany() ? (List<?>) value : Collections.singletonList(value)) {
					slot.getValues().add(createValue(feature, next));
				}
			}
		}
		return instance;
	}

	/**
	 * @return An element value for a UML element, an instance value for another stereotype application,
	 *         else a literal of the data value.
	 */
	protected ValueSpecification createValue(EStructuralFeature feature, Object value) {
		// Elements are tested first because they are also reached through references; only
		// references to other objects get an instance value, filled later.
		if (value instanceof Element) {
			final ElementValue result = UMLExtensionFactory.eINSTANCE.createElementValue();
			result.setElement((Element) value);
			return result;
		} else if (feature instanceof EReference) {
			final InstanceValue result = UMLFactory.eINSTANCE.createInstanceValue();
			instanceValues.put(result, (EObject) value);
			return result;
		} else if (value instanceof Integer) {
			final LiteralInteger result = UMLFactory.eINSTANCE.createLiteralInteger();
			result.setValue((Integer) value);
			return result;
		} else if (value instanceof Boolean) {
			final LiteralBoolean result = UMLFactory.eINSTANCE.createLiteralBoolean();
			result.setValue((Boolean) value);
			return result;
		} else if (value instanceof Double) {
			final LiteralReal result = UMLFactory.eINSTANCE.createLiteralReal();
			result.setValue((Double) value);
			return result;
		}
		// Any other data value, such as a String, is written as text by the attribute's data type.
		final LiteralString result = UMLFactory.eINSTANCE.createLiteralString();
		result.setValue(EcoreUtil.convertToString(((EAttribute) feature).getEAttributeType(), value));
		return result;
	}

	/**
	 * Points the instance values at the copies of the applications they refer to.
	 */
	@Override
	public void copyReferences() {
		// An application that was never copied maps to null, leaving that instance value without
		// an instance.
		instanceValues.forEach((value, application) -> value.setInstance((InstanceSpecification) get(application)));
	}

}
