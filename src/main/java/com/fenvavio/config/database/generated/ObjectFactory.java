package com.fenvavio.config.database.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in this package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Both names use the empty namespace, matching the unqualified params and parameters elements.
     */
    private final static QName PARAMS_QNAME = new QName("", "params");
    private final static QName PARAMETERS_QNAME = new QName("", "parameters");

    public ObjectFactory() {
    }

    public Varparam createVarparam() {
        return new Varparam();
    }

    public Varparameters createVarparameters() {
        return new Varparameters();
    }

    public Varparams createVarparams() {
        return new Varparams();
    }

    public Config createConfig() {
        return new Config();
    }

    public Scripts createScripts() {
        return new Scripts();
    }

    public Varparam.Enum createVarparamEnum() {
        return new Varparam.Enum();
    }

    public Varparameters.Initvalue createVarparametersInitvalue() {
        return new Varparameters.Initvalue();
    }

    /**
     * This declares params as a global element, so a document whose root is params can be read as
     * Varparams. The null scope is what marks it global.
     */
    @XmlElementDecl(namespace = "", name = "params")
    public JAXBElement<Varparams> createParams(Varparams value) {
        return new JAXBElement<>(PARAMS_QNAME, Varparams.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Varparameters }{@code >}
     */
    @XmlElementDecl(namespace = "", name = "parameters")
    public JAXBElement<Varparameters> createParameters(Varparameters value) {
        return new JAXBElement<>(PARAMETERS_QNAME, Varparameters.class, null, value);
    }

}
