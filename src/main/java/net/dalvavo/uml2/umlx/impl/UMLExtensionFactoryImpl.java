package net.dalvavo.uml2.umlx.impl;

import net.dalvavo.uml2.umlx.ElementValue;
import net.dalvavo.uml2.umlx.UMLExtensionFactory;
import net.dalvavo.uml2.umlx.UMLExtensionPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * @generated
 */
public class UMLExtensionFactoryImpl extends EFactoryImpl implements UMLExtensionFactory {

	/**
	 * @generated
	 */
	public static UMLExtensionFactory init() {
		try {
			UMLExtensionFactory theUMLExtensionFactory = (UMLExtensionFactory) EPackage.Registry.INSTANCE.getEFactory(UMLExtensionPackage.eNS_URI);
			if (theUMLExtensionFactory != null) {
				return theUMLExtensionFactory;
			}
		} catch (Exception exception) {
			EcorePlugin.INSTANCE.log(exception);
		}
		return new UMLExtensionFactoryImpl();
	}

	/**
	 * @generated
	 */
	@Override
	public EObject create(EClass eClass) {
		switch (eClass.getClassifierID()) {
			case UMLExtensionPackage.ELEMENT_VALUE:
				return createElementValue();
			default:
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * @generated
	 */
	@Override
	public ElementValue createElementValue() {
		return new ElementValueImpl();
	}

	/**
	 * @generated
	 */
	@Override
	public UMLExtensionPackage getUMLExtensionPackage() {
		return (UMLExtensionPackage) getEPackage();
	}

}
