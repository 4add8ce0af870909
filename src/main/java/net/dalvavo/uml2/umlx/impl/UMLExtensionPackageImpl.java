package net.dalvavo.uml2.umlx.impl;

import net.dalvavo.uml2.umlx.ElementValue;
import net.dalvavo.uml2.umlx.UMLExtensionFactory;
import net.dalvavo.uml2.umlx.UMLExtensionPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * @generated
 */
public class UMLExtensionPackageImpl extends EPackageImpl implements UMLExtensionPackage {

	/**
	 * @generated
	 */
	private EClass elementValueEClass = null;

	/**
	 * @generated
	 */
	private static boolean isInited = false;

	/**
	 * @generated
	 */
	private boolean isCreated = false;

	/**
	 * @generated
	 */
	private boolean isInitialized = false;

	/**
	 * @generated
	 */
	private UMLExtensionPackageImpl() {
		super(eNS_URI, UMLExtensionFactory.eINSTANCE);
	}

	/**
	 * Creates, registers and initializes the package.
	 *
	 * @generated
	 */
	public static UMLExtensionPackage init() {
		if (isInited) {
			return (UMLExtensionPackage) EPackage.Registry.INSTANCE.getEPackage(UMLExtensionPackage.eNS_URI);
		}

		Object registeredUMLExtensionPackage = EPackage.Registry.INSTANCE.get(eNS_URI);
		UMLExtensionPackageImpl theUMLExtensionPackage = registeredUMLExtensionPackage instanceof UMLExtensionPackageImpl
				? (UMLExtensionPackageImpl) registeredUMLExtensionPackage
				: new UMLExtensionPackageImpl();

		isInited = true;

		UMLPackage.eINSTANCE.eClass();

		theUMLExtensionPackage.createPackageContents();
		theUMLExtensionPackage.initializePackageContents();
		theUMLExtensionPackage.freeze();

		EPackage.Registry.INSTANCE.put(UMLExtensionPackage.eNS_URI, theUMLExtensionPackage);
		return theUMLExtensionPackage;
	}

	/**
	 * @generated
	 */
	@Override
	public EClass getElementValue() {
		return elementValueEClass;
	}

	/**
	 * @generated
	 */
	@Override
	public EReference getElementValue_Element() {
		return (EReference) elementValueEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * @generated
	 */
	@Override
	public UMLExtensionFactory getUMLExtensionFactory() {
		return (UMLExtensionFactory) getEFactoryInstance();
	}

	/**
	 * @generated
	 */
	public void createPackageContents() {
		if (isCreated) {
			return;
		}
		isCreated = true;

		elementValueEClass = createEClass(ELEMENT_VALUE);
		createEReference(elementValueEClass, ELEMENT_VALUE__ELEMENT);
	}

	/**
	 * @generated
	 */
	public void initializePackageContents() {
		if (isInitialized) {
			return;
		}
		isInitialized = true;

		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		UMLPackage theUMLPackage = (UMLPackage) EPackage.Registry.INSTANCE.getEPackage(UMLPackage.eNS_URI);

		elementValueEClass.getESuperTypes().add(theUMLPackage.getValueSpecification());

		initEClass(elementValueEClass, ElementValue.class, "ElementValue", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS); //$NON-NLS-1$
		initEReference(getElementValue_Element(), theUMLPackage.getElement(), null, "element", null, 1, 1, ElementValue.class, !IS_TRANSIENT, !IS_VOLATILE, //$NON-NLS-1$
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		createResource(eNS_URI);
	}

}
