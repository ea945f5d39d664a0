package com.soltatra.kernel.ext.security.channel.legacy.bc;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * interface for operations on a PKCS12 Bag Attributes (see PKCS 12).
 */
public interface PKCS12BagAttributeCarrier
{
    /**
     * sets the bag attribute value for the passed in oid. If the oid already exists
     * as a bag attribute, then the new value replaces the old one.
     *
     * @param oid the object identifier associated with the value.
     * @param attribute the ASN1Encodable to associate with the oid.
     */
    void setBagAttribute(ASN1ObjectIdentifier oid, ASN1Encodable attribute);

    /**
     * gets the currently associated value of a bag attribute.
     *
     * @param oid the oid of interest.
     * @return null if there is no attribute for the oid, its associated value otherwise.
     */
    ASN1Encodable getBagAttribute(ASN1ObjectIdentifier oid);

    /**
     * return an Enumeration of oids used to as keys for the bag attributes.
     *
     * @return an Enumeration of available bags attribute object identifiers.
     */
    Enumeration getBagAttributeKeys();
}
