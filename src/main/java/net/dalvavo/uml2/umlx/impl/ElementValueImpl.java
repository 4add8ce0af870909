package net.dalvavo.uml2.umlx.impl;

import net.dalvavo.uml2.umlx.ElementValue;
import net.dalvavo.uml2.umlx.UMLExtensionPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.internal.impl.ValueSpecificationImpl;

/**
 * @generated
 */
@SuppressWarnings("restriction")
public class ElementValueImpl extends ValueSpecificationImpl implements ElementValue {

	/**
	 * @generated
	 */
	protected Element element;

	/**
	 * @generated
	 */
	protected ElementValueImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return UMLExtensionPackage.Literals.ELEMENT_VALUE;
	}

	/**
	 * @generated
	 */
	@Override
	public Element getElement() {
		if (element != null && element.eIsProxy()) {
			InternalEObject oldElement = (InternalEObject) element;
			element = (Element) eResolveProxy(oldElement);
			if (element != oldElement && eNotificationRequired()) {
				eNotify(new ENotificationImpl(this, Notification.RESOLVE, UMLExtensionPackage.ELEMENT_VALUE__ELEMENT, oldElement, element));
			}
		}
		return element;
	}

	/**
	 * @generated
	 */
	public Element basicGetElement() {
		return element;
	}

	/**
	 * @generated
	 */
	@Override
	public void setElement(Element newElement) {
		Element oldElement = element;
		element = newElement;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, UMLExtensionPackage.ELEMENT_VALUE__ELEMENT, oldElement, element));
		}
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		if (featureID == UMLExtensionPackage.ELEMENT_VALUE__ELEMENT) {
			return resolve ? getElement() : basicGetElement();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		if (featureID == UMLExtensionPackage.ELEMENT_VALUE__ELEMENT) {
			setElement((Element) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		if (featureID == UMLExtensionPackage.ELEMENT_VALUE__ELEMENT) {
			setElement((Element) null);
			return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		if (featureID == UMLExtensionPackage.ELEMENT_VALUE__ELEMENT) {
			return element != null;
		}
		return super.eIsSet(featureID);
	}

}
